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

    /**
     * Builds one item per element of "ZabetehEdge". An empty array gives an empty list. Returns
     * null when the text is not JSON or any element misses a key.
     */
    public static List<ZabetehEdge> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject jObjme = jObj.getJSONObject("GetZabetehResult");
            JSONArray zabete_dar_hal_estefade = jObjme.getJSONArray("ZabetehEdge");
            List<ZabetehEdge> messages = new ArrayList<>();
            int arrrsize = zabete_dar_hal_estefade.length();
            Log.w("arrsize",String.valueOf(arrrsize));

            for (int p = 0; p < arrrsize; p++) {

                JSONObject obj = zabete_dar_hal_estefade.getJSONObject(p);
                ZabetehEdge message = new ZabetehEdge();
                message.setSideCode(obj.getString("SideCode"));
                // The log reads four keys before the setters do, so a missing key already throws
                // here, with the same null result.
                Log.w("test",obj.getString("SideCode")+"\n"+
                        obj.getString("PathName")+"\n"+
                        obj.getString("PathWidth")+"\n"+
                        obj.getString("EdgeLenCurrent"));
                message.setPathName(obj.getString("PathName"));
                message.setPathWidth(obj.getString("PathWidth"));
                message.setEdgeLenCurrent(obj.getString("EdgeLenCurrent"));
                // Not logged above, but still required for every element.
                message.setEdgeLenCurrent_Map(obj.getString("EdgeLenCurrent_Map"));

                messages.add( message);

            }

            return messages;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
