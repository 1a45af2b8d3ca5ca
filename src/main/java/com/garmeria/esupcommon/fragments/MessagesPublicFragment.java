/*
 * Shows the public message list with a compose box whose send button posts to the global topic.
 * The base fragment supplies the list, permissions, user, cookie and onNewNotification. This
 * subclass supplies its layout, a MessagesPublicAdapter and the global topic. Sending first checks
 * the public-send permission. It then runs one SaveNotificationTask at a time, showing a progress
 * bar until the result arrives.
 */
package com.garmeria.esupcommon.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.ResourceUtils;
import com.garmeria.esupcommon.adapters.MessagesBaseAdapter;
import com.garmeria.esupcommon.adapters.MessagesPublicAdapter;
import com.garmeria.esupcommon.contracts.notifications.Message;
import com.garmeria.esupcommon.contracts.notifications.Notification;
import com.garmeria.esupcommon.tasks.SaveNotificationTask;

import java.util.Date;
import java.util.UUID;

public class MessagesPublicFragment extends MessagesBaseFragment {

	protected ProgressBar progressSend;
	protected EditText message;
	/**
	 * Non-null while a save runs; sendMessage ignores presses until the callback clears it.
	 */
	protected AsyncTask taskSend;


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		if (rootView != null) {
			message = rootView.findViewById(R.id.sending_message);
			progressSend = rootView.findViewById(R.id.sending_progress);
			rootView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Without the permission, a short toast is shown and nothing is sent.
					if (ResourceUtils.hasPermission(permissions, Constants.RESOURCE_ID_MESSAGING_PUBLIC_SEND))
						sendMessage();
					else
						Toast.makeText(getContext(), "عدم دسترسی", Toast.LENGTH_SHORT).show();
				}
			});
		}

		return rootView;
	}

	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_messages_public, container, false);
	}

	@Override
	protected MessagesBaseAdapter getAdapter() {
		return new MessagesPublicAdapter(cookie, user);
	}

	@Override
	protected String getTopic() {
		return MessagesFragment.getTopicMessagesGlobal();
	}

	protected void sendMessage() {
		String messageTxt = message.getText().toString();
		// Empty text is dropped silently, without a toast or progress bar.
		if (TextUtils.isEmpty(messageTxt))
			return;

		if (taskSend == null) {
			progressSend.setVisibility(View.VISIBLE);

			final Notification notification = MessagesBaseFragment.createMessage(getContext(), user, messageTxt);
			taskSend = new SaveNotificationTask(cookie, notification, new SaveNotificationTask.Callbacks() {
				@Override
				public void onResult(UUID result) {
					progressSend.setVisibility(View.INVISIBLE);
					if (result == null) {
						// The check skips the toast if the fragment lost its context before the
						// save finished.
						if (getContext() != null)
							Toast.makeText(getContext(), "خطا در ارسال پیام", Toast.LENGTH_SHORT).show();
					} else {
						// On success the compose box is emptied. The notification gets the
						// returned id, the current time and a scheduled message addressed to the
						// global topic, so the list can show it at once.
						message.getText().clear();
						notification.setId(result);
						notification.setCreationDateTime(new Date());
						Message scheduledMessage = new Message();
						scheduledMessage.setCreationDateTime(notification.getCreationDateTime());
						scheduledMessage.setAddress(MessagesFragment.getTopicMessagesGlobal());
						notification.setScheduledMessage(scheduledMessage);

						onNewNotification(notification);
						recyclerView.getLayoutManager().scrollToPosition(0);
					}

					// Cleared after either outcome so the next press can start a new save.
					taskSend = null;
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

}
