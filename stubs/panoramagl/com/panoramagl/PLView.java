/*
 * Stand-in for PanoramaGL (com.panoramagl), a panorama renderer that no registry serves: only the members the app
 * calls. Instead of rendering the sphere in OpenGL it draws the panorama's image flat (equirectangular: horizontal
 * angle -180..180 across, vertical angle 90..-90 down) with its hotspots as dots, and reports a tap near a hotspot.
 */
package com.panoramagl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.panoramagl.hotspots.PLHotspot;

public class PLView extends View {
    public interface OnHotspotClickListener {
        void onHotspotClick(PLView view, PLHotspot hotspot);
    }

    private static final float HOTSPOT_REACH = 20;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private PLSpherical2Panorama panorama;
    private OnHotspotClickListener listener;

    public PLView(Context context) {
        super(context);
    }

    public PLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLSpherical2Panorama getPanorama() {
        return panorama;
    }

    public void setPanorama(PLSpherical2Panorama panorama) {
        this.panorama = panorama;
        postInvalidate();
    }

    public void setOnHotspotClickListener(OnHotspotClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (panorama == null || panorama.texturesLength() == 0) {
            return;
        }
        Bitmap bitmap = panorama.getTexture(0).getImage().getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        }
        paint.setColor(Color.YELLOW);
        for (PLHotspot hotspot : panorama.getHotspots()) {
            canvas.drawCircle((hotspot.getAth() + 180) / 360 * getWidth(), (90 - hotspot.getAtv()) / 180 * getHeight(), 16, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && panorama != null && listener != null && getWidth() > 0) {
            float ath = event.getX() / getWidth() * 360 - 180;
            float atv = 90 - event.getY() / getHeight() * 180;
            for (PLHotspot hotspot : panorama.getHotspots()) {
                if (Math.abs(hotspot.getAth() - ath) <= HOTSPOT_REACH && Math.abs(hotspot.getAtv() - atv) <= HOTSPOT_REACH) {
                    listener.onHotspotClick(this, hotspot);
                    break;
                }
            }
        }
        return true;
    }
}
