/*
 * Turns a JSON response text into one ZabetehEdge per element of the GetZabetehResult.ZabetehEdge
 * array. Each item gets five strings: SideCode, PathName, PathWidth, EdgeLenCurrent and
 * EdgeLenCurrent_Map. An empty array gives an empty list, while malformed text or any missing key
 * prints the stack trace and returns null.
 */
package com.garmeria.Criterion.parser;

import android.util.Log;

import com.garmeria.Criterion.model.ZabetehEdge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zabete_Edge {
    static JSONObject jObj;

    public static List<ZabetehEdge> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject result = jObj.getJSONObject("GetZabetehResult");
            JSONArray rows = result.getJSONArray("ZabetehEdge");
            List<ZabetehEdge> items = new ArrayList<>();
            int size = rows.length();
            Log.w("arrsize",String.valueOf(size));

            for (int p = 0; p < size; p++) {

                JSONObject obj = rows.getJSONObject(p);
                ZabetehEdge item = new ZabetehEdge();
                item.setSideCode(obj.getString("SideCode"));
                // The log call reads four keys before the setters do, so one of them missing fails
                // here before the item is filled; EdgeLenCurrent_Map is read only afterwards.
                Log.w("test",obj.getString("SideCode")+"\n"+
                        obj.getString("PathName")+"\n"+
                        obj.getString("PathWidth")+"\n"+
                        obj.getString("EdgeLenCurrent"));
                item.setPathName(obj.getString("PathName"));
                item.setPathWidth(obj.getString("PathWidth"));
                item.setEdgeLenCurrent(obj.getString("EdgeLenCurrent"));
                item.setEdgeLenCurrent_Map(obj.getString("EdgeLenCurrent_Map"));

                items.add( item);

            }

            return items;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
