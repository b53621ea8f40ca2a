/*
 * Connects JavaScript calls to the update flow in MainActivity: each method switches to the UI
 * thread, checks that the current activity is MainActivity and forwards the call, or rejects with
 * "Updater unavailable". publish pushes update progress to JavaScript listeners as "state" events.
 */
package com.sytera.arcade.preview;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RedZoneUpdater")
public class RedZoneUpdaterPlugin extends Plugin {
  /**
   * This is package-private and not a plugin method, so native code in this package calls it and
   * JavaScript receives the result through the "state" listener.
   */
  void publish(String stage, int percent, String detail, String version, boolean mandatory) {
    JSObject data = new JSObject();
    data.put("stage", stage);
    data.put("percent", percent);
    data.put("detail", detail);
    data.put("version", version);
    data.put("mandatory", mandatory);
    notifyListeners("state", data);
  }

  @PluginMethod
  public void getState(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (getActivity() instanceof MainActivity) {
        ((MainActivity) getActivity()).getUpdateState(call::resolve);
      } else {
        call.reject("Updater unavailable");
      }
    });
  }

  @PluginMethod
  public void action(PluginCall call) {
    // The action is read before the thread switch; a missing action becomes an empty string.
    String value = call.getString("action", "");
    getActivity().runOnUiThread(() -> {
      if (getActivity() instanceof MainActivity) {
        ((MainActivity) getActivity()).updateAction(value);
        call.resolve();
      } else {
        call.reject("Updater unavailable");
      }
    });
  }

  @PluginMethod
  public void check(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (getActivity() instanceof MainActivity) {
        ((MainActivity) getActivity()).checkForUpdate(status -> {
          JSObject result = new JSObject();
          result.put("status", status);
          call.resolve(result);
        });
      } else {
        call.reject("Updater unavailable");
      }
    });
  }
}
