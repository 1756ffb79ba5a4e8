/*
 * Runs the player activity under Robolectric with AudioCacheService bound first, then checks the
 * track grid, the track info dialog and long-press downloading. Each test begins in start, which
 * builds the activity, lets the host run the services it started and idles the main looper before
 * finding the grid. The download helper writes a cache file with a hand-built ID3v1 tag and flags
 * it as downloaded. trackInfo clicks a cell and waits until the progress dialog gives way to a
 * result dialog or a toast.
 */
package com.zenvenix.maher4562;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvenix.maher4562.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The app's screen, with the services it starts and binds run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    private final Host host = new Host();
    private Audioplayer_1586566083_6779d5dd14 activity;
    private RecyclerView grid;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // The service is bound before the activity is built and the host runs after it, so the
        // services the activity starts are carried out before the grid is read.
        host.bind(AudioCacheService.class);
        service = host.service(AudioCacheService.class);
        activity = Robolectric.buildActivity(Audioplayer_1586566083_6779d5dd14.class).setup().get();
        host.run();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The grid is expected as the first child of the activity's content frame.
        grid = (RecyclerView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String cell(int position) {
        return ((TextView) grid.getChildAt(position)).getText().toString();
    }

    /** Writes the track's file into the cache, with an ID3v1 tag unless the tag is null. */
    private String download(int position, String tag) throws Exception {
        String key = activity.getResources().getStringArray(R.array.track_files)[position];
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        // In a 1000-byte file the 128-byte tag starts at byte 872, and each offset plus 3 lands on
        // a field start: title 875, artist 905, album 935, year 965.
        byte[] bytes = new byte[1000];
        if (tag != null) {
            // Fields go in as title|artist|album|year; with fewer fields the later ones stay zero
            // and read as empty.
            String[] fields = tag.split("\\|");
            int[] offsets = {997 - 125, 997 - 95, 997 - 65, 997 - 35};
            System.arraycopy("TAG".getBytes(), 0, bytes, 872, 3);
            for (int i = 0; i < fields.length; i++)
                System.arraycopy(fields[i].getBytes(), 0, bytes, offsets[i] + 3, fields[i].length());
        }
        Files.write(file.toPath(), bytes);
        // Flags the item as downloaded in the service, as a finished download would.
        service.setItemFlag(key, true);
        return key;
    }

    private String trackInfo(int position) throws Exception {
        grid.getChildAt(position).performClick();
        // Waiting ends once the latest dialog is not the progress dialog or a toast has appeared;
        // the helper returns null when no result dialog came.
        Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) || ShadowToast.getTextOfLatestToast() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startShowsThePlaylistTracksInAGrid() {
        assertEquals(3, grid.getChildCount());
        assertEquals("Morning", cell(0));
        assertEquals("Night", cell(2));
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertTrue(activity.getFileStreamPath(Audioplayer_1586566083_6779d5dd14.PLAYLIST_FILE).exists());
    }

    @Test
    public void trackInfoOfATaggedDownloadShowsArtistAlbumAndYear() throws Exception {
        download(1, "Stream|Ann Lee|Walks|1999");
        // The first line is the track's own title, River, not the tag's title Stream; artist,
        // album and year come from the tag, and the track's description comes last.
        assertEquals("River\nAnn Lee\nWalks\n1999\nWater over stones", trackInfo(1));
        assertTrue(activity.showingTrackInfo);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(false, activity.showingTrackInfo);
    }

    @Test
    public void trackInfoWithoutATagOrDownloadShowsTitleAndDescription() throws Exception {
        assertEquals("Morning\nBirds at dawn", trackInfo(0));
        // An all-zero file has no TAG marker, so only the title and description show, the same as
        // for track 0, which was never downloaded.
        download(2, null);
        assertEquals("Night\nCrickets after dark", trackInfo(2));
    }

    @Test
    public void trackInfoOfAMissingDownloadShowsAToast() throws Exception {
        // The item stays flagged as downloaded while its file is gone, which ends in a toast and
        // no dialog.
        new File(service.getFilePath(download(0, "Dawn"))).delete();
        assertNull(trackInfo(0));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDownloadsTheTrack() throws Exception {
        String key = activity.getResources().getStringArray(R.array.track_files)[1];
        assertTrue(grid.getChildAt(1).performLongClick());
        assertEquals(CacheStatus.QUEUED, service.getItem(key).status);
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(key, download.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void aGridOnALargeScreenFitsItsSpanCountToItsWidthAfterTheFirstLayout() {
        // A plain activity on an xlarge screen, so both grids count as large-screen grids.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        int width = ScreenUtils.getScreenWidth(screen);
        RecyclerView wide = new RecyclerView(screen);
        RecyclerView narrow = new RecyclerView(screen);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(screen, 3);
        wide.setLayoutManager(layout);
        narrow.setLayoutManager(new ColumnGridLayoutManager(screen, 3));
        FrameLayout frame = new FrameLayout(screen);
        frame.addView(wide, new FrameLayout.LayoutParams(2 * width, 100));
        frame.addView(narrow, new FrameLayout.LayoutParams(width / 2, 100));
        screen.setContentView(frame);
        // Before a layout pass the span count is still the 3 given to the constructor.
        assertEquals(3, layout.getSpanCount());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // After the looper runs layout, a grid twice the screen width has 6 spans and one half the
        // width has 2.
        assertEquals(6, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());
        assertEquals(2, ((GridLayoutManager) narrow.getLayoutManager()).getSpanCount());
    }
}
