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
import com.google.gson.Gson;
import com.syrino.wss.ImageViewerActivity;
import com.syrino.wss.R;

import java.io.File;
import java.util.ArrayList;

public class UploadFragment extends Fragment {

    /**
     * Both runnables are submitted to this executor, so the initial load from onViewCreated is
     * queued ahead of the update from onResume when they share one worker thread.
     */
    BackgroundThread thread = new BackgroundThread();
    private ArrayList<FileContent> fileContents = new ArrayList<>();
    private RecyclerView.Adapter<GridAdapter.viewHolder> adapter;
    private AppCompatTextView notification;
    private RecyclerView upload_Grid;
    private AppCompatActivity appCompatActivity;
    private InterstitialAd interstitialAd;

    // this runnable executes the method loadFiles() on a background thread
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            File file;
            // checking for if the android version is 11 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            file= new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses");
        }else {
            file = new File(Environment.getExternalStorageDirectory() +"/WhatsApp/Media/.Statuses");
        }
              if (!file.exists()) {
               // This runs on the background thread, so the notice is changed on the UI thread, as
               // every other UI change in this class is.
               notification.post(new Runnable() {
                   @Override
                   public void run() {
                       notification.setVisibility(View.VISIBLE);
                   }
               });
              } else {
                  loadFiles(file);
              }
        }
    };

    // this runnable executes the method checkFilesForUpdate() on a background thread
    Runnable update = new Runnable() {
        @Override
        public void run() {
            File file;
            // checking for if the android version is 11 or above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                file= new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses");
            }else {
                file = new File(Environment.getExternalStorageDirectory() +"/WhatsApp/Media/.Statuses");
            }
            if (!file.exists()) {
                notification.post(new Runnable() {
                    @Override
                    public void run() {
                        notification.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                checkFilesForUpdate(file);
            }
        }
    };
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.upload_fragment,container,false);
    }

    private void loadInterstitialAd(){

        interstitialAd = new InterstitialAd(requireContext());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Every listener event asks for a new ad, so after one is shown or fails, another
                // load begins at once and showAds can find a loaded ad next time.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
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
        // When no ad has finished loading, nothing is shown and the viewer still opens normally.
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        upload_Grid = view.findViewById(R.id.upload_Grid);
        notification = view.findViewById(R.id.upload_notification);
        fileContents.clear();
        adapter = new GridAdapter(requireContext(),fileContents);
        upload_Grid.setAdapter(adapter);
        loadInterstitialAd();
        upload_Grid.addItemDecoration(new SpaceItemDecoration(10));
        // run the loadFiles() runnable on the background thread
        thread.executorService.execute(runnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // run the checkFilesForUpdate() runnable on the background thread
        thread.executorService.execute(update);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The whole current list is written out as JSON under WHATSAPP_SAVED_STATUS each time the
        // fragment stops; apply() saves it asynchronously.
        String json = new Gson().toJson(fileContents);

        requireContext().getSharedPreferences("WHATSAPP_STATUS", Context.MODE_PRIVATE)
                .edit()
                .putString("WHATSAPP_SAVED_STATUS",json)
                .apply();
    }

    // The following code ensures that this fragment is running in an AppCompatActivity
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only an AppCompatActivity host is accepted because sendIntent passes appCompatActivity
        // to makeSceneTransitionAnimation.
        if(context instanceof AppCompatActivity){
            appCompatActivity = (AppCompatActivity) context;
        }else {
            throw new ClassCastException("Unable to perform Operation");
        }
    }

    // This method load the files from the directory path
    public void loadFiles(File file) {

        if(file.exists()) {
            // listFiles() returns null when the directory cannot be read, which counts as empty.
            File[] list = file.listFiles();
            for (File temp: list != null ? list : new File[0]){
                // Only .jpg, .gif and .mp4 names are kept, and the match is case sensitive, so a
                // file ending in .JPG is skipped; checkFilesForUpdate must use the same filter or
                // the diff reports false changes.
                if (temp.getName().endsWith(".jpg") || temp.getName().endsWith(".gif") || temp.getName().endsWith(".mp4") ) {
                    // Entries are appended and never removed here, so each call adds to whatever
                    // is already in the list; onViewCreated empties it for each new view.
                    fileContents.add(new FileContent(temp.toString(), temp.getName()));
                }
            }
            // Running code on the UI thread and initializing a gridview adapter; a grid gone with
            // its fragment never runs it
            upload_Grid.post(new Runnable() {
                @Override
                public void run() {
                    // The adapter shares fileContents rather than a copy, which is what lets
                    // checkFilesForUpdate change the grid by mutating the list.
                    adapter = new GridAdapter(requireContext(),fileContents);
                    upload_Grid.setAdapter(adapter);
                    checkStatus(fileContents);
                }
            });
        }

    }

    // This method check for files in the directory (for the sake of adding new status that wasn't added on launch)
    // and updates the gridview adapter
    public void checkFilesForUpdate(File file) {

        ArrayList<FileContent> contents = new ArrayList<>();

        if(file.exists()){
            File[] list = file.listFiles();
            for (File temp: list != null ? list : new File[0]){
                if (temp.getName().endsWith(".jpg") || temp.getName().endsWith(".gif") || temp.getName().endsWith(".mp4")) {
                    contents.add(new FileContent(temp.toString(), temp.getName()));
                }
            }
            // here we run diff callback on the UI thread
            upload_Grid.post(new Runnable() {

                @Override
                public void run() {
                    // here we create the diff callback and the diffresult and update the fileContents list with the new data (i.e contents list)
                    ContentDiffCallback callback = new ContentDiffCallback(fileContents, contents);
                    // The diff must be computed before fileContents is overwritten below, since
                    // the callback compares the old list against contents and would otherwise
                    // compare the new data with itself.
                    DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
                    // Clear and refill the same list object rather than assigning a new one,
                    // because GridAdapter holds this exact reference; swapping the field would
                    // leave the adapter showing stale data.
                    fileContents.clear();
                    fileContents.addAll(contents);
                    // Dispatching after the list is replaced lets RecyclerView animate only the
                    // inserted and removed items instead of rebinding the whole grid; the grid has
                    // had an adapter since onViewCreated, even when the folder was missing then.
                    result.dispatchUpdatesTo(adapter);
                    checkStatus(fileContents);
                }
            });
        }
    }

    // Shows the notification if there is no saved status .i.e the status has been deleted or moved, hides it otherwise
    void checkStatus(ArrayList<FileContent> fileContents){
        // An empty list, including a missing directory or one with no matching media, shows the
        // notification.
        if (fileContents.size() < 1) {
            notification.setVisibility(View.VISIBLE);
        }else {
            notification.setVisibility(View.GONE);
        }
    }

    // the RecyclerView.Adapter class to implement for a gridview
    public class GridAdapter extends RecyclerView.Adapter<GridAdapter.viewHolder> {

        Context context;
        private ArrayList<FileContent> fileContentArrayList;

        GridAdapter(Context context, ArrayList<FileContent> fileContentArrayList) {

            this.context = context;
            this.fileContentArrayList = fileContentArrayList;
        }

        @NonNull
        @Override
        public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.image_upload_adapt, parent, false);
            return new viewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull viewHolder holder, int position) {

            // Only videos and GIFs get the play button, and both the button and the whole item
            // open the same viewer.
            if (fileContentArrayList.get(position).getNameOfImage().endsWith(".mp4") || fileContentArrayList.get(position).getNameOfImage().endsWith(".gif")) {
                holder.imageButton.setVisibility(View.VISIBLE);

                holder.imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The holder's current position, since a diff can move it without a rebind.
                        sendIntent(holder.getAdapterPosition(),holder.imageView);
                    }
                });

            } else {
                // The button must be hidden explicitly, because a recycled holder may still show
                // it from an earlier video item.
                holder.imageButton.setVisibility(View.GONE);
            }

            Glide.with(context)
                    .load(fileContentArrayList.get(position).getPathOfImage())
                    .into(holder.imageView);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    sendIntent(holder.getAdapterPosition(),holder.imageView);
                }
            });

            // adding slide up animation to recyclerview adapter
            Animation anim = AnimationUtils.loadAnimation(context,R.anim.slide_up);
            holder.itemView.startAnimation(anim);

        }
        void sendIntent(int position, View view){

            Intent intent = new Intent(context,ImageViewerActivity.class);

            // The full list is passed along with the index, so the viewer can page through every
            // status starting from the one tapped.
            intent.putExtra("FILE_CONTENT",fileContentArrayList);
            intent.putExtra("IMAGE_POSITION",position);
            intent.putExtra("CALLING_SIGNAL","uploads");

            ActivityOptions options;
            // The shared element name must match the transition name set on the viewer's image
            // view for the animation to link the two screens.
            Pair pair = Pair.create(view,getString(R.string.images));
            options = ActivityOptions.makeSceneTransitionAnimation(appCompatActivity,pair);

            startActivity(intent,options.toBundle());
            // The ad is shown right after the viewer starts, so it appears on top of the viewer
            // transition.
            showAds();
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull viewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Clearing the slide-up animation on detach stops a recycled view from reappearing
            // partway through an old animation.
            holder.itemView.clearAnimation();
        }

        @Override
        public int getItemCount() {
            return fileContentArrayList.size();
        }

        class viewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            ImageButton imageButton;

            viewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.uploads_to_be_adapted);
                imageButton = itemView.findViewById(R.id.imageMediaPlay);
            }
        }
    }
}
