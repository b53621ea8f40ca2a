// Stand-in for Capacitor's Bridge (Capacitor's Android runtime can't be built here): the WebView,
// the plugins by their registered names, and the entry that hands a page's call to a plugin.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
  private final Activity activity;
  private final WebView webView;
  private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

  Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), new PluginHandle(plugin));
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("Cannot create " + pluginClass.getName(), error);
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  public WebView getWebView() {
    return webView;
  }

  public PluginHandle getPlugin(String name) {
    return plugins.get(name);
  }

  public void setWebViewClient(BridgeWebViewClient client) {
    webView.setWebViewClient(client);
  }

  /** A page's call: runs the @PluginMethod of that name on the plugin registered under that name. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    PluginHandle handle = plugins.get(pluginName);
    if (handle == null) {
      call.reject(pluginName + " is not registered");
      return;
    }
    Method method;
    try {
      method = handle.getInstance().getClass().getMethod(methodName, PluginCall.class);
    } catch (NoSuchMethodException error) {
      method = null;
    }
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      call.reject(pluginName + "." + methodName + " is not implemented");
      return;
    }
    try {
      method.invoke(handle.getInstance(), call);
    } catch (InvocationTargetException error) {
      throw new IllegalStateException(error.getCause());
    } catch (IllegalAccessException error) {
      throw new IllegalStateException(error);
    }
  }

  void onRequestPermissionsResult() {
    for (PluginHandle handle : plugins.values()) handle.getInstance().handlePermissionResult();
  }

  void onDestroy() {
    for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnDestroy();
  }
}
