/*
 * A base for server tasks. While the task runs it shows a non-cancelable progress dialog with the
 * subclass's message; afterwards it dismisses the dialog, shows the subclass's error text as a
 * toast when the result is null, and passes the result, null included, to OnResult on the main
 * thread. Subclasses supply the work and the message texts and use the stored cookie for their
 * requests.
 */
package com.garmeria.esupcommon.tasks;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.apache.http.cookie.Cookie;

public abstract class EsupBaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected Cookie cookie;
    @SuppressLint("StaticFieldLeak")
    protected Context context;
    private ProgressDialog progressDialog;

    protected abstract String getMessage();
    protected abstract String getErrorMessage();
    protected abstract void OnResult(Result result);


    protected EsupBaseAsyncTask(Context context, Cookie cookie) {
        this.context = context;
        this.cookie = cookie;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getMessage());
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {

        progressDialog.dismiss();

        if (result == null) {
            Toast.makeText(context, getErrorMessage(), Toast.LENGTH_SHORT).show();
        }

        OnResult(result);
    }
}
