/*
 * Robolectric tests for the CheckForNewFiles service and the receiver that starts it at boot, with
 * a temporary folder standing in for device storage through Host.storage. Each test drives the
 * service in passes: pass clears all notifications, advances the main looper and returns whatever
 * notification the service posted under a given id, while saved reads the file list the service
 * keeps in shared preferences. checkFolder runs the same three-pass sequence for each watched
 * folder.
 */
package com.syrino.wss.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.syrino.wss.Host;
import com.syrino.wss.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckForNewFilesTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    @Before
    public void setUp() {
        Host.storage(storage.getRoot());
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is created and started before every test, so its checks run whenever a pass
        // idles the main looper.
        Robolectric.buildService(CheckForNewFiles.class).create().startCommand(0, 1);
    }

    private Notification pass(int id) {
        // Cancelling first means a notification found after idling was posted during this pass, so
        // a null result means the service posted nothing.
        notifications.cancelAll();
        // Ten seconds of looper time lets delayed work posted to the main looper run before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return shadowOf(notifications).getNotification(id);
    }

    private String saved(String key) {
        // The empty default keeps contains checks working when the key was never written.
        return context.getSharedPreferences("WHATSAPP_STATUS", Context.MODE_PRIVATE).getString(key, "");
    }

    @Test
    public void notifiesTheFirstPassAndEachNewFileOfTheStatusFolder() throws Exception {
        checkFolder("WhatsApp/Media/.Statuses/", "WHATSAPP_SAVED_STATUS", 10);
    }

    @Test
    public void notifiesTheFirstPassAndEachNewFileOfTheBusinessFolder() throws Exception {
        // An empty WhatsApp status folder, never saved, holds up no pass.
        assertTrue(new File(storage.getRoot(), "WhatsApp/Media/.Statuses").mkdirs());
        checkFolder("WhatsApp Business/Media/.Statuses/", "WHATSAPP_BUSINESS_SAVED_STATUS", 20);
    }

    private void checkFolder(String folder, String key, int id) throws Exception {
        // gone1 and gone2 are deleted later so the saved list ends up longer than the new folder
        // listing.
        File gone1 = Host.file(folder + "gone1.jpg"), gone2 = Host.file(folder + "gone2.jpg");
        Host.file(folder + "kept.jpg");
        Notification first = pass(id);
        assertEquals(MainActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(saved(key).contains("gone2.jpg"));

        // Same files as the first pass, so the service must stay silent.
        assertNull("no change, no notification", pass(id));

        // The saved list is longer than the new listing, and the new file is not at its end.
        gone1.delete();
        gone2.delete();
        try (FileOutputStream out = new FileOutputStream(new File(storage.getRoot(), folder + "fresh.jpg"))) {
            // A 7 by 7 image makes the notification picture traceable to fresh.jpg through its
            // width.
            Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bitmap picture = pass(id).extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals("the new file's picture", 7, picture.getWidth());
        assertTrue(saved(key).contains("fresh.jpg") && !saved(key).contains("gone1.jpg"));
    }

    @Test
    public void bootCompletedStartsTheServiceAndNoOtherActionDoes() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(boot, 0);
        // The first receiver declared for BOOT_COMPLETED is built directly, so onReceive can be
        // fed any action.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        // Services started by setUp are cleared so the checks below see only starts caused by
        // onReceive.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        receiver.onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        receiver.onReceive(context, boot);
        assertEquals(CheckForNewFiles.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
