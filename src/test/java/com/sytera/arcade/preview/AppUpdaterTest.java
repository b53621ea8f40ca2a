/*
 * Exercises the in-app updater end to end through Page, which plays the web page calling
 * "RedZoneUpdater" and collects its "state" events in order. Each test starts a local UpdateServer
 * with serve(), which publishes its origin in the "redzone.updateOrigin" system property. It
 * scripts the package manager with archive(), so the downloaded file reports a chosen package,
 * version code and signer. Tests then advance the main looper and poll the resulting stage
 * sequence (downloading, ready, installing, idle, error) with Page.until. UpdatePolicy's rules are
 * checked directly in policyRules, without any activity involved.
 */
package com.sytera.arcade.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
  private static final String APP_ID = "com.sytera.arcade.preview";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The release file the server hands out; tests rewrite its bytes to change what gets downloaded
   * or to break the announced hash.
   */
  private Path apk;
  /**
   * Replaced by every serve() call and closed in close(), so at most one origin is live at a time.
   */
  private UpdateServer server;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private Page page;
  /**
   * Every state payload in arrival order; cleared before a retry or recheck so stages() shows only
   * what follows.
   */
  private List<JSObject> states;

  @Before
  public void launch() throws Exception {
    // Robolectric gives each test a new files folder; FileProvider keeps the first one's for the JVM.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
    // 100 000 zero bytes is the default release payload; tests that compare downloaded bytes
    // overwrite it with distinct content.
    apk = folder.newFile("RedZone.apk").toPath();
    Files.write(apk, new byte[100_000]);
    // setup() runs create, start and resume, so the updater's delayed automatic check is already
    // scheduled when this returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    page = new Page(activity);
    // Subscribing before any looper idle means no state event from the automatic check is missed.
    states = page.listen("RedZoneUpdater", "state");
    // The device's part: the installed app and the downloaded archive share a signer.
    PackageManager manager = activity.getPackageManager();
    // Install permission starts denied, so a ready update shows the settings dialog instead of
    // opening the installer.
    shadowOf(manager).setCanRequestPackageInstalls(false);
    shadowOf(manager).getInternalMutablePackageInfo(APP_ID).signingInfo = signer("0a0b0c");
    // Same signer as the installed app and version 2, so by default the downloaded archive passes
    // every package check.
    archive(APP_ID, 2, "0a0b0c");
  }

  @After
  public void close() {
    controller.pause().stop().destroy();
    if (server != null) server.close();
    // Cleared so the next test's activity does not pick up the origin of a server that is already
    // closed.
    System.clearProperty("redzone.updateOrigin");
  }

  @Test
  public void checkReportsUpdateCurrentOrError() throws Exception {
    // A release announced for another package id is reported as an error, not as an update.
    serve("com.example.other", 2, 0, List.of());
    assertEquals("error", check());
    // 200 notes of 100 characters each, 20 000 characters in all, also end in an error.
    serve(APP_ID, 2, 0, Collections.nCopies(200, "x".repeat(100)));
    assertEquals("error", check());
    // Code 1 is not newer than the installed version, so the answer is "current".
    serve(APP_ID, 1, 0, List.of());
    assertEquals("current", check());
    serve(APP_ID, 2, 0, List.of("Faster matches"));
    assertEquals("update", check());
  }

  @Test
  public void automaticCheckDownloadsAndVerifiesNewerRelease() throws Exception {
    // 15 characters repeated 5 000 times gives 75 000 non-zero bytes, so the byte comparison below
    // cannot pass by matching the zeroed default.
    Files.write(apk, "a signed update".repeat(5_000).getBytes());
    // The installed version's APK, left from its own update.
    File installed = new File(activity.getFilesDir(), "updates/RedZone-1.apk");
    installed.getParentFile().mkdirs();
    // A leftover APK under updates/ that the updater is expected to delete once the new release is
    // ready.
    Files.write(installed.toPath(), new byte[100_000]);
    serve(APP_ID, 2, 0, List.of());
    // Five seconds of looper time lets the scheduled automatic check fire; the download itself
    // runs off the main thread, so until() polls for it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    Page.until(() -> stages().contains("ready"));
    assertFalse(installed.exists());

    assertTrue(stages().indexOf("downloading") >= 0);
    assertTrue(stages().indexOf("downloading") < stages().indexOf("ready"));
    assertArrayEquals(Files.readAllBytes(apk), Files.readAllBytes(downloaded().toPath()));
  }

  @Test
  public void downloadNotMatchingAnnouncedHashEndsInError() throws Exception {
    serve(APP_ID, 2, 0, List.of());
    page.call("RedZoneUpdater", "check", new JSObject());
    // The release info has arrived; the file changes before it is downloaded.
    for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
    byte[] changed = new byte[100_000];
    changed[0] = 1;
    Files.write(apk, changed);
    // The changed byte makes the download's digest differ from the hash announced earlier, so the
    // flow must end in error.
    Page.until(() -> stages().contains("error"));

    assertFalse(downloaded().exists());
    // Neither the final APK nor its ".part" working file may survive a hash mismatch.
    assertFalse(new File(downloaded().getParentFile(), "RedZone-2.part").exists());
  }

  @Test
  public void packageChecksRejectAnotherAppVersionOrSigner() throws Exception {
    serve(APP_ID, 2, 0, List.of());
    // The archive now reports another package, so the automatic download ends in error even though
    // the hash matches.
    archive("com.example.other", 2, "0a0b0c");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    Page.until(() -> stages().contains("error"));
    // A version code of 3 does not match the announced 2, so a retry fails again.
    archive(APP_ID, 3, "0a0b0c");
    retryUntil("error");
    // A signer differing from the installed app's is rejected, and no verified file is left
    // behind.
    archive(APP_ID, 2, "0d0e0f");
    retryUntil("error");
    assertFalse(downloaded().exists());
    archive(APP_ID, 2, "0a0b0c");
    // With all three values matching again, a retry reaches ready, showing the checks read the
    // archive each time.
    retryUntil("ready");
  }

  @Test
  public void readyUpdateAsksForInstallPermissionThenOpensInstaller() throws Exception {
    serve(APP_ID, 2, 0, List.of());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    Page.until(() -> stages().contains("ready"));
    // Without install permission, a ready update raises a dialog pointing to settings rather than
    // starting the installer.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Open settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

    // Once permission is granted, the install action opens the installer directly.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    page.await("RedZoneUpdater", "action", new JSObject().put("action", "install"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("content", intent.getData().getScheme());
    // The APK is offered through a content URI from the app's own ".updates" authority, with a
    // read grant for the installer.
    assertEquals(APP_ID + ".updates", intent.getData().getAuthority());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // Back from the installer, the installed version code decides.
    controller.pause().resume();
    // The installed version code is still below 2 after returning, so the update stays ready.
    assertEquals("ready", lastStage());
    page.await("RedZoneUpdater", "action", new JSObject().put("action", "install"));
    // Raising the installed version code to the release's code makes the next resume report idle.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(APP_ID).setLongVersionCode(2);
    controller.pause().resume();
    assertEquals("idle", lastStage());
  }

  @Test
  public void laterDefersTheReleaseFromAutomaticChecks() throws Exception {
    serve(APP_ID, 2, 0, List.of());
    // Leaves the update ready with the installer already opened once.
    readyAfterInstallerReturn();
    assertEquals("ready", page.await("RedZoneUpdater", "getState", new JSObject()).result.optString("stage"));
    page.await("RedZoneUpdater", "action", new JSObject().put("action", "later"));
    assertEquals("idle", lastStage());

    // Five minutes on, the next automatic check finds the deferred release and leaves it.
    SharedPreferences prefs = activity.getSharedPreferences("redzone_updates", 0);
    // Setting the last check exactly one CHECK_INTERVAL back makes due() true, as policyRules
    // shows, so resuming starts a check.
    long checked = System.currentTimeMillis() - UpdatePolicy.CHECK_INTERVAL;
    prefs.edit().putLong("checked", checked).commit();
    // Cleared so the assertion below sees only events from the second check.
    states.clear();
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    // The stored timestamp advancing proves the automatic check actually ran before anything is
    // asserted.
    Page.until(() -> prefs.getLong("checked", 0) > checked);
    // No download means the deferred release was skipped, matching shouldDownload's false case for
    // a recent deferral.
    assertFalse(stages().contains("downloading"));
  }

  @Test
  public void laterIsIgnoredForMandatoryRelease() throws Exception {
    // A minimum code of 2 makes this release mandatory, so "later" must leave it ready.
    serve(APP_ID, 2, 2, List.of());
    readyAfterInstallerReturn();
    page.await("RedZoneUpdater", "action", new JSObject().put("action", "later"));
    assertEquals("ready", lastStage());
    assertTrue(page.await("RedZoneUpdater", "getState", new JSObject()).result.optBoolean("mandatory"));
  }

  @Test
  public void policyRules() {
    // Ten remind intervals keeps every subtraction below positive.
    long now = 10 * UpdatePolicy.REMIND_INTERVAL;
    // A stored time of 0, never checked, is always due.
    assertTrue(UpdatePolicy.due(now, 0));
    // A last check later than now, as after the clock moved back, still counts as due.
    assertTrue(UpdatePolicy.due(now, now + 1));
    // One millisecond short of CHECK_INTERVAL is not due; exactly CHECK_INTERVAL is.
    assertFalse(UpdatePolicy.due(now, now - UpdatePolicy.CHECK_INTERVAL + 1));
    assertTrue(UpdatePolicy.due(now, now - UpdatePolicy.CHECK_INTERVAL));

    // Same code deferred a millisecond ago is skipped; a different code (3 against 2), the last
    // flag set, or a deferral a full REMIND_INTERVAL old each allow the download.
    assertFalse(UpdatePolicy.shouldDownload(now, 2, 2, now - 1, false, false));
    assertTrue(UpdatePolicy.shouldDownload(now, 3, 2, now - 1, false, false));
    assertTrue(UpdatePolicy.shouldDownload(now, 2, 2, now - 1, false, true));
    assertTrue(UpdatePolicy.shouldDownload(now, 2, 2, now - UpdatePolicy.REMIND_INTERVAL, false, false));

    String hash = "ab".repeat(32);
    // Needs this app's id, a positive code, 64 hex characters and a path on the update origin; 63
    // characters or a URL on another host fail.
    assertTrue(UpdatePolicy.validRelease(APP_ID, 2, hash, "/downloads/RedZone.apk"));
    assertFalse(UpdatePolicy.validRelease("com.example.other", 2, hash, "/downloads/RedZone.apk"));
    assertFalse(UpdatePolicy.validRelease(APP_ID, 0, hash, "/downloads/RedZone.apk"));
    assertFalse(UpdatePolicy.validRelease(APP_ID, 2, hash.substring(1), "/downloads/RedZone.apk"));
    assertFalse(UpdatePolicy.validRelease(APP_ID, 2, hash, "https://elsewhere.example/RedZone.apk"));

    byte[] digest = new byte[32];
    // 32 bytes of 0xab match "ab" repeated 32 times in either case; one differing final byte or 33
    // bytes of hash fail.
    Arrays.fill(digest, (byte) 0xab);
    assertTrue(UpdatePolicy.matchesHash(digest, hash.toUpperCase()));
    assertFalse(UpdatePolicy.matchesHash(digest, "ab".repeat(31) + "ac"));
    assertFalse(UpdatePolicy.matchesHash(digest, hash + "ab"));

    // A total of 0 means unknown and gives -1; 250 of 500 gives 50; a complete 500 of 500 reports
    // 99, not 100.
    assertEquals(-1, UpdatePolicy.progressPercent(5, 0));
    assertEquals(50, UpdatePolicy.progressPercent(250, 500));
    assertEquals(99, UpdatePolicy.progressPercent(500, 500));

    // Only localhost pages over http or https outside /game/ count as menu pages; other hosts, the
    // file scheme and null do not.
    assertTrue(UpdatePolicy.menuUrl("https://localhost/"));
    assertTrue(UpdatePolicy.menuUrl("http://localhost/settings/index.html"));
    assertFalse(UpdatePolicy.menuUrl("https://localhost/game/"));
    assertFalse(UpdatePolicy.menuUrl("https://example.org/"));
    assertFalse(UpdatePolicy.menuUrl("file://localhost/"));
    assertFalse(UpdatePolicy.menuUrl(null));
  }

  private void serve(String appId, long code, long minimum, List<String> notes) throws Exception {
    // Closes the previous server first, so a test can swap releases without two servers running.
    if (server != null) server.close();
    server = new UpdateServer(apk, appId, code, "Red Zone " + code + ".0", minimum, notes);
    // The updater reads its release origin from this property.
    System.setProperty("redzone.updateOrigin", server.origin());
  }

  private String check() {
    return page.await("RedZoneUpdater", "check", new JSObject()).result.optString("status");
  }

  /** Downloaded with install permission, the installer opened and left without installing. */
  private void readyAfterInstallerReturn() {
    // With permission granted, a ready update goes straight to the installer.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    Page.until(() -> stages().contains("installing"));
    // Pausing and resuming stands in for leaving the installer; the installed code is unchanged,
    // so the stage returns to ready.
    controller.pause().resume();
    assertEquals("ready", lastStage());
  }

  /** The device's reading of the downloaded archive. */
  private void archive(String packageName, long code, String signature) {
    PackageInfo archive = new PackageInfo();
    archive.packageName = packageName;
    archive.setLongVersionCode(code);
    archive.signingInfo = signer(signature);
    // Keyed by the downloaded file's absolute path, so the path must match downloaded() for the
    // updater to see this info.
    shadowOf(activity.getPackageManager()).setPackageArchiveInfo(downloaded().getAbsolutePath(), archive);
  }

  private static SigningInfo signer(String signature) {
    SigningInfo signer = new SigningInfo();
    shadowOf(signer).setSignatures(new Signature[] {new Signature(signature)});
    return signer;
  }

  private void retryUntil(String stage) {
    // Clearing first stops a stage left from an earlier attempt from satisfying the wait below.
    states.clear();
    page.await("RedZoneUpdater", "action", new JSObject().put("action", "retry"));
    Page.until(() -> stages().contains(stage));
  }

  private File downloaded() {
    // The file name carries the release code, 2, that every test serves.
    return new File(activity.getFilesDir(), "updates/RedZone-2.apk");
  }

  private List<String> stages() {
    return states.stream().map(state -> state.optString("stage")).collect(Collectors.toList());
  }

  private String lastStage() {
    // Assumes at least one state event has arrived; an empty list throws.
    return stages().get(stages().size() - 1);
  }
}
