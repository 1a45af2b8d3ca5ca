/*
 * Shared base for the map service tasks. It stores the cookie, user, permissions and callback that
 * subclasses use in doInBackground, and it reports the result through the callback.
 */
package com.garmeria.map.task;

import android.os.AsyncTask;

import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import java.util.List;

import org.apache.http.cookie.Cookie;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public interface Callbacks<Result> {
        /**
         * totalResult is -1 when the task has no total; ESearchTask passes the server's count
         * instead.
         */
        void onComplete(Result result, int totalResult);
    }

    public static final int pageSize = 20;

    protected Cookie cookie;
    protected User user;
    protected List<Permission> permissions;
    protected Callbacks<Result> callbacks;

    public BaseAsyncTask(Cookie cookie, User user, List<Permission> permissions, Callbacks<Result> callbacks) {
        this.cookie = cookie;
        this.user = user;
        this.permissions = permissions;
        this.callbacks = callbacks;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (callbacks != null)
            callbacks.onComplete(result, -1);
    }

    @Override
    protected void onCancelled(Result result) {
        // Cancellation reports too, with whatever result AsyncTask passes, so a caller waiting on
        // onComplete is called in either case.
        if(callbacks != null)
            callbacks.onComplete(result, -1);
    }

}
