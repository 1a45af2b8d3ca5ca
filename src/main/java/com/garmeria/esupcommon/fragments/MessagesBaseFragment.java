/*
 * Abstract paged list of message notifications for one topic, shown in a RecyclerView; subclasses
 * supply the layout, the adapter and the topic. Pages of 50 are fetched in the background,
 * starting from the time the fragment was constructed. Each page moves the dateTime cursor to the
 * creation time of its last item's scheduled message, and an empty page sets endOfList to stop
 * scroll-driven loading. The task field lets only one fetch run at a time. Live notifications
 * arrive through onNewNotification and can reveal a button that scrolls back to the top.
 */
package com.garmeria.esupcommon.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.adapters.MessagesBaseAdapter;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.notifications.HierarchicalData;
import com.garmeria.esupcommon.contracts.notifications.Notification;
import com.garmeria.esupcommon.tasks.GetHistoricalNotificationsInTopicTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class MessagesBaseFragment extends BaseFragment {

    protected MessagesBaseAdapter adapter;
    /**
     * Paging cursor passed to each fetch; starts at construction time.
     */
    protected Date dateTime;
    protected boolean endOfList;
    protected FloatingActionButton fab;
    protected ProgressBar progress;
    protected RecyclerView recyclerView;
    /**
     * Non-null while a fetch is running; cleared in that fetch's callback.
     */
    protected AsyncTask task;

    public MessagesBaseFragment() {
        dateTime = new Date();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate, so it already exists when onViewCreated attaches it and onResume
        // checks it.
        adapter = getAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads a page on resume only while the adapter reports it is not yet initialized.
        if (!adapter.isInitialized())
            loadNextPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return getRootView(inflater, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null root skips all view wiring.
        View root = getView();
        if (root == null)
            return;

        recyclerView = root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // On a downward scroll or no movement, loads the next page once the visible window
                // reaches the end of the list. For example, 10 children shown from position 40 of
                // 50 items gives 10 + 40 >= 50.
                if (dy >= 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount())
                        if (!endOfList)
                            loadNextPage();
                } else {
                    // Scrolling up hides the jump-to-top button.
                    fab.setVisibility(View.GONE);
                }
            }
        });

        // loadNextPage sets this view's visibility, so it must be looked up here, before onResume
        // triggers the first load.
        progress = root.findViewById(R.id.progress);

        fab = root.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to position 0, the first item in the list.
                if (recyclerView != null)
                    recyclerView.getLayoutManager().scrollToPosition(0);
                fab.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds an unsent notification that carries the text s as a single "message" entry, with
     * device, user and fixed messaging system and event identifiers. Id, times and a scheduled
     * message are left unset.
     */
    public static Notification createMessage(Context context, User user, String s) {
        HierarchicalData hierarchicalData = new HierarchicalData();
        hierarchicalData.setKey("message");
        hierarchicalData.setValue(s);
        List<HierarchicalData> eventData = new ArrayList<>();
        eventData.add(hierarchicalData);
        Notification result = new Notification();
        result.setDeviceId(Utils.getDeviceId(context, false));
        result.setUserId(user.getGUID());
        result.setUserFullName(user.getFullName());
        result.setSystemId("com.garmeria.messaging");
        result.setSystemTitle("پیام");
        result.setEventId("com.garmeria.messaging.events.message");
        result.setEventTitle("ارسال پیام");
        result.setEventData(eventData);
        return result;
    }

    protected abstract View getRootView(LayoutInflater inflater, @Nullable ViewGroup container);

    protected abstract MessagesBaseAdapter getAdapter();

    /**
     * Does nothing while a fetch is running, so repeated scroll callbacks start no parallel
     * fetches.
     */
    protected void loadNextPage() {
        if (task == null) {
            progress.setVisibility(View.VISIBLE);
            // Runs on the thread-pool executor rather than the default serial one, so it does not
            // wait behind other AsyncTasks.
            task = new GetHistoricalNotificationsInTopicTask(getTopic(), dateTime, 50, cookie, new GetHistoricalNotificationsInTopicTask.Callbacks() {
                @Override
                public void onResult(List<Notification> notifications) {
                    progress.setVisibility(View.GONE);
                    // Skips UI work when the fragment is no longer attached, but task is still
                    // cleared below.
                    if (getContext() != null) {
                        // A null list means the fetch failed. dateTime and endOfList stay
                        // unchanged, so a later scroll retries the same page.
                        if (notifications == null) {
                            Toast.makeText(getContext(), "خطا در دریافت پیام ها", Toast.LENGTH_SHORT).show();
                        } else {
                            if (notifications.size() > 0)
                                dateTime = notifications.get(notifications.size() - 1).getScheduledMessage().getCreationDateTime();
                            else
                                endOfList = true;
                            adapter.addItems(notifications);
                        }
                    }
                    // Cleared on every path so the next call can start a fetch.
                    task = null;
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Handles only notifications that carry a scheduled message; the button appears when
     * upsertItem returns true.
     */
    protected void onNewNotification(Notification notification) {
        if (notification != null && notification.getScheduledMessage() != null) {
            boolean visible = adapter.upsertItem(notification);
            if (visible)
                fab.setVisibility(View.VISIBLE);
        }
    }

    protected abstract String getTopic();

}
