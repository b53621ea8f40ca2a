/*
 * Fetches a small release descriptor over HTTP, downloads the announced APK on a single worker
 * thread, verifies it, and hands it to the Android package installer, publishing each stage to the
 * activity. A Runnable re-posted on the main-looper Handler runs automatic checks while the
 * activity is resumed, and manual checks and web-side actions enter through check and action.
 * Worker tasks post their results back to the main thread, where busy, pending, ready and the
 * reported stage are changed. resume, pause and destroy must follow the activity lifecycle,
 * because dialogs and installs only happen while resumed is true.
 */
package com.sytera.arcade.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdater {
    /**
     * Cap of 150 × 1024 × 1024 = 157,286,400 bytes, applied both to the announced apkSize and to
     * the bytes actually streamed.
     */
    private static final long MAX_APK_BYTES = 150L * 1024L * 1024L;

    /**
     * Parsed release descriptor. The constructor throws if a required key is missing, if
     * UpdatePolicy.validRelease rejects it, or if the version string is longer than 40 characters.
     */
    private static final class Release {
        final long code, size, minimumCode;
        final String version, hash, notes;
        Release(JSONObject object) throws Exception {
            code = object.getLong("versionCode");
            version = object.getString("version"); hash = object.getString("sha256");
            long parsedSize = object.optLong("apkSize", -1);
            // Out-of-range sizes become -1, meaning unknown. For example, 0 or 200 MiB gives -1,
            // while 5,000,000 is kept.
            size = parsedSize > 0 && parsedSize <= MAX_APK_BYTES ? parsedSize : -1;
            minimumCode = object.optLong("minimumSupportedVersionCode", 0);
            JSONArray items = object.optJSONArray("notes"); StringBuilder builder = new StringBuilder();
            if (items != null) {
                // Keeps at most the first 8 entries, skips blank ones, and trims each to 140
                // characters with a bullet prefix. For example, ["", " Fix ", "A"] becomes "•
                // Fix\n• A".
                for (int i = 0; i < Math.min(8, items.length()); i++) {
                    String note = items.optString(i, "").trim();
                    if (!note.isEmpty()) { if (builder.length() > 0) builder.append("\n"); builder.append("• ").append(note.substring(0, Math.min(140, note.length()))); }
                }
            }
            notes = builder.toString();
            // Validation runs after the optional fields are parsed. applicationId and download are
            // required, since getString throws when they are absent.
            if (!UpdatePolicy.validRelease(object.getString("applicationId"), code, hash, object.getString("download")) || version.length() > 40) throw new IOException("Invalid release");
        }
    }

    private final MainActivity activity; private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * dialog is the last updater dialog shown. pending is the newer release from the last check.
     * ready is the verified APK waiting to be installed. busy is true while a check or download
     * runs on the worker.
     */
    private AlertDialog dialog; private Release pending; private File ready; private boolean resumed, destroyed, busy;
    /**
     * installerLaunched and requestingPermission tell resume whether the user is returning from
     * the installer or from the permission settings screen.
     */
    private boolean mandatory, installerLaunched, requestingPermission;
    private String stage = "idle", detail = "", version = ""; private int percent;

    AppUpdater(MainActivity activity) { this.activity = activity; prefs = activity.getSharedPreferences("redzone_updates", Activity.MODE_PRIVATE); }
    JSObject state() { JSObject object = new JSObject(); object.put("stage", stage); object.put("percent", percent); object.put("detail", detail); object.put("version", version); object.put("mandatory", mandatory); return object; }
    /**
     * Stores the state first, so state() stays current even when publishing is skipped because the
     * activity is finishing or destroyed. version keeps its previous value when pending is null.
     */
    private void report(String newStage, int newPercent, String newDetail) {
        stage = newStage; percent = newPercent; detail = newDetail;
        if (pending != null) version = pending.version;
        if (usable()) activity.publishUpdateState(stage, percent, detail, version, mandatory);
    }
    /**
     * "later" is ignored for mandatory updates. Otherwise it sets cancelled, which stops a running
     * download at its next read, records the deferral and drops the ready file. "retry" works only
     * on the menu page while idle and reuses a verified file before downloading again. Other
     * values are ignored.
     */
    void action(String value) {
        if ("later".equals(value) && !mandatory) { cancelled.set(true); if (pending != null) defer(pending); ready = null; report("idle", 0, ""); }
        else if ("retry".equals(value) && pending != null && !busy && safeMenu()) { if (ready != null && ready.isFile()) install(); else download(pending); }
        else if ("install".equals(value) && !busy) install();
    }

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(14) = round(38.5) = 39.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private TextView copy(String value, int sp, int color) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setLineSpacing(0, 1.08f); return view; }
    /**
     * Builds the dialog content as a vertical card: the app icon beside a title and a kicker line,
     * a gradient rule, then the heading and a body that scrolls when long.
     */
    private LinearLayout brandedPanel(String kicker, String heading, String body) {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(20), dp(14), dp(20), dp(10));
        GradientDrawable box = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {Color.rgb(30, 5, 9), Color.rgb(13, 14, 19), Color.rgb(8, 9, 13)});
        box.setCornerRadius(dp(14)); box.setStroke(dp(1), Color.rgb(185, 30, 42)); root.setBackground(box);
        LinearLayout hero = new LinearLayout(activity); hero.setOrientation(LinearLayout.HORIZONTAL); hero.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity); logo.setImageResource(activity.getApplicationInfo().icon); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        hero.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout words = new LinearLayout(activity); words.setOrientation(LinearLayout.VERTICAL); words.setPadding(dp(10), 0, 0, 0);
        TextView brand = copy("RED ZONE", 20, Color.WHITE); brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD); brand.setLetterSpacing(0.12f); words.addView(brand);
        TextView label = copy(kicker, 10, Color.rgb(235, 70, 77)); label.setTypeface(Typeface.DEFAULT, Typeface.BOLD); label.setLetterSpacing(0.10f); words.addView(label);
        hero.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(hero);
        TextView rule = new TextView(activity); rule.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {Color.rgb(224, 34, 44), Color.TRANSPARENT}));
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)); ruleParams.setMargins(0, dp(8), 0, dp(8)); root.addView(rule, ruleParams);
        TextView title = copy(heading, 18, Color.WHITE); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); root.addView(title);
        TextView details = copy(body, 13, Color.rgb(210, 212, 220)); LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); detailsParams.setMargins(0, dp(5), 0, 0);
        // Long bodies scroll inside a capped height
        if (body.length() > 160) { ScrollView scroll = new ScrollView(activity); scroll.addView(details); detailsParams.height = Math.min(dp(150), activity.getResources().getDisplayMetrics().heightPixels / 3); root.addView(scroll, detailsParams); }
        else root.addView(details, detailsParams);
        return root;
    }
    /**
     * Must run after show(), because the isShowing guard returns early otherwise. The transparent
     * window background lets the panel's rounded gradient show through.
     */
    private void brand(AlertDialog value) {
        if (value == null || !value.isShowing()) return;
        if (value.getWindow() != null) { GradientDrawable transparent = new GradientDrawable(); transparent.setColor(Color.TRANSPARENT); value.getWindow().setBackgroundDrawable(transparent); }
        int red = Color.rgb(245, 57, 67), muted = Color.rgb(205, 207, 215);
        if (value.getButton(DialogInterface.BUTTON_POSITIVE) != null) { value.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(red); value.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD); }
        if (value.getButton(DialogInterface.BUTTON_NEGATIVE) != null) value.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(muted);
    }
    /**
     * Handles, in priority order, a return from the permission settings screen, a return from the
     * installer, and an already verified file. Only when none applies is an automatic check
     * scheduled 5 s later. removeCallbacks first keeps a single queued run.
     */
    void resume() {
        resumed = true;
        if (requestingPermission) {
            requestingPermission = false;
            // If the permission is still missing, the ready file is dropped and the release
            // deferred instead of reopening the prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                postponeInstall();
                message("Update not installed", "Installation permission was not enabled. Your current game is unchanged. Use Check for updates to try again.");
            } else install();
        }
        else if (installerLaunched) {
            installerLaunched = false;
            // An installed code at or above the pending code means the installer finished, so the
            // state is cleared. If the package lookup throws, the file stays offered for install.
            try { if (pending != null && installedCode() >= pending.code) { ready = null; pending = null; report("idle", 0, ""); } else if (ready != null && ready.isFile()) report("ready", 100, "Installation was not completed. Tap Install to try again."); } catch (Exception error) { report("ready", 100, "Tap Install to continue."); }
        } else if (ready != null && ready.isFile()) {
            report("ready", 100, "Verified update ready to install");
        }
        else { main.removeCallbacks(automatic); main.postDelayed(automatic, 5000); }
    }
    void pause() { resumed = false; main.removeCallbacks(automatic); }
    /**
     * cancelled and shutdownNow's interrupt both end the download loop. Results already posted see
     * destroyed through usable() and return without reporting.
     */
    void destroy() { destroyed = true; cancelled.set(true); main.removeCallbacksAndMessages(null); worker.shutdownNow(); if (dialog != null) dialog.dismiss(); }
    private boolean usable() { return !destroyed && !activity.isFinishing(); }
    private boolean safeMenu() { return resumed && UpdatePolicy.menuUrl(activity.currentPageUrl()); }
    /**
     * Uses the long version code on Android P and later, and the int versionCode before that.
     */
    private long installedCode() throws Exception { PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0); return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
    /**
     * Shows nothing when the activity is unusable or not in the foreground. Otherwise it replaces
     * the dialog reference.
     */
    private void message(String heading, String body) { if (!usable() || !resumed) return; dialog = new AlertDialog.Builder(activity).setView(brandedPanel("APP UPDATE", heading, body)).setPositiveButton("OK", null).create(); dialog.show(); brand(dialog); }
    /**
     * After each check it re-posts itself 60 s later while resumed. Its removeCallbacks also
     * clears any run that check queued, so one pending run remains.
     */
    private final Runnable automatic = new Runnable() { public void run() { check(false); if (resumed && !destroyed) { main.removeCallbacks(this); main.postDelayed(this, 60_000); } } };
    void check(boolean manual) { check(manual, null); }
    /**
     * The callback receives "unavailable", "busy", "update", "current" or "error". The two early
     * returns that apply only to automatic checks do not call it.
     */
    void check(boolean manual, Consumer<String> callback) {
        boolean showDialog = UpdatePolicy.nativeStatusDialog(manual, callback != null);
        if (!usable()) { if (callback != null) callback.accept("unavailable"); return; }
        // A check is refused while any updater dialog is still showing.
        if (busy || (dialog != null && dialog.isShowing())) { if (callback != null) callback.accept("busy"); return; }
        if (ready != null && ready.isFile()) { report("ready", 100, "Verified update ready to install"); if (callback != null) callback.accept("update"); return; }
        // Automatic checks wait for the menu page and for a check to be due
        if (!manual && !safeMenu()) { if (resumed) main.postDelayed(automatic, 30_000); return; }
        // The "checked" preference holds the time of the last successful fetch, which
        // UpdatePolicy.due compares with now.
        if (!manual && !UpdatePolicy.due(System.currentTimeMillis(), prefs.getLong("checked", 0))) return;
        // busy is set here on the main thread and cleared only inside the posted result, so a
        // second check or a download cannot start meanwhile.
        busy = true;
        if (showDialog) { dialog = new AlertDialog.Builder(activity).setView(brandedPanel("UPDATE CENTER", "CHECKING FOR UPDATES", "Connecting securely to RED ZONE…")).setCancelable(false).create(); dialog.show(); brand(dialog); }
        worker.execute(() -> {
            try {
                // The timestamp query gives every request a distinct URL.
                HttpURLConnection connection = connect("/release-info.json?check=" + System.currentTimeMillis());
                JSONObject json; try (InputStream in = connection.getInputStream(); ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
                    // Caps the descriptor at 16,384 bytes. Four full 4096-byte reads are accepted,
                    // and one more byte throws.
                    byte[] buffer = new byte[4096]; int count; while ((count = in.read(buffer)) != -1) { if (raw.size() + count > 16_384) throw new IOException("Release too large"); raw.write(buffer, 0, count); }
                    json = new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
                } finally { connection.disconnect(); }
                // A malformed descriptor throws from the Release constructor and ends in the error
                // branch below.
                Release release = new Release(json); long current = installedCode(); boolean newer = UpdatePolicy.newer(current, release.code);
                // Only the announced newer release's APK is kept, so files of installed or
                // superseded releases do not pile up in private storage.
                File[] stored = new File(activity.getFilesDir(), "updates").listFiles(); if (stored != null) for (File file : stored) if (!newer || !file.getName().equals("RedZone-" + release.code + ".apk")) file.delete();
                // busy is cleared before any branch, so the download started below can set it
                // again.
                main.post(() -> { busy = false; if (!usable()) { if (callback != null) callback.accept("unavailable"); return; } if (showDialog && dialog != null) dialog.dismiss();
                    // Only a successful fetch records the time, so a failed check does not delay
                    // the next automatic one.
                    prefs.edit().putLong("checked", System.currentTimeMillis()).apply();
                    if (newer) {
                        // Mandatory when the installed code is below the release's minimum. For
                        // example, installed 10 with minimum 12 is mandatory.
                        pending = release; mandatory = release.minimumCode > current;
                        // The deferral written by defer is passed to UpdatePolicy.shouldDownload
                        // with the manual and mandatory flags.
                        if (UpdatePolicy.shouldDownload(System.currentTimeMillis(), release.code, prefs.getLong("deferredCode", 0), prefs.getLong("deferredAt", 0), manual, mandatory)) { report("checking", 0, "Preparing Red Zone " + release.version); download(release); }
                    } else { pending = null; mandatory = false; report("idle", 0, ""); if (showDialog) message("You're up to date", "You have the latest available Red Zone update. New releases are checked automatically from the menu."); }
                    if (callback != null) callback.accept(newer ? "update" : "current");
                });
            } catch (Exception ignored) { main.post(() -> { busy = false; if (!usable()) { if (callback != null) callback.accept("unavailable"); return; } if (showDialog && dialog != null) dialog.dismiss(); if (showDialog) message("Couldn't check for updates", "Check your connection and try again. You can keep playing your installed game."); if (callback != null) callback.accept("error"); }); }
        });
    }
    /**
     * getResponseCode performs the request, so this must run on the worker. Redirects are not
     * followed, so a 3xx fails the same way as any other non-200 status. A system property can
     * replace the origin.
     */
    private HttpURLConnection connect(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("redzone.updateOrigin", UpdatePolicy.ORIGIN) + path).openConnection();
        connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "RedZone-Android-Updater"); if (connection.getResponseCode() != 200) { connection.disconnect(); throw new IOException("Update server unavailable"); } return connection;
    }
    private void defer(Release release) { prefs.edit().putLong("deferredCode", release.code).putLong("deferredAt", System.currentTimeMillis()).apply(); }
    private void download(Release release) {
        // cancelled is reset so an earlier "later" does not abort this new download.
        if (busy || !usable()) return; busy = true; cancelled.set(false); report("downloading", 0, "0 MB / " + UpdatePolicy.megabytes(release.size) + " MB");
        worker.execute(() -> {
            // Data goes to a .part file that is renamed only after verification, so the .apk name
            // the reuse path looks for never holds a partial file.
            File directory = new File(activity.getFilesDir(), "updates"), destination = new File(directory, "RedZone-" + release.code + ".apk"), partial = new File(directory, "RedZone-" + release.code + ".part");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Storage unavailable");
                // Reuse a previously downloaded APK if it still verifies
                if (destination.isFile()) { try { verifyDownloaded(destination, release); main.post(() -> { busy = false; if (usable() && !cancelled.get()) { ready = destination; report("ready", 100, "Verified update ready to install"); if (resumed) install(); } }); return; } catch (Exception cached) { destination.delete(); } }
                HttpURLConnection connection = connect(UpdatePolicy.APK_PATH + "?version=" + release.code); long serverSize = connection.getContentLengthLong();
                // A mismatch between the server's Content-Length and the announced size aborts
                // before any bytes are read.
                if (!UpdatePolicy.sizeMetadataMatches(serverSize, release.size)) { connection.disconnect(); throw new IOException("Update size metadata disagrees"); }
                long expected = UpdatePolicy.downloadTotal(serverSize, release.size); MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0, lastReport = 0;
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[32_768]; int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked on every buffer, so "later", destroy or shutdownNow stop the
                        // transfer within one 32 KiB read.
                        if (cancelled.get() || destroyed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        // Hard cap that applies even when the server sends no length.
                        total += count; if (total > MAX_APK_BYTES) throw new IOException("Unexpected download size");
                        out.write(buffer, 0, count); digest.update(buffer, 0, count); long now = System.currentTimeMillis();
                        // Progress is posted at most once every 150 ms. done copies total so the
                        // lambda captures a fixed value.
                        if (now - lastReport > 150) { long done = total; main.post(() -> { if (usable() && !cancelled.get()) report("downloading", UpdatePolicy.progressPercent(done, expected), expected > 0 ? UpdatePolicy.megabytes(done) + " MB / " + UpdatePolicy.megabytes(expected) + " MB" : UpdatePolicy.megabytes(done) + " MB downloaded"); }); lastReport = now; }
                    }
                    // Flushes the file to disk before it is verified and renamed.
                    out.getFD().sync();
                } finally { connection.disconnect(); }
                // Byte count and SHA-256 are checked against the descriptor before the file gets
                // its final name.
                if (cancelled.get() || !UpdatePolicy.matchesByteCount(total, expected) || !UpdatePolicy.matchesHash(digest.digest(), release.hash)) throw new IOException("Download verification failed");
                main.post(() -> { if (usable() && !cancelled.get()) report("verifying", 99, "Checking APK integrity and signing identity"); });
                if (!partial.renameTo(destination)) throw new IOException("Could not save verified update");
                // The package identity check runs on the renamed file, which is deleted if the
                // check fails.
                try { verifyPackage(destination, release); } catch (Exception verification) { destination.delete(); throw verification; }
                if (cancelled.get()) { destination.delete(); throw new InterruptedIOException(); }
                // Installs at once if the activity is in the foreground. Otherwise resume offers
                // the ready file later.
                main.post(() -> { busy = false; if (usable() && !cancelled.get()) { ready = destination; report("ready", 100, "Verified update ready to install"); if (resumed) install(); } });
            } catch (Exception error) { partial.delete(); main.post(() -> { busy = false; if (!usable()) return; if (cancelled.get()) report("idle", 0, ""); else report("error", 0, "Update failed: " + error.getMessage() + ". Check connection or storage and retry."); }); }
        });
    }
    /**
     * Compares against the announced size, since no server length is available here. It then
     * hashes the whole file and runs the same package checks as a fresh download.
     */
    private void verifyDownloaded(File file, Release release) throws Exception {
        if (!UpdatePolicy.matchesByteCount(file.length(), release.size)) throw new IOException("Wrong cached update size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(file)) { byte[] buffer = new byte[32_768]; int count; while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count); }
        if (!UpdatePolicy.matchesHash(digest.digest(), release.hash)) throw new IOException("Wrong cached update hash"); verifyPackage(file, release);
    }
    /**
     * Uses the APK content signers from signingInfo on Android P and later, falling back to the
     * legacy signatures array.
     */
    private Signature[] signers(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : info.signatures; }
    // The APK must be this app, the announced newer version, and signed by the same certificates
    private void verifyPackage(File apk, Release release) throws Exception {
        // The flag must match the signer source used by signers(), or the arrays it reads would be
        // empty.
        PackageManager manager = activity.getPackageManager(); int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags), installed = manager.getPackageInfo(activity.getPackageName(), flags);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)) throw new IOException("Wrong application"); long apkCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
        // The APK must carry exactly the announced code and be newer than the installed app, which
        // rejects downgrades and stale files.
        if (apkCode != release.code || !UpdatePolicy.newer(installedCode(), apkCode)) throw new IOException("Wrong version");
        // Together with the loop below, requires the same signer set: equal non-zero counts, and
        // each installed signer present in the APK. For example, installed {A} against APK {A, B}
        // fails on count.
        Signature[] existing = signers(installed), downloaded = signers(archive); if (existing == null || downloaded == null || existing.length != downloaded.length || existing.length == 0) throw new IOException("Missing signing identity");
        for (Signature signature : existing) if (!Arrays.asList(downloaded).contains(signature)) throw new IOException("Wrong signing identity");
    }
    /**
     * Same outcome as "later": forget the file, record the deferral and return to idle.
     */
    private void postponeInstall() {
        ready = null; if (pending != null) defer(pending); report("idle", 0, "");
    }
    private void install() {
        // Does nothing unless the activity is in the foreground and the verified file still
        // exists.
        if (!usable() || !resumed || ready == null || !ready.isFile()) return;
        // On Android O and later an app needs the install-unknown-apps permission.
        // requestingPermission is set before opening settings, so resume calls install again on
        // return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            report("ready", 100, "Android needs one-time permission to install this update");
            dialog = new AlertDialog.Builder(activity).setView(brandedPanel("ONE-TIME ANDROID STEP", "ALLOW RED ZONE UPDATES", "Android needs permission for RED ZONE to install its verified update. Enable Allow from this source, then return here."))
                    .setPositiveButton("Open settings", (value, which) -> { try { requestingPermission = true; activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); } catch (Exception error) { requestingPermission = false; message("Installation unavailable", "This device's settings do not allow app installation. Your current game is unchanged."); } })
                    .setNegativeButton("Later", (value, which) -> postponeInstall()).create();
            // Dismissing with back counts the same as "Later".
            dialog.setOnCancelListener(value -> postponeInstall());
            dialog.show(); brand(dialog); return;
        }
        try {
            // The content URI uses the package name plus ".updates" as its authority. The read
            // grant lets the installer open the private file.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", ready);
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // installerLaunched is set before startActivity, so resume can tell whether the
            // install took effect. It is reset if the launch throws.
            report("installing", 100, "Confirm installation in Android"); installerLaunched = true;
            activity.startActivity(intent);
        } catch (Exception error) { installerLaunched = false; report("error", 100, "Android couldn't open the installer. Tap Retry."); }
    }
}
