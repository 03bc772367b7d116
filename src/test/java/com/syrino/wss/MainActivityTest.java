/*
 * Tests MainActivity and its tab fragments under Robolectric, using a temporary storage folder.
 * They cover the tab titles and the permission request, which files each grid lists, the notices
 * for missing or empty folders, the business and dark-mode menu items, refreshing on resume, and
 * the lists a status tab stores when it stops. Each test starts the activity through Host.start
 * and keeps the controller in a field, so the helpers can drive the lifecycle and menu picks on
 * it. Host.settle follows each change, so the scans on the fragments' worker threads finish and
 * reach the grid before any assertion.
 */
package com.syrino.wss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.syrino.wss.ui.main.CheckForNewFiles;
import com.syrino.wss.ui.main.FileContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * This holds the controller of the last activity started here; pick and the lifecycle steps
     * act on it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Host.storage(storage.getRoot());
    }

    @After
    public void tearDown() {
        Host.close();
    }

    private MainActivity start() throws Exception {
        controller = Host.start(MainActivity.class, null);
        return controller.get();
    }

    /** Picks the menu item as the user does, then lets the recreated activity load. */
    private MainActivity pick(int itemId) throws Exception {
        // The activity inflates the menu itself, so the item's checked state matches the stored
        // flag before the pick flips it.
        RoboMenu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        controller.get().onOptionsItemSelected(menu.findItem(itemId));
        Host.settle(controller.get());
        return controller.get();
    }

    /** The names in the grid's adapter, once each is laid out on the screen. */
    private static List<String> shown(MainActivity activity, int gridId) throws Exception {
        RecyclerView grid = activity.findViewById(gridId);
        // The adapter's private list is read by reflection under its field name
        // fileContentArrayList.
        Field list = grid.getAdapter().getClass().getDeclaredField("fileContentArrayList");
        list.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (FileContent content : (List<FileContent>) list.get(grid.getAdapter())) {
            names.add(content.getNameOfImage());
        }
        // Every item must be laid out, which holds only while the list fits on the screen, as the
        // few files here do.
        assertEquals(names.size(), grid.getChildCount());
        return names;
    }

    private static boolean notice(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Removes the first-listed file while the app is stopped; the item left moves up unbound. */
    private void removeTheFirstThenTapTheRest(MainActivity activity, File folder, int gridId) throws Exception {
        // The removal happens while the activity is stopped, so only the resume's rescan can
        // notice it.
        controller.pause().stop();
        // listFiles gives no set order, so which file goes is not fixed; the assertions below hold
        // either way.
        folder.listFiles()[0].delete();
        controller.restart().resume();
        Host.settle(activity);
        assertEquals(1, shown(activity, gridId).size());
        activity.<RecyclerView>findViewById(gridId).getChildAt(0).performClick();
        // 0 is expected, the position the item now holds, not 1 from before the removal.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("IMAGE_POSITION", -1));
    }

    private static MainActivity savedTab(MainActivity activity) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        Host.settle(activity);
        return activity;
    }

    @Test
    public void startShowsTheTwoTabsStartsTheCheckAndAsksForStorage() throws Exception {
        // Read is denied, so onCreate must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Status", tabs.getTabAt(0).getText().toString());
        assertEquals("Saved", tabs.getTabAt(1).getText().toString());
        assertEquals(CheckForNewFiles.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    @Test
    public void statusTabListsPicturesAndVideosWithPlayButtons() throws Exception {
        // Only a.jpg, b.gif and c.mp4 are expected; the .png, the upper-case .JPG and the .txt are
        // left out.
        for (String name : new String[]{"a.jpg", "b.gif", "c.mp4", "d.png", "e.JPG", "f.txt"}) {
            Host.file("WhatsApp/Media/.Statuses/" + name);
        }
        MainActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.upload_Grid);
        List<String> names = shown(activity, R.id.upload_Grid);
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.gif", "c.mp4")), new HashSet<>(names));
        assertFalse(notice(activity, R.id.upload_notification));
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            String name = names.get(grid.getChildAdapterPosition(item));
            // The play button shows exactly for names not ending in .jpg, here b.gif and c.mp4.
            assertEquals(name, !name.endsWith(".jpg"), item.findViewById(R.id.imageMediaPlay).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void statusNoticeShowsWhenTheFolderIsMissingOrHoldsNoMedia() throws Exception {
        MainActivity activity = start();
        // With no status folder at all, the notice shows.
        assertTrue(notice(activity, R.id.upload_notification));
        controller.pause().stop();
        File late = Host.file("WhatsApp/Media/.Statuses/late.jpg");
        // The file added while stopped appears on resume and hides the notice.
        controller.restart().resume();
        Host.settle(activity);
        assertEquals(Arrays.asList("late.jpg"), shown(activity, R.id.upload_Grid));
        assertFalse(notice(activity, R.id.upload_notification));

        controller.pause().stop();
        late.delete();
        // With both the file and its folder removed, the notice comes back on the next resume.
        late.getParentFile().delete();
        controller.restart().resume();
        Host.settle(activity);
        assertTrue(notice(activity, R.id.upload_notification));

        // A folder that cannot be listed holds nothing to show either.
        File unlisted = Host.file("WhatsApp/Media/.Statuses");
        // Host.file made a plain file at the folder's path, so listing it yields nothing; a fresh
        // start is used so the new layout is scanned.
        assertTrue(notice(start(), R.id.upload_notification));
        unlisted.delete();
        // A folder holding only a .txt shows the notice too.
        Host.file("WhatsApp/Media/.Statuses/notes.txt");
        assertTrue(notice(start(), R.id.upload_notification));
    }

    @Test
    public void savedTabListsTheSavedFolderAndMakesIt() throws Exception {
        // A plain file sits where the saved folder should be, so the Saved tab shows its notice.
        File unlisted = Host.file("ReelSaver/wStatuses");
        assertTrue(notice(savedTab(start()), R.id.download_notification));
        unlisted.delete();
        // With nothing at that path, opening the Saved tab creates the folder as a directory,
        // which stays empty, so the notice still shows.
        MainActivity activity = savedTab(start());
        assertTrue(new File(storage.getRoot(), "ReelSaver/wStatuses").isDirectory());
        assertTrue(notice(activity, R.id.download_notification));

        Host.file("ReelSaver/wStatuses/kept.mp4");
        // A fresh start scans again and lists the new file.
        activity = savedTab(start());
        assertEquals(Arrays.asList("kept.mp4"), shown(activity, R.id.download_Grid));
        assertFalse(notice(activity, R.id.download_notification));

        // The item left after the one above it goes opens its own page.
        Host.file("ReelSaver/wStatuses/more.jpg");
        removeTheFirstThenTapTheRest(savedTab(start()), new File(storage.getRoot(), "ReelSaver/wStatuses"), R.id.download_Grid);
    }

    @Test
    public void businessItemSwitchesBothTabsAndIsKept() throws Exception {
        // One file per folder shows which folder each grid reads.
        Host.file("WhatsApp/Media/.Statuses/w.jpg");
        Host.file("WhatsApp Business/Media/.Statuses/b.jpg");
        Host.file("ReelSaver/bStatuses/saved-b.jpg");
        start();
        // After the pick, both tabs use the business grids and list only the Business folders.
        MainActivity activity = pick(R.id.business);
        assertEquals(Arrays.asList("b.jpg"), shown(activity, R.id.business_upload_Grid));
        assertEquals(Arrays.asList("saved-b.jpg"), shown(savedTab(activity), R.id.business_download_Grid));

        // A fresh start keeps the business choice, and picking again returns to the plain folders.
        assertEquals(Arrays.asList("b.jpg"), shown(start(), R.id.business_upload_Grid));
        assertEquals(Arrays.asList("w.jpg"), shown(pick(R.id.business), R.id.upload_Grid));
    }

    @Test
    public void darkModeItemAppliesNightModeAndIsKept() throws Exception {
        start();
        // Both the default mode and the recreated activity's configuration must be night.
        MainActivity activity = pick(R.id.dark_mode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // A fresh start keeps night mode, and picking the item again turns it off.
        start();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        pick(R.id.dark_mode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void resumedTabsShowFilesAddedOrRemovedMeanwhileAndOpenWhatTheyShow() throws Exception {
        File old = Host.file("WhatsApp/Media/.Statuses/old.jpg");
        MainActivity activity = start();
        controller.pause().stop();
        old.delete();
        Host.file("WhatsApp/Media/.Statuses/new.jpg");
        Host.file("WhatsApp/Media/.Statuses/two.jpg");
        controller.restart().resume();
        Host.settle(activity);
        // The removed file is gone and both added ones show; a set is used because the order is
        // not checked.
        assertEquals(new HashSet<>(Arrays.asList("new.jpg", "two.jpg")), new HashSet<>(shown(activity, R.id.upload_Grid)));

        // The item left after the one above it goes opens its own page.
        removeTheFirstThenTapTheRest(activity, old.getParentFile(), R.id.upload_Grid);
    }

    @Test
    public void leavingWhileATabStillScansIsNoCrash() throws Exception {
        Host.file("WhatsApp/Media/.Statuses/a.jpg");
        // Pass 0 leaves from the Status tab, pass 1 from the Saved tab.
        for (int tab = 0; tab < 2; tab++) {
            MainActivity activity = tab == 0 ? start() : savedTab(start());
            List<ExecutorService> workers = new ArrayList<>();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                workers.addAll(Host.workers(fragment));
            }
            // Each fragment worker is blocked on the latch, so any scan handed over afterwards
            // waits behind it.
            CountDownLatch left = new CountDownLatch(1);
            for (ExecutorService worker : workers) {
                worker.execute(() -> {
                    try {
                        left.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
            // The resume hands a scan to the blocked workers, and the activity is then destroyed
            // before that scan can run.
            controller.pause().resume();
            controller.pause().stop().destroy();
            // Releasing the latch lets the queued scans run against fragments that are already
            // gone, and drain waits for them.
            left.countDown();
            Host.drain(workers);
            Thread.sleep(200); // a crashed worker reports after its replacement has started
            Host.checkNoCrash();
        }
    }

    @Test
    public void businessStatusTabRefreshesToo() throws Exception {
        Host.file("WhatsApp Business/Media/.Statuses/one.jpg");
        start();
        MainActivity activity = pick(R.id.business);
        // The Business status tab must rescan on resume just as the plain one does.
        controller.pause().stop();
        Host.file("WhatsApp Business/Media/.Statuses/two.jpg");
        controller.restart().resume();
        Host.settle(activity);
        assertEquals(new HashSet<>(Arrays.asList("one.jpg", "two.jpg")), new HashSet<>(shown(activity, R.id.business_upload_Grid)));
    }

    @Test
    public void statusTabsSaveTheShownListWhenTheyStop() throws Exception {
        Host.file("WhatsApp/Media/.Statuses/seen.jpg");
        Host.file("WhatsApp Business/Media/.Statuses/seen-b.jpg");
        // The status tabs store their lists in the WHATSAPP_STATUS preferences.
        SharedPreferences saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("WHATSAPP_STATUS", Context.MODE_PRIVATE);
        start();
        controller.pause().stop();
        // Stopping stores the shown list under a key for the plain tab.
        assertTrue(saved.getString("WHATSAPP_SAVED_STATUS", "").contains("seen.jpg"));
        controller.restart().resume();
        // After the business pick, the Business status tab stores under its own key.
        pick(R.id.business);
        controller.pause().stop();
        assertTrue(saved.getString("WHATSAPP_BUSINESS_SAVED_STATUS", "").contains("seen-b.jpg"));
    }
}
