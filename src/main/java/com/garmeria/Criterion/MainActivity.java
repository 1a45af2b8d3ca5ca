package com.garmeria.Criterion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.safaresource.SafaResourceController;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.ResourceUtils;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.esupcommon.tasks.CheckOtherUserLoginTask;
import com.garmeria.esupcommon.tasks.GetConfigsTask;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

import com.garmeria.views.NosaziCodeView;

public class MainActivity extends FragmentActivity {
    Cookie cookie;
    User user;
    List<Permission> permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((NosaziCodeView) findViewById(R.id.nosaziCode)).setNosaziListener(new NosaziCodeView.NosaziListener() {
            @Override
            public void OnSearch(String nosaziCode) {
                startActivity(new Intent(MainActivity.this, citizenship.class).putExtra("mapcode", nosaziCode));
            }
        });
        startSession();
    }

    /** The server config (its id picked once from GetConfigsTask's list), then sign-in with the public user. */
    void startSession() {
        String configId = EsupFactory.getConfigId(this);
        if (configId != null) {
            loadConfig(configId);
            return;
        }
        new GetConfigsTask(this, false) {
            @Override
            protected void onResult(String ids) {
                try {
                    JSONArray list = new JSONObject(ids).getJSONArray("GetConfigsResult");
                    final String[] items = new String[list.length()];
                    for (int i = 0; i < items.length; i++)
                        items[i] = list.getString(i);
                    new AlertDialog.Builder(MainActivity.this).setTitle("انتخاب تنظیمات").setCancelable(false)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EsupFactory.setConfigId(MainActivity.this, items[which]);
                                    loadConfig(items[which]);
                                }
                            }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "خطا در دریافت تنظیمات", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    void loadConfig(String configId) {
        EsupFactory.getConfig(this, configId, new EsupFactory.GetConfigCallback() {
            @Override
            public void onComplete() {
                signIn(AppUtil.getConfig(MainActivity.this, Constants.SETTING_PUBLIC_USERNAME),
                        AppUtil.getConfig(MainActivity.this, Constants.SETTING_PUBLIC_PASSWORD));
            }
        }, false);
    }

    /** The user from CheckOtherUserLogin (which starts the session), then the permissions under setting.resources. */
    public void signIn(final String userName, final String password) {
        new CheckOtherUserLoginTask(null, UUID.randomUUID(), userName, new CheckOtherUserLoginTask.Callback() {
            @Override
            public void onResult(final User result) {
                if (result == null) {
                    Toast.makeText(MainActivity.this, "خطا در ورود کاربر", Toast.LENGTH_SHORT).show();
                    return;
                }
                final Cookie session = HttpUtil.getCookie();
                final String security = EsupFactory.getConfigString(Constants.SETTING_ROOT_SECURITY);
                new AsyncTask<Void, Void, List<Permission>>() {
                    @Override
                    protected List<Permission> doInBackground(Void... params) {
                        try {
                            String key = UUID.randomUUID().toString();
                            JSONObject signature = new SafaResourceController(userName, password, key, security, session)
                                    .getSignature(userName, password, key);
                            return ResourceUtils.getUserResourcePermissionsWithParent(security, signature, session,
                                    result.getGUID().toString(), UUID.fromString(EsupFactory.getConfigString(Constants.SETTING_RESOURCES)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(List<Permission> granted) {
                        cookie = session;
                        user = result;
                        permissions = granted;
                    }
                }.execute();
            }
        }).execute();
    }

    /** BaseFragment's arguments: the session's cookie, user and permissions. */
    public Bundle getBaseArguments() {
        Bundle args = new Bundle();
        args.putString(BaseFragment.ARG_COOKIE, HttpUtil.serializeCookie(cookie));
        args.putString(BaseFragment.ARG_USER, user == null ? null : Utils.compactUserInstance(user));
        args.putString(BaseFragment.ARG_PERMISSIONS, GsonUtil.createGson().toJson(permissions));
        return args;
    }
}
