/*
 * Stand-in for PanoramaGL (com.panoramagl), a panorama renderer that no registry serves: only the members the app
 * calls. Wraps a bitmap; with copy it keeps its own copy, else the caller's bitmap itself.
 */
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage implements PLIImage {
    private final Bitmap bitmap;

    public PLImage(Bitmap bitmap, boolean copy) {
        this.bitmap = copy ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }
}
