/*
 * Stand-in for PanoramaGL (com.panoramagl), a panorama renderer that no registry serves: only the members the app
 * calls. A clickable spot on the sphere at vertical angle atv and horizontal angle ath (degrees).
 */
package com.panoramagl.hotspots;

public class PLHotspot {
    private final long identifier;
    private final float atv;
    private final float ath;

    public PLHotspot(long identifier, float atv, float ath) {
        this.identifier = identifier;
        this.atv = atv;
        this.ath = ath;
    }

    public long getIdentifier() {
        return identifier;
    }

    public float getAtv() {
        return atv;
    }

    public float getAth() {
        return ath;
    }
}
