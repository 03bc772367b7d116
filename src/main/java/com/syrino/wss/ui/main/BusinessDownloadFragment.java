/*
 * Shows the .jpg, .gif and .mp4 files from a fixed folder under external storage as a grid, and
 * opens a viewer when a cell is tapped. When the view is created, a task on the BackgroundThread
 * executor creates the folder if needed and scans it. It then posts to the grid to attach a
 * GridAdapter and to show or hide the empty notice. Each onResume queues a rescan, which is diffed
 * against the shared fileContents list and applied in place, so the adapter (which holds that same
 * list) stays in step. An interstitial ad is loaded with the view, requested again after each ad
 * event, and shown after a tap opens the viewer.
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

public class BusinessDownloadFragment extends Fragment {
     private RecyclerView download_Grid;
     /**
      * Its executorService runs the first scan and every rescan off the UI thread.
      */
     BackgroundThread backgroundThread = new BackgroundThread();
     /**
      * The adapter holds this same reference, so both scans change its contents and never swap the
      * list itself.
      */
     private ArrayList<FileContent> fileContents = new ArrayList<>();
     private RecyclerView.Adapter<GridAdapter.viewHolder> adapter;
    /**
     * Set in onAttach, and used as the source activity for the shared-element transition in
     * sendIntent.
     */
    private AppCompatActivity appCompatActivity;
    /**
     * The empty-state notice that checkStatus toggles.
     */
    private AppCompatTextView notification;
    private InterstitialAd interstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.business_downloaded_fragment, container, false);
    }
    /**
     * Builds a new ad for this view's context and starts loading it. The listener sends a fresh
     * request after the ad closes, fails, opens or is clicked, so a new load starts after each of
     * those events.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(requireContext());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit));
        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
        interstitialAd.setAdListener(new AdListener(){

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AdRequest ad = new AdRequest.Builder().build();
                interstitialAd.loadAd(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                AdRequest ad = new AdRequest.Builder().build();
                interstitialAd.loadAd(ad);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                AdRequest ad = new AdRequest.Builder().build();
                interstitialAd.loadAd(ad);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                AdRequest ad = new AdRequest.Builder().build();
                interstitialAd.loadAd(ad);
            }
        });
    }

    /**
     * Shows the ad only once it has finished loading; otherwise a tap just opens the viewer with
     * no ad.
     */
    private void showAds(){
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        download_Grid = view.findViewById(R.id.business_download_Grid);
        notification = view.findViewById(R.id.business_download_notification);
        // The fragment object, and this list, can outlive its view, and loadFiles only appends.
        // Without this clear, a recreated view would list every file twice.
        fileContents.clear();
        download_Grid.addItemDecoration(new SpaceItemDecoration(10));
        loadInterstitialAd();
        // No adapter is attached until this first scan posts one from loadFiles.
        backgroundThread.executorService.execute(runnable);
    }
    /**
     * The first scan creates the folder and any missing parents, then hands it to loadFiles, which
     * does nothing if the folder still doesn't exist.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            File f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                f = new File(Environment.getExternalStorageDirectory()+"/ReelSaver/bStatuses");
            }else {
                f = new File(Environment.getExternalStorageDirectory()+"/ReelSaver/bStatuses");
            }
            if (!f.exists()) {
                f.mkdirs();
            }

            loadFiles(f);
        }
    };
    /**
     * The rescan does not create the folder; checkFilesForUpdate skips everything when the folder
     * is missing.
     */
    Runnable update = new Runnable() {
        @Override
        public void run() {

            File f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                f = new File(Environment.getExternalStorageDirectory()+"/ReelSaver/bStatuses");
            }else {
                f = new File(Environment.getExternalStorageDirectory()+"/ReelSaver/bStatuses");
            }

            checkFilesForUpdate(f);

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rescans, so files added or deleted while the fragment was hidden are picked
        // up.
        backgroundThread.executorService.execute(update);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that isn't an AppCompatActivity fails here at once, since sendIntent needs one
        // for the transition.
        if (context instanceof AppCompatActivity){
            appCompatActivity = (AppCompatActivity) context;
        }else {
            throw new ClassCastException("Unable to perform Operation");
        }
    }


    /**
     * An inner class, so it can call the fragment's startActivity, getString and showAds.
     */
    public class GridAdapter extends RecyclerView.Adapter<GridAdapter.viewHolder>{
        Context context;
        private ArrayList<FileContent> fileContentArrayList;

        GridAdapter( Context context,ArrayList<FileContent> fileContentArrayList){
            this.context = context;
            this.fileContentArrayList = fileContentArrayList;
        }

        @NonNull
        @Override
        public GridAdapter.viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.image_download_adapt,parent,false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GridAdapter.viewHolder holder, int position) {
            // Only .mp4 and .gif items get the play button. Both the button and the whole cell
            // open the viewer at the holder's current position.
            if (fileContentArrayList.get(position).getNameOfImage().endsWith(".mp4")
                    || fileContentArrayList.get(position).getNameOfImage().endsWith(".gif")){
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendIntent(holder.getAdapterPosition(),holder.imageView);
                    }
                });
            }else
                holder.imageButton.setVisibility(View.GONE);

            // Glide loads the file path into the cell asynchronously. The click listener is
            // replaced on every bind, so a recycled holder never keeps an old one.
            Glide.with(context).load(fileContentArrayList.get(position).getPathOfImage()).into(holder.imageView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendIntent(holder.getAdapterPosition(),holder.imageView);
                }
            });
            // The slide-up runs on every bind, including rebinds of recycled holders;
            // onViewDetachedFromWindow stops it.
            Animation animation = AnimationUtils.loadAnimation(context,R.anim.slide_up);
            holder.itemView.startAnimation(animation);
        }

        /**
         * Passes the whole list plus the tapped index, so the viewer can page through every item.
         * CALLING_SIGNAL tells the viewer which screen opened it. The tapped image view is the
         * shared element, named by the images string. The ad is shown only after the viewer has
         * been started.
         */
        void sendIntent(int position,View view){
            Intent intent = new Intent(context,ImageViewerActivity.class);
            intent.putExtra("FILE_CONTENT", fileContentArrayList);
            intent.putExtra("IMAGE_POSITION",position);
            intent.putExtra("CALLING_SIGNAL","business_downloads");
            Pair<View,String> pair = Pair.create(view, getString(R.string.images));
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(appCompatActivity,pair);
            startActivity(intent,options.toBundle());
            showAds();
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull GridAdapter.viewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Stops any running slide-up, so a recycled view doesn't come back part way through
            // it.
            holder.itemView.clearAnimation();
        }

        @Override
        public int getItemCount() {
            // Reads the shared list's size live, so it returns the new count as soon as a rescan
            // refills the list.
            return fileContentArrayList.size();
        }

        private class viewHolder extends RecyclerView.ViewHolder{
            ImageView imageView;
            ImageButton imageButton;
            viewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.downloads_to_be_adapted);
                imageButton = itemView.findViewById(R.id.imageMediaPlay);
            }
        }
    }
    /**
     * Appends to fileContents, which onViewCreated empties for each new view. listFiles returns
     * null when the path is not a readable directory, which counts as empty.
     */
    public void loadFiles(File f){

         if (f.exists()){
            File[] list = f.listFiles();
            for (File file : list != null ? list : new File[0]) {
                // The suffix check is case-sensitive: "b.mp4" is kept, while "b.MP4" and "c.jpeg"
                // are skipped.
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") || file.getName().endsWith(".mp4")){
                    fileContents.add(new FileContent(file.toString(),file.getName()));
                }
            }

             // The adapter and the empty notice must be set on the UI thread, once the grid is
             // shown; a grid gone with its fragment never runs it.
             download_Grid.post(new Runnable() {
                 @Override
                 public void run() {
                     // A new adapter over the same fileContents, so later diffs that refill that
                     // list reach this adapter.
                     adapter = new GridAdapter(requireContext(),fileContents);
                     download_Grid.setAdapter(adapter);
                     checkStatus(fileContents);
                 }
             });
        }
    }
     /**
      * Scans into a fresh local list off the UI thread. On the UI thread it then diffs that list
      * against fileContents, copies it in and dispatches the changes. A missing folder leaves the
      * grid as it was.
      */
     public void checkFilesForUpdate(File f){

        ArrayList<FileContent> fileContent = new ArrayList<>();
        if (f.exists()){
            File[] list = f.listFiles();
            for (File file : list != null ? list : new File[0]) {
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") || file.getName().endsWith(".mp4")){
                    fileContent.add(new FileContent(file.toString(),file.getName()));
                }
            }

            download_Grid.post(new Runnable() {
                @Override
                public void run() {

                    DiffUtil.DiffResult result;
                    // The diff is taken before fileContents is refilled, so it compares the old
                    // entries with the new scan.
                    result = DiffUtil.calculateDiff(new ContentDiffCallback(fileContents,fileContent));

                    fileContents.clear();
                    fileContents.addAll(fileContent);
                    // Dispatched after the refill, so getItemCount already returns the new size
                    // when the adapter is told of inserts and removals.
                    result.dispatchUpdatesTo(adapter);
                    checkStatus(fileContents);
                }
            });
        }
    }

    /**
     * A size of 0 shows the notice; a size of 1 or more hides it.
     */
    void checkStatus(ArrayList<FileContent> content){
        if (content.size() < 1){
            notification.setVisibility(View.VISIBLE);
        }else {
            notification.setVisibility(View.GONE);
        }
    }

}
