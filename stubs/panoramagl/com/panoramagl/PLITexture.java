/*
 * Stand-in for PanoramaGL (com.panoramagl), a panorama renderer that no registry serves: only the members the app
 * calls. A texture made from a panorama's image.
 */
package com.panoramagl;

public interface PLITexture {
    PLIImage getImage();

    void recycle();
}
