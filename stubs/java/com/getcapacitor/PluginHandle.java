// Stand-in for Capacitor's PluginHandle (Capacitor's Android runtime can't be built here): one
// registered plugin.
package com.getcapacitor;

public class PluginHandle {
  private final Plugin instance;

  PluginHandle(Plugin instance) {
    this.instance = instance;
  }

  public Plugin getInstance() {
    return instance;
  }
}
