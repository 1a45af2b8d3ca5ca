/*
 * Stand-in for PanoramaGL (com.panoramagl), a panorama renderer that no registry serves: only the members the app
 * calls. The camera's field of view in degrees, kept within its range.
 */
package com.panoramagl;

public class PLCamera {
    private float fov = 90;
    private float fovMin = 0.01f;
    private float fovMax = 179;

    public float getFov() {
        return fov;
    }

    public void setFov(float fov) {
        this.fov = Math.max(fovMin, Math.min(fovMax, fov));
    }

    public void setFovRange(float min, float max) {
        fovMin = Math.max(0.01f, min);
        fovMax = Math.min(179, max);
        setFov(fov);
    }
}
