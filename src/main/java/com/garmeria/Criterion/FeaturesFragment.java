/*
 * Lists the features stored through CitizenshipDbHelper and reloads them from the database on each
 * onResume and after each delete or rename. Tapping a row passes its Feature to the host activity
 * through Callbacks. A long press opens a context menu whose delete and rename actions write to
 * the database and then refresh the list. The inflated view is kept in mView and reused when the
 * fragment's view is created again.
 */
package com.garmeria.Criterion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garmeria.Criterion.DataBase.CitizenshipDbHelper;

import java.util.ArrayList;

public class FeaturesFragment extends Fragment {
    /**
     * Inflated once and reused by later onCreateView calls, so the list and its listeners are set
     * up a single time.
     */
    protected View mView;
    protected ListView mFeaturesView;
    /**
     * Set in onAttach and cleared in onDetach; null while detached or when the host does not
     * implement Callbacks.
     */
    protected Callbacks mCallbacks;

    public FeaturesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_features, container, false);
            mFeaturesView = (ListView) mView.findViewById(R.id.features);
            mFeaturesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mCallbacks != null) {
                        // The adapter built in updateList holds Feature objects, so the cast
                        // yields the tapped row's item.
                        mCallbacks.onFeaturesItemClick((Feature) parent.getAdapter().getItem(position));
                    }
                }
            });

            // Long presses on the list now open the menu built in onCreateContextMenu.
            registerForContextMenu(mFeaturesView);
        }
        else {
            // A reused view may still be attached to the container it was first added to. A view
            // can have only one parent, so it is removed there before being returned for the
            // framework to add again.
            if (mView.getParent() instanceof ViewGroup) {
                ViewGroup viewGroup = ((ViewGroup)mView.getParent());
                viewGroup.removeView(mView);
            }
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that is not a Callbacks throws ClassCastException here; it is logged and
            // leaves taps without effect.
            mCallbacks = (Callbacks) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the features list gets this menu; other views registered for context menus get
        // nothing added.
        if (v.getId() == R.id.features) {
            MenuInflater menuInflater = new MenuInflater(getActivity());
            menuInflater.inflate(R.menu.features, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position indexes the list's current adapter, so it picks the long-pressed row.
        final Feature feature = (Feature) mFeaturesView.getItemAtPosition(info.position);

        switch (item.getItemId()) {
            case R.id.action_delete:
                // deleteFeature reports the rows removed; the list is reloaded only when at least
                // one was.
                if (new CitizenshipDbHelper(getActivity()).deleteFeature(feature) > 0) {
                    updateList();
                }
                break;
            case R.id.action_rename:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(getResources().getString(R.string.fragment_features_action_rename));

                final EditText editText = new EditText(getActivity());
                editText.setText(feature.getName());
                // Preselects the current name so typing replaces it.
                editText.selectAll();

                alertDialogBuilder.setView(editText);
                alertDialogBuilder
                        .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The name is changed on the in-memory Feature before the database
                                // write and stays changed even if updateFeature reports zero rows.
                                feature.setName(editText.getText().toString());
                                if (new CitizenshipDbHelper(getActivity()).updateFeature(feature) > 0) {
                                    updateList();
                                }
                            }
                        })
                        .setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
                break;
        }


        return super.onContextItemSelected(item);
    }

    protected void updateList() {
        // read from db
        ArrayList<Feature> features = new ArrayList<>();
        // Each call opens a new helper and replaces the adapter with one built from a fresh copy.
        // mFeaturesView must already exist; onCreateView runs before onResume, so it does.
        features.addAll(new CitizenshipDbHelper(getActivity()).getAllFeatures());
        ListAdapter adapter = new FeatureAdaptor(getActivity(), features);
        mFeaturesView.setAdapter(adapter);
    }

    public interface Callbacks {
        public void onFeaturesItemClick(Feature feature);
    }
}
