/*
 * A tabbed dialog that shows child fragments in a ViewPager whose tabs are linked to a TabLayout.
 * Callers register fragments with titles through addFragment; syncFragments copies them into the
 * adapter once it exists, so fragments may be added before or after the view is created. The
 * window is resized to 95% of the screen on resume and on configuration change, and a listener is
 * told when the fragment is destroyed.
 */
package com.garmeria.map.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.garmeria.map.R;
import com.garmeria.map.adapter.MapDialogAdapter;

import java.util.ArrayList;
import java.util.List;

public class MapDialogFragment extends DialogFragment {

    //Contract
    interface MapDialogListener {
        void onDestroy();
    }

    //Listener
    protected MapDialogListener mapDialogListener;

    //Fragments
    protected List<Fragment> fragments = new ArrayList<>();
    /**
     * Kept parallel to fragments: the title at each index labels the fragment at the same index.
     */
    protected List<String> fragmentTitles = new ArrayList<>();

    //Views
    protected ViewPager pager;
    protected TabLayout tabs;
    protected MapDialogAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Window.requestFeature must be called before the window's content is set, which is why
        // the title is removed here while the view is still being created.
        if (getDialog().getWindow() != null) {
            //Disable title
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        //Setup layout
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_map_dialog, container, false);
        //Setup views
        tabs = layout.findViewById(R.id.tabs);
        pager = layout.findViewById(R.id.pager);
        //Setup adapter
        adapter = new MapDialogAdapter(getChildFragmentManager());
        //Add tab fragments
        syncFragments();
        //Init pager
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);

        return layout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //Update layout
        setLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        //Update layout
        setLayout();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        //Check fragment manager
        if (getFragmentManager() != null) {
            // Also dismisses the fragment itself when the dialog closes, as long as it is still
            // attached to a fragment manager.
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Destroy listener
        if (mapDialogListener != null) {
            mapDialogListener.onDestroy();
        }
        // The reference is cleared after the notification so the listener is not held past this
        // fragment's lifetime.
        mapDialogListener = null;
    }

    public void showDialog() {
        if (getDialog() != null) {
            getDialog().show();
        }
    }

    public void hideDialog() {
        if (getDialog() != null) {
            // Hiding keeps the dialog and its child fragments alive so showDialog can bring them
            // back, unlike dismiss.
            getDialog().hide();
        }
    }

    public void setMapDialogListener(MapDialogListener mapDialogListener) {
        this.mapDialogListener = mapDialogListener;
    }

    public void addFragment(String title, Fragment fragment) {
        fragments.add(fragment);
        fragmentTitles.add(title);
        //Sync fragments
        syncFragments();
    }

    /**
     * Width and height are 95% of the display, e.g. 1080x1920 pixels gives 1026x1824; the int cast
     * truncates any fraction.
     */
    private void setLayout() {
        if (getDialog().getWindow() != null) {
            //Set dialog size
            getDialog().getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.95), (int) (getResources().getDisplayMetrics().heightPixels * 0.95));
        }
    }

    /**
     * Does nothing until onCreateView creates the adapter; after that it clears and refills the
     * adapter so its order always matches the two lists.
     */
    private void syncFragments() {
        //Check adapter
        if (adapter == null) {
            return;
        }
        //Clear fragments
        adapter.clearFragments();
        //Add fragments
        for (int i = 0; i < fragments.size(); i++) {
            adapter.addFragment(fragments.get(i), fragmentTitles.get(i));
        }
    }
}
