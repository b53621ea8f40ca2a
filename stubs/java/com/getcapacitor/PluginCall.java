// Stand-in for Capacitor's PluginCall (Capacitor's Android runtime can't be built here): a page's
// call with its options; resolve and reject hand the answer back to the page.
package com.getcapacitor;

public class PluginCall {
  /** The page's side of a call: it hears a result, or a rejection's message. */
  public interface Receiver {
    void answer(JSObject result, String error);
  }

  private final JSObject options;
  private final Receiver receiver;

  public PluginCall(JSObject options, Receiver receiver) {
    this.options = options;
    this.receiver = receiver;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = options.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    receiver.answer(result, null);
  }

  public void reject(String message) {
    receiver.answer(null, message);
  }

  public void reject(String message, Exception error) {
    reject(message);
  }
}
