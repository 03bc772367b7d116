/*
 * Shows the .jpg, .gif and .mp4 files from a status folder under external storage as a grid, opens
 * a viewer on tap, and saves the listed entries as JSON when the fragment stops. onViewCreated
 * attaches an adapter over the shared fileContents list right away, then a background task checks
 * the folder. If the folder is absent, the task only shows the empty notice; otherwise loadFiles
 * fills the list and posts a new adapter. Each onResume queues a rescan that is diffed against
 * fileContents and applied in place. An interstitial ad is loaded with the view, requested again
 * after every ad event, and shown after a tap.
 */
package com.syrino.wss.ui.main;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.google.gson.Gson;
import com.syrino.wss.ImageViewerActivity;
import com.syrino.wss.R;

import java.io.File;
import java.util.ArrayList;

public class BusinessUploadFragment extends Fragment {
     private RecyclerView upload_Grid;
     /**
      * Its executorService runs the first scan and every rescan off the UI thread.
      */
     BackgroundThread thread = new BackgroundThread();
     /**
      * This is the list that the first load fills and the adapter, the diff pass and onStop work on.
      */
     private ArrayList<FileContent> fileContents = new ArrayList<>();
     /**
      * Replaced by loadFiles once the first scan finishes; checkFilesForUpdate dispatches diffs to
      * whichever adapter is current.
      */
     private RecyclerView.Adapter<GridAdapter.viewHolder> adapter;
    private AppCompatTextView notification;
    /**
     * Set in onAttach, and needed by sendIntent to build the scene transition.
     */
    private AppCompatActivity appCompatActivity;
    /**
     * Created anew for each view by loadInterstitialAd; showAds reads it after a tap.
     */
    private InterstitialAd interstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.business_upload_fragment, container, false);
    }
    /**
     * Starts loading an ad for this view's context. The listener sends a fresh request whenever
     * the ad closes, fails to load, opens or is clicked.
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
     * Does nothing until an ad has loaded, so a tap before that just opens the viewer.
     */
    private void showAds(){
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        upload_Grid = view.findViewById(R.id.business_upload_Grid);
        notification = view.findViewById(R.id.business_upload_notification);
        // The fragment and this list can outlive the view, and loadFiles appends. Without this
        // clear, a recreated view would show every file twice.
        fileContents.clear();
        // Attached now, so the grid has an adapter even when the folder is missing and loadFiles
        // never posts one.
        adapter = new GridAdapter(requireContext(),fileContents);
        upload_Grid.setAdapter(adapter);
        upload_Grid.addItemDecoration(new SpaceItemDecoration(10));
        loadInterstitialAd();
        // Runs the first scan off the UI thread, since it lists a directory.
        thread.executorService.execute(runnable);
    }
    /**
     * First scan. The folder belongs to another app, so it is never created here. Its absence only
     * shows the notice, which is set on the UI thread.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            File f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                f = new File(Environment.getExternalStorageDirectory()+"/WhatsApp Business/Media/.Statuses");
            }else {
                f = new File(Environment.getExternalStorageDirectory()+"/WhatsApp Business/Media/.Statuses");
            }
            if (!f.exists()){
                notification.post(new Runnable() {
                    @Override
                    public void run() {
                        notification.setVisibility(View.VISIBLE);
                    }
                });
            }else {
                loadFiles(f);
            }
        }
    };
    /**
     * Rescan on every resume. As in the first scan, a missing folder only sets the notice, on
     * the UI thread.
     */
    Runnable update = new Runnable() {
        @Override
        public void run() {
            File f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                f = new File(Environment.getExternalStorageDirectory()+"/WhatsApp Business/Media/.Statuses");
            }else {
                f = new File(Environment.getExternalStorageDirectory()+"/WhatsApp Business/Media/.Statuses");
            }
            if (!f.exists()) {
                notification.post(new Runnable() {
                    @Override
                    public void run() {
                        notification.setVisibility(View.VISIBLE);
                    }
                });
            }else {
                checkFilesForUpdate(f);
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume this is queued behind the first load.
        thread.executorService.execute(update);
    }

    /**
     * Saves the current list with Gson as JSON under a fixed key in an app-private preferences
     * file. apply writes it in the background, so stopping does not wait on storage. This runs
     * before super.onStop, while requireContext still returns the attached context.
     */
    @Override
    public void onStop() {
        Gson gson = new Gson();
        String json = gson.toJson(fileContents);
        SharedPreferences preferences = requireContext().getSharedPreferences("WHATSAPP_STATUS",Context.MODE_PRIVATE);
        preferences.edit().putString("WHATSAPP_BUSINESS_SAVED_STATUS",json).apply();
        super.onStop();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that isn't an AppCompatActivity fails here at once, since the scene transition in
        // sendIntent needs one.
        if (context instanceof AppCompatActivity){
            appCompatActivity = (AppCompatActivity) context;
        }else {
            throw new ClassCastException("Unable to perform Operation");
        }
    }


    /**
     * An inner class, so it can reach the fragment's startActivity, getString, showAds and
     * appCompatActivity.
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
            View view = LayoutInflater.from(context).inflate(R.layout.image_upload_adapt,parent,false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GridAdapter.viewHolder holder, int position) {
            // Only .mp4 and .gif get the play button. Both it and the cell open the viewer at the
            // holder's current position.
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

            // Glide loads the file path into the cell asynchronously. The cell listener is set
            // again on every bind, replacing any left on a recycled holder.
            Glide.with(context).load(fileContentArrayList.get(position).getPathOfImage()).into(holder.imageView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendIntent(holder.getAdapterPosition(),holder.imageView);
                }
            });
            // The slide-up runs on each bind, rebinds included; onViewDetachedFromWindow clears
            // it.
            Animation animation = AnimationUtils.loadAnimation(context,R.anim.slide_up);
            holder.itemView.startAnimation(animation);
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull GridAdapter.viewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Clears the slide-up so a recycled view doesn't return mid-animation.
            holder.itemView.clearAnimation();
        }

        /**
         * Sends the full list and the tapped index, so the viewer can page through every item.
         * CALLING_SIGNAL tells it which screen opened it. The tapped image is the shared element,
         * named by the images string. The ad is shown after the viewer is started.
         */
        void sendIntent(int position,View view){
            Intent intent = new Intent(context,ImageViewerActivity.class);
            intent.putExtra("FILE_CONTENT", fileContentArrayList);
            intent.putExtra("IMAGE_POSITION",position);
            intent.putExtra("CALLING_SIGNAL","business_uploads");
            Pair<View,String> pair = Pair.create(view, getString(R.string.images));
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(appCompatActivity,pair);
            startActivity(intent,options.toBundle());
            showAds();
        }

        @Override
        public int getItemCount() {
            // Reads the shared list's size live, so it follows each in-place refill.
            return fileContentArrayList.size();
        }

        /**
         * Holds the thumbnail and the play button that onBindViewHolder shows only for .mp4 and
         * .gif files.
         */
        class viewHolder extends RecyclerView.ViewHolder{
            ImageView imageView;
            ImageButton imageButton;
            viewHolder(@NonNull View itemView) {
                super(itemView);
                imageButton  = itemView.findViewById(R.id.imageMediaPlay);
                imageView = itemView.findViewById(R.id.uploads_to_be_adapted);
            }
        }
    }
    /**
     * Fills fileContents and gives the adapter that same list, which the diff pass later compares
     * against and refills.
     */
    public void loadFiles(File f){

         if (f.exists()){
            File[] list = f.listFiles();
            for (File file : list != null ? list : new File[0]) {
                // The suffix check is case-sensitive: "a.jpg" is kept, while "a.JPG" and "a.jpeg"
                // are skipped.
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") || file.getName().endsWith(".mp4")){
                    fileContents.add(new FileContent(file.toString(),file.getName()));
                }
            }
             // The adapter is set on the UI thread, once the grid is shown; a grid gone with its
             // fragment never runs it.
             upload_Grid.post(new Runnable() {
                 @Override
                 public void run() {
                     // Replaces the adapter set in onViewCreated with one over the same list, so
                     // both read identical data.
                     adapter = new GridAdapter(requireContext(),fileContents);
                     upload_Grid.setAdapter(adapter);
                     checkStatus(fileContents);
                 }
             });
        }
    }
     /**
      * Builds a fresh list off the UI thread. On the UI thread it then diffs that list against
      * fileContents, copies it in and dispatches the changes. When the folder is gone, nothing is
      * posted and the grid keeps its last contents.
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
            upload_Grid.post(new Runnable() {
                @Override
                public void run() {
                    DiffUtil.DiffResult result;
                    // Computed before fileContents is refilled, so it compares the old entries
                    // with the new scan.
                    result = DiffUtil.calculateDiff(new ContentDiffCallback(fileContents,fileContent));

                    fileContents.clear();
                    fileContents.addAll(fileContent);
                    // Dispatched after the refill, so the adapter's item count already matches
                    // when it receives the inserts and removals.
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
