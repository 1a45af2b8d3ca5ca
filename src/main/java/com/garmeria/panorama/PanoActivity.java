package com.garmeria.panorama;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeria.Criterion.R;
import com.garmeria.common.AppUtil;
import com.garmeria.pano.PanoDataTask;
import com.panoramagl.PLView;
import com.panoramagl.hotspots.PLHotspot;

import java.util.Locale;
import java.util.TreeSet;

/**
 * The panorama viewer started by the map with a point (EXTRA_LNG, EXTRA_LAT) and an optional
 * layer set (EXTRA_LAYER_SET, a survey year of the city). It finds the panorama nearest the point,
 * shows its preview on the sphere, then draws the zoom tiles over it, and offers the panoramas
 * just ahead and behind as hotspots. Choosing another year returns it to the map, which opens the
 * viewer again with that layer set.
 */
public class PanoActivity extends Activity implements Panorama.Callbacks, TileTask.Callbacks
{
	private static final String TAG = "PanoActivity";
	public static final String EXTRA_LNG = "com.garmeria.panorama.EXTRA_LNG";
	public static final String EXTRA_LAT = "com.garmeria.panorama.EXTRA_LAT";
	public static final String EXTRA_LAYER_SET = "com.garmeria.panorama.EXTRA_LAYER_SET";
	/** Tiles are loaded at this level: 4 columns by 2 rows of 512x512 on the canvas. */
	public static final int TILE_ZOOM = 2;
	/**
	 * Neighbours are looked up this far ahead (north, where the middle of the image faces, since
	 * the lookup gives no heading) and behind, in degrees of latitude (about 15 m).
	 */
	public static final double NEIGHBOUR_STEP = 0.000135;
	private static final long HOTSPOT_F = 1;
	private static final long HOTSPOT_B = 2;

	protected Panorama current;
	protected PLView view;
	protected ProgressBar progress;
	protected TextView point;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PanoConfig.proxy = AppUtil.getConfig(this, "setting.pano.proxy");
		setContentView(R.layout.activity_pano);
		view = findViewById(R.id.pano_view);
		progress = findViewById(R.id.pano_progress);
		point = findViewById(R.id.pano_point);
		double lng = getIntent().getDoubleExtra(EXTRA_LNG, 0);
		double lat = getIntent().getDoubleExtra(EXTRA_LAT, 0);
		final Panorama pano = new Panorama(this, lng, lat, getIntent().getStringExtra(EXTRA_LAYER_SET));
		if (pano.config == null)
		{
			// No city's panorama servers cover the point.
			Toast.makeText(this, R.string.pano_outside_cities, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		current = pano;
		showPoint(lng, lat);
		showYears(pano.config);
		view.setOnHotspotClickListener(new PLView.OnHotspotClickListener()
		{
			@Override
			public void onHotspotClick(PLView plView, PLHotspot hotspot)
			{
				if (current != null && hotspot == current.hotspotF)
				{
					moveTo(current.panoF);
				}
				else if (current != null && hotspot == current.hotspotB)
				{
					moveTo(current.panoB);
				}
			}
		});
		lookUp(pano, lng, lat, new Runnable()
		{
			@Override
			public void run()
			{
				if (pano.data == null)
				{
					onError(true, getString(R.string.pano_not_found));
				}
				else
				{
					show(pano);
				}
			}
		});
	}

	protected void showPoint(double lng, double lat)
	{
		point.setText(String.format(Locale.US, "%.6f, %.6f", lng, lat));
	}

	/**
	 * One button per survey year of the city; another year than the one shown goes back to the
	 * map with it as the layer set.
	 */
	protected void showYears(PanoConfig config)
	{
		LinearLayout years = findViewById(R.id.pano_years);
		for (final String year : new TreeSet<>(config.years.keySet()))
		{
			Button button = new Button(this);
			button.setText(year);
			button.setEnabled(!year.equals(config.year));
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent data = new Intent();
					data.putExtra(EXTRA_LNG, current.data != null ? current.data.lng : getIntent().getDoubleExtra(EXTRA_LNG, 0));
					data.putExtra(EXTRA_LAT, current.data != null ? current.data.lat : getIntent().getDoubleExtra(EXTRA_LAT, 0));
					data.putExtra(EXTRA_LAYER_SET, year);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			years.addView(button);
		}
	}

	/**
	 * Finds the panorama of pano's year nearest the point and sets it as pano.data (left null when
	 * there is none), then runs done on the UI thread.
	 */
	protected void lookUp(final Panorama pano, double lng, double lat, final Runnable done)
	{
		new PanoDataTask(pano.config.panoServiceUrl, pano.config.years.get(pano.config.year), lat, lng, new PanoDataTask.Callbacks()
		{
			@Override
			public void OnCompleted(com.garmeria.pano.PanoData found)
			{
				if (found != null && found.getFeature() != null)
				{
					pano.data = new PanoData(found.getFeature().getCd(), found.getFeature().getLng(), found.getFeature().getLat());
				}
				if (!isFinishing())
				{
					done.run();
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected void show(Panorama pano)
	{
		current = pano;
		progress.setVisibility(View.VISIBLE);
		showPoint(pano.data.lng, pano.data.lat);
		view.setPanorama(pano.pano);
		pano.loadPreview();
		pano.panoF = findNeighbour(pano, NEIGHBOUR_STEP);
		pano.panoB = findNeighbour(pano, -NEIGHBOUR_STEP);
	}

	/**
	 * A neighbour in another city or without a panorama of its own gets no hotspot.
	 */
	protected Panorama findNeighbour(final Panorama pano, double step)
	{
		final boolean forward = step > 0;
		final Panorama neighbour = new Panorama(this, pano.data.lng, pano.data.lat + step, pano.config.year);
		if (neighbour.config == null)
		{
			return null;
		}
		lookUp(neighbour, pano.data.lng, pano.data.lat + step, new Runnable()
		{
			@Override
			public void run()
			{
				if (pano != current || neighbour.data == null || neighbour.data.imageId.equals(pano.data.imageId))
				{
					return;
				}
				PLHotspot hotspot = new PLHotspot(forward ? HOTSPOT_F : HOTSPOT_B, 0, forward ? 0 : 180);
				if (forward)
				{
					pano.hotspotF = hotspot;
				}
				else
				{
					pano.hotspotB = hotspot;
				}
				pano.pano.addHotspot(hotspot);
				view.invalidate();
			}
		});
		return neighbour;
	}

	protected void moveTo(Panorama next)
	{
		Panorama old = current;
		Panorama other = next == old.panoF ? old.panoB : old.panoF;
		old.recycle(true);
		if (other != null)
		{
			other.recycle(true);
		}
		show(next);
	}

	/**
	 * Runs on the preview's background thread: the canvas and the tiles are started from the UI
	 * thread.
	 */
	@Override
	public void onPreviewLoaded(final Panorama pano)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (pano != current || isFinishing())
				{
					return;
				}
				pano.initialize(false);
				view.invalidate();
				int columns = (int) Math.pow(2, TILE_ZOOM);
				int rows = (int) Math.pow(2, TILE_ZOOM - 1);
				for (int x = 0; x < columns; x++)
				{
					for (int y = 0; y < rows; y++)
					{
						new TileTask(pano, PanoActivity.this, x, y, TILE_ZOOM).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		});
	}

	@Override
	public void onTileReceived(Panorama pano, int x, int y, int z, Bitmap tile)
	{
		if (pano == current)
		{
			pano.draw(tile, x, y, z);
			pano.zoomTilesReceived++;
			if (pano.zoomTilesReceived == Math.pow(2, z) * Math.pow(2, z - 1))
			{
				progress.setVisibility(View.GONE);
			}
			view.invalidate();
		}
		if (tile != null)
		{
			tile.recycle();
		}
	}

	/**
	 * A tile that fails is only logged (the preview stays in its place); a fatal error ends the
	 * viewer with its message.
	 */
	@Override
	public void onError(final boolean fatal, final String message)
	{
		Log.w(TAG, message);
		if (fatal)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(PanoActivity.this, message, Toast.LENGTH_LONG).show();
					finish();
				}
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (current != null)
		{
			for (Panorama pano : new Panorama[] {current.panoF, current.panoB, current})
			{
				if (pano != null)
				{
					pano.recycle(true);
				}
			}
			current = null;
		}
	}
}
