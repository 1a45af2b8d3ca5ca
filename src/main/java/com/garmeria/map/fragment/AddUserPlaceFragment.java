/*
 * Shows a form for naming and describing a user place and saves it in the background. The place
 * arrives as JSON under ARG_USER_PLACE and is parsed once in onCreate. The save button copies the
 * two fields onto that object, shows the progress view and runs AddUserPlaceTask with the cookie,
 * user and permissions inherited from BaseFragment. When the task ends, the progress view is
 * hidden, and then either a toast reports a failure or the listener hears of the success.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.contract.UserPlace;
import com.garmeria.map.task.AddUserPlaceTask;
import com.garmeria.map.task.BaseAsyncTask;

/**
 * The form of a new user place (drawn on the map): its name and description, stored through
 * AddUserPlaceTask.
 */
public class AddUserPlaceFragment extends BaseFragment {

    /**
     * The argument must be set before onCreate runs and must hold a UserPlace serialized as JSON.
     */
    public static final String ARG_USER_PLACE = "arg.user.place";

    /**
     * Called only after the task returns a non-null result.
     */
    public interface AddUserPlaceListener {
        void onSuccess();
    }

    /**
     * Optional; while it is null, a successful save only hides the progress view.
     */
    protected AddUserPlaceListener addUserPlaceListener;
    protected UserPlace place;
    protected EditText name, description;
    protected View progress;

    public void setAddUserPlaceListener(AddUserPlaceListener addUserPlaceListener) {
        this.addUserPlaceListener = addUserPlaceListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gson builds a new UserPlace from the string, so later edits change this object and not
        // anything the caller holds.
        place = new Gson().fromJson(getArguments().getString(ARG_USER_PLACE), UserPlace.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map_add_user_place, container, false);
        name = root.findViewById(R.id.name);
        description = root.findViewById(R.id.description);
        progress = root.findViewById(R.id.progress);
        root.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return root;
    }

    /**
     * The field text is copied as it is, so empty strings reach the task unchecked.
     */
    protected void save() {
        place.setName(name.getText().toString());
        place.setDescription(description.getText().toString());
        progress.setVisibility(View.VISIBLE);
        // THREAD_POOL_EXECUTOR runs the task in parallel, so it does not wait behind other
        // AsyncTasks on the serial default executor.
        new AddUserPlaceTask(cookie, user, permissions, place, new BaseAsyncTask.Callbacks<UserPlace[]>() {
            @Override
            public void onComplete(UserPlace[] result, int totalResult) {
                progress.setVisibility(View.GONE);
                // A null result means the save failed. The toast is skipped once the fragment is
                // detached, because getContext() is then null.
                if (result == null) {
                    if (getContext() != null)
                        Toast.makeText(getContext(), "خطا در ذخیره موقعیت", Toast.LENGTH_SHORT).show();
                } else if (addUserPlaceListener != null) {
                    addUserPlaceListener.onSuccess();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
