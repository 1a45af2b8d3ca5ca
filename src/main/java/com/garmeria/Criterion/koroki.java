/*
 * Downloads a PNG named after citizenship.mapCode from a configured address and shows it in an
 * ImageView. onCreate builds the URL and starts GetKorokiTask. Its background step calls
 * getBitmapFromURL, and its onPostExecute puts the result into the view on the UI thread.
 */
package com.garmeria.Criterion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garmeria.common.AppUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class koroki extends Activity {
    ImageView imgView;
    String url;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.koroki);
        imgView = (ImageView) findViewById(R.id.imgView_koroki);
        // The configured address is joined directly to the map code, so it must end where the file
        // name begins.
        url = AppUtil.getConfig(this, "setting.mashhad.address") + citizenship.mapCode + ".png";
        new GetKorokiTask(url, imgView).execute("");

    }

    /**
     * Returns null when the connection fails or BitmapFactory cannot decode the stream; an opened
     * connection is disconnected in finally.
     */
    public Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
/**
 * A non-static inner class, so doInBackground can call the enclosing activity's getBitmapFromURL.
 * The argument passed to execute is ignored in favour of the url given to the constructor.
 */
public class GetKorokiTask extends AsyncTask<String,String,Bitmap> {

        String url;
        ImageView imgView;


    public GetKorokiTask(String url, ImageView imgView) {
        this.url = url;
        this.imgView = imgView;

    }

    @Override
        protected Bitmap doInBackground(String... f_url) {


            return getBitmapFromURL(url);
        }

        /**
         * Shows the downloaded image.
         **/
        @Override
        protected void onPostExecute(Bitmap bitmap) {
           // After a failed download the null bitmap clears the image, and the view is made
           // visible either way.
           imgView.setImageBitmap(bitmap);
            imgView.setVisibility(View.VISIBLE);

        }

    }
}
