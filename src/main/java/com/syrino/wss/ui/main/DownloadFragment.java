/*
 * Shows the files saved in ReelSaver/wStatuses as a grid and opens a tapped item in
 * ImageViewerActivity. Folder scans run on backgroundThread's executor: runnable creates the
 * folder if needed and builds the first list in loadFiles, while update, run on each resume,
 * rescans in checkFilesForUpdate. Both post back to the grid, so the adapter, the shared
 * fileContents list and the empty-state text change on the UI thread. An interstitial ad is loaded
 * when the view is made, reloaded after each ad event, and shown after each opening of the viewer.
 */
package com.syrino.wss.ui.main;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.syrino.wss.ImageViewerActivity;
import com.syrino.wss.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadFragment extends Fragment {

    private RecyclerView download_Grid;
    private AppCompatTextView notification;
    private RecyclerView.Adapter<GridAdapter.viewHolder> adapter;
    private InterstitialAd interstitialAd;

    /**
     * The same list object is held by GridAdapter and edited in place, so the adapter always reads
     * the current contents.
     */
    private ArrayList<FileContent> fileContents = new ArrayList<>();

    /**
     * Set in onAttach; the scene transition in sendIntent needs it.
     */
    private AppCompatActivity appCompatActivity;

    BackgroundThread backgroundThread = new BackgroundThread();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.downloaded_fragment, container, false);
    }

    /**
     * Each listener event below starts a fresh load, so showAds has a chance of finding a ready ad
     * next time.
     */
    private void loadInterstitialAd(){
        interstitialAd = new InterstitialAd(requireContext());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener(){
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

    private void showAds(){
        // Shows nothing when no ad has finished loading.
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        download_Grid = view.findViewById(R.id.download_Grid);
        notification = view.findViewById(R.id.download_notification);
        // Drops entries from an earlier view of this fragment, since loadFiles appends rather than
        // replaces.
        fileContents.clear();

        download_Grid.addItemDecoration(new SpaceItemDecoration(10));

        loadInterstitialAd();

        // The scan runs off the UI thread, and loadFiles posts its results back.
        backgroundThread.executorService.execute(runnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onViewCreated, so files added or
        // removed while away show up.
        backgroundThread.executorService.execute(update);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at once when the host is not an AppCompatActivity, since the transition in
        // sendIntent needs one.
        if (!(context instanceof AppCompatActivity)) {
            throw new ClassCastException(
                    "Unable to perform Operation");
        }
        appCompatActivity = (AppCompatActivity) context;
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            final File downloadsDirectory;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                downloadsDirectory = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/wStatuses");
            else
                downloadsDirectory = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/wStatuses");
            // Created on first use so loadFiles has a folder to list; update does not create it
            // and posts nothing while it is missing.
            if (!downloadsDirectory.exists()) downloadsDirectory.mkdirs();
            loadFiles(downloadsDirectory);
        }
    };

    Runnable update = new Runnable() {
        @Override
        public void run() {
            final File downloadsDirectory;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                downloadsDirectory = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/wStatuses");
            else
                downloadsDirectory = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/wStatuses");
            checkFilesForUpdate(downloadsDirectory);
        }
    };

    //  collects the downloaded files and sets up the grid on the UI thread
    public void loadFiles(File downloadsDirectory) {
        // A missing folder posts nothing, so no adapter is set and checkStatus is not called.
        if (downloadsDirectory.exists()) {
            File[] downloadedFiles = downloadsDirectory.listFiles();
            for (File file : downloadedFiles != null ? downloadedFiles : new File[0]) {
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") ||
                        file.getName().endsWith(".mp4")) {
                    // Appends to the field from the background thread; the adapter is built only
                    // after this loop, in the post below.
                    fileContents.add(new FileContent(file.toString(), file.getName()));
                }
            }
            // Runs once the grid is shown; a grid gone with its fragment never runs it.
            download_Grid.post(new Runnable() {
                @Override
                public void run() {
                    // The adapter keeps fileContents itself, not a copy, so later in-place edits
                    // reach it.
                    adapter = new GridAdapter(requireContext(), fileContents);
                    download_Grid.setAdapter(adapter);
                    checkStatus(fileContents);
                }
            });
        }

    }


    public void checkFilesForUpdate(File downloadsDirectory) {
        // The new listing is built off the UI thread, and fileContents is left untouched until the
        // post.
        ArrayList<FileContent> fileContent = new ArrayList<>();
        if (downloadsDirectory.exists()) {
            File[] downloadedFiles = downloadsDirectory.listFiles();
            for (File file : downloadedFiles != null ? downloadedFiles : new File[0]) {
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") ||
                        file.getName().endsWith(".mp4")) {
                    fileContent.add(new FileContent(file.toString(), file.getName()));
                }
            }
            download_Grid.post(new Runnable() {
                @Override
                public void run() {
                    // The diff must be computed before fileContents is cleared, because
                    // ContentDiffCallback is handed that same list as the old side. Dispatching
                    // after addAll makes the adapter's count match the changes it is told about.
                    DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ContentDiffCallback(fileContents, fileContent));
                    fileContents.clear();
                    fileContents.addAll(fileContent);
                    result.dispatchUpdatesTo(adapter);
                    checkStatus(fileContents);
                }
            });
        }
    }

    void checkStatus(ArrayList<FileContent> contents){
        // Shows the empty-state text for an empty list and hides it otherwise.
        if(contents.size() < 1) {
            notification.setVisibility(View.VISIBLE);
        }else{
            notification.setVisibility(View.GONE);
        }
    }

    public class GridAdapter extends RecyclerView.Adapter<GridAdapter.viewHolder> {

        Context context;
        private ArrayList<FileContent> fileContentArrayList;

        GridAdapter(Context context, ArrayList<FileContent> fileContent) {
            this.context = context;
            this.fileContentArrayList = fileContent;
        }

        @NonNull
        @Override
        public GridAdapter.viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(context).inflate(R.layout.image_download_adapt, parent, false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final GridAdapter.viewHolder holder, int position) {
            // Videos and GIFs get a visible play button with its own click; for photos the button
            // is hidden, which also resets a recycled holder.
            if (fileContentArrayList.get(position).getNameOfImage().endsWith(".mp4") ||
                    fileContentArrayList.get(position).getNameOfImage().endsWith(".gif")) {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The holder's current position, since a diff can move it without a rebind.
                        sendIntent(holder.getAdapterPosition(), holder.imageView);
                    }
                });
            } else holder.imageButton.setVisibility(View.GONE);
            // Glide loads from the full stored path.
            Glide.with(context).load(fileContentArrayList.get(position).getPathOfImage()).into(holder.imageView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendIntent(holder.getAdapterPosition(), holder.imageView);
                }
            });

            // The slide-up animation replays on every bind, scrolling included;
            // onViewDetachedFromWindow clears it.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            holder.itemView.startAnimation(animation);
        }

        void sendIntent(int position, View view) {
            Intent sendToImageViewer = new Intent(context, ImageViewerActivity.class);
            // The whole list goes in the extra, which works because ArrayList and FileContent are
            // Serializable; the viewer also gets the start position and downloads as the calling
            // signal.
            sendToImageViewer.putExtra("FILE_CONTENT", fileContentArrayList);
            sendToImageViewer.putExtra("IMAGE_POSITION", position);
            sendToImageViewer.putExtra("CALLING_SIGNAL", "downloads");
            // The tapped image is the shared element, paired with the viewer through the images
            // transition name.
            Pair<View, String> cardViewPair = Pair.create(view, getString(R.string.images));
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(appCompatActivity, cardViewPair);
            startActivity(sendToImageViewer, options.toBundle());
            // An ad, if one is loaded, is shown right after the viewer starts.
            showAds();
        }

        class viewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            ImageButton imageButton;

            viewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.downloads_to_be_adapted);
                imageButton = view.findViewById(R.id.imageMediaPlay);
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull viewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Stops any running slide-up so a recycled view does not keep a stale animation.
            holder.itemView.clearAnimation();
        }

        @Override
        public int getItemCount() {
            return fileContentArrayList.size();
        }


    }
}
