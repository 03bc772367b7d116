/*
 * Full-screen pager over the FileContent list from the starting intent, opened at IMAGE_POSITION,
 * with save, share or delete chosen by the CALLING_SIGNAL string. Swipes keep thisPosition and the
 * toolbar title on the page in view, and each action works on paths.get(thisPosition). Saving sets
 * both folder fields on the UI thread, then a background job lists savedFolder and copies the file
 * unless a same-named copy is there. A DeleteModel observer trims paths, notifies the adapter and
 * moves the pager. Page taps toggle the toolbar and buttons, and back shows an interstitial ad if
 * one is loaded.
 */
package com.syrino.wss;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.syrino.wss.ui.main.BackgroundThread;
import com.syrino.wss.ui.main.DeleteBottomSheet;
import com.syrino.wss.ui.main.DeleteModel;
import com.syrino.wss.ui.main.DepthPageTransformer;
import com.syrino.wss.ui.main.FileContent;
import com.syrino.wss.ui.main.HideNUnhide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Passes itself to the adapter as HideNUnhide, so page taps reach onClickHide.
 */
public class ImageViewerActivity extends BaseActivity implements HideNUnhide {
    ViewPager2 viewPager;
    int initialPosition;
    ArrayList<FileContent> paths;
    /**
     * Holds the same paths object, so any removal from paths must be followed by a notify call on
     * this adapter.
     */
    RecyclerView.Adapter<ImageAdapter.viewHolder> imageAdapter;
    RelativeLayout actionButtons;
    AppCompatButton saveButton, deleteButton;
    Toolbar toolbar;
    /**
     * 0 while toolbar and buttons show, 1 once hidden; flipped when a toggle starts, not when its
     * animation ends.
     */
    int hideState = 0;
    /**
     * Index of the page in view; save, share and delete all read it, and for saving it is read on
     * the background thread when the job runs.
     */
    int thisPosition;
    /**
     * Must not be null: initialize and shareImageOrVideo call methods on it directly.
     */
    String CallingSignal;
    BackgroundThread backgroundThread = new BackgroundThread();
    File statusFolder, savedFolder;
    /**
     * Both steps run on the executor's thread, which is why every toast in onPostExecute goes
     * through runOnUiThread.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Reads savedFolder when it runs, so saveImageOrVideo must set both paths
            // before submitting this.
            onPostExecute(doInBackground(savedFolder));
        }
    };
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);

        loadInterstitialAd();

        Intent intent = getIntent();
        // Defaults to 0; FILE_CONTENT must be present, or the adapter fails on a null list.
        initialPosition = intent.getIntExtra("IMAGE_POSITION", 0);
        CallingSignal = intent.getStringExtra("CALLING_SIGNAL");
        paths = (ArrayList<FileContent>) intent.getSerializableExtra("FILE_CONTENT");

        viewPager = findViewById(R.id.page);

        // Finds the toolbar before the pager callback can title it; a null toolbar would make
        // updateImageName close the activity.
        initialize();
        invalidateView();

        imageAdapter = new ImageAdapter(this, paths, this);
        viewPager.setAdapter(imageAdapter);

        viewPager.setPageTransformer(new DepthPageTransformer());
        // false jumps straight to the tapped item without a scroll animation.
        viewPager.setCurrentItem(initialPosition, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                thisPosition = position;
                updateImageName(thisPosition);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The ad shows only if a load has already completed; otherwise back just closes the
        // viewer.
        super.onBackPressed();
        showAds();
    }

    public void initialize() {
        toolbar = findViewById(R.id.toolbar);
        actionButtons = findViewById(R.id.actionButtons);
        saveButton = findViewById(R.id.saveButton);
        deleteButton = findViewById(R.id.deleteButton);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAfterTransition();
            }
        });
        // 'uploads' or 'business_uploads', in any letter case, shows Save; every other signal
        // shows Delete.
        if (CallingSignal.equalsIgnoreCase("uploads") | CallingSignal.equalsIgnoreCase("business_uploads")) {
            saveButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    public void updateImageName(int position) {
        // Any exception, such as a position past the end of paths after a deletion or a null
        // toolbar, closes the viewer instead of crashing.
        try {
            toolbar.setTitle(paths.get(position).getNameOfImage());
        } catch (Exception e) {
            finish();
        }
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        // Each of these events requests a fresh ad so showAds can find one loaded later; a failed
        // load retries at once.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void showAds() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    //for image saving.
    public void saveImageOrVideo(View v) {
        // Both branches build the same folders under the user's shared storage,
        // getExternalStorageDirectory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Exact, case-sensitive match: every other signal, 'uploads' included, saves from the
            // plain status folder into wStatuses.
            if (CallingSignal.equals("business_uploads")) {
                statusFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses");
                savedFolder = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/bStatuses");
            } else {
                statusFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses");
                savedFolder = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/wStatuses");
            }
        } else {
            if (CallingSignal.equals("business_uploads")) {
                statusFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses");
                savedFolder = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/bStatuses");
            } else {
                statusFolder = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses");
                savedFolder = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/wStatuses");
            }
        }
        // Returns at once; the outcome reaches the user only through toasts.
        backgroundThread.executorService.execute(runnable);
    }

    //for deleting files.
    public void deleteImageOrVideo(View v) {
        // Only the DeleteModel observer in invalidateView removes a page from the pager; this just
        // opens the sheet with the list and current index.
        DeleteBottomSheet bottomSheet = new DeleteBottomSheet(this, R.style.BaseBottomSheetDialog, paths, thisPosition, CallingSignal);
        bottomSheet.show();
    }

    //for saving files --> Background task.
    protected ArrayList<String> doInBackground(File destinationFile) {
        // Collects names ending .jpg, .gif or .mp4, matched case-sensitively; a folder that does
        // not exist gives an empty list.
        ArrayList<String> files = new ArrayList<>();
        if (destinationFile.exists()) {
            // listFiles() returns null when the folder cannot be read, which counts as empty.
            File[] list = destinationFile.listFiles();
            for (File file : list != null ? list : new File[0]) {
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") || file.getName().endsWith(".mp4")) {
                    files.add(file.getName());
                }
            }
        }
        return files;
    }

    protected void onPostExecute(ArrayList<String> result) {
        // Both files use the name of the page in view when the job runs, which differs from the
        // page shown at the Save tap if the user swiped meanwhile.
        File src = new File(statusFolder, paths.get(thisPosition).getNameOfImage());
        File dest = new File(savedFolder, paths.get(thisPosition).getNameOfImage());
        boolean existed = false;

        // Only a warning: the copy is still tried, opening src then fails, so a missing status
        // folder shows both the no_whatsapp and the error toasts.
        if (!statusFolder.exists()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_whatsapp), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // The result of mkdirs is not checked; if the folder still cannot be made, opening dest
        // fails and the error toast shows.
        if (!savedFolder.exists()) {
            savedFolder.mkdirs();
        }

        // The match ignores case: saving x.mp4 when X.mp4 was listed sets existed and skips the
        // copy. The loop does not stop at a match, so several matches toast more than once.
        for (int i = 0; i < result.size(); i++) {
            if (paths.get(thisPosition).getNameOfImage().equalsIgnoreCase(result.get(i))) {
                existed = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.file_existed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        if (!existed) {
            try {
                FileChannel src1 = new FileInputStream(src).getChannel();
                FileChannel dst1 = new FileOutputStream(dest).getChannel();
                if (src1 != null) {
                    // Writes into dest from offset 0 up to src's size in bytes, reading from src's
                    // current position, which is 0 for a new stream.
                    dst1.transferFrom(src1, 0, src1.size());
                }
                src1.close();
                dst1.close();

                //refresh gallery after file is saved
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{"" + dest}, new String[]{"image/*", "video/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The message joins the saved_to string with savedFolder's full path, not
                        // the file name.
                        Toast.makeText(getApplicationContext(), getString(R.string.saved_to) + savedFolder, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // Any failure in opening, copying or scanning ends here with one error toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    public void shareImageOrVideo(View v) {
        File file;
        // Case-sensitive switch: 'uploads' and 'business_uploads' share from the two status
        // folders, 'business_downloads' from bStatuses, and any other value from wStatuses.
        switch (CallingSignal) {
            case "uploads":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    file = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses");
                } else {
                    file = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses");
                }
                break;

            case "business_uploads":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    file = new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses");
                } else {
                    file = new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses");
                }
                break;

            case "business_downloads":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    file = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/bStatuses");
                } else {
                    file = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/bStatuses");
                }
                break;

            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    file = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/wStatuses");
                } else {
                    file = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/wStatuses");
                }
        }

        File newFile = new File(file, paths.get(thisPosition).getNameOfImage());

        Intent intent = new Intent(Intent.ACTION_SEND);
        if (paths.get(thisPosition).getNameOfImage().endsWith(".jpg")) {
            intent.setType("image/*");
        } else {
            intent.setType("video/*");
        }
        Uri uri;
        // From Android 7 the file is passed as a content URI with a read grant, since other apps
        // cannot open raw file paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // newFile, or getUriForFile throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(getApplicationContext(), "com.syrino.wss.fileprovider", newFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Before Android 7 a plain file URI is passed, with no permission flag.
            uri = Uri.fromFile(newFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    @Override
    public void onClickHide() {
        // animation1 (up) is used to show the views and animation2 (down) to hide them; each tap
        // loads fresh ones.
        Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.up);
        Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.down);
        // Hiding: the views stay visible while sliding and are set GONE only in onAnimationEnd.
        if (hideState == 0) {
            toolbar.startAnimation(animation2);
            actionButtons.startAnimation(animation2);
            animation2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    actionButtons.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Set at once, so a second tap mid-animation starts the reverse path right away.
            hideState = 1;
        } else {
            // Showing: the views are made VISIBLE in onAnimationEnd of the up animation.
            toolbar.startAnimation(animation1);
            actionButtons.startAnimation(animation1);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbar.setVisibility(View.VISIBLE);
                    actionButtons.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            hideState = 0;
        }
    }

    public void invalidateView() {
        // Owned by this activity; only code that asks ViewModelProvider with this activity as
        // owner gets the same instance.
        DeleteModel deleteModel = new ViewModelProvider(this).get(DeleteModel.class);
        deleteModel.getDelete().observe(this, new Observer<DeleteModel.deleteDataType>() {
            @Override
            public void onChanged(DeleteModel.deleteDataType deleteDataType) {
                if (deleteDataType.isDeleted()) {
                    try {
                        // A position outside paths is swallowed here, leaving the list unchanged.
                        paths.remove(deleteDataType.getPosition());
                    } catch (IndexOutOfBoundsException e) {
                    }
                    imageAdapter.notifyItemRemoved(deleteDataType.getPosition());
                    viewPager.invalidate();
                    // Removing the last remaining item closes the viewer, since the pager has
                    // nothing to show.
                    if (paths.isEmpty()) {
                        finish();
                    } else {
                        // once the pager has laid out the removal, move one page ahead, stepping
                        // back to the last page if that runs past the end
                        viewPager.post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: deleting the last of 5 pages, index 4, leaves 4 pages,
                                // and min(5, 3) = 3 lands on the new last page.
                                thisPosition = Math.min(thisPosition + 1, paths.size() - 1);
                                viewPager.setCurrentItem(thisPosition, false);
                                // the pager may already stand there, and then no scroll renames it
                                updateImageName(thisPosition);
                            }
                        });
                    }
                    DeleteModel.commit.committ(false, 0);
                }
            }
        });
    }
}
