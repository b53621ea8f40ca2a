/*
 * Hosts the Capacitor web app in a full-screen window, registers the native plugins and owns the
 * AppUpdater. The public update methods fall back to idle or unavailable while no updater exists.
 * Lifecycle callbacks forward resume, pause and destroy to the updater. Immersive mode is applied
 * again on resume and whenever the window regains focus. A custom WebView client rewrites each
 * localhost request path through StaticRoutes, passing along whether the request carries an RSC
 * header, and then lets Capacitor serve it.
 */
package com.sytera.arcade.preview;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginHandle;

import java.util.Map;
import java.util.function.Consumer;

public class MainActivity extends BridgeActivity {

  private AppUpdater updater;

  /**
   * Looks up the updater plugin by its registered name on each call. The state is pushed only when
   * the bridge exists and the handle holds that plugin type; otherwise it is dropped.
   */
  void publishUpdateState(String stage, int percent, String detail, String version,
      boolean mandatory) {
    if (bridge == null) return;
    PluginHandle handle = bridge.getPlugin("RedZoneUpdater");
    if (handle != null && handle.getInstance() instanceof RedZoneUpdaterPlugin) {
      ((RedZoneUpdaterPlugin) handle.getInstance()).publish(
          stage,
          percent,
          detail,
          version,
          mandatory
      );
    }
  }

  /**
   * Reports the updater's state, or a minimal object whose stage is idle while no updater has been
   * created.
   */
  public void getUpdateState(Consumer<JSObject> callback) {
    if (updater != null) {
      callback.accept(updater.state());
    } else {
      JSObject state = new JSObject();
      state.put("stage", "idle");
      callback.accept(state);
    }
  }

  public void updateAction(String action) {
    if (updater != null) updater.action(action);
  }

  /**
   * Before the updater exists, the callback receives unavailable at once and no check runs.
   */
  public void checkForUpdate(Consumer<String> callback) {
    if (updater != null) updater.check(true, callback);
    else callback.accept("unavailable");
  }

  /**
   * Returns an empty string when the bridge or its WebView is not set. WebView.getUrl itself can
   * still return null.
   */
  public String currentPageUrl() {
    return bridge != null && bridge.getWebView() != null
      ? bridge.getWebView().getUrl()
      : "";
  }

  @Override
  public void onResume() {
    super.onResume();
    applyImmersiveWindow();
    if (updater != null) updater.resume();
  }

  @Override
  public void onPause() {
    // The updater is paused before the superclass pause, the reverse of onResume, where it resumes
    // after.
    if (updater != null) updater.pause();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    if (updater != null) updater.destroy();
    super.onDestroy();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Losing focus needs no action; the bars are hidden again only when focus returns.
    if (!hasFocus) return;
    applyImmersiveWindow();
  }

  private void applyImmersiveWindow() {
    // API 30 and later use WindowInsetsController; older versions set the deprecated system UI
    // visibility flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Content is laid out behind the system bars, so it can fill the screen once they are
      // hidden.
      getWindow().setDecorFitsSystemWindows(false);
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        controller.hide(WindowInsets.Type.systemBars());
        // A swipe shows the hidden bars briefly, and they then hide again on their own.
        controller.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
      }
    } else {
      // The LAYOUT flags keep the content laid out as if the bars were hidden, so showing the bars
      // does not resize the page.
      @SuppressWarnings("deprecation")
      int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
      getWindow().getDecorView().setSystemUiVisibility(flags);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the native plugins before Capacitor installs the bridge.
    registerPlugin(RedZoneUpdaterPlugin.class);
    registerPlugin(RedZoneMediaPlugin.class);
    registerPlugin(RedZoneLocalLinkPlugin.class);

    // The superclass sets up the bridge, so bridge is used only after this call.
    super.onCreate(savedInstanceState);
    // Enter immersive mode at startup as well.
    getWindow().getDecorView();
    applyImmersiveWindow();
    // The updater is created after the bridge is set up. Until then, the update methods above use
    // their fallbacks.
    updater = new AppUpdater(this);

    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Only requests to the localhost host are rewritten; every other host goes to Capacitor
        // unchanged.
        if (!"localhost".equals(url.getHost())) {
          return super.shouldInterceptRequest(view, request);
        }

        // The RSC header is looked up under both spellings, and only a value of exactly 1 counts.
        boolean hasRscHeader = "1".equals(request.getRequestHeaders().get("RSC"))
            || "1".equals(request.getRequestHeaders().get("rsc"));
        // StaticRoutes maps the request path, given the RSC flag, to the path that is served. The
        // scheme, host and query of the URL are kept.
        String resolvedPath = StaticRoutes.resolve(url.getPath(), hasRscHeader);
        final Uri resolvedUrl = url.buildUpon().path(resolvedPath).build();

        // WebResourceRequest has no setters, so this wrapper swaps in the rewritten URL and
        // delegates every other property to the original request.
        WebResourceRequest resolvedRequest = new WebResourceRequest() {
          @Override
          public Uri getUrl() {
            return resolvedUrl;
          }

          @Override
          public boolean isForMainFrame() {
            return request.isForMainFrame();
          }

          @Override
          public boolean isRedirect() {
            return request.isRedirect();
          }

          @Override
          public boolean hasGesture() {
            return request.hasGesture();
          }

          @Override
          public String getMethod() {
            return request.getMethod();
          }

          @Override
          public Map<String, String> getRequestHeaders() {
            return request.getRequestHeaders();
          }
        };

        // Let Capacitor serve the request, using the resolved static path.
        return super.shouldInterceptRequest(view, resolvedRequest);
      }
    });
  }
}
