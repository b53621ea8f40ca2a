/*
 * Tests saving and sharing videos through the "RedZoneMedia" plugin. A chunked save opens an entry
 * with beginVideo, appends base64 chunks under a token and publishes with finishVideo; saveVideo
 * does the same in one call. The shadow content resolver records inserts, updates and deletes, and
 * hands out streams registered per URI. Successive inserts receive FIRST and then SECOND. Failure
 * paths are checked to delete the half-written entry, and sharing is checked to open a chooser
 * with a read grant.
 */
package com.sytera.arcade.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class RedZoneMediaPluginTest {
  private static final Uri FIRST = Uri.parse("content://media/external/video/media/1");
  private static final Uri SECOND = Uri.parse("content://media/external/video/media/2");

  private MainActivity activity;
  private Page page;
  private ShadowContentResolver resolver;
  /**
   * Collects every byte written to the first entry's stream.
   */
  private final ByteArrayOutputStream written = new ByteArrayOutputStream();

  @Before
  public void launch() {
    activity = Robolectric.setupActivity(MainActivity.class);
    page = new Page(activity);
    // MediaStore's provider is the device's part: the resolver records the rows and hands out streams.
    resolver = shadowOf(activity.getContentResolver());
    // Only FIRST has a stream at setup; tests that reach a second entry register SECOND before
    // creating it.
    resolver.registerOutputStream(FIRST, written);
  }

  @Test
  public void chunksBecomeOnePublishedEntry() {
    String token = call("beginVideo", new JSObject().put("name", "Round.mp4")).result.optString("token");
    // A second beginVideo while a session is open is rejected, since a begin without a name
    // succeeds when none is open.
    assertNotNull(call("beginVideo", new JSObject()).error);
    // "AAEC" decodes to 0, 1, 2 and "AwQ=" to 3, 4; the wrong-token append between them neither
    // fails the session nor adds bytes.
    call("appendVideo", new JSObject().put("token", token).put("base64", "AAEC"));
    assertNotNull(call("appendVideo", new JSObject().put("token", "other").put("base64", "AwQ=")).error);
    call("appendVideo", new JSObject().put("token", token).put("base64", "AwQ="));
    JSObject saved = call("finishVideo", new JSObject().put("token", token)).result;

    assertEquals(FIRST.toString(), saved.optString("uri"));
    assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, written.toByteArray());
    ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("Round.mp4", inserted.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
    assertEquals("video/mp4", inserted.getAsString(MediaStore.Video.Media.MIME_TYPE));
    assertEquals("Movies/RedZone", inserted.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
    // The entry is inserted as pending and finishVideo publishes it by updating pending to 0.
    assertEquals(1, (int) inserted.getAsInteger(MediaStore.Video.Media.IS_PENDING));
    assertEquals(FIRST, resolver.getUpdateStatements().get(0).getUri());
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
        .getAsInteger(MediaStore.Video.Media.IS_PENDING));
  }

  @Test
  public void cancelAndBadChunkDiscardTheEntry() {
    String token = call("beginVideo", new JSObject()).result.optString("token");
    // Cancelling deletes the entry, and the token is no longer accepted afterwards.
    call("cancelVideo", new JSObject().put("token", token));
    assertEquals(FIRST, resolver.getDeletedUris().get(0));
    assertNotNull(call("finishVideo", new JSObject().put("token", token)).error);

    resolver.registerOutputStream(SECOND, new ByteArrayOutputStream());
    token = call("beginVideo", new JSObject()).result.optString("token");
    // An undecodable chunk fails the call, deletes the entry and ends the session, so even a valid
    // chunk with that token then fails.
    assertNotNull(call("appendVideo", new JSObject().put("token", token).put("base64", "not base64!")).error);
    assertEquals(SECOND, resolver.getDeletedUris().get(1));
    assertNotNull(call("appendVideo", new JSObject().put("token", token).put("base64", "AAEC")).error);
  }

  @Test
  public void oneCallSaveWritesTheDecodedClip() {
    // "AAECAwQ=" decodes to 0 to 4, written and published in a single call.
    JSObject saved = call("saveVideo", new JSObject().put("base64", "AAECAwQ=")).result;

    assertEquals(FIRST.toString(), saved.optString("uri"));
    assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, written.toByteArray());
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
        .getAsInteger(MediaStore.Video.Media.IS_PENDING));
    // A save without data is rejected.
    assertNotNull(call("saveVideo", new JSObject()).error);

    // A stream that throws on every write, standing for full storage; the failed save must delete
    // its entry.
    resolver.registerOutputStreamSupplier(SECOND, () -> new OutputStream() {
      @Override
      public void write(int value) throws IOException {
        throw new IOException("Storage full");
      }
    });
    assertNotNull(call("saveVideo", new JSObject().put("base64", "AAECAwQ=")).error);
    assertEquals(SECOND, resolver.getDeletedUris().get(0));
  }

  @Test
  public void shareOpensChooserWithReadGrant() {
    Uri clip = Uri.parse(call("saveVideo", new JSObject().put("base64", "AAECAwQ=")).result.optString("uri"));
    call("shareVideo", new JSObject().put("uri", clip.toString()));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);

    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(clip, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    // The URI also travels as clip data, so the read grant covers it for the receiving app.
    assertEquals(clip, share.getClipData().getItemAt(0).getUri());
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Only content URIs can be shared; a file path is rejected.
    assertNotNull(call("shareVideo", new JSObject().put("uri", "file:///sdcard/clip.mp4")).error);
  }

  private Page.Answer call(String method, JSObject options) {
    return page.await("RedZoneMedia", method, options);
  }
}
