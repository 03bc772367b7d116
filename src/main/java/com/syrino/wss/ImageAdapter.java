/*
 * Feeds a pager one zoomable page per FileContent, loading each item's path into a PhotoView with
 * Glide. Names ending .mp4 or .gif also get a playback button that opens VideoPlayerActivity with
 * that path as VIDEO_URL. A tap on the picture goes to the HideNUnhide callback, so the host
 * decides what to hide or show. The list is kept as the reference passed in, so the host must call
 * the adapter's notify methods after changing it.
 */
package com.syrino.wss;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.syrino.wss.ui.main.FileContent;
import com.syrino.wss.ui.main.HideNUnhide;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.viewHolder> {
    private Context context;
    private ArrayList<FileContent> files;
    private HideNUnhide hideNUnhide;

    public ImageAdapter(Context context, ArrayList<FileContent> files, HideNUnhide hideNUnhide) {
        this.files = files;
        this.context = context;
        this.hideNUnhide = hideNUnhide;
    }

    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.images, viewGroup, false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull viewHolder holder, final int position) {
        // A fresh attacher is built on every bind of a possibly recycled view; the click listener
        // at the end is set on this attacher.
        PhotoViewAttacher attacher = new PhotoViewAttacher(holder.photoView);
        attacher.update();
        Glide.with(context).load(files.get(position).getPathOfImage()).into(holder.photoView);

        // The suffix test is case-sensitive, so a page named clip.MP4 gets no playback button.
        if (files.get(position).getNameOfImage().endsWith(".mp4") || files.get(position).getNameOfImage().endsWith(".gif")) {
            holder.playback.setVisibility(View.VISIBLE);
            holder.playback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    // The holder's current position, since a removed page can move it without a
                    // rebind.
                    intent.putExtra("VIDEO_URL", files.get(holder.getAdapterPosition()).getPathOfImage());
                    context.startActivity(intent);
                }
            });
        } else {
            // Resetting to GONE is needed because a recycled holder may still show the button from
            // an earlier video page.
            holder.playback.setVisibility(View.GONE);
        }

        // The tap goes through the attacher, so zoom gestures keep working on the same view.
        attacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideNUnhide.onClickHide();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared list each time, so host removals show up once the host notifies.
        return files.size();
    }

    public static class viewHolder extends RecyclerView.ViewHolder {
        PhotoView photoView;
        AppCompatImageButton playback;

        public viewHolder(View view) {
            super(view);
            photoView = view.findViewById(R.id.view_image);
            playback = view.findViewById(R.id.mediaPlayback);
        }
    }
}
