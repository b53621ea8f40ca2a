/*
 * Tests the local link between two phones, both run as activities in one JVM talking over
 * loopback. The host needs NEARBY_WIFI_DEVICES, starts a local-only hotspot and listens on port
 * 43761. HotspotShadow captures Android's hotspot callback so hotspotStarted() can complete the
 * start with known credentials. A guest's joinHost registers a network callback that tests drive
 * by hand, reporting the hotspot's gateway. Packets cross as frames written and read by
 * LocalPacketChannel.
 */
package com.sytera.arcade.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.LocalOnlyHotspotCallback;
import android.os.Handler;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RedZoneLocalLinkPluginTest.HotspotShadow.class)
public class RedZoneLocalLinkPluginTest {
  private static final String PLUGIN = "RedZoneLocalLink";

  /** The device's hotspot: Robolectric starts none, so the test holds Android's callback. */
  @Implements(WifiManager.class)
  public static class HotspotShadow extends ShadowWifiManager {
    /**
     * Static, so wifiOn resets it; holds the callback from the most recent hotspot start.
     */
    static LocalOnlyHotspotCallback callback;

    @Implementation
    protected void startLocalOnlyHotspot(LocalOnlyHotspotCallback hotspot, Handler handler) {
      callback = hotspot;
    }
  }

  /**
   * Every launched activity is torn down after each test, so the host's listener is closed and the
   * port is free for the next test.
   */
  private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
  private WifiManager wifi;

  @Before
  public void wifiOn() {
    HotspotShadow.callback = null;
    wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    // Wi-Fi starts on, which the capabilities check and startHost both need.
    wifi.setWifiEnabled(true);
  }

  @After
  public void close() {
    for (ActivityController<MainActivity> controller : launched) controller.pause().stop().destroy();
  }

  @Test
  public void capabilitiesAndWifiSettings() {
    MainActivity activity = launch();
    Page page = new Page(activity);
    JSObject capabilities = page.await(PLUGIN, "capabilities", new JSObject()).result;

    assertTrue(capabilities.optBoolean("supported"));
    assertTrue(capabilities.optBoolean("wifiEnabled"));
    assertFalse(capabilities.optBoolean("hosting"));
    assertFalse(capabilities.optBoolean("connected"));
    // The permission the host needs is reported as "nearby".
    assertEquals("nearby", capabilities.optString("permission"));
    page.await(PLUGIN, "openWifiSettings", new JSObject());
    assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void hostStartsAfterPermissionAndStops() throws Exception {
    MainActivity activity = launch();
    Page page = new Page(activity);
    List<JSObject> status = page.listen(PLUGIN, "status");
    wifi.setWifiEnabled(false);
    // With Wi-Fi off, startHost is rejected before any permission request.
    assertNotNull(page.await(PLUGIN, "startHost", new JSObject()).error);
    wifi.setWifiEnabled(true);

    // call, not await, because the answer only completes after the permission result and the
    // hotspot start below.
    Page.Answer start = page.call(PLUGIN, "startHost", new JSObject());
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, request.requestedPermissions[0]);
    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    // The permission result is delivered to the activity directly with a granted outcome.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    hotspotStarted();

    // The credentials come from the configuration passed in hotspotStarted; the port is the fixed
    // listening port.
    assertEquals("RedZone-4821", start.result.optString("ssid"));
    assertEquals("arena-pass-77", start.result.optString("password"));
    assertEquals("WPA2", start.result.optString("security"));
    assertEquals(43761, start.result.optInt("port"));
    assertTrue(status.get(0).optBoolean("hosting"));
    // A plain loopback connection is accepted while hosting.
    new Socket("127.0.0.1", 43761).close();

    page.await(PLUGIN, "stopHost", new JSObject());
    assertFalse(status.get(1).optBoolean("hosting"));
    // A probe racing the acceptor's last accept may still be taken once; then the port refuses.
    Page.until(RedZoneLocalLinkPluginTest::refused);
  }

  @Test
  public void guestJoinsHostThroughTheHotspotGateway() throws Exception {
    Page host = hosting();
    List<JSObject> hostConnection = host.listen(PLUGIN, "connection");
    // The hosting phone is also on another Wi-Fi network, where it has the address 127.0.0.2.
    ConnectivityManager connectivity =
        RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    LinkProperties otherWifi = new LinkProperties();
    otherWifi.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.2"), 8));
    shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), otherWifi);
    try (Socket stranger = new Socket("127.0.0.2", 43761)) {
      stranger.setSoTimeout(5_000);
      // A connection through that address is closed without data, so only peers arriving through
      // the hotspot are kept.
      assertEquals(-1, stranger.getInputStream().read());
    }
    MainActivity guestActivity = launch();
    Page guest = new Page(guestActivity);
    List<JSObject> guestConnection = guest.listen(PLUGIN, "connection");
    // An ssid without a password is rejected.
    assertNotNull(guest.await(PLUGIN, "joinHost", new JSObject().put("ssid", "RedZone-4821")).error);

    Page.Answer unavailable = guest.call(PLUGIN, "joinHost", credentials());
    // The network being unavailable rejects the pending join and emits an error connection event.
    joinCallback(guestActivity).onUnavailable();
    assertNotNull(unavailable.error);
    assertEquals("error", guestConnection.get(0).optString("state"));
    Page.Answer cancelled = guest.call(PLUGIN, "joinHost", credentials());
    // Disconnecting while a join is pending rejects that join.
    guest.await(PLUGIN, "disconnect", new JSObject());
    assertNotNull(cancelled.error);

    Page.Answer join = join(guestActivity, guest);
    // Waits until both the guest's answer and the host's first connection event have arrived.
    Page.until(() -> join.done && hostConnection.size() > 0);

    // The guest connects to the gateway of the reported route.
    assertEquals("127.0.0.1", join.result.optString("host"));
    // The third event, after those from the two failed attempts.
    assertEquals("connected", guestConnection.get(2).optString("state"));
    assertEquals("connected", hostConnection.get(0).optString("state"));
  }

  @Test
  public void packetsCrossBothWaysUntilDisconnect() throws Exception {
    Page host = hosting();
    List<JSObject> hostConnection = host.listen(PLUGIN, "connection");
    List<JSObject> hostPackets = host.listen(PLUGIN, "packet");
    MainActivity guestActivity = launch();
    Page guest = new Page(guestActivity);
    List<JSObject> guestPackets = guest.listen(PLUGIN, "packet");
    Page.Answer join = join(guestActivity, guest);
    Page.until(() -> join.done && hostConnection.size() > 0);

    // Text with non-ASCII characters must arrive at the host unchanged.
    guest.await(PLUGIN, "sendPacket", new JSObject().put("data", "{\"move\":\"→ Zürich\"}"));
    Page.until(() -> hostPackets.size() > 0);
    assertEquals("{\"move\":\"→ Zürich\"}", hostPackets.get(0).optString("data"));
    host.await(PLUGIN, "sendPacket", new JSObject().put("data", "ack"));
    Page.until(() -> guestPackets.size() > 0);
    assertEquals("ack", guestPackets.get(0).optString("data"));
    // An empty packet is refused.
    assertNotNull(guest.await(PLUGIN, "sendPacket", new JSObject().put("data", "")).error);

    guest.await(PLUGIN, "disconnect", new JSObject());
    // The host sees the guest's disconnect as a second connection event.
    Page.until(() -> hostConnection.size() > 1);
    assertEquals("disconnected", hostConnection.get(1).optString("state"));
  }

  @Test
  public void packetChannelRefusesBadLengths() throws Exception {
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    // A round trip of a single non-ASCII character.
    LocalPacketChannel.write(frame, "é");
    assertEquals("é", LocalPacketChannel.read(new ByteArrayInputStream(frame.toByteArray())));

    // A zero, negative or over-limit length in the 4-byte header makes read fail.
    for (int length : new int[] {0, -1, LocalPacketChannel.MAX_BYTES + 1}) {
      byte[] header = ByteBuffer.allocate(4).putInt(length).array();
      assertThrows(IOException.class, () -> LocalPacketChannel.read(new ByteArrayInputStream(header)));
    }
    // Writing refuses empty text and text too long for one frame.
    assertThrows(IOException.class, () -> LocalPacketChannel.write(frame, ""));
    assertThrows(IOException.class, () -> LocalPacketChannel.write(frame, "€".repeat(100_000)));
  }

  private MainActivity launch() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    launched.add(controller);
    return controller.get();
  }

  /** A launched activity hosting, with the permission already granted. */
  private Page hosting() {
    MainActivity activity = launch();
    // Granted in advance, so startHost goes straight to the hotspot without a permission request.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
    Page page = new Page(activity);
    Page.Answer start = page.call(PLUGIN, "startHost", new JSObject());
    hotspotStarted();
    // Host started only once the captured callback has run.
    assertEquals(43761, start.result.optInt("port"));
    return page;
  }

  private void hotspotStarted() {
    SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("RedZone-4821")
        .setPassphrase("arena-pass-77", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
    // Completes the captured hotspot start with a reservation carrying the test's credentials.
    HotspotShadow.callback.onStarted(wifi.new LocalOnlyHotspotReservation(config));
  }

  /** The guest joins; the device reports the hotspot network, whose IPv4 gateway is this machine. */
  private static Page.Answer join(MainActivity guestActivity, Page guest) throws Exception {
    Page.Answer join = guest.call(PLUGIN, "joinHost", credentials());
    LinkProperties link = new LinkProperties();
    // A route whose gateway is loopback, so the guest connects back to the host in the same JVM.
    link.addRoute(new RouteInfo(InetAddress.getByName("127.0.0.1")));
    joinCallback(guestActivity).onLinkPropertiesChanged(ShadowNetwork.newInstance(7), link);
    return join;
  }

  private static boolean refused() {
    // Connecting means the port is still listening.
    try (Socket probe = new Socket("127.0.0.1", 43761)) {
      return false;
    } catch (IOException refused) {
      return true;
    }
  }

  private static JSObject credentials() {
    return new JSObject().put("ssid", "RedZone-4821").put("password", "arena-pass-77");
  }

  private static NetworkCallback joinCallback(MainActivity activity) {
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    // Takes the first registered network callback as the one from the guest's join request.
    return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
  }
}
