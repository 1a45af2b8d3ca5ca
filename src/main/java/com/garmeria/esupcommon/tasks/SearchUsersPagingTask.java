/*
 * Searches users one page at a time by posting a UserModel filter with a page index and page size
 * to the SearchUsersPaging endpoint. The static search overloads run the request on the calling
 * thread and can be called directly. The task form runs the paged search in the background and
 * passes the list to its callback after completion or cancellation. The single-user overloads are
 * built on the paged one.
 */
package com.garmeria.esupcommon.tasks;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.UserModel;

import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUsersPagingTask extends AsyncTask<Void, Void, List<User>> {
    private Cookie cookie;
    private Callback callback;
    private UserModel userModel;
    private int page;
    private int pageSize;

    public interface Callback {
        void onResult(List<User> users);
    }

    public SearchUsersPagingTask(Cookie cookie, Callback callback, UserModel userModel, int page, int pageSize) {
        this.cookie = cookie;
        this.callback = callback;
        this.userModel = userModel;
        this.page = page;
        this.pageSize = pageSize;
    }

    /**
     * Returns the decoded UserList array, or null when the response is empty, the field is missing
     * or not an array, or anything throws.
     */
    @Nullable
    public static List<User> search(Cookie cookie, UserModel userModel, int page, int pageSize) {
        String url = EsupFactory.getConfigString("setting.root.security") + "SearchUsersPaging";
        Log.d("SearchUsersPagingTask", url);
        try {
            JSONObject data = new JSONObject();
            data.put("pUser", new JSONObject(GsonUtil.createGson().toJson(userModel)));
            data.put("PageIndex", page);
            data.put("PageSize", pageSize);
            String response = HttpUtil.post(url, data.toString(), cookie);
            if (!TextUtils.isEmpty(response)) {
                // Unlike the other endpoints here, the list is read from UserList rather than from
                // a field named after the method.
                JSONArray array = new JSONObject(response).optJSONArray("UserList");
                if (array != null) {
                    return GsonUtil.createGson().fromJson(array.toString(), new TypeToken<List<User>>() {
                    }.getType());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Requests page 0 with size 1 and returns its first user, or null when nothing came back. A
     * filter matching five users yields only the first one the server returns.
     */
    @Nullable
    public static User search(Cookie cookie, UserModel userModel) {
        List<User> users = search(cookie, userModel, 0, 1);
        if (users != null && users.size() > 0) {
            return users.get(0);
        }
        return null;
    }

    /**
     * Builds a filter with only the GUID set and delegates to the single-user search.
     */
    @Nullable
    public static User search(Cookie cookie, UUID id) {
        UserModel model = new UserModel();
        model.setGUID(id);
        return search(cookie, model);
    }

    @Override
    protected List<User> doInBackground(Void... params) {
        return search(cookie, userModel, page, pageSize);
    }

    @Override
    protected void onPostExecute(List<User> result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    protected void onCancelled(List<User> result) {
        super.onCancelled(result);
        // Cancellation still reports the possibly null list, so the callback hears back on either
        // path.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
