// Stand-in for Capacitor's Plugin base class (Capacitor's Android runtime can't be built here):
// the host activity, events to the page's listeners, and permission requests by alias.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
  Bridge bridge;
  private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();
  private PluginCall permissionCall;
  private String permissionCallback;

  public Context getContext() {
    return bridge.getActivity();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  /** The page's addListener: the call is kept and hears every event of that name. */
  @PluginMethod
  public void addListener(PluginCall call) {
    listeners.computeIfAbsent(call.getString("eventName", ""), name -> new CopyOnWriteArrayList<>())
        .add(call);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (PluginCall call : listeners.getOrDefault(eventName, List.of())) call.resolve(data);
  }

  public PermissionState getPermissionState(String alias) {
    for (String permission : permissions(alias)) {
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.PROMPT;
      }
    }
    return PermissionState.GRANTED;
  }

  /** Asks Android for the alias; its result resumes the call in the named @PermissionCallback. */
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    permissionCall = call;
    permissionCallback = callbackName;
    getActivity().requestPermissions(permissions(alias), 1);
  }

  void handlePermissionResult() {
    PluginCall call = permissionCall;
    if (call == null) return;
    permissionCall = null;
    try {
      Method callback = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
      if (!callback.isAnnotationPresent(PermissionCallback.class)) {
        throw new NoSuchMethodException(permissionCallback + " is not a @PermissionCallback");
      }
      callback.setAccessible(true);
      callback.invoke(this, call);
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }

  private String[] permissions(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) return permission.strings();
    }
    return new String[0];
  }

  protected void handleOnDestroy() {}
}
