/*
 * Runs as a started service that polls two status folders on shared storage every ten seconds and
 * posts a notification when a media file appears that the saved snapshot lacks. A main-looper
 * Handler reruns runnable, which calls listenForChanges. That method lists .jpg, .gif and .mp4
 * files through checkIfFileChanged and loads the last snapshot from SharedPreferences through
 * getSavedStatus. It then compares names with isDiff, and on a new name calls notifyUser and
 * stores the current listing with updateData. isDiff reads existingFiles1 or existingFiles2, so
 * getSavedStatus must fill the matching field first, and isDiff leaves changePosition set for
 * later reads; BootCompleted starts the service after a reboot.
 */
package com.syrino.wss.ui.main;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrino.wss.MainActivity;
import com.syrino.wss.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class CheckForNewFiles extends Service {
    /**
     * Used both by the builder in notifyUser and by the channel made in createChannel; on O and
     * later the two must match for posts to land on the created channel.
     */
    public String CHANNEL_ID = "channel";
    /**
     * Index into the current listing used by the first-run branches; it starts at 0 and is changed
     * only by isDiff, so it can carry a value left by an earlier comparison.
     */
    public int changePosition = 0;
    /**
     * Bound to the main looper, so runnable and all the file and preference work it does run on
     * the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Saved snapshots for the personal and business folders, loaded by listenForChanges and read
     * by isDiff; each stays null until getSavedStatus finds a stored list.
     */
    ArrayList<FileContent> existingFiles1, existingFiles2;
    /**
     * Each run polls once and then schedules itself again; any exception from a poll is dropped so
     * the repost below still happens.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                listenForChanges();
            } catch (Exception ignored) {
            }
            // Reposting after the try keeps the 10000 ms cycle going whatever the poll did.
            handler.postDelayed(this, 10000);
        }
    };
    /**
     * Read by onDestroy and set through stop(boolean).
     */
    public static boolean stop;


    public CheckForNewFiles() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The first poll waits 10000 ms; every later poll comes from runnable reposting itself.
        handler.postDelayed(runnable, 10000);
        // Asks the system to recreate the service after it is killed, calling onStartCommand
        // again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }

    /**
     * Starts the service when the boot-completed broadcast arrives; broadcasts with any other
     * action are ignored.
     */
    public static class BootCompleted extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws if the broadcast carries no action.
            if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                context.startService(new Intent(context, CheckForNewFiles.class));
            }
        }
    }

    /**
     * Sets the static flag that onDestroy checks before it calls super.onDestroy.
     */
    public static void stop(boolean stop) {
        CheckForNewFiles.stop = stop;
    }

    //    Checking if files is present in the mediaFolder
    public ArrayList<FileContent> checkIfFileChanged(File mediaFolder) {
        // Matching is by case-sensitive suffix, so photo.JPG or clip.3gp are left out. A missing
        // folder gives an empty list, never null, and the order follows listFiles, which promises
        // none.
        ArrayList<FileContent> fileContent = new ArrayList<>();
        if (mediaFolder.exists()) {
            // listFiles returns null if the folder cannot be read, which counts as empty.
            File[] list = mediaFolder.listFiles();
            for (File file : list != null ? list : new File[0]) {
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") ||
                        file.getName().endsWith(".mp4")) {
                    // The full path is kept for decoding in notifyUser and the bare name for
                    // comparison in isDiff.
                    fileContent.add(new FileContent(file.toString(), file.getName()));
                }
            }
        }
        return fileContent;
    }

    //    loading the saved list of file contents having metadata of files in it
    public ArrayList<FileContent> getSavedStatus(String who) {
        String json;
        Gson gson = new Gson();
        // This method and updateData share the private preferences file WHATSAPP_STATUS, with one
        // key per folder.
        SharedPreferences sharedPreferences = Objects.requireNonNull(getApplicationContext()).getSharedPreferences("WHATSAPP_STATUS", Context.MODE_PRIVATE);
        // For an absent key, null is written and json stays null; Gson.fromJson returns null for a
        // null string, which listenForChanges treats as the first run.
        if (sharedPreferences.contains(who)) {
            json = sharedPreferences.getString(who, null);
        } else {
            sharedPreferences.edit().putString(who, null).apply();
            json = null;
        }
        // TypeToken keeps the generic element type, so Gson rebuilds FileContent objects rather
        // than plain maps.
        Type type = new TypeToken<ArrayList<FileContent>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    //    listen for changes in the media folder and notify the user via NotificationManager if found new file
    public void listenForChanges() {
        final File mediaFolder, businessMediaFolder;
        // On every version the folders are resolved under the user's shared storage,
        // getExternalStorageDirectory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mediaFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses");
            businessMediaFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses");
        } else {
            mediaFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses");
            businessMediaFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses");
        }
        ArrayList<FileContent> fileContents1, fileContents2;
        // A missing personal folder goes straight on to the business folder.
        if (mediaFolder.exists()) {
            fileContents1 = checkIfFileChanged(mediaFolder);
            // Must run before isDiff(..., 1), which reads existingFiles1.
            existingFiles1 = getSavedStatus("WHATSAPP_SAVED_STATUS");

            // First run: notify about the file at changePosition, then save the current listing as
            // the baseline without comparing. An empty folder saves nothing and goes on.
            if (existingFiles1 == null) {
                if (!fileContents1.isEmpty()) {
                    notifyUser(fileContents1.get(changePosition).getPathOfImage(), 10);
                    updateData("WHATSAPP_SAVED_STATUS", fileContents1);
                    // Returning here means the business folder is not polled on this tick; it is
                    // reached only on ticks where the personal folder posts nothing.
                    return;
                }
            } else {
                // An empty saved list skips the comparison, so it leads to no notification and no
                // new baseline.
                if (!existingFiles1.isEmpty()) {
                    // Walks the current listing, so every file in it is checked against the saved
                    // list.
                    for (int i = 0; i < fileContents1.size(); i++) {
                        // A name that is missing from the saved list counts as new; the first such
                        // name triggers one notification, with its picture, and a new baseline.
                        if (isDiff(fileContents1.get(i).getNameOfImage(), 1)) {
                            // Example: saved [a.jpg, b.jpg], current [b.jpg, c.mp4]; b.jpg
                            // matches, c.mp4 does not, so c.mp4 is shown under id 10 and [b.jpg,
                            // c.mp4] becomes the baseline. A name that is only removed from the
                            // folder never triggers this.
                            notifyUser(fileContents1.get(i).getPathOfImage(), 10);
                            updateData("WHATSAPP_SAVED_STATUS", fileContents1);
                            return;
                        }
                    }
                }
            }
        }
        // Same steps with its own key and notification id 20, so the two folders keep separate
        // baselines and separate notifications.
        if (businessMediaFolder.exists()) {
            fileContents2 = checkIfFileChanged(businessMediaFolder);
            existingFiles2 = getSavedStatus("WHATSAPP_BUSINESS_SAVED_STATUS");
            if (existingFiles2 == null) {
                if (!fileContents2.isEmpty()) {
                    notifyUser(fileContents2.get(changePosition).getPathOfImage(), 20);
                    updateData("WHATSAPP_BUSINESS_SAVED_STATUS", fileContents2);
                }
            } else {
                if (!existingFiles2.isEmpty()) {
                    for (int i = 0; i < fileContents2.size(); i++) {
                        if (isDiff(fileContents2.get(i).getNameOfImage(), 2)) {
                            notifyUser(fileContents2.get(i).getPathOfImage(), 20);
                            updateData("WHATSAPP_BUSINESS_SAVED_STATUS", fileContents2);
                            // break ends the method just as the return above does, since nothing
                            // follows this block.
                            break;
                        }
                    }
                }
            }
        }
    }


    //    this method is used to save the list of file contents
    public void updateData(String who, ArrayList<FileContent> fileContents) {
        @SuppressLint("CommitPrefEdits") SharedPreferences sharedPreferences = Objects.requireNonNull(this.getApplicationContext()).getSharedPreferences("WHATSAPP_STATUS",
                Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // Gson writes each FileContent's path and name fields, the same shape getSavedStatus reads
        // back.
        String json = gson.toJson(fileContents);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next getSavedStatus call sees the new list.
        sharedPreferences.edit().putString(who, json).apply();
    }


    //  notify the user via NotificationManager
    public void notifyUser(String path, int notificationID) {
        // Called before every post; on O and later a notification needs its channel to exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID);

        notification.setContentTitle(getString(R.string.app_name));
        notification.setContentText(getString(R.string.new_posts));
        // decodeFile returns null for a file it cannot decode, such as an .mp4, or one that is
        // gone, and the heart drawable is shown instead.
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null)
            image = BitmapFactory.decodeResource(getResources(), R.drawable.heart);
        notification.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image)
                .setBigContentTitle(getString(R.string.app_name))
                .setSummaryText(getString(R.string.click_to_download))
                .bigLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon_whatsapp)));
        notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The getColor overload that takes a theme exists from M; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            notification.setColor(getResources().getColor(android.R.color.holo_red_dark, null));
        else
            notification.setColor(getResources().getColor(android.R.color.holo_red_dark));

        notification.setColorized(true);
        notification.setAutoCancel(false);
        // On O and later the channel's importance and sound govern the alert, so defaults,
        // priority and sound set here apply to older versions.
        notification.setDefaults(NotificationCompat.DEFAULT_ALL);
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification.setSound(defaultSoundUri, AudioManager.STREAM_NOTIFICATION);
        notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_icon_whatsapp));
        notification.setSmallIcon(R.drawable.ic_icon_whatsapp);

        Intent gotoDownloadsIntent = new Intent(this, MainActivity.class);
        // Tapping opens MainActivity; request code 100 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent across posts.
        PendingIntent gotoDownloadsPending = PendingIntent.getActivity(getApplicationContext(), 100, gotoDownloadsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(gotoDownloadsPending);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting under an id already shown replaces that notification, so each folder has at most
        // one: 10 for personal, 20 for business.
        notificationManager.notify(notificationID, notification.build());
    }

    //    creating NotificationChannel
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannel() {
        // When a channel with this id already exists, calling this again keeps the settings the
        // user has changed.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Notifying user of new contents", NotificationManager.IMPORTANCE_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Bubble permission exists on channels only from Q.
            notificationChannel.setAllowBubbles(true);
        }

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // Sonification content with notification usage plays the default tone as a notification
        // sound.
        notificationChannel.setSound(uri, audioAttributes);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
    }


    //    this method is used to know if there is new file in the mediaFolder
    public boolean isDiff(String newFile, int changed) {
        ArrayList<FileContent> files;
        boolean isDifferent = false;
        // A changed value of 1 selects the personal snapshot and any other value the business one;
        // the chosen field must be non-null.
        if (changed == 1) files = existingFiles1;
        else files = existingFiles2;
        // Linear search that returns true only when the list is non-empty and no entry has the
        // same name. Example with [a, b]: c checks both entries, sets changePosition to 1 and
        // returns true; a matches at index 0 and returns false without touching changePosition.
        for (int i = 0; i < files.size(); i++) {
            isDifferent = true;
            if (files.get(i).getNameOfImage().equals(newFile)) {
                isDifferent = false;
                break;
            }
            // Ends holding the last index checked before a match or the end of the list.
            changePosition = i;
        }
        return isDifferent;
    }

    @Override
    public void onDestroy() {
        if (stop) super.onDestroy();
    }
}
