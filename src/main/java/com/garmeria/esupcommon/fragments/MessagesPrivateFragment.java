/*
 * Lists the current user's private messages and opens MessagesNewDialogFragment from a floating
 * button to write a new one. The base fragment supplies the list, cookie, user and
 * onNewNotification. This subclass supplies the layout, a MessagesPrivateAdapter and a topic built
 * from the user's GUID. The dialog calls createPrivateMessage, which wraps a message in one push
 * distribution addressed by receiver and sender GUIDs. After a successful save, the button's
 * callback fills in the returned notification locally and adds it to the list.
 */
package com.garmeria.esupcommon.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.adapters.MessagesBaseAdapter;
import com.garmeria.esupcommon.adapters.MessagesPrivateAdapter;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.notifications.Distribution;
import com.garmeria.esupcommon.contracts.notifications.DistributionType;
import com.garmeria.esupcommon.contracts.notifications.HierarchicalData;
import com.garmeria.esupcommon.contracts.notifications.Message;
import com.garmeria.esupcommon.contracts.notifications.Notification;
import com.garmeria.esupcommon.contracts.notifications.Recurrence;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class MessagesPrivateFragment extends MessagesBaseFragment {

	protected FloatingActionButton fabNew;


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		// The button is wired only when the base class produced a view.
		if (rootView != null) {
			fabNew = rootView.findViewById(R.id.fab_new);
			fabNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MessagesNewDialogFragment dialogFragment = new MessagesNewDialogFragment();
					// Passing this fragment's own arguments gives the dialog the arg.cookie entry
					// it reads in onCreate.
					dialogFragment.setArguments(getArguments());
					dialogFragment.setCallbacks(new MessagesNewDialogFragment.Callbacks() {
						@Override
						public void onMessageSent(Notification notification, UUID result) {
							// The save only returned an id, so the local copy gets that id, the
							// current time and a scheduled message before it is shown. This
							// matches the send path of the public list.
							notification.setId(result);
							notification.setCreationDateTime(new Date());
							Message scheduledMessage = new Message();
							scheduledMessage.setCreationDateTime(notification.getCreationDateTime());
							// This is the topic that createPrivateMessage put in the single data
							// entry of its single distribution.
							scheduledMessage.setAddress(notification.getDistributions().get(0).getDistributionData().get(0).getValue());
							notification.setScheduledMessage(scheduledMessage);

							onNewNotification(notification);
							recyclerView.getLayoutManager().scrollToPosition(0);
						}
					});

					dialogFragment.show(getFragmentManager(), null);
				}
			});
		}

		return rootView;
	}

	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_messages_private, container, false);
	}

	@Override
	protected MessagesBaseAdapter getAdapter() {
		return new MessagesPrivateAdapter(cookie, user);
	}

	@Override
	protected String getTopic() {
		// Joins two topic strings with "|": the user's own private topic, and the general private
		// topic followed by "+/" and the user's GUID.
		return MessagesFragment.getTopicMessagesPrivate(user) + "|" + MessagesFragment.getTopicMessagesPrivate() + "+/" + user.getGUID();
	}
	
	protected static Notification createPrivateMessage(Context context, User sender, String messageContent, User receiver) {
		HierarchicalData distributionData = new HierarchicalData();
		distributionData.setKey("Topic");
		
		StringBuilder topic = new StringBuilder();
		// For receiver GUID R and sender GUID S, the value is the messages root followed by
		// "Private/R/S".
		topic.append(MessagesFragment.getTopicMessagesRoot()).append("Private/").append(receiver.getGUID()).append("/").append(sender.getGUID());
		distributionData.setValue(topic.toString());
		
		List<HierarchicalData> distributionDataCollection = new ArrayList<>();
		distributionDataCollection.add(distributionData);

		Distribution distribution = new Distribution();
		// Each call gets a fresh random distribution id. The distribution expires at a fixed date
		// in 2099 and is delivered once by push, with empty schedules and recurrence parameters.
		distribution.setId(UUID.randomUUID());
		distribution.setExpirationDateTime(new GregorianCalendar(2099, 1, 1).getTime());
		distribution.setRecurrenceType(Recurrence.OneTime);
		distribution.setRecurrenceParams(new ArrayList<String>());
		distribution.setSchedules(new ArrayList<Date>());
		distribution.setDeliveryType(DistributionType.Push);
		distribution.setDistributionData(distributionDataCollection);

		List<Distribution> distributions = new ArrayList<>();
		distributions.add(distribution);

		// The shared base builder fills in the sender and content; only the distribution list is
		// added here.
		Notification notification = MessagesBaseFragment.createMessage(context, sender, messageContent);
		notification.setDistributions(distributions);

		return notification;
	}

}
