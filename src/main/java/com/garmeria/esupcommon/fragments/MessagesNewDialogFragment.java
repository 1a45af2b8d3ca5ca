/*
 * Shows a non-cancellable dialog for writing a private message to a user picked from search
 * suggestions, and saves it with SaveNotificationTask. The receiver field uses an autocomplete
 * adapter built from the cookie in the arguments. Picking a suggestion sets target, and any edit
 * clears it. Submit builds the notification with MessagesPrivateFragment.createPrivateMessage and
 * runs at most one save at a time. Only a successful save closes the dialog and notifies the
 * registered Callbacks.
 */
package com.garmeria.esupcommon.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.adapters.UserSearchAdapter;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.notifications.Notification;
import com.garmeria.esupcommon.tasks.SaveNotificationTask;

import java.util.UUID;

public class MessagesNewDialogFragment extends BaseDialogFragment {

	public interface Callbacks {
		/**
		 * Gets the notification as it was built and the id the save returned, which is never null
		 * when this is called.
		 */
		void onMessageSent(Notification notification, UUID result);
	}


	/**
	 * Holds the running save, or null. It keeps a second submit from starting another save, and
	 * cancel uses it to stop the request.
	 */
	AsyncTask taskSend;
	UserSearchAdapter usersAdapter;
	Callbacks callbacks;
	EditText message;
	/**
	 * The user chosen from the suggestion list. It is null until a suggestion is picked and is
	 * reset on every text change.
	 */
	User target;
	AutoCompleteTextView receiver;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs arguments that carry an arg.cookie entry; if getArguments() returns null, this
		// line throws.
		usersAdapter = new UserSearchAdapter(getContext(), android.R.layout.simple_list_item_1, HttpUtil.deserializeCookie(getArguments().getString("arg.cookie")));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		getDialog().setCancelable(false);
		final View dialogView = inflater.inflate(R.layout.dialog_messages_new, container, false);

		message = dialogView.findViewById(R.id.message);
		dialogView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (target == null) {
					Toast.makeText(getContext(), "کاربر نامعتبر", Toast.LENGTH_SHORT).show();
					return;
				}

				String messageContent = message.getText().toString();
				if (TextUtils.isEmpty(messageContent))
					return;
				
				// user and cookie are fields of the base class. The current user is the sender and
				// the picked target is the receiver.
				final Notification notification = MessagesPrivateFragment.createPrivateMessage(getContext(), user, messageContent, target);
				if (taskSend == null)
					taskSend = new SaveNotificationTask(cookie, notification, new SaveNotificationTask.Callbacks() {
						@Override
						public void onResult(UUID result) {
							// A null result means the save failed. The dialog then stays open with
							// its text, and taskSend is reset below so submit can be pressed
							// again.
							if (result != null) {
								dismiss();

								if (callbacks != null)
									callbacks.onMessageSent(notification, result);
							}

							taskSend = null;
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (taskSend != null) {
					taskSend.cancel(true);
					taskSend = null;
				}

				dismiss();
			}
		});

		receiver = dialogView.findViewById(R.id.receiver);
		receiver.setAdapter(usersAdapter);
		receiver.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Typed text no longer matches a picked user
				target = null;
			}

			@Override
			public void afterTextChanged(Editable editable) {}
		});
		receiver.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When a suggestion is chosen, the adapter item at that position becomes the
				// receiver. Any later edit clears it again through the text watcher above.
				target = usersAdapter.getItem(position);
			}
		});

		return dialogView;
	}

	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

}
