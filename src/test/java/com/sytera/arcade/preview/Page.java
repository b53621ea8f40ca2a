/*
 * Stands in for the web page. It calls plugin methods through the activity's bridge with a
 * PluginCall whose callback fills an Answer. It subscribes to events through addListener,
 * collecting each event's payload. until() runs the main looper between polls, so results posted
 * back from background threads are delivered while a test waits.
 */
package com.sytera.arcade.preview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The web page's side of the bridge: calls plugins by name and hears their events. */
final class Page {
  /** One call's answer: a result, or a rejection's message. */
  static final class Answer {
    /**
     * Volatile because the callback may run on another thread than the polling test; done is
     * written last, so once it reads true the result and error are visible.
     */
    volatile JSObject result;
    volatile String error;
    volatile boolean done;
  }

  private final MainActivity activity;

  Page(MainActivity activity) {
    this.activity = activity;
  }

  Answer call(String plugin, String method, JSObject options) {
    Answer answer = new Answer();
    // The callback records the result or the error, then marks the answer done.
    activity.getBridge().callPluginMethod(plugin, method, new PluginCall(options, (result, error) -> {
      answer.result = result;
      answer.error = error;
      answer.done = true;
    }));
    return answer;
  }

  /** Waits for the call's answer, running the main looper meanwhile. */
  Answer await(String plugin, String method, JSObject options) {
    Answer answer = call(plugin, method, options);
    until(() -> answer.done);
    return answer;
  }

  List<JSObject> listen(String plugin, String event) {
    // A copy-on-write list, since callbacks append while tests stream over or clear it.
    List<JSObject> events = new CopyOnWriteArrayList<>();
    activity.getBridge().callPluginMethod(plugin, "addListener",
        new PluginCall(new JSObject().put("eventName", event), (result, error) -> events.add(result)));
    return events;
  }

  /**
   * Up to 1000 rounds of idling the looper, checking, then sleeping 10 ms, so roughly ten seconds
   * plus looper time before it fails.
   */
  static void until(BooleanSupplier condition) {
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      try {
        Thread.sleep(10);
      } catch (InterruptedException error) {
        // Turns an interrupted sleep into a test failure rather than a silently shorter wait.
        throw new AssertionError(error);
      }
    }
    fail("timed out");
  }
}
