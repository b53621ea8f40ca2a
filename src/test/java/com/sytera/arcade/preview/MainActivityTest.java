/*
 * Launches MainActivity under Robolectric and checks what it sets up. It registers the three
 * RedZone plugins, opens the localhost menu page and hides the system bars. It ties the updater to
 * the lifecycle: a delayed check is scheduled on resume, dropped on pause, and answered as
 * unavailable after destroy. It also checks that localhost requests are answered from bundled
 * assets through StaticRoutes.
 */
package com.sytera.arcade.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchRegistersPluginsOpensMenuAndHidesBars() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    assertTrue(activity.getBridge().getPlugin("RedZoneUpdater").getInstance() instanceof RedZoneUpdaterPlugin);
    assertTrue(activity.getBridge().getPlugin("RedZoneMedia").getInstance() instanceof RedZoneMediaPlugin);
    assertTrue(activity.getBridge().getPlugin("RedZoneLocalLink").getInstance() instanceof RedZoneLocalLinkPlugin);
    assertEquals("https://localhost/", activity.getBridge().getWebView().getUrl());
    WindowInsetsController bars = activity.getWindow().getInsetsController();
    // Hidden bars come back only briefly on a swipe, and none of the system bar types remains
    // requested visible.
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
    assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    // The updater exists (its full state), waits to check on resume, drops that on pause, stops on destroy.
    Page page = new Page(activity);
    JSObject state = page.await("RedZoneUpdater", "getState", new JSObject()).result;
    assertEquals("idle", state.optString("stage"));
    // A percent key is present even when idle, so the page always receives the full state shape.
    assertTrue(state.has("percent"));
    // A non-zero next task time means the delayed automatic check is pending after resume; ZERO
    // after pause means nothing is scheduled.
    assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    controller.pause();
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    controller.stop().destroy();
    // After destroy the plugin still answers calls, but reports the check as unavailable instead
    // of running it.
    assertEquals("unavailable", page.await("RedZoneUpdater", "check", new JSObject()).result.optString("status"));
  }

  @Test
  public void localhostPathsAreServedFromBundledAssets() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    WebView webView = activity.getBridge().getWebView();
    WebViewClient client = shadowOf(webView).getWebViewClient();

    // Goes through the WebView client's interception the way a page load would; the directory path
    // resolves to public/settings/index.html.
    WebResourceResponse page = client.shouldInterceptRequest(webView, request("https://localhost/settings/"));
    assertEquals("text/html", page.getMimeType());
    try (InputStream expected = activity.getAssets().open("public/settings/index.html")) {
      assertArrayEquals(expected.readAllBytes(), page.getData().readAllBytes());
    }
    // Other hosts are not intercepted, so null lets the WebView handle them itself.
    assertNull(client.shouldInterceptRequest(webView, request("https://example.org/settings/")));
  }

  @Test
  public void staticRoutesMapPathsToIndexFiles() {
    // Directory and bare paths get index.html, the true flag selects index.txt instead, files pass
    // through unchanged, and parent steps or null fall back to /404.html.
    assertEquals("/index.html", StaticRoutes.resolve("/", false));
    assertEquals("/settings/index.html", StaticRoutes.resolve("/settings/", false));
    assertEquals("/settings/index.html", StaticRoutes.resolve("/settings", false));
    assertEquals("/settings/index.txt", StaticRoutes.resolve("/settings/", true));
    assertEquals("/app.js", StaticRoutes.resolve("/app.js", false));
    assertEquals("/404.html", StaticRoutes.resolve("/../secret", false));
    assertEquals("/404.html", StaticRoutes.resolve(null, false));
  }

  private static WebResourceRequest request(String url) {
    // A minimal GET main-frame request with no headers that answers every method the interface
    // requires.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
