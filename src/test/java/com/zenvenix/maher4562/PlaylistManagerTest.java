/*
 * Runs the same checks against both playlist manager services, each test on a fresh Host so the
 * shared playlist, service instances and local broadcasts start empty. Each parameter row gives
 * the service class, its action namespace and the name of its static playlist getter and setter,
 * from which the constructor derives every action, broadcast and extra name. Tests set a playlist
 * or write a file, start an intent through run, which returns once the service has done its work,
 * then check the last local broadcast and the status kept in shared preferences. The manager's
 * static methods are reached by reflection through call, so one test body serves both classes.
 */
package com.zenvenix.maher4562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Both playlist managers, started with their intents as Android would start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The first column, the service class, names each run of the tests.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(
                new Object[] {Audioplayer_1586565595_8f52df2eed_PlaylistManager.class, "com.example.player.", "CurrentPlaylist"},
                new Object[] {Audioplayer_1586566083_6779d5dd14_PlaylistManager.class, "com.example.audioplayer.", "LastPlaylist"});
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final String extra;
    private final String playlistAccessor;
    private final Host host = new Host();
    /**
     * A file name unique to each test instance, so a test does not load a playlist that another
     * test saved.
     */
    private final String file = "playlist" + System.nanoTime();
    private List<Intent> broadcasts;

    public PlaylistManagerTest(Class<? extends Service> manager, String namespace, String playlistAccessor) {
        this.manager = manager;
        // For the first row this gives
        // "com.example.player.Audioplayer_1586565595_8f52df2eed.PlaylistManager.", the stem of
        // every action and broadcast name.
        this.prefix = namespace + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
        this.extra = namespace + "PlaylistManager.extra.";
        this.playlistAccessor = playlistAccessor;
    }

    /**
     * Registered before each test, so broadcasts holds only what that test caused.
     */
    @Before
    public void listen() {
        broadcasts = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * Invokes the first declared method with the given name as a static method, without looking at
     * parameter types, so overloads are not told apart; a failed invocation or an unknown name
     * fails the test.
     */
    private Object call(String method, Object... arguments) {
        for (java.lang.reflect.Method candidate : manager.getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                try {
                    return candidate.invoke(null, arguments);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(method);
    }

    private Playlist current() {
        return (Playlist) call("get" + playlistAccessor);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(extra + "FILENAME", file);
    }

    /** The last broadcast's name and status. */
    private String last() {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        // Strips the broadcast prefix and appends any STATUS extra, so a not-loaded broadcast with
        // status STALE reads "PLAYLIST_NOT_LOADED STALE"; with no broadcast at all the get throws.
        String name = intent.getAction().substring((prefix + "broadcast.").length());
        return intent.hasExtra(extra + "STATUS") ? name + " " + intent.getStringExtra(extra + "STATUS") : name;
    }

    private PlaylistStatus status() {
        return (PlaylistStatus) call("readStatus", (ContextWrapper) host.app);
    }

    /**
     * Returns only after Host has handed the intent over, drained the worker thread and started
     * anything further that was started.
     */
    private void run(Intent intent) throws Exception {
        host.app.startService(intent);
        host.run();
    }

    private Playlist saved() throws Exception {
        Playlist playlist = new Playlist("id", "Walks");
        playlist.author = "Ann";
        playlist.tracks.add(new AudioItem("https://audio.example.com/a.mp3", "A", "First", "audio/mpeg"));
        // Puts the playlist straight into the manager's static field, which SAVE then writes to
        // file.
        call("set" + playlistAccessor, playlist);
        run(intent("SAVE"));
        return playlist;
    }

    @Test
    public void saveThenLoadGivesTheFreshPlaylist() throws Exception {
        saved();
        assertEquals("PLAYLIST_SAVED", last());
        assertEquals(PlaylistStatus.SAVED, status());
        // The cast makes null one argument inside the varargs array; an uncast null would be taken
        // as the array itself.
        call("set" + playlistAccessor, (Playlist) null);

        run((Intent) call("createLoadIntent", host.app, file));
        assertEquals("PLAYLIST_LOADED", last());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = current();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Walks", loaded.name);
        assertEquals("Ann", loaded.author);
        assertEquals("First", loaded.tracks.get(0).description);
    }

    @Test
    public void loadOfAStaleMissingBrokenOrUnnamedFileLoadsNothing() throws Exception {
        saved();
        // Waiting 5 ms makes the saved file older than the 1 ms maximum age passed next.
        Thread.sleep(5);
        run(intent("LOAD").putExtra(extra + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());

        run(intent("LOAD").putExtra(extra + "FILENAME", "missing"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

        // An empty file exists but holds no playlist, so the load fails while parsing and reports
        // LOADING.
        host.app.openFileOutput("broken", 0).close();
        run(intent("LOAD").putExtra(extra + "FILENAME", "broken"));
        assertEquals("PLAYLIST_NOT_LOADED LOADING", last());

        // An empty file name is an error rather than a missing file, and afterwards the stored
        // status must no longer count as loading.
        run(intent("LOAD").putExtra(extra + "FILENAME", ""));
        assertEquals("ERROR ERROR_LOADING", last());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertFalse((Boolean) call("isLoadingOrExpanding", (ContextWrapper) host.app));
    }

    @Test
    public void expandAddsTheResourceTracksAndSaves() throws Exception {
        call("set" + playlistAccessor, new Playlist("id", "Walks"));
        run(intent("EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));

        // Expanding broadcasts first and, with SAVE_AFTER_EXPANDING set, saving broadcasts last.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring((prefix + "broadcast.").length()));
        assertEquals("PLAYLIST_SAVED", last());
        assertEquals(3, current().tracks.size());
        assertEquals("River", current().tracks.get(1).title);
        assertEquals("id", current().id);
        assertSame(current(), AudioService.playlist);
        assertTrue(host.app.getFileStreamPath(file).exists());

        // With no playlist set, both expanding and saving report an error broadcast.
        call("set" + playlistAccessor, (Playlist) null);
        run(intent("EXPAND"));
        assertEquals("ERROR ERROR_EXPANDING", last());
        run(intent("SAVE"));
        assertEquals("ERROR ERROR_SAVING", last());
    }

    @Test
    public void cancelStopsTheQueuedLoad() throws Exception {
        saved();
        // The IntentService's own worker looper; posting a blocking task to it keeps LOAD queued
        // while CANCEL arrives.
        Looper worker = ReflectionHelpers.getField(host.service(manager), "mServiceLooper");
        final CountDownLatch busy = new CountDownLatch(1);
        new Handler(worker).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        host.app.startService((Intent) call("createLoadIntent", host.app, file));
        host.app.startService(intent("CANCEL"));
        // Hands LOAD and CANCEL to the service without waiting, since the worker is still blocked;
        // releasing the latch then lets run drain the queue.
        host.start();
        busy.countDown();
        host.run();

        assertEquals("ERROR CANCELLED_LOADING", last());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void otherComponentsReadTheStatusBack() {
        ContextWrapper context = host.app;
        assertEquals(PlaylistStatus.UNKNOWN, status());
        for (String stored : new String[] {"LOADING", "EXPANDING", "SAVING", "SAVED"}) {
            // The preferences file is the prefix without its trailing dot; commit writes
            // synchronously, so readStatus sees the value at once.
            host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", stored).commit();
            assertEquals(stored, status().name());
            // EXPANDING counts as both loading and saving, so it is true in all three checks,
            // while LOADING and SAVING each satisfy one.
            assertEquals(stored.equals("EXPANDING"), call("isExpanding", context));
            assertEquals(stored.equals("LOADING") || stored.equals("EXPANDING"), call("isLoadingOrExpanding", context));
            assertEquals(stored.equals("SAVING") || stored.equals("EXPANDING"), call("isSavingOrExpanding", context));
        }
    }
}
