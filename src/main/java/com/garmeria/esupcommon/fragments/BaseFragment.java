/*
 * Base fragment that receives a session cookie, a user and a permission list as string arguments
 * and restores them into protected fields in onCreate. It can pack the same three values into an
 * Intent for starting an activity. When no arguments were set, the fields keep their starting
 * values: null, null and an empty list.
 */
package com.garmeria.esupcommon.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class BaseFragment extends Fragment {

    /**
     * Argument keys read in onCreate. All three values are strings, with the user and permissions
     * as JSON.
     */
    public static final String ARG_COOKIE = "arg.cookie";
    public static final String ARG_USER = "arg.user";
    public static final String ARG_PERMISSIONS = "arg.permissions";

    protected Cookie cookie;
    protected User user;
    protected List<Permission> permissions;

    public BaseFragment() {
        permissions = new ArrayList<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            cookie = HttpUtil.deserializeCookie(args.getString(ARG_COOKIE));
            user = GsonUtil.createGson().fromJson(args.getString(ARG_USER), User.class);
            // Overwrites the constructor's empty list. Gson returns null for a null string, so a
            // missing key leaves permissions null.
            permissions = GsonUtil.createGson().fromJson(args.getString(ARG_PERMISSIONS), new TypeToken<List<Permission>>() {}.getType());
        }
    }

    /**
     * Uses extra keys that differ from the ARG_ constants, and passes the user through
     * Utils.compactUserInstance instead of plain JSON.
     */
    protected Intent getBaseActivityIntent(Class baseActivityClass) {
        Intent result = new Intent(getContext(), baseActivityClass);
        result.putExtra("com.garmeria.esup.EXTRA_COOKIE", HttpUtil.serializeCookie(cookie));
        result.putExtra("com.garmeria.esup.EXTRA_USER", Utils.compactUserInstance(user));
        result.putExtra("com.garmeria.esup.EXTRA_PERMISSIONS", GsonUtil.createGson().toJson(permissions));
        return result;
    }

}
