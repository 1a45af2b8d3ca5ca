/*
 * Drives the launcher's messages screen end to end. save() posts messages to the notification
 * service; the screen reads them as history pages and gets new ones through the MQTT broker. setUp
 * binds a real paho MqttService and builds a single PushService. runServices() hands that
 * PushService every PushService start the app queued, and waitFor() calls it on each poll, so all
 * waits in these tests go through it. open() signs in, opens the screen, and waits until the
 * broker has seen both subscriptions and the indicator is green. list(), row() and text() read
 * rows by binding them through the list's own adapter.
 */
package com.garmeria.esupcommon;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.Criterion.MainActivity;
import com.garmeria.TestUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.esupcommon.fragments.MessagesFragment;
import com.garmeria.esupcommon.services.PushService;

import org.eclipse.paho.android.service.MqttService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import stubs.MqttBroker;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages screen opened from the launcher, over the stub notification service and the broker. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * The public user's GUID; most tests run signed in as this user.
     */
    static final String PUBLIC = "0f8fad5b-d9cb-469f-a165-70867728950e";
    /**
     * The GUID of the other user, who sends most saved messages and receives the private ones sent
     * by search.
     */
    static final String REZAEI = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    /** setting.push.topic.root of the config "mashhad" + "Messages/" */
    static final String TOPICS = "esup/Messages/";
    /**
     * The MQTT client id of the public user, in the form open() builds: app name, GUID and twenty
     * zeros.
     */
    static final String CLIENT = "Criterion_" + PUBLIC + "_00000000000000000000";

    /** The broker's subscriptions as "client topic". */
    static final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    /**
     * Records each broker subscription into the shared set; session loop errors are ignored.
     */
    static final AbstractInterceptHandler onSubscribe = new AbstractInterceptHandler() {
        @Override
        public String getID() {
            return "messages-test";
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            subscribed.add(msg.getClientID() + " " + msg.getTopicFilter());
        }
    };

    /**
     * The single PushService that runServices() feeds with start commands.
     */
    PushService push;
    MainActivity activity;
    MessagesFragment screen;

    /**
     * Robolectric records started services and binds none: paho's MqttService is bound for MqttAndroidClient here,
     * and PushService's start commands are handed to one PushService by runServices().
     */
    @Before
    public void setUp() throws Exception {
        Session.newProcess();
        // The interceptor and the cleared set keep an earlier test's subscriptions from satisfying
        // open()'s wait.
        broker().addInterceptHandler(onSubscribe);
        subscribed.clear();
        Application app = RuntimeEnvironment.getApplication();
        MqttService mqtt = Robolectric.buildService(MqttService.class).create().get();
        // Any bindService call for MqttService now gets this running service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));
        push = Robolectric.buildService(PushService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        broker().removeInterceptHandler(onSubscribe);
        // Ends the MQTT connection, so the next test can connect again with the same client id.
        push.onStartCommand(new Intent().putExtra(PushService.COMMAND, PushService.COMMAND_DISCONNECT), 0, 0);
    }

    @Test
    public void screenLoadsHistoryPagesOnScrollAndShowsLiveMessagesAndTheConnection() throws Exception {
        List<String> sent = new ArrayList<>();
        // Sixty messages are more than the first page of 50, so scrolling has to load more.
        for (int i = 0; i < 60; i++)
            sent.add(save(REZAEI, "علی رضایی", "عمومی " + i, null));
        // Private topics read Private/<receiver>/<sender>: one message to this user, one from it,
        // and one between other users that must not be shown.
        save(REZAEI, "علی رضایی", "به شما", TOPICS + "Private/" + PUBLIC + "/" + REZAEI);
        save(PUBLIC, "کاربر عمومی", "از شما", TOPICS + "Private/" + REZAEI + "/" + PUBLIC);
        save(REZAEI, "علی رضایی", "به دیگری", TOPICS + "Private/9b2e4f10-3c5d-4e6f-8a7b-1c2d3e4f5a6b/" + REZAEI);

        open(null, null);
        TabLayout tabs = screen.getView().findViewById(R.id.tabs);
        assertEquals("عمومی اختصاصی گروهی", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());

        // public: the first page is the 50 newest; scrolling to the end loads the older ones, up to the end of the list
        final RecyclerView publicList = list(0);
        // The first page holds the 50 newest, so "عمومی 59", the last one saved, comes first.
        waitFor(() -> publicList.getAdapter().getItemCount() == 50);
        assertEquals("عمومی 59", text(publicList, 0, R.id.message));
        assertEquals("علی رضایی", text(publicList, 0, R.id.user));
        int before;
        // Scrolls to the last row and waits for the progress bar to hide. This repeats until a
        // scroll adds no rows.
        do {
            before = publicList.getAdapter().getItemCount();
            publicList.scrollToPosition(before - 1);
            waitFor(() -> !loading(publicList));
        } while (publicList.getAdapter().getItemCount() > before);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < publicList.getAdapter().getItemCount(); i++)
            shown.add(text(publicList, i, R.id.message));
        // All sixty appear, older below newer, and no message shows twice where pages overlap.
        assertTrue(shown.containsAll(sent.subList(0, 60)));
        assertTrue(shown.indexOf("عمومی 0") > shown.indexOf("عمومی 1"));
        assertEquals(shown.size(), new java.util.HashSet<>(shown).size());

        // private: received and sent ones of this user only, newest first, with their arrows
        final RecyclerView privateList = list(1);
        // At least two, since the list may hold more private messages than the two saved here.
        waitFor(() -> privateList.getAdapter().getItemCount() >= 2);
        for (int i = 0; i < privateList.getAdapter().getItemCount(); i++)
            assertNotEquals("به دیگری", text(privateList, i, R.id.message));
        // The message this user sent, saved last of the visible ones, is on top with the up arrow.
        assertEquals("از شما", text(privateList, 0, R.id.message));
        assertEquals(View.VISIBLE, row(privateList, 0).findViewById(R.id.up).getVisibility());
        // The name is polled rather than asserted at once, because it may be filled in after the
        // row first binds.
        waitFor(() -> "علی رضایی".equals(text(privateList, 0, R.id.user)));
        assertEquals("به شما", text(privateList, 1, R.id.message));
        // A received message shows the down arrow.
        assertEquals(View.VISIBLE, row(privateList, 1).findViewById(R.id.down).getVisibility());

        // live: published by the service while the screen is open, each to its tab, with the "new" button
        save(REZAEI, "علی رضایی", "تازه", null);
        save(REZAEI, "علی رضایی", "تازه به شما", TOPICS + "Private/" + PUBLIC + "/" + REZAEI);
        // New messages go to the top of the tab for their topic, and each tab's "new" button
        // becomes visible.
        waitFor(() -> "تازه".equals(text(publicList, 0, R.id.message)) && "تازه به شما".equals(text(privateList, 0, R.id.message)));
        assertEquals(View.VISIBLE, fab(0).getVisibility());
        assertEquals(View.VISIBLE, fab(1).getVisibility());

        // the broker drops the client: the indicator turns red
        assertTrue(broker().disconnectClient(CLIENT));
        waitFor(() -> new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP).equals(indicator().getColorFilter()));
        // paho reconnects by itself; once it has, tearDown's disconnect ends it (the next test uses the same client id)
        waitFor(() -> broker().listConnectedClients().stream().anyMatch(c -> c.getClientID().equals(CLIENT)));
    }

    @Test
    public void restoredScreenShowsLiveMessagesInItsTabs() throws Exception {
        open(null, null);
        // the screen rebuilt from its saved state, as after a rotation: its pager hands back the restored tabs
        FragmentManager fm = activity.getSupportFragmentManager();
        // The new fragment gets the old one's arguments and saved state. commitNow places it at
        // once, so the waits below see it.
        MessagesFragment restored = new MessagesFragment();
        restored.setArguments(screen.getArguments());
        restored.setInitialSavedState(fm.saveFragmentInstanceState(screen));
        fm.beginTransaction().replace(android.R.id.content, restored).commitNow();
        screen = restored;
        waitFor(() -> !loading(list(0)));
        // A random suffix keeps an older message from matching.
        String text = save(REZAEI, "علی رضایی", "پس از بازسازی " + UUID.randomUUID(), null);
        waitFor(() -> text.equals(text(list(0), 0, R.id.message)));
        // the service hands arrived messages to this app's receivers alone
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (PushService.EVENT_MESSAGE_ARRIVED.equals(sent.getStringExtra(PushService.EVENT)))
                assertEquals(activity.getPackageName(), sent.getPackage());
    }

    @Test
    public void publicMessageIsSentWithThePermission() throws Exception {
        open(null, null);
        RecyclerView publicList = list(0);
        String text = "سلام " + UUID.randomUUID();
        EditText input = screen.getView().findViewById(R.id.sending_message);
        input.setText(text);
        screen.getView().findViewById(R.id.send).performClick();
        // Waits until the service holds the text under Global and the list shows it on top.
        waitFor(() -> history(TOPICS + "Global").contains(text) && text.equals(text(publicList, 0, R.id.message)));
        // The input is cleared after sending.
        assertEquals("", input.getText().toString());
        assertEquals("کاربر عمومی", text(publicList, 0, R.id.user));
    }

    @Test
    public void publicMessageIsRefusedWithoutThePermission() throws Exception {
        // Signs in as the other user, who is refused when sending to Global.
        open("a.rezaei", "rezaei-pass");
        String text = "سلام " + UUID.randomUUID();
        ((EditText) screen.getView().findViewById(R.id.sending_message)).setText(text);
        screen.getView().findViewById(R.id.send).performClick();
        assertEquals("عدم دسترسی", ShadowToast.getTextOfLatestToast());
        assertFalse(history(TOPICS + "Global").contains(text));
    }

    @Test
    public void privateMessageGoesToAUserFoundBySearch() throws Exception {
        open(null, null);
        ((ViewPager) screen.getView().findViewById(R.id.pager)).setCurrentItem(1);
        final RecyclerView privateList = list(1);
        ((View) privateList.getParent()).findViewById(R.id.fab_new).performClick();
        // Idling lets the dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AutoCompleteTextView receiver = dialog.findViewById(R.id.receiver);
        EditText message = dialog.findViewById(R.id.message);
        String text = "خصوصی " + UUID.randomUUID();
        message.setText(text);

        // a name typed but not picked from the suggestions is refused
        receiver.setText("رضا");
        dialog.findViewById(R.id.submit).performClick();
        assertEquals("کاربر نامعتبر", ShadowToast.getTextOfLatestToast());

        // Suggestions come from a search, so this waits until exactly one is listed.
        waitFor(() -> receiver.getAdapter().getCount() == 1);
        assertEquals("علی رضایی", ((TextView) receiver.getAdapter().getView(0, null, (ViewGroup) receiver.getParent())).getText().toString());
        // the user picks the suggestion: the drop-down's item click
        receiver.getOnItemClickListener().onItemClick(null, null, 0, 0);
        dialog.findViewById(R.id.submit).performClick();

        waitFor(() -> !dialog.isShowing() && text.equals(text(privateList, 0, R.id.message)));
        // The message is saved only under the picked receiver's private topic.
        assertTrue(history(TOPICS + "Private/" + REZAEI + "/").contains(text));
        assertFalse(history(TOPICS + "Private/9b2e4f10-3c5d-4e6f-8a7b-1c2d3e4f5a6b/").contains(text));
        assertEquals(View.VISIBLE, row(privateList, 0).findViewById(R.id.up).getVisibility());
        waitFor(() -> "علی رضایی".equals(text(privateList, 0, R.id.user)));
    }

    /** The launcher signed in (as the public user, or as another), showing the messages screen, connected. */
    void open(String userName, String password) throws Exception {
        // Signs in as the public user with the config "mashhad". If a name is given, it then signs
        // in again as that user and waits until the base arguments' user JSON holds the name in
        // quotes.
        activity = Session.start();
        Session.pick("mashhad");
        Session.signedIn(activity);
        if (userName != null) {
            activity.signIn(userName, password);
            waitFor(() -> activity.getBaseArguments().getString(BaseFragment.ARG_USER).contains("\"" + userName + "\""));
        }
        activity.findViewById(com.garmeria.Criterion.R.id.messages).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen = (MessagesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The client id is built from the GUID of whichever user is signed in. The trailing space
        // matches the "client topic" form of the subscribed set.
        String user = new JSONObject(activity.getBaseArguments().getString(BaseFragment.ARG_USER)).getString("GUID");
        String client = "Criterion_" + user + "_00000000000000000000 ";
        waitFor(() -> subscribed.contains(client + TOPICS + "Global") && subscribed.contains(client + TOPICS + "Private/" + user + "/#"));
        // A green filter on the indicator is taken to mean the MQTT client is connected.
        waitFor(() -> new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP).equals(indicator().getColorFilter()));
    }

    void runServices() {
        Intent intent;
        // Drains every queued service start. PushService starts go to push in order, and all
        // others are dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(PushService.class.getName()))
                push.onStartCommand(intent, 0, 0);
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        TestUtil.waitFor(() -> {
            // Running the queued commands on each poll lets the screen's requests reach
            // PushService while the test waits.
            runServices();
            return condition.call();
        });
    }

    ImageView indicator() {
        return screen.getView().findViewById(R.id.indicator);
    }

    /** The list of tab 0 (public) or 1 (private). */
    RecyclerView list(int tab) {
        // The pager's tag has the form "android:switcher:<pager id>:<position>".
        Fragment page = screen.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return page.getView().findViewById(R.id.recycler);
    }

    View fab(int tab) {
        return ((View) list(tab).getParent()).findViewById(R.id.fab);
    }

    /**
     * A list counts as loading while the progress bar next to it is visible.
     */
    static boolean loading(RecyclerView list) {
        return ((View) list.getParent()).findViewById(R.id.progress).getVisibility() == View.VISIBLE;
    }

    /** Row i, bound through the list's own adapter. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder of view type 0 is bound to position i, so rows outside the visible range
        // can be read without scrolling.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    static String text(RecyclerView list, int i, int id) {
        // Returns null when the row does not exist yet, so waits can poll before it arrives.
        if (list.getAdapter().getItemCount() <= i)
            return null;
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    /** SaveNotification as another client would call it; topic null: no distribution. Returns the text. */
    static String save(String userId, String fullName, String text, String topic) throws Exception {
        // The message text goes in EventData under "message", and a distribution carries only its
        // Topic entry.
        JSONObject notification = new JSONObject().put("UserId", userId).put("UserFullName", fullName)
                .put("EventData", new JSONArray().put(new JSONObject().put("Key", "message").put("Value", text)));
        if (topic != null)
            notification.put("Distributions", new JSONArray().put(new JSONObject().put("DistributionData",
                    new JSONArray().put(new JSONObject().put("Key", "Topic").put("Value", topic)))));
        HttpUtil.post(StubServer.ROOT + "notifications/SaveNotification", new JSONObject().put("notification", notification).toString());
        return text;
    }

    /** Everything the notification service holds under a topic. */
    static String history(String topic) throws Exception {
        // A "to" far in the future and a count of 10000 cover every message saved under the topic.
        return HttpUtil.post(StubServer.ROOT + "notifications/GetHistoricalNotificationsInTopic",
                new JSONObject().put("topic", topic).put("to", "/Date(" + Long.MAX_VALUE / 2 + ")/").put("count", 10000).toString());
    }

    static Server broker() throws Exception {
        // Reads MqttBroker's private static field "server" through reflection; get(null) works
        // because the field is static.
        Field server = MqttBroker.class.getDeclaredField("server");
        server.setAccessible(true);
        return (Server) server.get(null);
    }
}
