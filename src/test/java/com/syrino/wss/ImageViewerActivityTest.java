/*
 * Tests ImageViewerActivity under Robolectric, using a temporary storage folder that setUp hands
 * to Host. Each test opens the viewer with the extras the grids send: the FILE_CONTENT list,
 * IMAGE_POSITION and CALLING_SIGNAL. The signal decides which buttons show and which folder saving
 * and sharing use. After each action the tests call Host.settle or Host.idle, so worker-thread
 * work and posted UI updates have landed before the assertions run. tearDown destroys every
 * activity that Host started.
 */
package com.syrino.wss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.syrino.wss.ui.main.DeleteBottomSheet;
import com.syrino.wss.ui.main.DeleteModel;
import com.syrino.wss.ui.main.FileContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The Robolectric runner supplies the Android framework, shadows and main looper that Host drives.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {
    /**
     * A new folder is made for each test and deleted after it, so no file carries over between
     * tests.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() {
        // This must come before any activity starts, because every path the app builds comes from
        // Environment's storage directory.
        Host.storage(storage.getRoot());
    }

    @After
    public void tearDown() {
        Host.close();
    }

    /** Opens the viewer as the grids do: the whole list, the tapped position and the list's signal. */
    private ImageViewerActivity open(String signal, int position, String... paths) throws Exception {
        // Each path becomes a real file whose bytes are the path itself, listed as FileContent of
        // its absolute path and its name.
        ArrayList<FileContent> list = new ArrayList<>();
        for (String path : paths) {
            File file = Host.file(path);
            list.add(new FileContent(file.toString(), file.getName()));
        }
        // These are the keys the viewer reads: the whole list, the page to open on, and the signal
        // naming which list it came from.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putExtra("FILE_CONTENT", list).putExtra("IMAGE_POSITION", position).putExtra("CALLING_SIGNAL", signal);
        // Host.start has already settled the viewer, so its first page and title are in place.
        return Host.start(ImageViewerActivity.class, intent).get();
    }

    private static String title(ImageViewerActivity viewer) {
        // The toolbar title carries the name of the file on the current page.
        return viewer.<androidx.appcompat.widget.Toolbar>findViewById(R.id.toolbar).getTitle().toString();
    }

    private static boolean shows(ImageViewerActivity viewer, int id) {
        return viewer.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingAnItemOrItsPlayButtonOpensTheViewerThereWithTheWholeList() throws Exception {
        // There is one picture and one video, so the loop checks both the item tap and the
        // play-button tap.
        Host.file("WhatsApp/Media/.Statuses/a.jpg");
        Host.file("WhatsApp/Media/.Statuses/b.mp4");
        // A null intent starts the activity as the launcher does.
        MainActivity main = Host.start(MainActivity.class, null).get();
        RecyclerView grid = main.findViewById(R.id.upload_Grid);
        // Only laid-out children are visited, and both fit on the screen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View play = grid.getChildAt(i).findViewById(R.id.imageMediaPlay);
            (play.getVisibility() == View.VISIBLE ? play : grid.getChildAt(i)).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
            // The whole list of 2 is passed whichever item was tapped.
            assertEquals(2, ((ArrayList<?>) intent.getSerializableExtra("FILE_CONTENT")).size());
            ImageViewerActivity viewer = Host.start(ImageViewerActivity.class, intent).get();
            // The expected title is the name at the tapped child's adapter position, so the check
            // holds whatever order the grid lists the files in.
            String name = new File(((ArrayList<FileContent>) intent.getSerializableExtra("FILE_CONTENT"))
                    .get(grid.getChildAdapterPosition(grid.getChildAt(i))).getPathOfImage()).getName();
            assertEquals(name, title(viewer));
            // A viewer opened from the status grid offers save but not delete.
            assertTrue(shows(viewer, R.id.saveButton));
            assertFalse(shows(viewer, R.id.deleteButton));
        }
    }

    @Test
    public void titleFollowsTheSwipesAndSavedListsOfferDelete() throws Exception {
        // Opened at position 1, the viewer shows two.jpg first.
        ImageViewerActivity viewer = open("downloads", 1, "ReelSaver/wStatuses/one.jpg", "ReelSaver/wStatuses/two.jpg");
        assertEquals("two.jpg", title(viewer));
        // There is no smooth scroll, and idle lets the page-change callback update the title.
        viewer.<ViewPager2>findViewById(R.id.page).setCurrentItem(0, false);
        Host.idle();
        assertEquals("one.jpg", title(viewer));
        // A saved list offers delete instead of save.
        assertFalse(shows(viewer, R.id.saveButton));
        assertTrue(shows(viewer, R.id.deleteButton));
    }

    @Test
    public void adsNeverLoadSoBackJustLeavesTheViewer() throws Exception {
        ImageViewerActivity viewer = open("uploads", 0, "WhatsApp/Media/.Statuses/a.jpg");
        // In this host back must finish the viewer at once.
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    /**
     * The click, then settle, lets the copy on the worker thread run and its toast post; the
     * latest toast text is returned.
     */
    private String save(ImageViewerActivity viewer) throws Exception {
        viewer.findViewById(R.id.saveButton).performClick();
        Host.settle(viewer);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void saveCopiesTheStatusOnceAndSaysWhere() throws Exception {
        ImageViewerActivity viewer = open("uploads", 0, "WhatsApp/Media/.Statuses/s.jpg");
        File folder = new File(storage.getRoot(), "ReelSaver/wStatuses");
        // The toast names the destination folder, and the copy's bytes equal the source path that
        // Host.file wrote, which proves the content was copied.
        assertEquals("Saved to " + folder, save(viewer));
        assertEquals("WhatsApp/Media/.Statuses/s.jpg", new String(Files.readAllBytes(new File(folder, "s.jpg").toPath())));
        // A second save of the same status finds it present and copies nothing.
        assertEquals("This file is already saved", save(viewer));
    }

    @Test
    public void saveKeepsBusinessApartIgnoresCaseAndNeedsTheWhatsAppFolder() throws Exception {
        // A Business status is saved under bStatuses, apart from the plain wStatuses.
        ImageViewerActivity business = open("business_uploads", 0, "WhatsApp Business/Media/.Statuses/b.mp4");
        save(business);
        assertTrue(new File(storage.getRoot(), "ReelSaver/bStatuses/b.mp4").exists());

        // An existing PIC.jpg counts as pic.jpg already saved, so the name match ignores case and
        // no second file appears.
        Host.file("ReelSaver/wStatuses/PIC.jpg");
        assertEquals("This file is already saved", save(open("uploads", 0, "WhatsApp/Media/.Statuses/pic.jpg")));
        assertFalse(new File(storage.getRoot(), "ReelSaver/wStatuses/pic.jpg").exists());

        // The viewer is opened first, so it holds the list; then the whole status tree is removed
        // before saving.
        ImageViewerActivity gone = open("uploads", 0, "WhatsApp/Media/.Statuses/gone.jpg");
        assertTrue(deleteTree(new File(storage.getRoot(), "WhatsApp")));
        save(gone);
        // Save reports the missing source folder and writes nothing.
        assertTrue(ShadowToast.showedToast("WhatsApp status folder not found"));
        assertFalse(new File(storage.getRoot(), "ReelSaver/wStatuses/gone.jpg").exists());
    }

    private static boolean deleteTree(File file) {
        // Children go first because File.delete fails on a folder that still has entries; the
        // result says whether the root itself went.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        return file.delete();
    }

    @Test
    public void shareSendsTheFileOfItsListsFolderWithItsType() throws Exception {
        // Each row gives the signal, a path under that list's folder, and the MIME type share must
        // send; in this table .gif and .mp4 go as video and .jpg as image.
        String[][] cases = {
                {"uploads", "WhatsApp/Media/.Statuses/a.jpg", "image/*"},
                {"business_uploads", "WhatsApp Business/Media/.Statuses/b.mp4", "video/*"},
                {"business_downloads", "ReelSaver/bStatuses/c.gif", "video/*"},
                {"downloads", "ReelSaver/wStatuses/d.jpg", "image/*"}};
        for (String[] c : cases) {
            ImageViewerActivity viewer = open(c[0], 0, c[1]);
            viewer.findViewById(R.id.shareButton).performClick();
            // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND.
            Intent chooser = shadowOf(viewer).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(c[2], send.getType());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The file goes out as a content URI of the app's FileProvider authority, and its path
            // ends with the storage-relative path.
            assertEquals("content", uri.getScheme());
            assertEquals("com.syrino.wss.fileprovider", uri.getAuthority());
            assertTrue(uri.getPath(), uri.getPath().endsWith("/" + c[1]));
        }
    }

    private static Dialog deleteSheet(ImageViewerActivity viewer) {
        // The helper taps delete, lets the sheet show, and checks that the latest dialog is a
        // showing DeleteBottomSheet before returning it.
        viewer.findViewById(R.id.deleteButton).performClick();
        Host.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof DeleteBottomSheet && sheet.isShowing());
        return sheet;
    }

    @Test
    public void deleteRemovesTheFileAndThePageAndClosesAfterTheLast() throws Exception {
        // The viewer opens on y.mp4, the third of three.
        ImageViewerActivity viewer = open("business_downloads", 2, "ReelSaver/bStatuses/w.jpg", "ReelSaver/bStatuses/x.jpg", "ReelSaver/bStatuses/y.mp4");
        ViewPager2 pager = viewer.findViewById(R.id.page);
        DeleteModel.commit.committ(true, 5); // a position the list lacks is ignored
        Host.idle();
        // After idling, the out-of-range commit has left all three pages.
        assertEquals(3, pager.getAdapter().getItemCount());
        // The pager moves to x.jpg at index 1, the file the deletes below start with.
        pager.setCurrentItem(1, false);
        Host.idle();
        File x = new File(storage.getRoot(), "ReelSaver/bStatuses/x.jpg");

        Dialog sheet = deleteSheet(viewer);
        // No closes the sheet and leaves the file.
        sheet.findViewById(R.id.no).performClick();
        Host.idle();
        assertFalse(sheet.isShowing());
        assertTrue(x.exists());

        // Yes deletes x.jpg, leaving w.jpg and y.mp4, and the page at index 1 now holds y.mp4.
        deleteSheet(viewer).findViewById(R.id.yes).performClick();
        Host.idle();
        assertFalse(x.exists());
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals("y.mp4", title(viewer));
        // The play button plays y.mp4, so the page was rebound to the item that moved into index
        // 1, not left showing the deleted one.
        viewer.findViewById(R.id.mediaPlayback).performClick();
        assertTrue(shadowOf(viewer).getNextStartedActivity().getStringExtra("VIDEO_URL").endsWith("y.mp4"));

        // Deleting y.mp4 at index 1 of two leaves w.jpg alone; the viewer stays open while a page
        // remains.
        deleteSheet(viewer).findViewById(R.id.yes).performClick();
        Host.idle();
        assertFalse(new File(storage.getRoot(), "ReelSaver/bStatuses/y.mp4").exists());
        assertEquals("w.jpg", title(viewer));
        assertFalse(viewer.isFinishing());
        // Deleting the last file finishes the viewer.
        deleteSheet(viewer).findViewById(R.id.yes).performClick();
        Host.idle();
        assertFalse(new File(storage.getRoot(), "ReelSaver/bStatuses/w.jpg").exists());
        assertTrue(viewer.isFinishing());
    }

    private static void touch(View view, int action, float... xs) {
        // One pointer is built per x, with ids 0 to n-1 and every y at 200.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // The remaining arguments are a meta state of 0, a button state of 0, x and y precision of
        // 1, and a device id, edge flags, source and flags of 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aTapHidesTheBarsAndAnotherBringsThemBack() throws Exception {
        ImageViewerActivity viewer = open("uploads", 0, "WhatsApp/Media/.Statuses/a.jpg");
        View image = viewer.findViewById(R.id.view_image);
        // A down and up at the same point make a tap; idle then runs whatever the tap posted.
        touch(image, MotionEvent.ACTION_DOWN, 100);
        touch(image, MotionEvent.ACTION_UP, 100);
        Host.idle();
        assertFalse(shows(viewer, R.id.toolbar) || shows(viewer, R.id.actionButtons));
        touch(image, MotionEvent.ACTION_DOWN, 100);
        touch(image, MotionEvent.ACTION_UP, 100);
        Host.idle();
        assertTrue(shows(viewer, R.id.toolbar) && shows(viewer, R.id.actionButtons));
    }

    @Test
    public void aPinchZoomsTheImage() throws Exception {
        View image = open("uploads", 0, "WhatsApp/Media/.Statuses/a.jpg").findViewById(R.id.view_image);
        touch(image, MotionEvent.ACTION_DOWN, 100);
        // The second pointer goes down at index 1, shifted into the action's pointer-index bits.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
        // The pointers spread apart, from a span of 100 to 200 and then 300, so the scale should
        // pass 1.2.
        touch(image, MotionEvent.ACTION_MOVE, 50, 250);
        touch(image, MotionEvent.ACTION_MOVE, 0, 300);
        // The failure message is the scale that was reached.
        assertTrue(String.valueOf(image.getScaleX()), image.getScaleX() > 1.2f);
    }

    @Test
    public void thePlayButtonOfAVideoPlaysItFullScreen() throws Exception {
        // The play button on a video page starts VideoPlayerActivity with the file's path.
        ImageViewerActivity viewer = open("uploads", 0, "WhatsApp/Media/.Statuses/v.mp4");
        viewer.findViewById(R.id.mediaPlayback).performClick();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        VideoPlayerActivity player = Host.start(VideoPlayerActivity.class, intent).get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        // VIDEO_URL carries the absolute path, and the START state shows that playback was
        // started.
        assertEquals(new File(storage.getRoot(), "WhatsApp/Media/.Statuses/v.mp4").toString(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
