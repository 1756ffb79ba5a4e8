/*
 * Uses AudioCacheService through the binder it returns from onBind, as a bound client would, and
 * collects its status-change, deletion and error broadcasts. The tests cover status callbacks and
 * item queries, deleting by action and by direct call, and dropping the oldest item when the cache
 * passes its default size. AudioCacheMap is also tested on its own: least-recently-used dropping,
 * merging, and a round trip through a file.
 */
package com.zenvenix.maher4562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zenvenix.maher4562.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Cache items of AudioCacheService, used as a bound client uses it, and the map's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";

    private final Host host = new Host();
    private AudioCacheService service;
    private List<Intent> broadcasts;
    /**
     * The nanoTime in the path gives each test instance a key, and so a cache file, that no other
     * run shares.
     */
    private final String key = "https://audio.example.com/" + System.nanoTime() + "/song.mp3";

    @Before
    @SuppressWarnings("unchecked")
    public void bind() {
        Intent intent = new Intent(host.app, AudioCacheService.class);
        // The cast follows the binder's generic type, and getService hands back the service
        // instance itself.
        service = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(intent)).getService();
        broadcasts = host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED", BROADCAST + "ERROR");
    }

    private File downloaded(String key) throws Exception {
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        service.setItemFlag(key, true);
        return file;
    }

    @Test
    public void itemQueriesAndUpdatesTellTheStatusListener() throws Exception {
        final List<String> told = new ArrayList<>();
        service.setStatusListener(new StatusListener.StatusCallback() {
            @Override
            public void onStatusChanged(String changed, CacheStatus status) {
                told.add(changed + " " + status);
            }
        });
        assertFalse(service.hasItem(key));
        service.setItemSizeAndStatus(key, 42, CacheStatus.QUEUED);
        service.setItemStatus(key, CacheStatus.DOWNLOADING);
        service.setItemSize(key, 43);
        // Only the two status changes reach the callback; setItemSize alone tells it nothing.
        assertEquals(List.of(key + " QUEUED", key + " DOWNLOADING"), told);
        // Broadcasts only appear in the list after the host runs, while the callback was told at
        // once.
        host.run();
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));

        assertTrue(service.hasItem(key));
        // The last size set wins: 42 was replaced by 43.
        assertEquals(43, service.getItem(key).size);
        assertFalse(service.isDownloaded(key));
        service.setItemFlag(key, true);
        assertTrue(service.isDownloaded(key));
        assertEquals(service.getCacheDirectory(), new File(service.getFilePath(key)).getParent());
        assertTrue(service.getFilePath(key).endsWith(".mp3"));
        assertFalse(service.getFilePath(key).equals(service.getFilePath(key + "2")));
        assertEquals("", service.getPartialPath(key));
        // A key that was never added still yields an item, whose status is READY.
        assertEquals(CacheStatus.READY, service.getItem("unknown").status);
    }

    @Test
    public void deleteActionRemovesTheFileAndBroadcastsDeleted() throws Exception {
        File file = downloaded(key);
        host.app.startService(new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key));
        host.run();
        // The delete runs off the test thread, so the test waits until the last broadcast is
        // DELETED.
        Host.waitFor(() -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getAction().endsWith("DELETED"));

        Intent deleted = broadcasts.get(broadcasts.size() - 1);
        assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
        // The DELETED broadcast names both the key and the path of the removed file.
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(key));
        assertEquals(CacheStatus.READY, service.getItem(key).status);
    }

    @Test
    public void deleteRefusesWhatIsNotDownloadedAndResetsAMissingFile() throws Exception {
        // An empty key and an item that is only marked READY both count as not downloaded, so
        // nothing is deleted.
        assertFalse(service.deleteItem(""));
        service.setItemStatus(key, CacheStatus.READY);
        assertFalse(service.deleteItem(key));

        // A downloaded item whose file is already gone is still accepted for deletion and loses
        // its flag, but no DELETED broadcast follows.
        downloaded(key).delete();
        assertTrue(service.deleteItem(key));
        assertFalse(service.isDownloaded(key));
        host.run();
        for (Intent intent : broadcasts)
            assertFalse(intent.getAction().endsWith("DELETED"));
    }

    @Test
    public void aCachePastItsMaximumDropsItsOldestItem() throws Exception {
        File file = downloaded(key);
        // Adding the default cache size of further items after key pushes the cache one past its
        // maximum, so key, the oldest item, is dropped along with its file.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setItemStatus(key + i, CacheStatus.READY);

        assertFalse(service.hasItem(key));
        assertFalse(file.exists());
        host.run();
        // The DELETED broadcast is second to last, and one more broadcast comes after it.
        Intent deleted = broadcasts.get(broadcasts.size() - 2);
        assertEquals(BROADCAST + "DELETED", deleted.getAction());
        assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void theMapDropsTheLeastRecentlyUsedMergesAndIsReadBack() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A map of capacity 2 whose callback records each dropped key with its accepted flag.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleted(String key, String path, boolean accepted) {
                deleted.add(key + " " + accepted);
            }
        });
        map.setFlag("a", true);
        map.setFlag("b", true);
        // Reading a touches it, which leaves b as the least recently used item when c arrives.
        map.getItem("a");
        map.setFlag("c", true);
        assertEquals(List.of("b false"), deleted);
        assertTrue(map.containsItem("a"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("a", CacheStatus.ERROR);
        // Merging takes a's ERROR status from the other map, and after that a no longer counts as
        // downloaded.
        map.mergeFrom(other);
        assertEquals(CacheStatus.ERROR, map.getStatus("a"));
        assertFalse(map.isDownloaded("a"));

        // The file keeps statuses, flags and file paths, as the reads below check.
        map.writeTo(host.app, "map");
        AudioCacheMap read = AudioCacheMap.readFrom(host.app, "map");
        assertEquals(CacheStatus.ERROR, read.getStatus("a"));
        assertTrue(read.isDownloaded("c"));
        assertEquals(map.getFilePath("c"), read.getFilePath("c"));
    }
}
