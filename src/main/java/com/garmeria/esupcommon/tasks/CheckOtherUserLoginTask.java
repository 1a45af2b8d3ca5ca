/*
 * Asks the security service, off the main thread, which user is logged in under a given user name
 * and session id, then hands the decoded User to a callback. doInBackground calls the static
 * getUser, which posts the JSON parameters with the cookie and returns the nested User object, or
 * null on any error. The callback then runs on the main thread with that User or null.
 */
package com.garmeria.esupcommon.tasks;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.User;

import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class CheckOtherUserLoginTask extends AsyncTask<Void, Void, User> {
    private Cookie cookie;
    private UUID sessionId;
    private String username;
    private Callback callback;

    public interface Callback {
        void onResult(User user);
    }

    public CheckOtherUserLoginTask(Cookie cookie, UUID sessionId, String username, Callback callback) {
        this.cookie = cookie;
        this.sessionId = sessionId;
        this.username = username;
        this.callback = callback;
    }

    @Override
    protected User doInBackground(Void... voids) {
        JSONObject jUser = getUser(this.cookie, this.sessionId, this.username);
        if (jUser != null) {
            Gson gson = GsonUtil.createGson();
            return gson.fromJson(jUser.toString(), User.class);
        }
        return null;
    }

    @Override
    protected void onPostExecute(User user) {
        super.onPostExecute(user);

        if (this.callback != null)
            this.callback.onResult(user);
    }

    /**
     * A cancelled task still reports to the callback, passing whatever doInBackground produced,
     * which may be null.
     */
    @Override
    protected void onCancelled(User user) {
        super.onCancelled(user);
        if (this.callback != null)
            this.callback.onResult(user);
    }

    // Static methods
    @Nullable
    public static JSONObject getUser(Cookie cookie, UUID sessionId, String username) {
        try {
            JSONObject p = new JSONObject();
            p.put("pUserName", username);
            p.put("pSessionID", sessionId);

            String url = EsupFactory.getConfigString("setting.root.security") + "CheckOtherUserLogin";
            Log.d("CheckOtherUserLoginTask", url);

            String response = HttpUtil.post(url, p.toString(), cookie);

            // The reply must be a JSON object holding a User object; a missing key or a body that
            // cannot be parsed throws, and the method returns null.
            return new JSONObject(response).getJSONObject("User");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
