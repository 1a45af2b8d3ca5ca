/*
 * Builds and holds one spherical panorama: it picks a server configuration from the coordinates,
 * downloads a small preview, and composites zoom tiles into one full-size canvas that is pushed to
 * the viewer. The usual order is to construct, set data, and call loadPreview, which shows the
 * preview through initialize(true). Then initialize(false) allocates the canvas and stretches the
 * preview over it, and each tile passed to draw is painted into its slot. The isRecycling flag is
 * shared with draw so that tiles arriving after recycle starts are refused.
 */
package com.garmeria.panorama;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.panoramagl.PLITexture;
import com.panoramagl.PLImage;
import com.panoramagl.PLSpherical2Panorama;
import com.panoramagl.hotspots.PLHotspot;
import com.garmeria.common.CityConstants;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Panorama
{
	protected static final Logger logger = LoggerFactory.getLogger(Panorama.class);
	/**
	 * Camera field of view in the units PLSpherical2Panorama's camera uses; the default must lie
	 * within MIN..MAX.
	 */
	public static final float FOV_MIN = 40;
	public static final float FOV_MAX = 110;
	public static final float FOV_DEFAULT = 55;
	public static final int PREVIEW_WIDTH = 256;
	public static final int PREVIEW_HEIGHT = 128;
	/**
	 * Full canvas size at 2:1, the equirectangular shape; at ARGB_8888 it takes 2048*1024*4 =
	 * 8,388,608 bytes.
	 */
	public static final int CANVAS_WIDTH = 2048;
	public static final int CANVAS_HEIGHT = 1024;

	public static interface Callbacks
	{
		void onPreviewLoaded(Panorama pano);
	}

	public Callbacks callbacks;
	public PanoConfig config;
	public PanoData data;
	public Panorama panoF;
	public Panorama panoB;
	public Bitmap preview;
	public Bitmap bitmap;
	public PLSpherical2Panorama pano;
	public PLHotspot hotspotF;
	public PLHotspot hotspotB;
	public int zoomTilesReceived;
	public boolean isRecycling = false;

	public Panorama(Callbacks callbacks, double lng, double lat, String year)
	{
		// config is null when the point is outside every known area, and later URL building
		// dereferences it.
		this.config = getConfig(lng, lat, year);
		this.callbacks = callbacks;

		pano = new PLSpherical2Panorama();
		pano.getCamera().setFov(FOV_DEFAULT);
		pano.getCamera().setFovRange(FOV_MIN, FOV_MAX);
	}

	@NonNull
	protected static Rect getTileRect(int x, int y, int z)
	{
		// Zoom z has 2^z columns but only 2^(z-1) rows, so every tile from z >= 1 is square. At
		// z=2 and x=1, y=1, xRatio=4 and yRatio=2 give Rect(512, 512, 1024, 1024). At z=0 the row
		// count is clamped to 1, so the single tile covers the whole 2048x1024 canvas.
		double xRatio = Math.pow(2, z);
		double yRatio = Math.pow(2, Math.max(z - 1, 0));
		return new Rect((int) (x / xRatio * CANVAS_WIDTH), (int) (y / yRatio * CANVAS_HEIGHT), (int) ((x + 1) / xRatio * CANVAS_WIDTH), (int) ((y + 1) / yRatio * CANVAS_HEIGHT));
	}

	/**
	 * Tests the areas in a fixed order and the first box containing the point wins, so overlapping
	 * boxes resolve to the earlier branch. Each branch maps year keys to integer arrays that are
	 * handed to PanoConfig unchanged. A null year falls back to that branch's default key, and a
	 * year the caller supplies is not checked against the map.
	 */
	protected static PanoConfig getConfig(double lng, double lat, String year)
	{
		PanoConfig config;
		Map<String, int[]> years = new HashMap<>();
		if (isInsideCity(lng, lat, CityConstants.TEHRAN))
		{
			years.put("1392", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25});
			years.put("1394", new int[] {201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225});
			config = new PanoConfig(
					"http://city-a.example/GisProxy_/PanoService/",
					"http://city-a.example/PanoServer2/",
					years,
					year == null ? "1392" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.MASHHAD))
		{
			years.put("1392", new int[] {661});
			years.put("1391", new int[] {1990});
			years.put("1390", new int[] {4});
			config = new PanoConfig(
					"http://city-b.example:8104/PanoService/",
					"http://city-b.example:8105/",
					years,
					year == null ? "1392" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.QAZVIN))
		{
			years.put("1392", new int[] {1, 2, 3});
			config = new PanoConfig(
					"http://203.0.113.10/GisProxy/PanoService/",
					"http://203.0.113.10/PanoServer2/",
					years,
					year == null ? "1392" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.Yasouj))
		{
			years.put("1393", new int[] {1});
			config = new PanoConfig(
					"http://203.0.113.11/gisproxy/panoservice/",
					"http://203.0.113.11/PanoServer2/",
					years,
					year == null ? "1393" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.ESFAHAN))
		{
			years.put("1394", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});
			config = new PanoConfig(
					"http://city-c.example/GisProxy/PanoService/",
					"http://city-c.example/PanoServer2/",
					years,
					year == null ? "1394" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.Shahrood))
		{
			years.put("1394", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});
			config = new PanoConfig(
					"http://city-d.example/GisProxy/panoservice/",
					"http://city-d.example/panoserver2/",
					years,
					year == null ? "1394" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.Qom))
		{
			years.put("1394", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});
			config = new PanoConfig(
					"http://city-e.example/GisProxy/PanoService/",
					"http://city-e.example/PanoServer/",
					years,
					year == null ? "1394" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.YAZD))
		{
			years.put("1394", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});
			config = new PanoConfig(
					"http://203.0.113.12:8080/gisproxy/panoservice/",
					"http://203.0.113.12:8080/PanoServer2/",
					years,
					year == null ? "1394" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.Kashan))
		{
			years.put("1394", new int[] {1, 2, 3, 4, 5, 6});
			config = new PanoConfig(
					"http://city-f.example/GisProxy/PanoService/",
					"http://city-f.example/Panoserver/",
					years,
					year == null ? "1394" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.Ramsar))
		{
			years.put("1396", new int[] {101, 102});
			years.put("1392", new int[] {1});
			config = new PanoConfig(
					"http://city-g.example:1014/GisProxy/PanoService/",
					"http://city-g.example:1014/panoserver2/",
					years,
					year == null ? "1396" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.Khoramabad))
		{
			years.put("1395", new int[] {1, 2, 3});
			config = new PanoConfig(
					"http://city-h.example/GisProxy/PanoService/",
					"http://city-h.example/PanoServer2/",
					years,
					year == null ? "1395" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.Tabriz))
		{
			years.put("1393", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
			config = new PanoConfig(
					"http://city-i.example/GisProxy/PanoService/",
					"http://city-i.example/PanoServer2/",
					years,
					year == null ? "1393" : year);
		}
		else if (isInsideCity(lng, lat, CityConstants.Dogonbadan))
		{
			years.put("1396", new int[] {1, 2});
			config = new PanoConfig(
					"http://city-j.example/GisProxy/PanoService/",
					"http://city-j.example/Panoserver2/",
					years,
					year == null ? "1396" : year);
		}
		else
		{
			// Outside every area there is no server, so callers must handle a null result.
			config = null;
		}
		return config;
	}

	/**
	 * rect is read as {top, left, bottom, right}, meaning {max lat, min lng, min lat, max lng}.
	 * Bounds are inclusive, so a point on an edge counts as inside.
	 */
	public static boolean isInsideCity(double lng, double lat, double[] rect)
	{
		int top = 0;
		int left = 1;
		int bottom = 2;
		int right = 3;
		return lat <= rect[top] && lng >= rect[left] && lat >= rect[bottom] && lng <= rect[right];
	}

	/**
	 * Returns false only while recycling or when drawing fails, including out of memory. If the
	 * tile or canvas is null nothing is drawn, yet the result is still true.
	 */
	public boolean draw(Bitmap tile, int x, int y, int z)
	{
		if (isRecycling)
		{
			return false;
		}
		try
		{
			if (tile != null && bitmap != null)
			{
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setDither(true);
				Canvas canvas = new Canvas(bitmap);
				Rect rectSrc = new Rect(0, 0, tile.getWidth(), tile.getHeight());
				// z == -1 is the caller's marker for stretching the image over the whole canvas,
				// which initialize uses to upscale the 256x128 preview; otherwise the tile goes
				// into its zoom slot.
				Rect rectDst = z == -1 ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : getTileRect(x, y, z);
				canvas.drawBitmap(tile, rectSrc, rectDst, paint);
				if (pano != null)
				{
					// The whole canvas is resent after every tile, so the viewer always shows the
					// composite of all tiles so far.
					pano.setImage(new PLImage(bitmap, false));
				}
			}
		}
		catch (Exception | OutOfMemoryError e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Clears isRecycling before drawing because draw refuses to paint while the flag is set. true
	 * shows only the preview and leaves bitmap untouched. false allocates a fresh canvas seeded
	 * with the stretched preview, and that canvas replaces any previous one without recycling it.
	 */
	public void initialize(boolean preview)
	{
		isRecycling = false;
		zoomTilesReceived = 0;
		try
		{
			if (preview)
			{
				if (this.preview != null && pano != null)
				{
					pano.setImage(new PLImage(this.preview, false));
				}
			}
			else
			{
				bitmap = Bitmap.createBitmap(CANVAS_WIDTH, CANVAS_HEIGHT, Bitmap.Config.ARGB_8888);
				draw(this.preview, 0, 0, -1);
			}
		}
		catch (Exception | OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

	@SuppressLint("StaticFieldLeak")
	public void loadPreview()
	{
		// With no data there is no image id to request, so nothing is loaded.
		if (data == null)
		{
			return;
		}
		AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... voids)
			{
				try
				{
					String urlPreview = config.panoServer + "PanoSphereProvider.ashx?cd=" + data.imageId + "&preview=true";
					URL url = new URL(urlPreview);
					URLConnection connection = url.openConnection();
					InputStream in = connection.getInputStream();
					Bitmap bmpSource = BitmapFactory.decodeStream(in);
					// Forces the preview to 256x128 whatever its source size, and then frees the
					// decoded source.
					preview = Bitmap.createScaledBitmap(bmpSource, PREVIEW_WIDTH, PREVIEW_HEIGHT, true);
					bmpSource.recycle();
					// Runs inside doInBackground, so the viewer image is set and onPreviewLoaded
					// is called on the AsyncTask worker thread, not the main thread.
					initialize(true);
					logger.debug("preview " + data.lng + " " + data.lat);
					if (callbacks != null)
					{
						callbacks.onPreviewLoaded(Panorama.this);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				return null;
			}
		};
		downloadTask.execute();
	}

	/**
	 * With all, the textures, viewer and preview are released, which leaves pano null so this
	 * object cannot show anything again. Without all, the viewer reverts to the preview. That call
	 * to initialize(true) clears isRecycling again, so later draw calls are not refused but do
	 * nothing while bitmap is null. Both paths free the full canvas.
	 */
	public void recycle(boolean all)
	{
		isRecycling = true;
		if (all)
		{
			if (pano != null)
			{
				for (int i = 0; i < pano.texturesLength(); i++)
				{
					PLITexture texture = pano.getTexture(i);
					if (texture != null)
					{
						texture.recycle();
					}
				}
			}
			pano = null;
			if (preview != null)
			{
				preview.recycle();
			}
			preview = null;
		}
		else
		{
			initialize(true);
		}
		if (bitmap != null)
		{
			bitmap.recycle();
		}
		bitmap = null;
	}
}
