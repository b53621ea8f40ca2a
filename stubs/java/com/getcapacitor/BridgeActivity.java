// Stand-in for Capacitor's BridgeActivity (Capacitor's Android runtime can't be built here): builds
// the Bridge, its WebView and the registered plugins, and opens the bundled app.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  protected Bridge bridge;
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();

  /** Registers a plugin before onCreate builds the Bridge. */
  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    setContentView(webView);
    bridge = new Bridge(this, webView, pluginClasses);
    bridge.setWebViewClient(new BridgeWebViewClient(bridge));
    webView.loadUrl("https://localhost/");
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    bridge.onRequestPermissionsResult();
  }

  @Override
  public void onDestroy() {
    bridge.onDestroy();
    super.onDestroy();
  }
}
