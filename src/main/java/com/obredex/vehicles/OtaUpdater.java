/*
 * Downloads an update APK over HTTPS on a background thread, checks it against the installed app,
 * and then opens the system installer for it. The methods start and cancel, the download thread
 * and install share static state: a generation counter, a running flag, the open connection and
 * the finished file. Each run captures its generation and abandons its work once the counter has
 * moved on, so cancel or a newer run makes older work stop quietly. Progress and outcomes reach
 * the page as JSON events through emit, which drops any event from a stale generation. install
 * only opens the installer after a run has published a checked file.
 */
package com.obredex.vehicles;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Downloads an APK, validates it locally, and opens Android's native installer for it.
 */
public final class OtaUpdater {
    // Bumped on every start/cancel; work tagged with an older value is discarded.
    private static volatile long generation = 0L;
    /**
     * True from a successful start until the run publishes its file, fails while still current, or
     * cancel clears it; while true, start refuses to launch a second download.
     */
    private static volatile boolean running = false;
    /**
     * The connection the current run is using, kept so cancel can disconnect it from another
     * thread; it is set and cleared only under the class lock.
     */
    private static volatile HttpURLConnection active;
    /**
     * The checked APK that waits for install; it is assigned only inside methods or blocks that
     * hold the class lock, and cancel or a new start deletes it.
     */
    private static File ready;

    /**
     * Posts to the UI thread and compares generations there, at delivery time, so an event queued
     * just before a cancel is dropped if the counter has moved. A total of -1 means the size is
     * unknown; any failure to build or deliver the event is swallowed.
     */
    private static void emit(final Activity activity, final WebView webView, final long gen, final String status, final String message, final long done, final long total) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (gen != generation || activity.isFinishing()) return;
                try {
                    JSONObject event = new JSONObject();
                    event.put("status", status);
                    event.put("message", message);
                    event.put("done", done);
                    event.put("total", total);
                    // The && guard makes the call a no-op when the page has not defined the
                    // callback, and JSONObject.toString yields a valid JavaScript object literal.
                    webView.evaluateJavascript("window.obredexOtaEvent&&window.obredexOtaEvent(" + event.toString() + ")", null);
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Bumping the generation invalidates the running thread, which throws InterruptedIOException
     * at its next check and ends without reporting. Deleting the ready file means a later install
     * fails until a new download completes.
     */
    public static synchronized void cancel(Activity activity, WebView webView) {
        generation++;
        running = false;
        HttpURLConnection connection = active;
        active = null;
        if (connection != null) connection.disconnect();
        if (ready != null) ready.delete();
        ready = null;
        // Tagged with the new generation, so this event passes emit's check.
        emit(activity, webView, generation, "cancelled",
            "\u062A\u0645 \u0625\u064A\u0642\u0627\u0641 \u0627\u0644\u062A\u062D\u0645\u064A\u0644 \u0648\u062D\u0630\u0641 \u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u0645\u0624\u0642\u062A", 0, 0);
    }

    /**
     * A second call while a run is active only reports that a download is in progress. Otherwise
     * it opens a new generation and discards any earlier ready file before the thread starts.
     */
    public static synchronized void start(final Activity activity, final WebView webView, final String downloadUrl, final int expectedVersionCode) {
        if (running) {
            emit(activity, webView, generation, "downloading", "\u0627\u0644\u062A\u062D\u0645\u064A\u0644 \u062C\u0627\u0631 \u0628\u0627\u0644\u0641\u0639\u0644", 0, 0);
            return;
        }
        final long gen = ++generation;
        running = true;
        if (ready != null) ready.delete();
        ready = null;
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                // The generation in the name keeps an abandoned thread that is still finishing
                // from sharing a file with a newer run, for example "ota-3.part" against
                // "ota-4.part".
                File partial = new File(activity.getCacheDir(), "ota-" + gen + ".part");
                try {
                    URL url = new URL(downloadUrl);
                    int redirects = 0;
                    while (true) {
                        if (gen != generation) throw new InterruptedIOException();
                        // Checked on every hop, so a redirect target must also be HTTPS and have
                        // no user info.
                        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null) {
                            throw new IOException("\u0627\u0633\u062A\u062E\u062F\u0645 \u0631\u0627\u0628\u0637 HTTPS \u0645\u0628\u0627\u0634\u0631 \u0628\u062F\u0648\u0646 \u0628\u064A\u0627\u0646\u0627\u062A \u062F\u062E\u0648\u0644");
                        }
                        connection = (HttpURLConnection) url.openConnection();
                        // Registering under the lock closes the gap with cancel: a cancel before
                        // this block is caught by the check, and a cancel after it finds the
                        // connection in active and disconnects it.
                        synchronized (OtaUpdater.class) {
                            if (gen != generation) throw new InterruptedIOException();
                            active = connection;
                        }
                        // Redirects are followed by hand so each Location passes the protocol
                        // check above.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(20000);
                        connection.setReadTimeout(30000);
                        connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream");
                        int status = connection.getResponseCode();
                        if (status >= 300 && status < 400) {
                            // Post-increment allows five redirects: the responses seen with counts
                            // 0 to 4 are followed, and a sixth 3xx, seen with a count of 5, fails.
                            if (redirects++ >= 5) throw new IOException("\u062A\u062D\u0648\u064A\u0644\u0627\u062A \u0643\u062B\u064A\u0631\u0629 \u0641\u064A \u0631\u0627\u0628\u0637 \u0627\u0644\u062A\u062D\u0645\u064A\u0644");
                            String next = connection.getHeaderField("Location");
                            if (next == null) throw new IOException("\u0631\u0627\u0628\u0637 \u0627\u0644\u062A\u062D\u0648\u064A\u0644 \u0646\u0627\u0642\u0635");
                            // A relative Location is resolved against the current URL before the
                            // old connection is closed.
                            url = new URL(url, next);
                            connection.disconnect();
                            continue;
                        }
                        // Only 200 is accepted; other 2xx codes such as 206 fail here.
                        if (status != HttpURLConnection.HTTP_OK) throw new IOException("\u0641\u0634\u0644 \u0627\u0644\u062A\u062D\u0645\u064A\u0644 HTTP " + status);
                        break;
                    }

                    long total = -1;
                    // A missing header makes parseLong throw, and so does a non-numeric one, which
                    // leaves total at -1 and skips both the size check before the download and the
                    // length check after it.
                    try { total = Long.parseLong(connection.getHeaderField("Content-Length")); } catch (Exception ignored) {}
                    // 200L * 1024 * 1024 = 209,715,200 bytes.
                    if (total > 200L * 1024 * 1024) throw new IOException("\u0645\u0644\u0641 \u0627\u0644\u062A\u062D\u062F\u064A\u062B \u0623\u0643\u0628\u0631 \u0645\u0646 200 \u0645\u064A\u062C\u0627\u0628\u0627\u064A\u062A");
                    String type = connection.getContentType();
                    // An HTML response is rejected early; a missing or other content type is
                    // allowed through to the package checks later.
                    if (type != null && type.toLowerCase(Locale.US).contains("text/html")) {
                        throw new IOException("\u0627\u0644\u0631\u0627\u0628\u0637 \u064A\u0641\u062A\u062D \u0635\u0641\u062D\u0629 \u0648\u0644\u064A\u0633 APK. \u0627\u062C\u0639\u0644 \u0627\u0644\u0645\u0644\u0641 \u0645\u062A\u0627\u062D\u0627 \u0628\u0631\u0627\u0628\u0637 \u062A\u062D\u0645\u064A\u0644 \u0645\u0628\u0627\u0634\u0631");
                    }

                    long downloaded = 0;
                    long lastEmit = 0;
                    long started = System.currentTimeMillis();
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Cancellation is noticed once per chunk read, up to 64 KiB.
                            if (gen != generation) throw new InterruptedIOException();
                            downloaded += read;
                            // Enforced while streaming because Content-Length may be absent or
                            // wrong; the time limit is 600,000 ms of wall time counted from just
                            // before the stream opened.
                            if (downloaded > 200L * 1024 * 1024 || System.currentTimeMillis() - started > 10L * 60 * 1000) {
                                throw new IOException("\u062A\u062C\u0627\u0648\u0632 \u0627\u0644\u062A\u062D\u0645\u064A\u0644 \u062D\u062F \u0627\u0644\u062D\u062C\u0645 \u0623\u0648 \u0627\u0644\u0648\u0642\u062A. \u0623\u0639\u062F \u0627\u0644\u0645\u062D\u0627\u0648\u0644\u0629");
                            }
                            output.write(buffer, 0, read);
                            // Limits progress events to about one every 250 ms; lastEmit starts at
                            // 0, so the first chunk always reports.
                            if (System.currentTimeMillis() - lastEmit > 250) {
                                lastEmit = System.currentTimeMillis();
                                emit(activity, webView, gen, "downloading", "\u062C\u0627\u0631\u064A \u0627\u0644\u062A\u062D\u0645\u064A\u0644 \u062F\u0627\u062E\u0644 \u0627\u0644\u062A\u0637\u0628\u064A\u0642", downloaded, total);
                            }
                        }
                        // Flushes the bytes to storage before the file is parsed and renamed.
                        output.getFD().sync();
                    }
                    if (gen != generation) throw new InterruptedIOException();
                    // Runs only when the server sent a length, for example a 1,000,000-byte header
                    // with 999,000 bytes read fails.
                    if (total > 0 && downloaded != total) throw new IOException("\u0627\u0644\u062A\u062D\u0645\u064A\u0644 \u063A\u064A\u0631 \u0645\u0643\u062A\u0645\u0644");

                    emit(activity, webView, gen, "validating", "\u062C\u0627\u0631\u064A \u0641\u062D\u0635 \u0645\u0644\u0641 \u0627\u0644\u062A\u062D\u062F\u064A\u062B \u0648\u0627\u0644\u062A\u0648\u0642\u064A\u0639", downloaded, total);
                    PackageManager pm = activity.getPackageManager();
                    // getPackageArchiveInfo returns null for a file it cannot parse, which the
                    // next check treats as a wrong package.
                    PackageInfo downloadedInfo = pm.getPackageArchiveInfo(partial.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                    PackageInfo installedInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                    if (downloadedInfo == null || !activity.getPackageName().equals(downloadedInfo.packageName)) {
                        throw new IOException("\u0627\u0644\u0645\u0644\u0641 \u0644\u064A\u0633 \u062A\u062D\u062F\u064A\u062B\u0627 \u0644\u0647\u0630\u0627 \u0627\u0644\u062A\u0637\u0628\u064A\u0642");
                    }
                    // The version must equal the published one and exceed the installed one: with
                    // 41 installed and 42 expected, only versionCode 42 passes.
                    if (downloadedInfo.versionCode != expectedVersionCode || downloadedInfo.versionCode <= installedInfo.versionCode) {
                        throw new IOException("\u0631\u0642\u0645 \u0625\u0635\u062F\u0627\u0631 APK \u0644\u0627 \u064A\u0637\u0627\u0628\u0642 \u0627\u0644\u0645\u0646\u0634\u0648\u0631 \u0623\u0648 \u0644\u064A\u0633 \u0623\u062D\u062F\u062B \u0645\u0646 \u0627\u0644\u0645\u062B\u0628\u062A");
                    }
                    // Signatures are compared as sets, ignoring order and duplicates, and an empty
                    // set on either side fails.
                    if (downloadedInfo.signatures == null || downloadedInfo.signatures.length == 0
                            || installedInfo.signatures == null || installedInfo.signatures.length == 0
                            || !new HashSet<Signature>(Arrays.asList(downloadedInfo.signatures)).equals(
                            new HashSet<Signature>(Arrays.asList(installedInfo.signatures)))) {
                        throw new IOException("\u062A\u0648\u0642\u064A\u0639 \u0627\u0644\u062A\u062D\u062F\u064A\u062B \u0644\u0627 \u064A\u0637\u0627\u0628\u0642 \u0627\u0644\u062A\u0637\u0628\u064A\u0642 \u0627\u0644\u0645\u062B\u0628\u062A");
                    }

                    // Holding the lock while checking the generation and publishing stops a cancel
                    // from landing between the two and leaving a file that cancel never deleted.
                    synchronized (OtaUpdater.class) {
                        if (gen != generation) throw new InterruptedIOException();
                        File dir = new File(activity.getCacheDir(), "ota");
                        dir.mkdirs();
                        File apk = new File(dir, "update.apk");
                        if (apk.exists() && !apk.delete()) throw new IOException("\u062A\u0639\u0630\u0631 \u0627\u0633\u062A\u0628\u062F\u0627\u0644 \u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u0645\u0624\u0642\u062A");
                        // After the rename the partial path no longer exists, so the delete in
                        // finally has nothing left to remove on success.
                        if (!partial.renameTo(apk)) throw new IOException("\u062A\u0639\u0630\u0631 \u062A\u062C\u0647\u064A\u0632 \u0645\u0644\u0641 \u0627\u0644\u062A\u062B\u0628\u064A\u062A");
                        ready = apk;
                        running = false;
                    }
                    emit(activity, webView, gen, "ready", "\u0627\u0643\u062A\u0645\u0644 \u0627\u0644\u062A\u062D\u0645\u064A\u0644 \u0648\u0627\u0644\u0641\u062D\u0635. \u0627\u0636\u063A\u0637 \u062A\u062B\u0628\u064A\u062A \u0627\u0644\u062A\u062D\u062F\u064A\u062B", downloaded, total);
                } catch (Exception error) {
                    // Only the current run reports errors and clears running. A cancelled or
                    // superseded run ends silently. The check and the write share the class lock,
                    // so a cancel and restart cannot slip in between.
                    synchronized (OtaUpdater.class) {
                        if (gen == generation) {
                            running = false;
                            // Uses a generic message when the exception carries none.
                            emit(activity, webView, gen, "error", error.getMessage() == null ? "\u062A\u0639\u0630\u0631 \u062A\u0646\u0632\u064A\u0644 \u0627\u0644\u062A\u062D\u062F\u064A\u062B" : error.getMessage(), 0, 0);
                        }
                    }
                } finally {
                    // Removes the partial file on every failed or cancelled exit.
                    if (partial.exists()) partial.delete();
                    if (connection != null) connection.disconnect();
                    // A newer run may already own active, so only the current generation clears
                    // it, under the class lock.
                    synchronized (OtaUpdater.class) {
                        if (gen == generation) active = null;
                    }
                }
            }
        }, "OTA-download").start();
    }

    /**
     * Not synchronized; it captures the generation at call time and tags its events with it, so a
     * cancel afterwards suppresses them. The work runs on the UI thread, and any failure,
     * including no app able to handle the intent, is reported as a generic error.
     */
    public static void install(final Activity activity, final WebView webView) {
        final long gen = generation;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Null before the first successful run and after cancel or a new start.
                    if (ready == null || !ready.isFile()) {
                        throw new IOException("\u062D\u0645\u0651\u0644 \u0627\u0644\u062A\u062D\u062F\u064A\u062B \u0623\u0648\u0644\u0627");
                    }
                    // On API 26 and later, opens this app's install-permission settings screen and
                    // returns; the page must call install again once the user has granted it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                        activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                        emit(activity, webView, gen, "ready", "\u0627\u0633\u0645\u062D \u0628\u0627\u0644\u062A\u062B\u0628\u064A\u062A \u0645\u0646 \u0647\u0630\u0627 \u0627\u0644\u062A\u0637\u0628\u064A\u0642\u060C \u062B\u0645 \u0627\u0631\u062C\u0639 \u0648\u0627\u0636\u063A\u0637 \u062A\u062B\u0628\u064A\u062A \u0645\u0631\u0629 \u0623\u062E\u0631\u0649", 0, 0);
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The last segment of the URI matches the name of the file the download writes
                    // into the cache's ota directory.
                    intent.setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".ota/update.apk"),
                        "application/vnd.android.package-archive");
                    // Grants the receiving installer read access to the content URI for this
                    // intent.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                    emit(activity, webView, gen, "ready",
                        "\u0623\u0643\u0645\u0644 \u062A\u0623\u0643\u064A\u062F \u0627\u0644\u062A\u062B\u0628\u064A\u062A \u0641\u064A \u0634\u0627\u0634\u0629 Android. \u0628\u064A\u0627\u0646\u0627\u062A\u0643 \u0644\u0627 \u064A\u062A\u0645 \u0645\u0633\u062D\u0647\u0627", 0, 0);
                } catch (Exception error) {
                    emit(activity, webView, gen, "error", "\u062A\u0639\u0630\u0631 \u0641\u062A\u062D \u0645\u062B\u0628\u062A Android. \u0623\u0639\u062F \u062A\u062D\u0645\u064A\u0644 \u0627\u0644\u0645\u0644\u0641 \u0623\u0648 \u0631\u0627\u062C\u0639 \u0633\u0645\u0627\u062D \u0627\u0644\u062A\u062B\u0628\u064A\u062A", 0, 0);
                }
            }
        });
    }
}
