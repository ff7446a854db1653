/*
 * Runs the engine services behind NativeManager against real local servers. NetProcessor's HTTP
 * queue talks to a com.sun HttpServer, and NetClient's game connection talks to a ServerSocket.
 * The file also covers device identity, links and permission prompts. The HTTP handler records
 * every request and the peak number in flight, so order and one-at-a-time sending can be asserted.
 * Game packets built here have an 8-byte header, with the type in byte 0 and the total length, low
 * byte first, in bytes 4 and 5. The connection tests check framing across split and joined reads,
 * a bad frame, and the count of refused attempts before the server is declared unavailable.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.kb.mob.R;
import com.kb.stubs.ShadowNative;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/** HTTP queue, game server, identity, old data, links, permissions. */
public class EngineServicesTest extends ShellTestCase {

    private HttpServer http;
    /**
     * Synchronized because the server's worker threads add to it while the test thread reads it.
     */
    private final List<String> served = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * The highest concurrency seen; a queue that sends one request at a time keeps it at 1.
     */
    private final AtomicInteger mostInFlight = new AtomicInteger();

    /** A local HTTP server: /fail answers 500, /none 204, /echo the body, others their own path; /late late. */
    private String startHttp() throws Exception {
        // Port 0 takes a free loopback port, which is read back for the base URL.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Four workers let requests overlap if the game ever sent them together, so a peak of 1
        // proves that it did not.
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.createContext("/", exchange -> {
            // accumulateAndGet with max keeps the peak of the in-flight count across threads.
            mostInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            served.add(exchange.getRequestMethod() + " " + path);
            try {
                // /late answers after 500 ms and the others after 50 ms, so an earlier request's
                // reply can arrive while /late is still pending.
                Thread.sleep(path.equals("/late") ? 500 : 50);
            } catch (InterruptedException ignored) {
            }
            byte[] answer = path.equals("/echo") ? body : ("served " + path).getBytes(StandardCharsets.UTF_8);
            int status = path.equals("/fail") ? 500 : path.equals("/none") ? 204 : 200;
            // A length of -1 tells HttpServer there is no body, as a 204 requires; other statuses
            // send the answer with its exact length.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : answer.length);
            if (status != 204)
                exchange.getResponseBody().write(answer);
            inFlight.decrementAndGet();
            exchange.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void stopHttp() {
        if (http != null)
            http.stop(0);
    }

    @Test
    public void requestsGoOneAtATimeInOrderAndTheirDataReachesTheEngine() throws Exception {
        String base = startHttp();
        File download = new File(app.getCacheDir(), "download.bin");
        NativeManager.Instance.sendUrl(base + "/first", 7, false);
        NativeManager.Instance.postUrl(base + "/echo", "posted".getBytes(StandardCharsets.UTF_8), 0, false);
        NativeManager.Instance.sendUrl(base + "/none", 8, false);
        NativeManager.Instance.getFile(base + "/file", download.getPath(), 9, false);
        // Waits up to 10 seconds for the fourth RecieveData.
        ShadowNative.await("RecieveData", 4, 10000);

        assertEquals(Arrays.asList("GET /first", "POST /echo", "GET /none", "GET /file"), served);
        // Only one request was ever in flight, although the server could serve four at once.
        assertEquals(1, mostInFlight.get());
        List<ShadowNative.Call> data = ShadowNative.calls("RecieveData");
        assertEquals("served /first", new String((byte[]) data.get(0).args[0], StandardCharsets.UTF_8));
        // args[2] carries the id passed with the request, as a long.
        assertEquals(7L, data.get(0).args[2]);
        assertEquals("posted", new String((byte[]) data.get(1).args[0], StandardCharsets.UTF_8));
        // A 204 reply delivers null data, 0 and its id, 8.
        assertEquals(Arrays.asList(null, 0, 8L), Arrays.asList(data.get(2).args));
        // A download passes no bytes to the engine; they go to the file path, which is checked
        // below.
        assertNull(data.get(3).args[0]);
        assertEquals(9L, data.get(3).args[2]);
        assertEquals("served /file", new String(Files.readAllBytes(download.toPath()), StandardCharsets.UTF_8));
        // Progress must be reported at least once, and only under ids 7 and 9, never for the post
        // with id 0 or the empty 204 reply.
        for (ShadowNative.Call progress : ShadowNative.calls("ProgressData"))
            assertTrue(progress.args[0].equals(7L) || progress.args[0].equals(9L));
        assertFalse(ShadowNative.calls("ProgressData").isEmpty());
    }

    @Test
    public void aFailedRequestReportsAnErrorAndDropsTheQueueAndClearEmptiesIt() throws Exception {
        String base = startHttp();
        NativeManager.Instance.sendUrl(base + "/fail", 5, false);
        NativeManager.Instance.sendUrl(base + "/after", 6, false);
        // A failure reports RecieveError for its own id, and also for the request queued behind
        // it, which is dropped without being sent.
        assertEquals(5L, await("RecieveError").args[0]);
        assertEquals(6L, ShadowNative.await("RecieveError", 2, 5000).args[0]);
        // Once the failure has settled, currentRequest is null, so the next requests start on an
        // empty queue.
        waitUntil("the failure to settle", () -> NetProcessor.Instance.currentRequest == null);

        NativeManager.Instance.sendUrl(base + "/slow", 1, false);
        NativeManager.Instance.sendUrl(base + "/dropped", 2, false);
        // Clearing removes /dropped before it is sent; /slow has already gone out.
        NativeManager.Instance.clearRequests();
        // The cleared request's answer is not taken for the next one's
        NativeManager.Instance.sendUrl(base + "/late", 3, false);
        Object[] next = await("RecieveData").args;
        Thread.sleep(500);
        // Three requests reached the server: /fail, /slow and /late; /after and /dropped never
        // did.
        assertEquals(3, served.size());
        assertEquals("served /late", new String((byte[]) next[0], StandardCharsets.UTF_8));
        // Only /late's answer is delivered. The reply to /slow, which arrives while /late is
        // pending, must not be taken for it.
        assertEquals(1, count("RecieveData"));
    }

    @Test
    public void aDownloadThatCannotStartFailsAndTheQueueGoesOn() throws Exception {
        String base = startHttp();
        // The directory none does not exist in the cache directory, so the download cannot open
        // its file. It must fail under id 3 without stalling the next request.
        NativeManager.Instance.getFile(base + "/file", new File(app.getCacheDir(), "none/x.bin").getPath(), 3, false);
        assertEquals(3L, await("RecieveError").args[0]);
        NativeManager.Instance.sendUrl(base + "/next", 4, false);
        assertEquals(4L, await("RecieveData").args[2]);
    }

    private static void writeSlowly(OutputStream out, byte[] bytes) throws Exception {
        out.write(bytes);
        out.flush();
        // Flushing and pausing after each write make it likely that each write reaches the game as
        // its own read.
        Thread.sleep(100);
    }

    private static byte[] packet(int type, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // The total length counts the header: for "two" it is 8 + 3 = 11, stored as 11 in byte 4
        // and 0 in byte 5.
        int length = 8 + body.length;
        byte[] packet = new byte[length];
        packet[0] = (byte) type;
        packet[4] = (byte) length;
        packet[5] = (byte) (length >> 8);
        System.arraycopy(body, 0, packet, 8, body.length);
        return packet;
    }

    /** Starts the engine and connects the game to the server; the server's side of the socket. */
    private Socket connected(ServerSocket server) throws Exception {
        // onSurfaceCreated is called by hand, with nulls, before connect.
        Backgammon.mGLView.mRenderer.onSurfaceCreated(null, null);
        NativeManager.Instance.connect("127.0.0.1", server.getLocalPort());
        // accept blocks until the game connects; a backlog of 1 is enough for this single
        // connection.
        Socket peer = server.accept();
        waitUntil("NetConnected", () -> count("NetConnected") == 1);
        return peer;
    }

    @Test
    public void theGameServerConnectionFramesPacketsSendsAndClosesOnDestroy() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket peer = connected(server);
            assertTrue(NativeManager.Instance.isConnected());

            byte[] first = packet(1, "split across reads");
            byte[] second = packet(2, "two");
            byte[] third = packet(3, "in one read");
            OutputStream out = peer.getOutputStream();
            // The first packet arrives as 6 bytes, which is less than its header, then all but its
            // last byte, then that byte alone. This must still yield exactly one NetReceivePacket.
            writeSlowly(out, Arrays.copyOfRange(first, 0, 6));
            writeSlowly(out, Arrays.copyOfRange(first, 6, first.length - 1));
            writeSlowly(out, Arrays.copyOfRange(first, first.length - 1, first.length));
            waitUntil("the packet whose last byte came alone", () -> count("NetReceivePacket") == 1);
            byte[] joined = Arrays.copyOf(second, second.length + third.length);
            System.arraycopy(third, 0, joined, second.length, third.length);
            // Two whole packets in one write must come out as two separate calls.
            writeSlowly(out, joined);
            waitUntil("three packets", () -> count("NetReceivePacket") == 3);
            List<ShadowNative.Call> packets = ShadowNative.calls("NetReceivePacket");
            assertArrayEquals(first, (byte[]) packets.get(0).args[0]);
            // args[1] is the packet's length.
            assertEquals(first.length, packets.get(0).args[1]);
            assertArrayEquals(second, (byte[]) packets.get(1).args[0]);
            assertArrayEquals(third, (byte[]) packets.get(2).args[0]);

            NativeManager.Instance.sendNetworkPacket(packet(4, "move"));
            byte[] received = new byte[packet(4, "move").length];
            // The game must write the packet unchanged, header included.
            new DataInputStream(peer.getInputStream()).readFully(received);
            assertArrayEquals(packet(4, "move"), received);

            // After destroy, the server side reads end of stream, and the game no longer reports a
            // connection.
            destroy();
            peer.setSoTimeout(5000);
            assertEquals(-1, peer.getInputStream().read());
            assertFalse(NetClient.Instance != null && NativeManager.Instance.isConnected());
        }
    }

    @Test
    public void anInvalidFrameEndsTheConnectionOnce() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket peer = connected(server);
            // Eight zero bytes form a header whose length field is 0, which is shorter than the
            // header itself.
            writeSlowly(peer.getOutputStream(), new byte[8]);
            peer.setSoTimeout(5000);
            assertEquals(-1, peer.getInputStream().read());
            await("NetConnectFailed");
            // The pause gives a second report time to appear; only one NetConnectFailed and no
            // NetServerUnavailable are allowed.
            Thread.sleep(300);
            assertEquals(1, count("NetConnectFailed"));
            assertEquals(0, count("NetServerUnavailable"));
        }
    }

    @Test
    public void aRefusedServerFailsThreeTimesThenIsUnavailable() throws Exception {
        Backgammon.mGLView.mRenderer.onSurfaceCreated(null, null);
        assertTrue(NativeManager.Instance.isInternetAvailable());
        // No network: the first failure's probe of an outside host is skipped
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NativeManager.Instance.isInternetAvailable());
        int closedPort;
        // Binding a socket and closing it leaves a port that nothing listens on, so connects there
        // are refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        for (int attempt = 1; attempt <= 4; attempt++) {
            NativeManager.Instance.connect("127.0.0.1", closedPort);
            // Attempts 1 to 3 each add one NetConnectFailed; the fourth adds none and reports
            // NetServerUnavailable once. For example, attempt 4 expects 3 failures and 1
            // unavailable.
            int expected = Math.min(attempt, 3);
            int unavailable = attempt == 4 ? 1 : 0;
            // Waiting for NetClient.connecting to clear keeps attempts from overlapping.
            waitUntil("failure " + attempt, () -> count("NetConnectFailed") == expected && count("NetServerUnavailable") == unavailable && !NetClient.connecting);
        }
        assertFalse(NativeManager.Instance.isConnected());
        assertFalse(NativeManager.Instance.isTestRequestSuccess());
        // Failures are reported on the GL thread.
        assertTrue(ShadowNative.calls("NetConnectFailed").get(0).thread.startsWith("GLThread"));
    }

    @Test
    public void theDeviceIdIsMadeOnceAndTheListKeepsEachIdOnce() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            // GMT+03:00 gives -180: the offset is in minutes, with the opposite sign to the
            // zone's.
            assertEquals(-180, NativeManager.Instance.getTimeZoneOffset());
        } finally {
            TimeZone.setDefault(zone);
        }
        String id = NativeManager.Instance.getDeviceUUID();
        assertEquals(id, NativeManager.Instance.getDeviceUUID());
        // Storing the same id twice adds it to the list once, at the end, and it becomes the id
        // that getDeviceUUID returns.
        NativeManager.Instance.storeUUID("from-another-install");
        NativeManager.Instance.storeUUID("from-another-install");
        assertEquals(Arrays.asList(id, "from-another-install"), Arrays.asList(NativeManager.Instance.getDeviceList()));
        assertEquals("from-another-install", NativeManager.Instance.getDeviceUUID());

        // The agent joins the manufacturer and model with a dot, then the package name, version
        // and build, then AndroidOS and the OS release.
        assertEquals(Build.MANUFACTURER + "." + Build.MODEL + "_com.kb.mob_1.7.59 (build 118)_AndroidOS" + Build.VERSION.RELEASE,
                NativeManager.Instance.getAgent());
        assertEquals(Build.VERSION.RELEASE, NativeManager.Instance.getOSVersion());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        assertEquals("android-id-1", NativeManager.Instance.getAndroidID());
        // The app declares PreferencesBackuper as its backup agent, and the id list is kept under
        // device_list in the Utils.PREFS_KEY_AUTH preferences.
        assertEquals(PreferencesBackuper.class.getName(), app.getApplicationInfo().backupAgentName);
        assertTrue(app.getSharedPreferences(Utils.PREFS_KEY_AUTH, 0).contains("device_list"));
    }

    @Test
    public void linksOpenTheBrowserScreenOrAViewIntentAndMarketFallsBackToTheWebStore() {
        // openURL opens the app's own Browser screen, whose WebView loads the address.
        NativeManager.Instance.openURL("https://example.org/rules");
        Intent browserIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(Browser.class.getName(), browserIntent.getComponent().getClassName());
        Browser browser = Robolectric.buildActivity(Browser.class, browserIntent).setup().get();
        assertEquals("https://example.org/rules", shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());

        // With activity checks on, only intents that something resolves can start. The market link
        // resolves to nothing, so the game falls back to the web store address registered here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent webStore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.kb.mob"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(webStore, new ResolveInfo());
        NativeManager.Instance.openExternalURL("market://details?id=com.kb.mob");
        assertEquals(webStore.getData(), shadowOf(app).getNextStartedActivity().getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        NativeManager.Instance.openMail("support@example.org");
        // A mail address becomes a mailto URI.
        assertEquals(Uri.parse("mailto:support@example.org"), shadowOf(app).getNextStartedActivity().getData());

        NativeManager.Instance.shareLink("backgammonmasters://game/1");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Sharing wraps a send intent, carrying the link as EXTRA_TEXT, in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("backgammonmasters://game/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void missingPermissionsAreExplainedThenRequestedAndADenialIsShown() {
        AtomicInteger granted = new AtomicInteger();
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        // While any permission is missing, checkPermissions returns false and shows an explanation
        // naming each missing permission, joined by commas.
        assertFalse(Permissions.Instance.checkPermissions(wanted, granted::incrementAndGet));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.PermissionAccess) + " " + app.getString(R.string.PermissionCamera) + ", "
                + app.getString(R.string.PermissionReadData), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        assertArrayEquals(wanted, shadowOf(app).getLastRequestedPermission().requestedPermissions);

        // When all permissions are granted, the callback runs once. A later result with one -1,
        // PackageManager.PERMISSION_DENIED, does not call it again and shows PermissionDenied
        // instead.
        app.onRequestPermissionsResult(100, wanted, new int[]{0, 0});
        assertEquals(1, granted.get());
        app.onRequestPermissionsResult(100, wanted, new int[]{0, -1});
        assertEquals(1, granted.get());
        assertEquals(app.getString(R.string.PermissionDenied), ShadowToast.getTextOfLatestToast());
    }
}
