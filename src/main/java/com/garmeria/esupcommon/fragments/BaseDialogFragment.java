/*
 * Restores session state from the fragment arguments in onCreate. The cookie comes back through
 * HttpUtil, and the user and the permission list through the shared Gson. Without arguments the
 * fields keep their defaults: a null cookie and user, and the empty permissions list from the
 * constructor.
 */
package com.garmeria.esupcommon.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.google.gson.reflect.TypeToken;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * The dialog form of BaseFragment: reads the same session arguments (cookie, user, permissions).
 */
public class BaseDialogFragment extends DialogFragment {

    protected Cookie cookie;
    protected User user;
    protected List<Permission> permissions;

    public BaseDialogFragment() {
        permissions = new ArrayList<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            cookie = HttpUtil.deserializeCookie(args.getString(BaseFragment.ARG_COOKIE));
            user = GsonUtil.createGson().fromJson(args.getString(BaseFragment.ARG_USER), User.class);
            // When the permissions string is missing, fromJson returns null and replaces the empty
            // list, so permissions can be null after this line.
            permissions = GsonUtil.createGson().fromJson(args.getString(BaseFragment.ARG_PERMISSIONS), new TypeToken<List<Permission>>() {}.getType());
        }
    }

}
