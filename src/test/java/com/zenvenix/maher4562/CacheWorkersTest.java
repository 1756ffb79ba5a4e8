/*
 * Drives AudioCacheService and the services it starts against a local HttpServer, then checks
 * status callbacks, broadcasts and cache files. The server picks its reply by the first path
 * segment: audio, a 404, an HTML page, or a slow reply that pauses after 1000 bytes until the test
 * lets it go on. Two latches tie that pause to the test thread so that a cancel lands in the
 * middle of a download. Cache file names are made unique per test, and url, startAction and
 * actions build keys, send action intents and read back broadcast actions.
 */
package com.zenvenix.maher4562;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.zenvenix.maher4562.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * AudioCacheService with the downloader, loader, saver and updater services that it starts,
 * run as Android would, downloading from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest {
    private static final String ACTION = "com.example.audioplayer.AudioCache.action.";
    private static final String BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";
    /**
     * The array holds 100,000 bytes, one of which serve sets to non-zero, so a byte-for-byte
     * compare can tell the download apart from an empty or zeroed file.
     */
    private static final byte[] AUDIO = new byte[100_000];

    private final Host host = new Host();
    /**
     * Counted down once the slow reply has sent its first 1000 bytes.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the slow reply until the test or stop releases it.
     */
    private final CountDownLatch slowGoOn = new CountDownLatch(1);
    private final List<String> statuses = new ArrayList<>();
    private final String name = "cache" + System.nanoTime();
    private HttpServer server;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void serve() throws Exception {
        AUDIO[7] = 7;
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.startsWith("/html/");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is 6 for HTML and the full audio size otherwise, even for the
            // 404, whose body is left empty.
            exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, html ? 6 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (html) {
                    out.write("<html>".getBytes());
                } else if (path.startsWith("/slow/")) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    slowStarted.countDown();
                    slowGoOn.await();
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } else if (!path.startsWith("/missing/")) {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // An interrupt during the wait is rethrown unchecked, because the handler may only
                // throw IOException.
                throw new RuntimeException(e);
            }
        });
        server.start();
        service = host.service(AudioCacheService.class);
        // Records the name of each status the service reports, in order.
        service.setStatusListener((key, status) -> statuses.add(status.name()));
        broadcasts = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    @After
    public void stop() {
        // Releases any slow reply that is still waiting, so its handler thread can finish before
        // the server stops.
        slowGoOn.countDown();
        server.stop(0);
    }

    private String url(String kind) {
        // The kind selects the server's reply, and nanoTime makes each key, and so each cache
        // file, new.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + kind + "/" + System.nanoTime() + ".mp3";
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }

    /**
     * Starts a service action with the cache file name and a flag for acting only if the map
     * changed.
     */
    private void startAction(String action, String fileName, boolean onlyIfChanged) {
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
    }

    @Test
    public void downloadFetchesIntoTheCacheAndPlays() throws Exception {
        String key = url("ok");
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The pending intent is expected to be sent when the download ends, as the PLAY broadcast
        // checked below shows.
        assertTrue(service.downloadWithAutoplay(key, false, true, play));
        host.run();

        // One download passes through three statuses and sends a single DOWNLOADED broadcast.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(List.of("DOWNLOADED"), actions());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
        assertTrue(service.isDownloaded(key));
        assertEquals("PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // Asking again for a key that is already downloaded succeeds, and the service broadcasts
        // ALREADY_IN_CACHE.
        assertTrue(service.downloadItem(key));
        host.run();
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), actions());
        assertFalse(service.downloadItem(""));
        // Once the work is done, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadActionOfAnErrorOrAnUnacceptableTypeLeavesNoFile() throws Exception {
        // A 404 reply and a reply typed text/html both end in ERROR, leaving neither the file nor
        // its .part file.
        for (String key : List.of(url("missing"), url("html"))) {
            host.app.startService(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                    .putExtra(EXTRA + "FROM_URI", key));
            host.run();
            assertEquals(CacheStatus.ERROR, service.getItem(key).status);
            assertFalse(new File(service.getFilePath(key)).exists());
            assertFalse(new File(service.getFilePath(key) + ".part").exists());
        }
        assertEquals(List.of("ERROR", "ERROR"), actions());
        // Each error message names its cause: the status code or the content type.
        assertTrue(broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String key = url("slow");
        service.downloadItem(key);
        host.start();
        // Waiting for slowStarted makes sure the download already has its first 1000 bytes before
        // the cancel arrives.
        slowStarted.await();
        service.cancelDownload(key);
        host.start();
        // Letting the reply finish after the cancel shows that the rest of the body does not reach
        // the cache.
        slowGoOn.countDown();
        host.run();

        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses);
        assertFalse(new File(service.getFilePath(key)).exists());
        assertFalse(new File(service.getFilePath(key) + ".part").exists());
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChanged() throws Exception {
        service.setItemFlag("song", true);
        service.setItemStatus("song", CacheStatus.READY);
        // Because the map has changed, an only-if-changed save runs and broadcasts SAVED with the
        // file name.
        startAction("SAVE_CACHE", name, true);
        host.run();
        assertEquals(List.of("SAVED"), actions());
        assertEquals(name, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.readFrom(host.app, name).isDownloaded("song"));

        // Saving again with nothing changed starts no further service.
        startAction("SAVE_CACHE", name, true);
        host.start();
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void loadCacheLoadsTheCurrentFileOrTellsOfAMissingOne() throws Exception {
        service.setItemFlag("earlier song", true);
        // No file of this name exists yet, so switching to it broadcasts ERROR.
        service.setCurrentFile(name);
        host.run();
        assertEquals(List.of("ERROR"), actions());

        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFlag("song", true);
        saved.writeTo(host.app, name);
        // An empty file name loads the current file, and its items join those already held, so
        // both songs count as downloaded.
        startAction("LOAD_CACHE", "", false);
        host.run();
        assertEquals(List.of("ERROR", "LOADED"), actions());
        assertTrue(service.isDownloaded("song"));
        assertTrue(service.isDownloaded("earlier song"));
    }

    @Test
    public void setCurrentFileSavesThePreviousFileAndSwitches() throws Exception {
        service.setCurrentFile(name + "a");
        host.run();
        service.setItemFlag("song", true);
        // Switching files writes the map to the previous file, and the new file does not hold the
        // previous items.
        service.setCurrentFile(name + "b");
        host.run();

        assertTrue(actions().contains("SAVED"));
        assertTrue(AudioCacheMap.readFrom(host.app, name + "a").isDownloaded("song"));
        assertFalse(service.hasItem("song"));
        // Switching back reads the saved map, so song counts as downloaded again.
        service.setCurrentFile(name + "a");
        assertTrue(service.isDownloaded("song"));
    }

    @Test
    public void loadCacheMergesAnOldFileOnce() throws Exception {
        service.setCurrentFile(name);
        host.run();
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("old song", true);
        old.writeTo(host.app, name + "old");

        // Loading another file merges its items into the current map and then deletes that file;
        // the test waits for the deletion.
        service.loadCache(name + "old");
        host.run();
        Host.waitFor(() -> !host.app.getFileStreamPath(name + "old").exists());
        assertTrue(actions().contains("LOADED"));
        assertTrue(service.isDownloaded("old song"));
        assertFalse(host.app.getFileStreamPath(name + "old").exists());

        // With the old file gone, asking again starts no service.
        service.loadCache(name + "old");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        service.setCurrentFile(name + "first");
        host.run();
        String key = url("ok");
        service.downloadItem(key);
        // The switch comes before the download runs, yet the finished download is recorded in the
        // first file's map and not in the current one.
        service.setCurrentFile(name + "second");
        host.run();

        assertTrue(AudioCacheMap.readFrom(host.app, name + "first").isDownloaded(key));
        assertFalse(service.hasItem(key));
        assertTrue(actions().contains("DOWNLOADED"));
    }
}
