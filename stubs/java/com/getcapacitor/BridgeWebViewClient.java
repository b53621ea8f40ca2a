// Stand-in for Capacitor's BridgeWebViewClient (Capacitor's Android runtime can't be built here):
// serves https://localhost/ from the app's assets under public/.
package com.getcapacitor;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

public class BridgeWebViewClient extends WebViewClient {
  private final Bridge bridge;

  public BridgeWebViewClient(Bridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    if (!"localhost".equals(url.getHost())) return null;
    String asset = "public" + url.getPath();
    try {
      return new WebResourceResponse(URLConnection.guessContentTypeFromName(asset), "UTF-8",
          bridge.getActivity().getAssets().open(asset));
    } catch (IOException missing) {
      return null;
    }
  }
}
