/*
 * Frames UTF-8 strings on a byte stream as a four-byte big-endian length followed by the payload
 * bytes. Reads and writes mirror each other, and both refuse an empty payload or one over the cap.
 * For example, writing a three-byte string sends the length 3 and then those three bytes.
 */
package com.sytera.arcade.preview;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Length-prefixed UTF-8 framing. The TCP socket never crosses into the WebView;
 * the bridge receives only one validated complete packet per event.
 */
public final class LocalPacketChannel {
  public static final int MAX_BYTES = 262_144;

  private LocalPacketChannel() {
  }

  public static String read(InputStream input) throws IOException {
    DataInputStream stream = new DataInputStream(input);
    int size = stream.readInt();
    // A negative, zero or oversized header is rejected before any buffer is allocated.
    if (size < 1 || size > MAX_BYTES) {
      throw new IOException("Invalid local packet length");
    }

    byte[] payload = new byte[size];
    // readFully blocks until all size bytes arrive and throws EOFException if the stream ends
    // first.
    stream.readFully(payload);
    return new String(payload, StandardCharsets.UTF_8);
  }

  public static void write(OutputStream output, String value) throws IOException {
    byte[] payload = value.getBytes(StandardCharsets.UTF_8);
    if (payload.length < 1 || payload.length > MAX_BYTES) {
      throw new IOException("Local packet is too large");
    }

    DataOutputStream stream = new DataOutputStream(output);
    stream.writeInt(payload.length);
    stream.write(payload);
    stream.flush();
  }
}
