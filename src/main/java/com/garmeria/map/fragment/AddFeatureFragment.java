/*
 * Builds a form for a new feature from two JSON arguments parsed with Gson: the layer node, whose
 * headers each give one labelled input, and the feature to save. Save copies each input's text
 * into the feature's Fields under that header's field name, shows the progress view and starts
 * SaveFeatureTask. The task's callback hides the progress view and either shows an error toast or
 * tells addFeatureListener. node is set in onCreate, which Android runs before onCreateView reads
 * it.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.contract.ClsFeature;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.SaveFeatureTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The form of a new feature: one field per extended field of the layer. Save stores the values in
 * the feature and sends it through SaveFeatureTask.
 */
public class AddFeatureFragment extends BaseFragment {

    /**
     * Both arguments are JSON strings that onCreate parses, so both must be set before the
     * fragment is created.
     */
    public static final String ARG_NODE = "arg.node";
    public static final String ARG_FEATURE = "arg.feature";

    public interface AddFeatureListener {
        void onSuccess();
    }

    protected AddFeatureListener addFeatureListener;
    protected MapLayerNode node;
    protected ClsFeature feature;
    /**
     * Filled in header order by onCreateView and read by save.
     */
    protected List<EditText> inputs = new ArrayList<>();
    protected View progress;

    public void setAddFeatureListener(AddFeatureListener addFeatureListener) {
        this.addFeatureListener = addFeatureListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        node = new Gson().fromJson(getArguments().getString(ARG_NODE), MapLayerNode.class);
        feature = new Gson().fromJson(getArguments().getString(ARG_FEATURE), ClsFeature.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map_add_feature, container, false);
        ((TextView) root.findViewById(R.id.layer)).setText(node.getTitle());
        progress = root.findViewById(R.id.progress);

        LinearLayout fields = root.findViewById(R.id.fields);
        // onCreateView can run again for the same fragment; clearing the list drops the old view's
        // inputs so that save reads only the visible ones.
        inputs.clear();
        if (node.getLayerHeaders() != null) {
            for (LayerExtendFieldHeader header : node.getLayerHeaders()) {
                TextView label = new TextView(getContext());
                label.setText(header.getFeildHeader());
                fields.addView(label);
                EditText input = new EditText(getContext());
                // The tag carries the field name that save uses as the map key.
                input.setTag(header.getFeildName());
                String type = header.getFeildType() == null ? "" : header.getFeildType().toLowerCase(Locale.US);
                // Types are matched by substring. For example, "Int32" lowercases to "int32",
                // contains "int" and gets a signed decimal number keyboard. A null type or any
                // other type keeps plain text input.
                if (type.contains("int") || type.contains("float") || type.contains("decimal") || type.contains("double"))
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                fields.addView(input);
                inputs.add(input);
            }
        }

        root.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return root;
    }

    protected void save() {
        // Every input is stored, an empty one as an empty string; if two headers share a field
        // name, only the later value remains.
        for (EditText input : inputs)
            feature.getFields().put((String) input.getTag(), input.getText().toString());
        progress.setVisibility(View.VISIBLE);
        // cookie, user and permissions are not declared here, so they come from BaseFragment. The
        // thread-pool executor lets this task run alongside other AsyncTasks instead of waiting in
        // the serial queue.
        new SaveFeatureTask(cookie, user, permissions, feature, new BaseAsyncTask.Callbacks<ClsFeature>() {
            @Override
            public void onComplete(ClsFeature result, int totalResult) {
                progress.setVisibility(View.GONE);
                // A null result counts as failure; getContext is checked because the fragment may
                // be detached by the time the task finishes.
                if (result == null) {
                    if (getContext() != null)
                        Toast.makeText(getContext(), "خطا در ذخیره عارضه", Toast.LENGTH_SHORT).show();
                } else if (addFeatureListener != null) {
                    addFeatureListener.onSuccess();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
