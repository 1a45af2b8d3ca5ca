/*
 * Downloads the location history of a single topic between two dates. The request wraps the topic
 * in a one-element topics array and sends both dates in UTC form. The reply's results array is
 * scanned, and only entries whose topic matches become TrackingLocation objects carrying topic,
 * timestamp, latitude and longitude.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.garmeria.common.DateUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationsTask extends BaseAsyncTask<Void, Void, List<TrackingLocation>> {

    /**
     * Start and end of the time window, converted with DateUtil.toUtc only when the request is
     * built.
     */
    Date from;
    Date to;
    /**
     * Topic both sent in the request and used to filter the reply. A null topic throws at the
     * equals check, and the task returns null.
     */
    String topic;

    public GetLocationsTask(Cookie cookie, User user, List<Permission> permissions, String topic, Date from, Date to,Callbacks<List<TrackingLocation>> callbacks){
        super(cookie, user, permissions, callbacks);
        this.topic = topic;
        this.from = from;
        this.to = to;
    }


    @Override
    protected List<TrackingLocation> doInBackground(Void... voids) {
        String url = EsupFactory.getConfigString("setting.root.tracking") + "GetLocations";
        Log.d("GetLocationsTask", url);
        try {
            JSONArray array = new JSONArray();
            array.put(topic);
            JSONObject obj = new JSONObject();
            obj.put("topics", array);
            obj.put("from", DateUtil.toUtc(from));
            obj.put("to", DateUtil.toUtc(to));
            String r = HttpUtil.post(url, obj.toString(), cookie, 120000, true, true);
            if(!TextUtils.isEmpty(r)) {
                List<TrackingLocation> locations = new ArrayList<>();
                // getJSONArray here and the getString and getDouble reads below throw on a missing
                // key or a wrong type. So one malformed entry discards the whole reply and ends in
                // null, not a partial list.
                JSONArray results = new JSONObject(r).getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    // Results for other topics are skipped. If none match, the list comes back
                    // empty rather than null.
                    if(topic.equals(results.getJSONObject(i).getString("topic"))){
                        JSONArray locs = results.getJSONObject(i).getJSONArray("locations");
                        for (int k = 0; k < locs.length(); k++) {
                            // Each point gets a fresh object with only topic, creation time, lat
                            // and lng set. Other fields stay as the constructor left them.
                            TrackingLocation l = new TrackingLocation();
                            l.setTopic(topic);
                            // The ts string is read back with DateUtil.fromUtc, the counterpart of
                            // the toUtc call used for from and to.
                            l.setCreationDateTime(DateUtil.fromUtc(locs.getJSONObject(k).getString("ts")));
                            l.setLat(locs.getJSONObject(k).getDouble("lat"));
                            l.setLng(locs.getJSONObject(k).getDouble("lng"));
                            locations.add(l);
                        }
                    }
                }
                return locations;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
