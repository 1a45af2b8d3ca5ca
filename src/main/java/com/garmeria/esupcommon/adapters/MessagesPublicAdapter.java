package com.garmeria.esupcommon.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.esupcommon.R;
import com.garmeria.esupcommon.contracts.User;

import org.apache.http.cookie.Cookie;

/**
 * Rows of the global topic: sender, time and text. The up/down arrows of the layout stay hidden.
 */
public class MessagesPublicAdapter extends MessagesBaseAdapter {

    class MessagesPublicHolder extends MessagesBaseHolder {
        MessagesPublicHolder(View view) {
            super(view);
        }
    }

    public MessagesPublicAdapter(Cookie cookie, User user) {
        super(cookie, user);
    }

    @Override
    public MessagesPublicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessagesPublicHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_messages_message, parent, false));
    }
}
