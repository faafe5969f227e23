/*
 * Runs MainActivity under Robolectric, takes its WebView and obredexOta bridge, and drives
 * OtaUpdater against a MockWebServer speaking HTTPS. Robolectric cannot parse APKs, so each start
 * first tells the shadow package manager what package, version and signer the partial file will
 * report. Progress is read back as the JSON object in the last script evaluated in the WebView,
 * and await idles the main looper until that object's status matches.
 */
package com.obredex.vehicles;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives OtaUpdater through the bridge that MainActivity gives its page, against a local HTTPS
 * update server.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdaterTest {
    /**
     * A 64 KiB payload where byte i holds i mod 256 (the cast wraps), so byte-for-byte comparisons
     * catch truncation or reordering.
     */
    private static final byte[] APK = new byte[64 * 1024];
    /**
     * setUp installs this as the app's own signature. An archive signed by it matches the app, and
     * one signed by any other Signature does not.
     */
    private static final Signature SIGNER = new Signature("0a0b0c");

    static {
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) i;
    }

    private MockWebServer server;
    private MainActivity activity;
    private WebView webView;
    private MainActivity.Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // The server presents a certificate for localhost, and the process-wide default factory
        // trusts that certificate, so HttpsURLConnection reaches the server without a public CA.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory());
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(
            new HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) shadowOf(activity).getContentView();
        bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("obredexOta");
        // Gives the installed app the SIGNER signature, so archives are checked against a known
        // signer.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {SIGNER};
    }

    @After
    public void tearDown() {
        // Stops anything a test left running before the server closes.
        bridge.cancel();
        server.close();
    }

    @Test
    public void launchShowsThePageAndADownloadThroughARedirectBecomesReady() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Checks that each declared Bridge method carries @JavascriptInterface.
        for (Method method : MainActivity.Bridge.class.getDeclaredMethods()) {
            assertTrue(method.getName(), method.isAnnotationPresent(JavascriptInterface.class));
        }
        download();
        // The 302 from /updates/latest has the relative Location apk, which resolves against
        // /updates/ to /updates/apk.
        assertEquals("/updates/latest", server.takeRequest().getTarget());
        assertEquals("/updates/apk", server.takeRequest().getTarget());
        assertArrayEquals(APK, Files.readAllBytes(updateApk().toPath()));
    }

    @Test
    public void downloadRefusesWhatBreaksItsRules() throws Exception {
        // Each case enqueues at most one response. The plain-HTTP case enqueues none, because it
        // must fail before a usable request.
        String url = server.url("/apk").toString();
        String name = activity.getPackageName();
        PackageInfo passing = archive(name, 2, SIGNER);
        assertRefused(url.replace("https:", "http:"), passing, 2);
        server.enqueue(apk().addHeader("Content-Type", "text/html").build());
        assertRefused(url, passing, 2);
        server.enqueue(apk().code(404).build());
        assertRefused(url, passing, 2);
        // A redirect that has no Location header.
        server.enqueue(new MockResponse.Builder().code(302).build());
        assertRefused(url, passing, 2);
        // Six chained redirects back to /apk, with no final body, must end in an error.
        for (int i = 0; i < 6; i++) server.enqueue(new MockResponse.Builder().code(302).addHeader("Location", "apk").build());
        assertRefused(url, passing, 2);
        server.enqueue(apk().build());
        // The body downloads, but the archive reports another package name.
        assertRefused(url, archive("com.example.other", 2, SIGNER), 2);
        server.enqueue(apk().build());
        // The archive has versionCode 2 while the page asks for 3.
        assertRefused(url, passing, 3);
        server.enqueue(apk().build());
        // Version 1 matches the request and is still refused, so matching the requested code alone
        // does not pass.
        assertRefused(url, archive(name, 1, SIGNER), 1);
        server.enqueue(apk().build());
        // The package and version are right, but the signer is not SIGNER.
        assertRefused(url, archive(name, 2, new Signature("0d0e0f")), 2);
    }

    @Test
    public void cancelStopsTheDownloadAndALaterStartStillWorks() throws Exception {
        // At 1 KiB per 100 ms the 64 KiB body takes about 6.4 s, which leaves time to act
        // mid-download.
        server.enqueue(apk().throttleBody(1024, 100, MILLISECONDS).build());
        start(server.url("/apk").toString(), archive(activity.getPackageName(), 2, SIGNER), 2);
        await("downloading");
        // A second start while one runs only reports that it runs.
        bridge.start(server.url("/apk").toString(), 2);
        // The reply carries done 0 and the server saw one request, so no second download began.
        assertEquals(0, lastEvent().getLong("done"));
        assertEquals(1, server.getRequestCount());
        bridge.cancel();
        assertEquals("cancelled", lastEvent().getString("status"));
        // The .part file goes away in the background after cancel, so it is polled for up to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (activity.getCacheDir().list((dir, file) -> file.endsWith(".part")).length > 0) {
            assertTrue("the partial file stays", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // Cancelling must not publish a partial file as update.apk.
        assertFalse(updateApk().exists());
        // A full download after the cancel shows that a new start is accepted.
        download();
    }

    @Test
    public void installOpensTheInstallerOnTheVerifiedApk() throws Exception {
        // Install before anything was downloaded must report an error.
        bridge.install();
        await("error");
        download();
        // Without permission to install unknown apps, install sends the user to that settings
        // screen for this package.
        bridge.install();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.install();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI the intent carries resolves through OtaProvider to the downloaded bytes.
        try (InputStream input = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(APK, input.readAllBytes());
        }
    }

    private void download() throws Exception {
        // The redirecting success path: a 302 to apk, then the APK body, with archive info that
        // passes every check, then a wait for ready.
        server.enqueue(new MockResponse.Builder().code(302).addHeader("Location", "apk").build());
        server.enqueue(apk().build());
        start(server.url("/updates/latest").toString(), archive(activity.getPackageName(), 2, SIGNER), 2);
        await("ready");
    }

    private MockResponse.Builder apk() {
        return new MockResponse.Builder().body(new Buffer().write(APK));
    }

    /**
     * After the error, nothing may be published; the trailing cancel resets state for the next
     * case.
     */
    private void assertRefused(String url, PackageInfo archive, int expectedVersionCode) throws Exception {
        start(url, archive, expectedVersionCode);
        await("error");
        assertFalse(updateApk().exists());
        bridge.cancel();
    }

    private PackageInfo archive(String packageName, int versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.signatures = new Signature[] {signer};
        return info;
    }

    /**
     * Robolectric cannot parse an APK, so the package manager is told what the file that this
     * start downloads holds; start names it after the generation it is about to take.
     */
    private void start(String url, PackageInfo archive, int expectedVersionCode) throws Exception {
        Field generation = OtaUpdater.class.getDeclaredField("generation");
        generation.setAccessible(true);
        // The next start takes generation + 1, so a generation of 3 gives ota-4.part in the cache
        // directory.
        File partial = new File(activity.getCacheDir(), "ota-" + (generation.getLong(null) + 1) + ".part");
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(partial.getAbsolutePath(), archive);
        bridge.start(url, expectedVersionCode);
    }

    private void await(String status) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper runs the events OtaUpdater posted, so their scripts are
            // recorded as evaluated.
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject event = lastEvent();
            if (event != null && status.equals(event.getString("status"))) return;
            // Fails after 10 s and names the last event seen.
            assertTrue("no " + status + " event; the last was " + event, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private JSONObject lastEvent() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Takes the text from the brace after the last script's opening parenthesis up to, but not
        // including, its final character. For example, x({"status":"ready"}) yields
        // {"status":"ready"}.
        return script == null ? null : new JSONObject(script.substring(script.indexOf("({") + 1, script.length() - 1));
    }

    private File updateApk() {
        return new File(activity.getCacheDir(), "ota/update.apk");
    }
}
