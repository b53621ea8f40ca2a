/*
 * Holds the static, stateless rules for updates: validating release metadata, deciding when to
 * check and when to download, checking downloaded bytes against the announced size and SHA-256,
 * formatting progress and recognising the app's menu pages. Callers pass in clock times and stored
 * values.
 */
package com.sytera.arcade.preview;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class UpdatePolicy {
  static final String APP_ID = "com.sytera.arcade.preview";
  static final String ORIGIN = "https://arcade-updates.example";
  static final String APK_PATH = "/downloads/RedZone.apk";
  /**
   * Five minutes in milliseconds; REMIND_INTERVAL below is 24 hours.
   */
  static final long CHECK_INTERVAL = 5L * 60_000L;
  static final long REMIND_INTERVAL = 24L * 60L * 60_000L;

  static boolean validRelease(String appId, long version, String sha256, String apkPath) {
    // The SHA-256 value must be exactly 64 hex characters, and the APK path must match exactly.
    return APP_ID.equals(appId) && version > 0
      && sha256 != null && sha256.matches("[0-9a-fA-F]{64}")
      && APK_PATH.equals(apkPath);
  }

  static int progressPercent(long downloaded, long total) {
    if (total <= 0) return -1;
    // Progress is capped at 99, so a download alone never reports 100; for example, 150 of 200
    // bytes gives 75. An unknown total gives -1.
    return (int) Math.max(0, Math.min(99, downloaded * 100 / total));
  }

  static String megabytes(long bytes) {
    // Uses decimal megabytes, so 1,500,000 bytes gives "1.50"; a negative value gives "0.00".
    return String.format(Locale.US, "%.2f", Math.max(0, bytes) / 1_000_000d);
  }

  static String hex(byte[] digest) {
    StringBuilder builder = new StringBuilder();
    // Masking with 0xff avoids sign extension, so byte -1 gives "ff".
    for (byte value : digest) builder.append(String.format("%02x", value & 0xff));
    return builder.toString();
  }

  static boolean matchesHash(byte[] actual, String expected) {
    byte[] actualHex = hex(actual).getBytes(StandardCharsets.US_ASCII);
    byte[] expectedHex = expected.toLowerCase(Locale.ROOT)
      .getBytes(StandardCharsets.US_ASCII);
    // Uppercase expected hashes match because they are lowercased first. A length mismatch returns
    // false, and MessageDigest.isEqual does not stop at the first differing byte.
    return MessageDigest.isEqual(actualHex, expectedHex);
  }

  static boolean menuUrl(String url) {
    try {
      URI uri = URI.create(url);
      String path = uri.getPath();
      // Only localhost over http or https with a root or settings path counts as a menu page. A
      // malformed URL throws and yields false.
      return "localhost".equals(uri.getHost())
        && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))
        && ("/".equals(path) || "/index.html".equals(path)
          || "/settings".equals(path) || "/settings/".equals(path)
          || "/settings/index.html".equals(path));
    } catch (Exception ignored) {
      return false;
    }
  }

  static long downloadTotal(long serverSize, long announcedSize) {
    // Without an announced size, the server's reported size stands in for the total. It is -1 if
    // neither is known.
    if (announcedSize > 0) return announcedSize;
    return serverSize > 0 ? serverSize : -1;
  }

  static boolean due(long now, long lastCheck) {
    // now < lastCheck means the clock went backwards, which forces a check instead of waiting.
    return lastCheck <= 0 || now < lastCheck || now - lastCheck >= CHECK_INTERVAL;
  }

  static boolean matchesByteCount(long actual, long expected) {
    // An expected count of zero or less means the size is unknown, and then any count passes.
    return expected <= 0 || actual == expected;
  }

  static boolean nativeStatusDialog(boolean manual, boolean hasCallback) {
    // The native dialog is shown only for a manual check with no JavaScript callback to report to.
    return manual && !hasCallback;
  }

  static boolean newer(long installed, long available) {
    return available > installed;
  }

  static boolean shouldDownload(long now, long available, long storedAvailable,
      long lastNotice, boolean manual, boolean mandatory) {
    // A changed version, a manual request, a mandatory release, a reset clock, or 24 hours since
    // the last notice triggers a download.
    return manual || mandatory || available != storedAvailable || lastNotice <= 0
      || now < lastNotice || now - lastNotice >= REMIND_INTERVAL;
  }

  static boolean sizeMetadataMatches(long serverSize, long announcedSize) {
    // Passes when either size is unknown; for example, 0 and 5000 gives true.
    return serverSize <= 0 || announcedSize <= 0 || serverSize == announcedSize;
  }
}
