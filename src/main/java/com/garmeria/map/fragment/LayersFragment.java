/*
 * Lets the user browse a tree of map layer groups and select layers, reporting the selection to a
 * LayersListener. Data loads in a fixed order: loadGroups fetches the groups and adds two fixed
 * groups with ids -1 and -2, then loadLayers fetches the layers and shows the root (id 0) through
 * loadChildNodes. Groups and layers are wrapped in MapLayerNode objects cached in mapNodes, so a
 * node keeps its selected state while the user moves between levels. mapSelectedNodes holds the
 * selected nodes and is sent to onRefresh whenever it changes. When the active-layers filter is
 * on, only selected layers, and groups that lead to one, are listed.
 */
package com.garmeria.map.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.adapter.LayersAdapter;
import com.garmeria.map.contract.LayersChart;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapService_GetLayerListResult;
import com.garmeria.map.task.BaseAsyncTask;
import com.garmeria.map.task.GetLayerChartsTask;
import com.garmeria.map.task.GetLayersTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LayersFragment extends BaseFragment {

    public static final String ARG_ID_LIST = "arg.id.list";
    /**
     * Titles for the fixed groups with ids -2 and -1; getPathTitle uses them for those ids.
     */
    public static final String LAYER_NAME_BASE_MAPS = "نقشه های پایه";
    public static final String LAYER_NAME_OTHER_LAYERS = "سایر لایه ها";

    protected String idList;
    protected ProgressBar progressBarLayers;
    protected TextView path;

    protected ListView listViewLayers;
    protected LayersAdapter layersAdapter;

    protected List<LayersChart> mapGroups;
    protected List<MapService_GetLayerListResult> mapLayers;
    /**
     * Selected layer nodes, kept in the order they were selected; both the adapter callback and
     * setSelection change this list.
     */
    protected List<MapLayerNode> mapSelectedNodes;

    /**
     * Cache of nodes by key: "g_" plus the group id, or "l_" plus the layer id. Group 5 and layer
     * 5 therefore get separate entries.
     */
    protected HashMap<String, MapLayerNode> mapNodes;

    /**
     * Group shown in the list, or null at the root.
     */
    protected MapLayerNode currentNode;
    protected MapLayerFilter filter;

    protected LayersListener layersListener;

    public void setLayersListener(LayersListener layersListener) {
        this.layersListener = layersListener;
    }

    @SuppressLint("RtlHardcoded")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The arguments and the collections are set up here, so a recreated view starts with an
        // empty cache and no selection.
        idList = getArguments().getString(ARG_ID_LIST);
        mapNodes = new HashMap<>();
        mapSelectedNodes = new ArrayList<>();
        filter = new MapLayerFilter();

        final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_map_layers, container, false);

        progressBarLayers = view.findViewById(R.id.progress);

        // toolbar buttons

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root currentNode is null, so back does nothing there.
                if (currentNode != null)
                    loadChildNodes(currentNode.getParentId());
            }
        });

        view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty id list deselects every layer. setSelection walks mapLayers, so before
                // the layer list has loaded there is nothing to clear.
                if (mapLayers != null)
                    setSelection(new ArrayList<Integer>());
            }
        });

        view.findViewById(R.id.active).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filter != null) {
                    // Toggles the filter; the icon turns red when the filter is on and yellow when
                    // it is off.
                    filter.setActiveLayers(!filter.getActiveLayers());
                    ((ImageView) v).setColorFilter(filter.getActiveLayers() ? Color.RED : Color.YELLOW);
                }
                // Before the lists arrive, loadLayers shows the root under the new filter.
                if (mapLayers != null)
                    loadChildNodes(currentNode == null ? 0 : currentNode.getId());
            }
        });

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layersListener != null)
                    layersListener.onClose();
            }
        });

        path = view.findViewById(R.id.path);

        // list: adapter

        layersAdapter = new LayersAdapter(getContext(), 0, new ArrayList<MapLayerNode>());
        layersAdapter.setMapLayersListener(new LayersAdapter.MapLayersListener() {
            @Override
            public void onNodeLoadChildren(MapLayerNode node) {
                loadChildNodes(node.getId());
            }

            @Override
            public void onNodeUpdated(MapLayerNode node) {
                // selection
                if (node.getSelected()) {
                    // The cached node is the same object every time, so the contains check stops
                    // the same layer from being added twice.
                    if (!mapSelectedNodes.contains(node))
                        mapSelectedNodes.add(node);
                } else {
                    if (mapSelectedNodes.contains(node))
                        mapSelectedNodes.remove(node);
                }
                // raise
                if (layersListener != null)
                    layersListener.onRefresh(mapSelectedNodes);
            }

            @Override
            public void onNodeLoadOptions(MapLayerNode node) {
                // onClose is raised before the action, so the listener closes this panel first.
                if (layersListener != null) {
                    layersListener.onClose();
                    layersListener.onOptions(node);
                }
            }

            @Override
            public void onNodeClearCache(MapLayerNode node) {
                if (layersListener != null) {
                    layersListener.onClose();
                    layersListener.onClearCache(node);
                }
            }

            @Override
            public void onNodeEdit(MapLayerNode node) {
                if (layersListener != null) {
                    layersListener.onClose();
                    layersListener.onEdit(node);
                }
            }
        });
        listViewLayers = view.findViewById(R.id.list);
        listViewLayers.setAdapter(layersAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts after the view exists, because the callbacks write to progressBarLayers,
        // path and the adapter.
        loadGroups();
    }

    /**
     * Requires mapLayers to be loaded. For ids [3, 7], layers 3 and 7 become selected and every
     * other layer is deselected, whatever it was before. Ids with no matching layer are ignored.
     */
    public void setSelection(List<Integer> idList) {
        mapSelectedNodes.clear();
        for (MapService_GetLayerListResult layer : mapLayers) {
            MapLayerNode item = getMapNode(layer);
            item.setSelected(false);
            for (int id : idList) {
                if (item.getLayer().getID() == id) {
                    item.setSelected(true);
                    mapSelectedNodes.add(item);
                }
            }
        }
        notifyChanges();
    }

    protected void notifyChanges() {
        if (layersAdapter != null)
            layersAdapter.notifyDataSetChanged();

        // raise
        if (layersListener != null)
            layersListener.onRefresh(mapSelectedNodes);
    }

    // server

    protected void loadGroups() {
        new GetLayerChartsTask(cookie, user, permissions, new BaseAsyncTask.Callbacks<LayersChart[]>() {
            @Override
            public void onComplete(LayersChart[] result, int totalResult) {
                if (getContext() != null) {
                    if (result == null) {
                        Toast.makeText(getContext(), "خطا در دریافت ساختار لایه ها", Toast.LENGTH_SHORT).show();
                        progressBarLayers.setVisibility(View.GONE);
                    } else {
                        // The result is copied into a modifiable list because two fixed groups are
                        // added to it. The progress bar stays visible until loadLayers finishes.
                        mapGroups = new ArrayList<>(Arrays.asList(result));
                        appendOtherLayersNode();
                        appendBaseMapsNode();
                        loadLayers();
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void loadLayers() {
        new GetLayersTask(cookie, user, permissions, idList, new BaseAsyncTask.Callbacks<MapService_GetLayerListResult[]>() {
            @Override
            public void onComplete(MapService_GetLayerListResult[] result, int totalResult) {
                if (getContext() != null) {
                    if (result == null) {
                        Toast.makeText(getContext(), "خطا در دریافت لیست لایه ها", Toast.LENGTH_SHORT).show();
                        progressBarLayers.setVisibility(View.GONE);
                    } else {
                        // The cache and the selection are cleared, so nodes are rebuilt from the
                        // new layer objects and every layer starts out unselected.
                        mapLayers = new ArrayList<>(Arrays.asList(result));
                        // cleanup nodes & selection
                        mapNodes.clear();
                        mapSelectedNodes.clear();
                        // load nodes
                        loadChildNodes(0);
                        // show
                        progressBarLayers.setVisibility(View.GONE);
                        // raise
                        if (layersListener != null)
                            layersListener.onLoadingCompleted();
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // helper methods

    protected MapLayerNode getMapNode(LayersChart group) {
        String key = "g_" + group.getNidChart();
        if (mapNodes.containsKey(key))
            return mapNodes.get(key);
        MapLayerNode child = new MapLayerNode(group);
        mapNodes.put(key, child);
        return child;
    }

    protected MapLayerNode getMapNode(MapService_GetLayerListResult layer) {
        String key = "l_" + layer.getID();
        if (mapNodes.containsKey(key))
            return mapNodes.get(key);
        MapLayerNode child = new MapLayerNode(layer);
        mapNodes.put(key, child);
        return child;
    }

    /**
     * Direct subgroups only, found by a linear scan of mapGroups.
     */
    protected List<LayersChart> getGroupChildNodes(int nid) {
        List<LayersChart> result = new ArrayList<>();
        for (LayersChart group : mapGroups) {
            if (group.getNidParent() == nid)
                result.add(group);
        }
        return result;
    }

    /**
     * Returns null when no group has this id.
     */
    protected LayersChart findMapGroup(int nid) {
        for (LayersChart group : mapGroups) {
            if (group.getNidChart() == nid)
                return group;
        }
        return null;
    }

    /**
     * Decides whether a group is listed. The fixed groups -1 and -2 always are. Any other group is
     * listed if a layer that is not a base map has a map name equal to the group id, for example
     * group 12 and map name "12", and, when the filter is on, that layer is selected. Otherwise
     * the check repeats through every subgroup, so a group is listed if any group below it
     * qualifies.
     */
    protected boolean hasChildLayer(int nidChart) {
        if (nidChart == -1 || nidChart == -2)
            return true;
        for (MapService_GetLayerListResult layer : mapLayers) {
            if (String.valueOf(nidChart).equals(layer.getMapName()) && !MapLayerNode.LAYER_TYPE_BASE_MAP.equals(layer.getlayerType())) {
                if (filter == null || !filter.getActiveLayers() || getMapNode(layer).getSelected())
                    return true;
            }
        }
        for (LayersChart group : getGroupChildNodes(nidChart)) {
            if (hasChildLayer(group.getNidChart()))
                return true;
        }
        return false;
    }

    protected void loadChildNodes(int nid) {
        // Moving to a group updates currentNode, which the back and active buttons use afterwards.
        currentNode = nid == 0 ? null : getMapNode(findMapGroup(nid));

        if (path != null)
            path.setText(getPathTitle(nid));

        ArrayList<MapLayerNode> childNodes = new ArrayList<>();

        // add child groups
        List<LayersChart> groups = getGroupChildNodes(nid);
        for (LayersChart group : groups) {
            if (hasChildLayer(group.getNidChart()))
                childNodes.add(getMapNode(group));
        }

        // add child layers
        for (MapService_GetLayerListResult layer : mapLayers) {
            MapLayerNode item = getMapNode(layer);
            // A layer is placed under a group by the parent id its node reports, not by the
            // map-name match that hasChildLayer uses.
            if (item.getParentId() == nid) {
                if (filter == null || !filter.getActiveLayers() || item.getSelected())
                    childNodes.add(item);
            }
        }

        // show
        if (layersAdapter != null) {
            // Subgroups are listed before layers, each in the order of its source list.
            layersAdapter.setItems(childNodes);
        }
    }

    protected void appendOtherLayersNode() {
        LayersChart other = new LayersChart();
        other.setChartTitel(LAYER_NAME_OTHER_LAYERS);
        other.setNidChart(-1);
        mapGroups.add(other);
    }

    protected void appendBaseMapsNode() {
        LayersChart baseMap = new LayersChart();
        baseMap.setChartTitel(LAYER_NAME_BASE_MAPS);
        baseMap.setNidChart(-2);
        mapGroups.add(baseMap);
    }

    /**
     * Builds the breadcrumb by recursing up to the top group. For group 8 titled "B", whose parent
     * 3 titled "A" has parent 0, the result is " / A / B". An id that matches no group, including
     * the root 0 when no group has that id, gives null.
     */
    protected String getPathTitle(int nid) {
        String result = null;
        if (nid == -1) {
            result = " / " + LAYER_NAME_OTHER_LAYERS;
        } else if (nid == -2) {
            result = " / " + LAYER_NAME_BASE_MAPS;
        } else {
            LayersChart group = findMapGroup(nid);
            if (group != null) {
                if (group.getNidParent() > 0)
                    result = getPathTitle(group.getNidParent()) + " / " + group.getChartTitel();
                else
                    result = " / " + group.getChartTitel();
            }
        }
        return result;
    }

    // helper classes

    protected static class MapLayerFilter {
        private String Title;

        public String getTitle() {
            return Title;
        }

        public void setTitle(String title) {
            Title = title;
        }

        /**
         * When true, loadChildNodes and hasChildLayer hide unselected layers and any group with no
         * selected layer below it.
         */
        private boolean activeLayers;

        public boolean getActiveLayers() {
            return activeLayers;
        }

        public void setActiveLayers(boolean activeLayers) {
            this.activeLayers = activeLayers;
        }
    }

    // declaration

    interface LayersListener {
        // events
        void onLoadingCompleted();

        void onClose();

        void onOptions(MapLayerNode node);

        void onEdit(MapLayerNode node);

        void onClearCache(MapLayerNode node);

        /**
         * The list passed is the fragment's own mapSelectedNodes, so later selection changes also
         * change the list the listener holds.
         */
        void onRefresh(List<MapLayerNode> selectedLayers);
    }
}
