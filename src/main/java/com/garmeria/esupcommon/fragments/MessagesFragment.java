/*
 * Hosts the message tabs in a ViewPager and connects them to a push service. Each onResume
 * registers a receiver for the service's broadcasts and starts the service. Arriving messages are
 * parsed into Notification objects and routed by topic to the public or private tab. A connection
 * event resubscribes to the global and per-user private topics, and connection changes turn a
 * status indicator green or red. Static helpers build the topic strings, send the subscribe
 * commands and post a system notification for a new message.
 */
package com.garmeria.esupcommon.fragments;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.notifications.Notification;
import com.garmeria.esupcommon.services.PushService;

import org.apache.http.cookie.Cookie;

public class MessagesFragment extends BaseFragment {

    /**
     * Fixed id, so each new-message notification replaces the previous one instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1001;

    protected MessagesPagerAdapter adapter;
    protected ImageView indicator;
    /**
     * Last connection state reported by the service; false until a connection_changed broadcast
     * arrives.
     */
    protected boolean isBrokerConnected;
    /**
     * Set by the pager adapter; while it is null, messages for that tab are dropped.
     */
    protected MessagesPrivateFragment messagesPrivateFragment;
    protected MessagesPublicFragment messagesPublicFragment;
    protected BroadcastReceiver receiver;

    public MessagesFragment() {
        super();
        // One receiver per fragment, reused for each registration.
        receiver = new MqttReceiver();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the child fragment manager, so the tab fragments belong to this fragment.
        adapter = new MessagesPagerAdapter(getChildFragmentManager());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws when the receiver is not registered; the catch lets teardown
        // continue.
        try {
            getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_messages, container, false);

        ViewPager pager = view.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        indicator = view.findViewById(R.id.indicator);
        // Applies the current connection state to the newly inflated indicator.
        updateIndicator();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The broadcast action comes from PushService for this context and user.
        IntentFilter filter = new IntentFilter(PushService.getBroadcastAction(getContext(), user));
        // On API 33 and above RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getContext().registerReceiver(receiver, filter);
        // The receiver is registered first, so broadcasts sent after the service starts can reach
        // it.
        PushService.startService(getContext(), cookie, user);
        updateIndicator();
    }

    protected void updateIndicator() {
        if (indicator != null)
            indicator.setColorFilter(isBrokerConnected ? Color.GREEN : Color.RED);
    }

    @NonNull
    public static String getTopicMessagesRoot() {
        return PushService.getTopicRoot() + "Messages/";
    }

    @NonNull
    public static String getTopicMessagesGlobal() {
        return getTopicMessagesRoot() + "Global";
    }

    /**
     * Private topics nest under root + "Messages/Private/", with one branch per user GUID.
     */
    @NonNull
    public static String getTopicMessagesPrivate() {
        return getTopicMessagesRoot() + "Private/";
    }

    @NonNull
    public static String getTopicMessagesPrivate(User user) {
        return getTopicMessagesPrivate() + user.getGUID() + "/";
    }

    /**
     * Sends two subscribe commands to the service: the global topic at QoS 0 and the user's
     * private branch at QoS 2.
     */
    public static void subscribeMessagingTopics(Context context, Cookie cookie, User user) {
        Intent subscribeTopicIntent;
        subscribeTopicIntent = PushService.getServiceIntent(context, cookie, user);
        subscribeTopicIntent.putExtra("command", "subscribe");
        subscribeTopicIntent.putExtra("topic", getTopicMessagesGlobal());
        subscribeTopicIntent.putExtra("qos", 0);
        context.startService(subscribeTopicIntent);

        subscribeTopicIntent = PushService.getServiceIntent(context, cookie, user);
        subscribeTopicIntent.putExtra("command", "subscribe");
        // "#" is the MQTT multi-level wildcard, so every topic under the user's prefix is covered,
        // matching the startsWith check in MqttReceiver.
        subscribeTopicIntent.putExtra("topic", getTopicMessagesPrivate(user) + "#");
        subscribeTopicIntent.putExtra("qos", 2);
        context.startService(subscribeTopicIntent);
    }

    public static void createNotification(Context context, PendingIntent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Notification channels exist only from Android O onward; creating a channel whose id
            // already exists does not create a second one, so repeating this for every message is
            // allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.createNotificationChannel(new NotificationChannel("com.garmeria.sdi.notifications.messaging", "Messaging", NotificationManager.IMPORTANCE_DEFAULT));
            // Posts on the same channel id; NotificationCompat ignores the channel on versions
            // before O.
            notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, "com.garmeria.sdi.notifications.messaging")
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle("سیستم پیام رسانی")
                    .setContentText("پیام جدید")
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .build());
        }
    }

    protected class MessagesPagerAdapter extends FragmentPagerAdapter {

        /**
         * Tab titles; their count sets how many pages the pager has.
         */
        String[] tabs = new String[]{"عمومی", "اختصاصی", "گروهی"};

        MessagesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 and 1 reuse a cached fragment, created on first request with this fragment's
         * own arguments so it gets the same cookie, user and permissions. Every other position
         * gets a new blank Fragment.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (messagesPublicFragment == null) {
                        messagesPublicFragment = new MessagesPublicFragment();
                        messagesPublicFragment.setArguments(getArguments());
                    }
                    return messagesPublicFragment;
                case 1:
                    if (messagesPrivateFragment == null) {
                        messagesPrivateFragment = new MessagesPrivateFragment();
                        messagesPrivateFragment.setArguments(getArguments());
                    }
                    return messagesPrivateFragment;
                default:
                    return new Fragment();
            }
        }

        /**
         * A restored pager hands back the tabs it kept without calling getItem, so the fields are
         * taken from here too.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Positions 0 and 1 are cast to their tab types; other positions leave the fields
            // untouched.
            Object item = super.instantiateItem(container, position);
            if (position == 0)
                messagesPublicFragment = (MessagesPublicFragment) item;
            else if (position == 1)
                messagesPrivateFragment = (MessagesPrivateFragment) item;
            return item;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }

    }

    protected class MqttReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast kind comes from the "event" extra; unknown kinds fall through to
            // default and are ignored.
            String event = intent.getStringExtra("event");
            switch (event) {
                case "message_arrived":
                    String eventTopic = intent.getStringExtra("topic");
                    // The global topic must match exactly, while private topics match by this
                    // user's prefix. Other topics and messages that parse to null are dropped.
                    if (!TextUtils.isEmpty(eventTopic)) {
                        String eventMessage = intent.getStringExtra("message");
                        Notification notification = GsonUtil.createGson().fromJson(eventMessage, Notification.class);
                        if (notification != null)
                            if (eventTopic.equals(getTopicMessagesGlobal())) {
                                if (messagesPublicFragment != null)
                                    messagesPublicFragment.onNewNotification(notification);
                            } else if (eventTopic.startsWith(getTopicMessagesPrivate(user))) {
                                if (messagesPrivateFragment != null)
                                    messagesPrivateFragment.onNewNotification(notification);
                            }
                    }
                    break;
                case "connection":
                    // Each connection event sends both subscriptions again.
                    subscribeMessagingTopics(getContext(), cookie, user);
                    break;
                case "connection_changed":
                    // A missing "connected" extra reads as disconnected.
                    isBrokerConnected = intent.getBooleanExtra("connected", false);
                    updateIndicator();
                    break;
                default:
                    break;
            }
        }

    }

}
