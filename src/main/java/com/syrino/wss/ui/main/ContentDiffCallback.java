package com.syrino.wss.ui.main;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

/**
 * Compares the shown list with a new listing of the folder; FileContent has no equals, so items
 * are matched by name and their contents by path.
 */
public class ContentDiffCallback extends DiffUtil.Callback {
    private final ArrayList<FileContent> oldList, newList;

    public ContentDiffCallback(ArrayList<FileContent> oldList, ArrayList<FileContent> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Same name means same item, so a renamed file counts as a removal plus an insertion.
        return oldList.get(oldItemPosition).getNameOfImage().equals(newList.get(newItemPosition).getNameOfImage());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Asked only for items whose names match. A different path redraws the item.
        return oldList.get(oldItemPosition).getPathOfImage().equals(newList.get(newItemPosition).getPathOfImage());
    }
}
