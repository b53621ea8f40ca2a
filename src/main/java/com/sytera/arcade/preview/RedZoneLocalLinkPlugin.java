/*
 * Links two devices over a local-only Wi-Fi hotspot. The host starts the hotspot, returns its
 * name, password and security type, and listens on a fixed TCP port. The guest joins that network
 * through a network specifier and connects to its IPv4 gateway. The peer field holds the active
 * socket; a reader thread turns each framed packet into a packet event, and a single-thread
 * executor serializes writes. Pending calls, the starting and joining flags, the reservation and
 * the sockets are shared between plugin calls, Android callbacks and these threads; failOrStop,
 * failJoin and closePeer reset them.
 */
package com.sytera.arcade.preview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.LocalOnlyHotspotCallback;
import android.net.wifi.WifiManager.LocalOnlyHotspotReservation;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local-only hotspot transport. A device either hosts the Wi-Fi network or
 * joins it by name and password; a single TCP peer carries the game packets.
 */
@CapacitorPlugin(
    name = "RedZoneLocalLink",
    permissions = {
        @Permission(alias = "nearby", strings = { Manifest.permission.NEARBY_WIFI_DEVICES }),
        @Permission(alias = "locationLegacy", strings = { Manifest.permission.ACCESS_FINE_LOCATION })
    }
)
public class RedZoneLocalLinkPlugin extends Plugin {
  // The host listens on this port and the guest dials it on the gateway address. It is also
  // returned to JavaScript with the host credentials.
  private static final int PORT = 43761;

  // Sends run one at a time on this single thread, so frames from concurrent sendPacket calls do
  // not interleave on the socket.
  private final ExecutorService writes = Executors.newSingleThreadExecutor();
  // Non-null only while a started hotspot is held; closing it releases the hotspot.
  private LocalOnlyHotspotReservation reservation;
  private ServerSocket server;
  private Socket peer;
  private ConnectivityManager connectivity;
  private NetworkCallback joinCallback;
  // These calls wait for an asynchronous Android callback to settle them. Each is cleared when it
  // is resolved or rejected.
  private PluginCall pendingStart;
  private PluginCall pendingJoin;
  // These flags block a second request while a hotspot start or a network request is still
  // pending.
  private boolean starting;
  private boolean joining;

  private WifiManager wifi() {
    return (WifiManager) getContext().getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);
  }

  @PluginMethod
  public void capabilities(PluginCall call) {
    WifiManager manager = wifi();
    JSObject result = new JSObject();
    // The hotspot needs API 26. The permission field names the alias this version requires: nearby
    // on API 33 and later, locationLegacy below.
    result.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null);
    result.put("wifiEnabled", manager != null && manager.isWifiEnabled());
    result.put("hosting", reservation != null);
    // A peer counts as connected only if it connected and has not been closed since.
    result.put("connected", peer != null && peer.isConnected() && !peer.isClosed());
    result.put("permission", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? "nearby" : "locationLegacy");
    call.resolve(result);
  }

  @PluginMethod
  public void openWifiSettings(PluginCall call) {
    try {
      // API 29 and later open the Wi-Fi settings panel; older versions open the full Wi-Fi
      // settings screen.
      Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? Settings.Panel.ACTION_WIFI
          : Settings.ACTION_WIFI_SETTINGS);
      getActivity().startActivity(intent);
      call.resolve();
    } catch (Exception error) {
      call.reject("Cannot open Android Wi-Fi controls", error);
    }
  }

  @PluginMethod
  public void startHost(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      call.reject("Local-only hotspot requires Android 8 or newer");
      return;
    }
    WifiManager manager = wifi();
    if (manager == null) {
      call.reject("Wi-Fi is unavailable on this device");
      return;
    }
    if (!manager.isWifiEnabled()) {
      call.reject("Wi-Fi is off. Enable Wi-Fi and try again.");
      return;
    }
    // While a hotspot is pending or held, further start calls are rejected.
    if (starting || reservation != null) {
      call.reject("A local hotspot is already starting or active");
      return;
    }

    String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? "nearby" : "locationLegacy";
    // Without the permission, the call waits for the prompt and continues in permissionResult.
    // That method checks Wi-Fi again, since Wi-Fi may have changed while the prompt was open.
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      requestPermissionForAlias(alias, call, "permissionResult");
      return;
    }
    requestHotspot(call, manager);
  }

  @PermissionCallback
  private void permissionResult(PluginCall call) {
    String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? "nearby" : "locationLegacy";
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      call.reject("Nearby Wi-Fi permission was denied");
      return;
    }
    WifiManager manager = wifi();
    if (manager == null || !manager.isWifiEnabled()) {
      call.reject("Enable Wi-Fi and try again");
      return;
    }
    requestHotspot(call, manager);
  }

  private void requestHotspot(PluginCall call, WifiManager manager) {
    // The state is set before the request because the callback runs later on the main looper. It
    // reads these fields to tell whether hosting was cancelled in the meantime.
    starting = true;
    pendingStart = call;
    try {
      manager.startLocalOnlyHotspot(new LocalOnlyHotspotCallback() {
        @Override
        public void onStarted(LocalOnlyHotspotReservation started) {
          // A hotspot that starts after stopHost or after a failure is closed at once instead of
          // being kept.
          if (!starting || pendingStart == null) {
            started.close();
            return;
          }
          try {
            // The listening socket is opened before the call resolves with the credentials. If
            // opening fails, the new reservation is closed and the start fails.
            server = new ServerSocket(PORT);
            server.setReuseAddress(true);
            acceptGuests(server);
          } catch (IOException error) {
            started.close();
            failOrStop("Could not open the local game endpoint");
            return;
          }
          reservation = started;
          starting = false;
          PluginCall active = pendingStart;
          pendingStart = null;
          JSObject credentials = new JSObject();
          // API 30 and later read the SoftApConfiguration. Security is reported as WPA3 only for
          // WPA3-SAE and as WPA2 for any other type.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            credentials.put("ssid", started.getSoftApConfiguration().getSsid());
            credentials.put("password", started.getSoftApConfiguration().getPassphrase());
            credentials.put("security", started.getSoftApConfiguration().getSecurityType()
                == SoftApConfiguration.SECURITY_TYPE_WPA3_SAE ? "WPA3" : "WPA2");
          } else {
            // Older versions expose a WifiConfiguration whose SSID and key can be wrapped in
            // quotes, so the quotes are stripped. A missing config yields empty strings.
            WifiConfiguration config = started.getWifiConfiguration();
            credentials.put("ssid", config == null ? "" : unquote(config.SSID));
            credentials.put("password", config == null ? "" : unquote(config.preSharedKey));
            credentials.put("security", "WPA2");
          }
          credentials.put("port", PORT);
          active.resolve(credentials);

          JSObject status = new JSObject();
          status.put("hosting", true);
          notifyListeners("status", status);
        }

        @Override
        public void onStopped() {
          // Fires both when a running hotspot stops and, through onFailed, when one never starts.
          // Either way, failOrStop rejects any pending start and emits a status event with hosting
          // false.
          failOrStop("Android stopped the local hotspot");
        }

        @Override
        public void onFailed(int reason) {
          failOrStop("Android could not start a local hotspot (" + reason + ")");
        }
      }, new Handler(Looper.getMainLooper()));
    } catch (Exception error) {
      starting = false;
      pendingStart = null;
      call.reject("Could not request a local-only hotspot", error);
    }
  }

  // Strips one pair of surrounding double quotes: a name wrapped in quotes becomes its inner text.
  // A lone quote character or an unquoted value is returned as is, and null becomes empty.
  private static String unquote(String value) {
    if (value == null) return "";
    return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
        ? value.substring(1, value.length() - 1) : value;
  }

  // Shared teardown for hotspot failures. It clears the start state, drops the reservation
  // reference and closes the peer and the server. It then rejects any pending start and emits a
  // status event with hosting false and the reason.
  private void failOrStop(String message) {
    PluginCall call = pendingStart;
    pendingStart = null;
    starting = false;
    reservation = null;
    closeTransport();
    if (call != null) call.reject(message);
    JSObject status = new JSObject();
    status.put("hosting", false);
    status.put("reason", message);
    notifyListeners("status", status);
  }

  @PluginMethod
  public void stopHost(PluginCall call) {
    // Clearing starting first means a hotspot that starts after this point is closed in onStarted.
    starting = false;
    if (pendingStart != null) {
      pendingStart.reject("Hosting cancelled");
      pendingStart = null;
    }
    if (reservation != null) {
      reservation.close();
      reservation = null;
    }
    closeTransport();
    JSObject status = new JSObject();
    status.put("hosting", false);
    notifyListeners("status", status);
    call.resolve();
  }

  // Runs on a daemon thread until the server socket is closed. Closing the socket makes accept
  // throw, and that error is not reported because the socket is already closed.
  private void acceptGuests(ServerSocket active) {
    Thread acceptor = new Thread(() -> {
      while (!active.isClosed()) {
        try {
          Socket socket = active.accept();
          socket.setTcpNoDelay(true);
          // A connection that reached one of the device's own networks (another Wi-Fi, mobile
          // data) instead of the hotspot is closed at once.
          if (ownNetworkAddress(socket.getLocalAddress())) {
            socket.close();
            continue;
          }
          // The check holds the same plugin lock as attachPeer and closePeer. While the current
          // peer is open, any further guest is closed.
          synchronized (this) {
            if (peer != null && !peer.isClosed()) {
              socket.close();
              continue;
            }
          }
          attachPeer(socket);
        } catch (IOException error) {
          if (!active.isClosed()) signal("connection", "error", error.getMessage());
        }
      }
    }, "redzone-local-accept");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  // The hotspot is not one of the device's own networks, so an address found on one of them
  // belongs to another interface.
  private boolean ownNetworkAddress(InetAddress address) {
    ConnectivityManager manager = (ConnectivityManager) getContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // The socket's local address is compared with every link address of every network
    // ConnectivityManager reports.
    for (Network network : manager.getAllNetworks()) {
      LinkProperties link = manager.getLinkProperties(network);
      if (link == null) continue;
      for (LinkAddress linkAddress : link.getLinkAddresses()) {
        if (linkAddress.getAddress().equals(address)) return true;
      }
    }
    return false;
  }

  // Replaces peer and starts the reader while holding the plugin lock. The reader itself runs
  // without the lock except for its final check.
  private synchronized void attachPeer(Socket socket) {
    peer = socket;
    signal("connection", "connected", "");
    Thread reader = new Thread(() -> {
      try {
        // Any read failure ends the loop, including EOF or an invalid length. Peer is cleared, and
        // a guest's network released, only if it is still this socket, so a newer peer stays in
        // place.
        while (!socket.isClosed()) {
          signal("packet", "data", LocalPacketChannel.read(socket.getInputStream()));
        }
      } catch (IOException ignored) {
      } finally {
        try {
          socket.close();
        } catch (IOException ignored) {
        }
        synchronized (RedZoneLocalLinkPlugin.this) {
          if (peer == socket) closePeer();
        }
        // A disconnected event is emitted whenever a reader ends, even when a newer peer has
        // replaced this socket.
        signal("connection", "disconnected", "");
      }
    }, "redzone-local-read");
    reader.setDaemon(true);
    reader.start();
  }

  // Every event carries state and data strings; null data becomes an empty string.
  private void signal(String event, String state, String data) {
    JSObject payload = new JSObject();
    payload.put("state", state);
    payload.put("data", data == null ? "" : data);
    notifyListeners(event, payload);
  }

  @PluginMethod
  public void joinHost(PluginCall call) {
    // WifiNetworkSpecifier needs API 29, so joining is refused below it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.reject("Automatic Wi-Fi joining requires Android 10 or newer");
      return;
    }
    String ssid = call.getString("ssid");
    String password = call.getString("password");
    if (ssid == null || ssid.isEmpty() || password == null || password.isEmpty()) {
      call.reject("Host Wi-Fi name and password are required");
      return;
    }
    // A host with a connected guest also has a peer, so it cannot start a join either.
    if (joining || joinCallback != null || peer != null) {
      call.reject("A local connection is already active");
      return;
    }
    String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? "nearby" : "locationLegacy";
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      requestPermissionForAlias(alias, call, "joinPermissionResult");
      return;
    }
    requestJoin(call);
  }

  @PermissionCallback
  private void joinPermissionResult(PluginCall call) {
    String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? "nearby" : "locationLegacy";
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      call.reject("Nearby Wi-Fi permission was denied");
      return;
    }
    requestJoin(call);
  }

  private void requestJoin(PluginCall call) {
    try {
      joining = true;
      pendingJoin = call;
      String ssid = call.getString("ssid");
      String password = call.getString("password");
      // Any security value other than exactly WPA3, including a missing one, uses a WPA2
      // passphrase.
      WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder()
          .setSsid(ssid);
      if ("WPA3".equals(call.getString("security"))) {
        specifier.setWpa3Passphrase(password);
      } else {
        specifier.setWpa2Passphrase(password);
      }
      // The request asks for Wi-Fi without the internet capability, because a local-only hotspot
      // provides none. The specifier limits the request to the named network.
      NetworkRequest request = new NetworkRequest.Builder()
          .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
          .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          .setNetworkSpecifier(specifier.build())
          .build();
      connectivity = (ConnectivityManager) getContext()
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      joinCallback = new NetworkCallback() {
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties link) {
          // Link properties can arrive several times. Once connectGateway clears joining, later
          // updates are ignored.
          if (!joining || pendingJoin == null) return;
          // The host's IPv4 gateway is the hotspot device running the game endpoint.
          for (RouteInfo route : link.getRoutes()) {
            // Only the first route with an IPv4 gateway is used, and the scan stops there even if
            // its address string is null.
            if (route.hasGateway() && route.getGateway() instanceof Inet4Address) {
              String host = route.getGateway().getHostAddress();
              if (host != null) connectGateway(network, host);
              return;
            }
          }
        }

        @Override
        public void onUnavailable() {
          failJoin("Android could not join the host Wi-Fi network");
        }

        @Override
        public void onLost(Network network) {
          // Losing the network after a peer is attached only drops that peer. Before that point,
          // the pending join is rejected.
          if (peer != null) closePeer();
          else failJoin("Host Wi-Fi connection was lost");
        }
      };
      // If no matching network appears within 20,000 ms, onUnavailable fires and the join fails.
      connectivity.requestNetwork(request, joinCallback, 20_000);
    } catch (Exception error) {
      failJoin("Could not request the host Wi-Fi network");
    }
  }

  // The lock and the joining check make sure only the first gateway found starts a connector.
  private synchronized void connectGateway(Network network, String host) {
    if (!joining) return;
    joining = false;
    Thread connector = new Thread(() -> {
      try {
        // The socket comes from the joined network's socket factory, so it connects over the
        // hotspot and not the default network. The connect gives up after 5,000 ms.
        Socket socket = network.getSocketFactory().createSocket();
        socket.connect(new InetSocketAddress(host, PORT), 5_000);
        socket.setTcpNoDelay(true);
        // The pending call is taken before attachPeer and resolved after it, so the connected
        // event is sent before the join result.
        PluginCall call = pendingJoin;
        pendingJoin = null;
        attachPeer(socket);
        if (call != null) {
          JSObject result = new JSObject();
          result.put("host", host);
          call.resolve(result);
        }
      } catch (IOException error) {
        failJoin("Could not reach the host game endpoint");
      }
    }, "redzone-local-connect");
    connector.setDaemon(true);
    connector.start();
  }

  // Join teardown: rejects any pending join and closes the peer. Through closePeer it also
  // unregisters the network callback, and it then emits an error connection event.
  private void failJoin(String message) {
    PluginCall call = pendingJoin;
    pendingJoin = null;
    joining = false;
    closePeer();
    if (call != null) call.reject(message);
    signal("connection", "error", message);
  }

  @PluginMethod
  public void sendPacket(PluginCall call) {
    String data = call.getString("data");
    // The size is checked on the UTF-8 bytes against the channel's cap, so an oversized packet is
    // rejected here rather than on the write thread.
    if (data == null || data.isEmpty() || data.getBytes(StandardCharsets.UTF_8).length
        > LocalPacketChannel.MAX_BYTES) {
      call.reject("Invalid local packet");
      return;
    }
    // The peer is read once here, so the queued write uses this socket even if peer is replaced
    // before the write runs.
    Socket active = peer;
    if (active == null || active.isClosed()) {
      call.reject("No connected local player");
      return;
    }
    writes.execute(() -> {
      try {
        LocalPacketChannel.write(active.getOutputStream(), data);
        call.resolve();
      } catch (IOException error) {
        call.reject("Local connection was lost", error);
        // A failed write drops the peer. Closing its socket also ends that peer's reader.
        closePeer();
      }
    });
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    // A join still in progress is cancelled, so its call settles and a new join is accepted.
    if (pendingJoin != null) failJoin("Joining cancelled");
    else closePeer();
    call.resolve();
  }

  // Also unregisters the join network callback, which releases the joined Wi-Fi request. With no
  // peer and no callback it changes nothing.
  private synchronized void closePeer() {
    Socket active = peer;
    peer = null;
    if (active != null) {
      try {
        active.close();
      } catch (IOException ignored) {
      }
    }
    if (connectivity != null && joinCallback != null) {
      try {
        connectivity.unregisterNetworkCallback(joinCallback);
      } catch (Exception ignored) {
      }
      joinCallback = null;
    }
  }

  // Closing the server socket ends the accept thread's loop.
  private void closeTransport() {
    closePeer();
    if (server != null) {
      try {
        server.close();
      } catch (IOException ignored) {
      }
      server = null;
    }
  }

  // Closes the sockets and the hotspot, then stops the write thread, which drops any queued sends.
  @Override
  protected void handleOnDestroy() {
    closeTransport();
    if (reservation != null) {
      reservation.close();
      reservation = null;
    }
    writes.shutdownNow();
    super.handleOnDestroy();
  }
}
