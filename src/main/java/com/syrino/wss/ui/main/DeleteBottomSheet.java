/*
 * Shows a bottom-sheet dialog that asks whether to delete one downloaded file, and on yes removes
 * it from the ReelSaver folder chosen by the calling signal. The media-store entry is removed
 * through a scan callback and the file itself is deleted. A successful delete is then published
 * through DeleteModel with the item's position, so observers can drop it from their lists.
 */
package com.syrino.wss.ui.main;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.syrino.wss.R;

import java.io.File;
import java.util.ArrayList;

public class DeleteBottomSheet extends BottomSheetDialog implements View.OnClickListener {
    int position;
    ArrayList<FileContent> paths;
    String CallingSignal;

    /**
     * position indexes filePaths; a Signal of business_downloads means bStatuses, and any other
     * value means wStatuses.
     */
    public DeleteBottomSheet(@NonNull Context context, int theme, ArrayList<FileContent> filePaths, int position, String Signal) {
        super(context, theme);
        paths = filePaths;
        this.position = position;
        CallingSignal = Signal;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_bottom_sheet);
        setDismissWithAnimation(true);
        AppCompatButton yesOption = findViewById(R.id.yes);
        AppCompatButton noOption = findViewById(R.id.no);

        yesOption.setOnClickListener(this);
        noOption.setOnClickListener(this);

    }

    public void delete(){
        File downloadsDirectory;
        if (CallingSignal.equals("business_downloads")) {
            downloadsDirectory = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/bStatuses");
        } else
            downloadsDirectory = new File(Environment.getExternalStorageDirectory() + "/ReelSaver/wStatuses");
        // Only the stored name is used; the folder comes from CallingSignal, not from the stored
        // path.
        File file = new File(downloadsDirectory, paths.get(position).getNameOfImage());
        if (file.exists()) {
            // The scan resolves the file to a content URI, and the callback deletes that
            // media-store entry; it runs asynchronously, apart from the delete below.
            MediaScannerConnection.scanFile(getContext(), new String[]{file+""}, new String[]{"image/*", "video/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (uri != null) {
                        getContext().getContentResolver().delete(uri, null, null);
                    }
                }
            });
            if (file.delete()) {
                Toast.makeText(getContext(), R.string.file_deleted, Toast.LENGTH_SHORT).show();
                // setValue needs the main thread, which onClick runs on.
                DeleteModel.commit.committ(true,position);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any exception from delete is dropped, and cancel below closes the sheet after either
        // button.
        if (v.getId()==R.id.yes){
            try {
                delete();
            }catch (Exception ignored){
            }
        }
        cancel();
    }


}
