/*
 * Writes a video into the shared Movies/RedZone media collection and can hand a saved video to the
 * system share sheet. saveVideo does this in one call from a single base64 string. The chunked
 * path is a session: beginVideo creates a hidden pending entry, opens its stream and returns a
 * random token; appendVideo writes base64 chunks in call order; finishVideo closes the stream,
 * makes the entry visible and returns its content URI. cancelVideo, or any failed step, deletes
 * the partial entry. The session lives in three fields that the synchronized methods share, so
 * only one session can be open at a time.
 */
package com.sytera.arcade.preview;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.util.UUID;

@CapacitorPlugin(name = "RedZoneMedia")
public class RedZoneMediaPlugin extends Plugin {
  /**
   * These three fields are set together by beginVideo and cleared together by finishVideo or
   * discardActive, so a non-null activeOutput means a session is open.
   */
  private Uri activeUri;
  private OutputStream activeOutput;
  private String activeToken;

  @PluginMethod
  public synchronized void beginVideo(PluginCall call) {
    // The RELATIVE_PATH and IS_PENDING columns used below exist only from API 29 (Q).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.reject("Saving to Photos requires Android 10 or newer");
      return;
    }
    // A second beginVideo is rejected until the open session finishes, is cancelled or fails.
    if (activeOutput != null) {
      call.reject("Another video is still being saved");
      return;
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.Video.Media.DISPLAY_NAME, call.getString("name", "RedZone-Clip.mp4"));
    values.put(MediaStore.Video.Media.MIME_TYPE, call.getString("mimeType", "video/mp4"));
    values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/RedZone");
    // While IS_PENDING is 1, the entry stays hidden from other apps; finishVideo sets it to 0 once
    // every byte is written.
    values.put(MediaStore.Video.Media.IS_PENDING, 1);
    try {
      ContentResolver resolver = getContext().getContentResolver();
      activeUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      if (activeUri == null) {
        throw new IllegalStateException("Android did not create a video entry");
      }
      activeOutput = resolver.openOutputStream(activeUri, "w");
      if (activeOutput == null) {
        throw new IllegalStateException("Android could not open the video stream");
      }
      // Callers must pass this token to append, finish and cancel, so a token from an earlier
      // session is rejected.
      activeToken = UUID.randomUUID().toString();
      JSObject result = new JSObject();
      result.put("token", activeToken);
      call.resolve(result);
    } catch (Exception exception) {
      // Deletes the entry if insert succeeded but opening the stream failed.
      discardActive();
      call.reject("Could not begin saving video", exception);
    }
  }

  @PluginMethod
  public synchronized void appendVideo(PluginCall call) {
    // This also rejects a missing token, because validToken never matches null.
    if (activeOutput == null || !validToken(call)) {
      call.reject("Video save session expired");
      return;
    }
    try {
      String value = call.getString("base64");
      if (value == null || value.isEmpty()) {
        throw new IllegalArgumentException("Video chunk is empty");
      }
      // Each chunk is decoded on its own, so each must be a complete base64 string with its own
      // padding.
      activeOutput.write(Base64.decode(value, Base64.DEFAULT));
      call.resolve();
    } catch (Exception exception) {
      // A failed chunk ends the whole session and deletes the partial file, so the caller has to
      // begin again.
      discardActive();
      call.reject("Could not write video chunk", exception);
    }
  }

  @PluginMethod
  public synchronized void finishVideo(PluginCall call) {
    if (activeOutput == null || !validToken(call)) {
      call.reject("Video save session expired");
      return;
    }
    // activeUri stays set until the update succeeds, so a failure before then still lets
    // discardActive delete the entry. activeOutput is nulled right after close so that
    // discardActive does not close it a second time.
    Uri savedUri = activeUri;
    try {
      activeOutput.flush();
      activeOutput.close();
      activeOutput = null;
      ContentValues values = new ContentValues();
      values.put(MediaStore.Video.Media.IS_PENDING, 0);
      getContext().getContentResolver().update(savedUri, values, null, null);
      activeUri = null;
      activeToken = null;
      JSObject result = new JSObject();
      result.put("uri", savedUri.toString());
      call.resolve(result);
    } catch (Exception exception) {
      discardActive();
      call.reject("Could not finish saving video", exception);
    }
  }

  @PluginMethod
  public synchronized void cancelVideo(PluginCall call) {
    // A cancel with a wrong or missing token does nothing but still resolves, so a late cancel
    // cannot discard a newer session.
    if (validToken(call)) {
      discardActive();
    }
    call.resolve();
  }

  @PluginMethod
  public void shareVideo(PluginCall call) {
    try {
      Uri uri = Uri.parse(call.getString("uri", ""));
      // Only content: URIs pass, such as the one finishVideo returns. An empty or file: string has
      // no content scheme and is rejected.
      if (!"content".equals(uri.getScheme())) {
        throw new IllegalArgumentException("Saved video URI is invalid");
      }
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType(call.getString("mimeType", "video/mp4"));
      share.putExtra(Intent.EXTRA_STREAM, uri);
      // The ClipData together with the read-permission flag lets the receiving app open the
      // content URI.
      share.setClipData(
        ClipData.newUri(getContext().getContentResolver(), "RED ZONE clip", uri)
      );
      share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(Intent.createChooser(share, "Share RED ZONE clip"));
      call.resolve();
    } catch (Exception exception) {
      call.reject("Android could not open the video share sheet", exception);
    }
  }

  private boolean validToken(PluginCall call) {
    return activeToken != null && activeToken.equals(call.getString("token"));
  }

  private void discardActive() {
    try {
      // Close errors are swallowed so that the delete and the field reset below still run.
      if (activeOutput != null) activeOutput.close();
    } catch (Exception ignored) {}
    if (activeUri != null) {
      getContext().getContentResolver().delete(activeUri, null, null);
    }
    activeOutput = null;
    activeUri = null;
    activeToken = null;
  }

  @PluginMethod
  public void saveVideo(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.reject("Saving to Photos requires Android 10 or newer");
      return;
    }
    String name = call.getString("name", "RedZone-Clip.mp4");
    String mime = call.getString("mimeType", "video/mp4");
    String encoded = call.getString("base64");
    if (encoded == null || encoded.isEmpty()) {
      call.reject("Video data is missing");
      return;
    }
    ContentResolver resolver = getContext().getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
    values.put(MediaStore.Video.Media.MIME_TYPE, mime);
    values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/RedZone");
    values.put(MediaStore.Video.Media.IS_PENDING, 1);
    Uri uri = null;
    try {
      uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IllegalStateException("Android did not create the video");
      // try-with-resources closes the stream before IS_PENDING is cleared.
      try (OutputStream out = resolver.openOutputStream(uri, "w")) {
        if (out == null) throw new IllegalStateException("Android could not open the video");
        out.write(Base64.decode(encoded, Base64.DEFAULT));
      }
      values.clear();
      values.put(MediaStore.Video.Media.IS_PENDING, 0);
      resolver.update(uri, values, null, null);
      JSObject result = new JSObject();
      result.put("uri", uri.toString());
      call.resolve(result);
    } catch (Exception exception) {
      // uri is still null if insert itself failed, and then there is nothing to delete.
      if (uri != null) resolver.delete(uri, null, null);
      call.reject("Could not save video to Photos", exception);
    }
  }
}
