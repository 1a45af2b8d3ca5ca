/*
 * Opens an HTTP connection to the url on a background thread and decodes the body with
 * BitmapFactory only on status 200. It hands the bitmap, or null, to the callback on the UI
 * thread.
 */
package com.garmeria.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image. The callback gets null when the download or the decoding fails.
 */
public class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {

    public interface Callbacks {
        void OnCompleted(Bitmap bitmap);
    }

    protected String url;
    protected Callbacks callbacks;

    public BitmapLoaderTask(String url, Callbacks callbacks) {
        this.url = url;
        this.callbacks = callbacks;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            Log.d("BitmapLoaderTask", url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any other status returns null without reading the body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream stream = connection.getInputStream();
                // decodeStream itself returns null for data it cannot decode, and that null
                // reaches the callback the same way as a failed download.
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The callback is optional; with none, the bitmap is dropped.
        if (callbacks != null)
            callbacks.OnCompleted(bitmap);
    }
}
