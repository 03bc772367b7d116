// Replacement for the PhotoView library (not served by the registries this project uses): the
// image view of the full-screen pages; PhotoViewAttacher gives it its tap and pinch handling.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Unlike the library's PhotoView, this one sets up no attacher itself.
 */
public class PhotoView extends AppCompatImageView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
