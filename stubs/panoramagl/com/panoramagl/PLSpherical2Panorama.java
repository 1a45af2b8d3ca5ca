/*
 * Stand-in for PanoramaGL (com.panoramagl), a panorama renderer that no registry serves: only the members the app
 * calls. A sphere panorama that keeps the image it is given as its one texture, a camera and hotspots; nothing is
 * rendered in 3D (PLView shows the image flat).
 */
package com.panoramagl;

import android.graphics.Bitmap;

import com.panoramagl.hotspots.PLHotspot;

import java.util.ArrayList;
import java.util.List;

public class PLSpherical2Panorama {
    private final PLCamera camera = new PLCamera();
    private final List<PLHotspot> hotspots = new ArrayList<>();
    private PLITexture texture;

    public PLCamera getCamera() {
        return camera;
    }

    public void setImage(final PLIImage image) {
        texture = new PLITexture() {
            @Override
            public PLIImage getImage() {
                return image;
            }

            @Override
            public void recycle() {
                Bitmap bitmap = image.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        };
    }

    public int texturesLength() {
        return texture == null ? 0 : 1;
    }

    public PLITexture getTexture(int index) {
        return texture;
    }

    public void addHotspot(PLHotspot hotspot) {
        hotspots.add(hotspot);
    }

    public void removeHotspot(PLHotspot hotspot) {
        hotspots.remove(hotspot);
    }

    public List<PLHotspot> getHotspots() {
        return hotspots;
    }
}
