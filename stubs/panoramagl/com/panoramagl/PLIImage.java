/*
 * Stand-in for PanoramaGL (com.panoramagl), a panorama renderer that no registry serves: only the members the app
 * calls. An image handed to a panorama.
 */
package com.panoramagl;

import android.graphics.Bitmap;

public interface PLIImage {
    Bitmap getBitmap();
}
