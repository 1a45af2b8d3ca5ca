/*
 * Downloads one panorama tile at (x, y, z) on an AsyncTask worker thread and then hands it to the
 * callbacks on the main thread. It builds the request URL from the panorama's config and data, so
 * both must be non-null before execute. A failed download is reported through onError from the
 * worker thread, and onTileReceived still follows with a null bitmap.
 */
package com.garmeria.panorama;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileTask extends AsyncTask<Void, Void, Bitmap>
{
	private static final Logger logger = LoggerFactory.getLogger(TileTask.class);

	public static interface Callbacks
	{
		void onTileReceived(Panorama pano, int x, int y, int z, Bitmap tile);

		void onError(boolean fatal, String message);
	}

	private Panorama pano;
	private Callbacks callbacks;
	private int x;
	private int y;
	private int z;

	public TileTask(Panorama pano, Callbacks callbacks, int x, int y, int z)
	{
		this.pano = pano;
		this.callbacks = callbacks;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	protected Bitmap doInBackground(Void... voids)
	{
		logger.debug("TileStart " + x + " " + y + " " + z);
		String url = pano.config.panoServer + "PanoSphereProvider.ashx?cd=" + pano.data.imageId + "&x=" + x + "&y=" + y + "&z=" + z;
		InputStream in = null;
		Bitmap bitmap = null;
		try
		{
			URL urlObj = new URL(url);
			URLConnection connection = urlObj.openConnection();
			// Timeouts are in milliseconds, 10 s to connect and 20 s to read, so a stalled server
			// ends as a null tile.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			in = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			logger.debug("TileEnd " + x + " " + y + " " + z);
		}
		catch (Exception | OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (bitmap == null)
		{
			callbacks.onError(false, String.format(Locale.US, "TileError %d %d %d", x, y, z));
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result)
	{
		// result may be null, so receivers must pass it to Panorama.draw, which ignores a null
		// tile, or check it themselves.
		callbacks.onTileReceived(pano, x, y, z, result);
	}
}
