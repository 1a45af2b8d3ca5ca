/*
 * Launcher screen with a map-code search box, a map button and a messages button; each searched
 * code is saved and then opened in the citizenship screen. At start it picks a server
 * configuration, asking once and then reusing the stored choice, loads it, and signs in with the
 * configured public account. The user's permissions are fetched in the background, and only then
 * are cookie, user and permissions stored together, the map button enabled and location reporting
 * started. Those three fields are what getBaseArguments hands to MapFragment and MessagesFragment,
 * and openMessages does nothing until a user is set.
 */
package com.garmeria.Criterion;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.garmeria.Criterion.DataBase.CitizenshipDbHelper;
import com.garmeria.common.AppUtil;
import com.garmeria.common.ApplicationUpdateTask;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.safaresource.SafaResourceController;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.ResourceUtils;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.esupcommon.fragments.MessagesFragment;
import com.garmeria.esupcommon.tasks.CheckOtherUserLoginTask;
import com.garmeria.esupcommon.tasks.GetConfigsTask;
import com.garmeria.esupcommon.tasks.SaveLocationTask;
import com.garmeria.esupcommon.services.LocationService;
import com.garmeria.map.fragment.MapFragment;
import com.garmeria.map.fragment.TrackingFragment;
import com.garmeria.views.NosaziCodeView;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;

import java.util.List;
import java.util.UUID;

/**
 * Also receives item clicks from FeaturesFragment through its Callbacks interface.
 */
public class MainActivity extends FragmentActivity implements FeaturesFragment.Callbacks {
    /**
     * All three are assigned together in onPostExecute after sign-in and stay null until then;
     * permissions also stays null when fetching them failed.
     */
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
                // The code is saved with itself as its name first; a code already saved keeps its
                // stored name because the insert skips duplicates.
                new CitizenshipDbHelper(MainActivity.this).insertFeature(new Feature(nosaziCode, nosaziCode));
                openCitizenship(nosaziCode);
            }
        });
        // The repository URL, file and app name for the update check all come from AppUtil's
        // config.
        new ApplicationUpdateTask(this, AppUtil.getConfig(this, ApplicationUpdateTask.SETTING_UPDATE_REPOSITORYURL),
                AppUtil.getConfig(this, ApplicationUpdateTask.SETTING_UPDATE_REPOSITORYFILE),
                AppUtil.getConfig(this, ApplicationUpdateTask.SETTING_UPDATE_APP_NAME)).execute();
        findViewById(R.id.map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMap();
            }
        });
        // Sign-in finishes later and asynchronously; the messages click set up next is covered by
        // the null-user check in openMessages.
        startSession();
        findViewById(R.id.messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMessages();
            }
        });
    }

    /** esupcommon's messages screen over the launcher, with the session as its arguments (once signed in). */
    void openMessages() {
        if (user == null)
            return;
        MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(getBaseArguments());
        // Replaces the whole content view and goes on the back stack, so Back returns to the
        // launcher.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    /** The server config (its id picked once from GetConfigsTask's list), then sign-in with the public user. */
    void startSession() {
        // A config id stored by an earlier run skips both the server list and the picker dialog.
        String configId = EsupFactory.getConfigId(this);
        if (configId != null) {
            loadConfig(configId);
            return;
        }
        new GetConfigsTask(this, false) {
            @Override
            protected void onResult(String ids) {
                try {
                    // The reply must be an object whose GetConfigsResult array holds the ids as
                    // strings; any parse failure goes to the catch, shows an error toast and
                    // leaves the session unstarted.
                    JSONArray list = new JSONObject(ids).getJSONArray("GetConfigsResult");
                    final String[] items = new String[list.length()];
                    for (int i = 0; i < items.length; i++)
                        items[i] = list.getString(i);
                    // The dialog cannot be cancelled, so a choice is required; it is stored
                    // through setConfigId before loading, so the next start takes the stored-id
                    // path.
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
                // Sign-in starts only once the config has arrived, because the public username and
                // password are read from it.
                signIn(AppUtil.getConfig(MainActivity.this, Constants.SETTING_PUBLIC_USERNAME),
                        AppUtil.getConfig(MainActivity.this, Constants.SETTING_PUBLIC_PASSWORD));
            }
        }, false);
    }

    /** The user from CheckOtherUserLogin (which starts the session), then the permissions under setting.resources. */
    public void signIn(final String userName, final String password) {
        // A fresh random UUID goes with each attempt; a null user means the check failed, and the
        // method stops after a toast with the session fields untouched.
        new CheckOtherUserLoginTask(null, UUID.randomUUID(), userName, new CheckOtherUserLoginTask.Callback() {
            @Override
            public void onResult(final User result) {
                if (result == null) {
                    Toast.makeText(MainActivity.this, "خطا در ورود کاربر", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The cookie and security setting are read on the main thread before the
                // background task starts, so the worker uses the values present at login.
                final Cookie session = HttpUtil.getCookie();
                final String security = EsupFactory.getConfigString(Constants.SETTING_ROOT_SECURITY);
                new AsyncTask<Void, Void, List<Permission>>() {
                    @Override
                    protected List<Permission> doInBackground(Void... params) {
                        try {
                            // A new random key for each request goes to SafaResourceController
                            // both in its constructor and to getSignature; the signature that
                            // comes back is passed to the permission query.
                            String key = UUID.randomUUID().toString();
                            JSONObject signature = new SafaResourceController(userName, password, key, security, session)
                                    .getSignature(userName, password, key);
                            // A setting that is not a valid UUID makes UUID.fromString throw,
                            // which the catch turns into a null result like any other failure.
                            return ResourceUtils.getUserResourcePermissionsWithParent(security, signature, session,
                                    result.getGUID().toString(), UUID.fromString(EsupFactory.getConfigString(Constants.SETTING_RESOURCES)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(List<Permission> granted) {
                        // Runs on the main thread, so no locking is needed; the fields are set
                        // even when granted is null, which leaves a signed-in session with no
                        // permissions.
                        cookie = session;
                        user = result;
                        permissions = granted;
                        // Location reports read user and cookie, so they start only after both are
                        // assigned above.
                        startLocationReports();
                        findViewById(R.id.map).setEnabled(true);
                    }
                }.execute();
            }
        }).execute();
    }

    /** BaseFragment's arguments: the session's cookie, user and permissions. */
    public Bundle getBaseArguments() {
        Bundle args = new Bundle();
        // Every value is a string: the cookie serialized by HttpUtil, the user compacted by Utils
        // (null before sign-in), and the permissions as Gson JSON, which is the text null when no
        // list was loaded.
        args.putString(BaseFragment.ARG_COOKIE, HttpUtil.serializeCookie(cookie));
        args.putString(BaseFragment.ARG_USER, user == null ? null : Utils.compactUserInstance(user));
        args.putString(BaseFragment.ARG_PERMISSIONS, GsonUtil.createGson().toJson(permissions));
        return args;
    }

    @Override
    public void onFeaturesItemClick(Feature feature) {
        // Opens by map code; the saved name is only shown in the list.
        openCitizenship(feature.getMapCode());
    }

    private void openCitizenship(String mapCode) {
        // The map code travels as the string extra named mapcode.
        startActivity(new Intent(this, citizenship.class).putExtra("mapcode", mapCode));
    }

    /** The map screen with the session as its arguments; osmdroid set up as 5.6.5 needs it. */
    void showMap() {
        // osmdroid's settings are loaded from their own private preferences and given the package
        // name as user agent before the map fragment is created.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE));
        Configuration.getInstance().setUserAgentValue(getPackageName());
        MapFragment map = new MapFragment();
        map.setArguments(getBaseArguments());
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, map).addToBackStack(null).commit();
    }

    /** With setting.tracking.send.location "true": each fix LocationService broadcasts goes out as the user's location. */
    void startLocationReports() {
        // Any value but the exact string true, including a missing setting, leaves reporting off;
        // calling equals on the literal avoids a null check.
        if (!"true".equals(EsupFactory.getConfigString(Constants.SETTING_TRACKING_SEND_LOCATION)))
            return;
        // Each broadcast fix is wrapped with the user and tracking topic current at that moment
        // and sent with the cookie held then.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The fix is read from the broadcast's PARAM_LOCATION extra.
                TrackingLocation location = new TrackingLocation(context, user, (Location) intent.getParcelableExtra(LocationService.PARAM_LOCATION));
                location.setTopic(TrackingFragment.getTopicTrackingClient(context, user));
                new SaveLocationTask(cookie, location).execute();
            }
        }, new IntentFilter(LocationService.ACTION));
        // The service starts only after the receiver is registered, so fixes it broadcasts from
        // the start are received.
        startService(new Intent(this, LocationService.class).putExtra(LocationService.COMMAND, LocationService.COMMAND_START));
    }
}
