/*
 * Turns a JSON response text into one zirbana per element of the
 * GetZabetehResult.ZabetehCidemanUsing array. Each item gets six strings: building number, floor
 * number, unit count, using area, using group and using type. An empty array gives an empty list,
 * while malformed text or a missing key prints the stack trace and returns null.
 */
package com.garmeria.Criterion.parser;

import android.util.Log;

import com.garmeria.Criterion.model.zirbana;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zirbana_parser {
    static JSONObject jObj;

    public static List<zirbana> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject result = jObj.getJSONObject("GetZabetehResult");
            JSONArray rows = result.getJSONArray("ZabetehCidemanUsing");
            List<zirbana> items = new ArrayList<>();
            int size = rows.length();

            for (int p = 0; p < size; p++) {
                Log.w("i = ",String.valueOf(p));
                JSONObject obj = rows.getJSONObject(p);
                zirbana item = new zirbana();
                // The JSON key BuildingNo feeds setBuildingN; the other five keys match their
                // setter names.
                item.setBuildingN(obj.getString("BuildingNo"));
                item.setFloorNo(obj.getString("FloorNo"));
                item.setUnitCount(obj.getString("UnitCount"));
                item.setUsingArea(obj.getString("UsingArea"));
                item.setUsingGroup(obj.getString("UsingGroup"));
                item.setUsingType(obj.getString("UsingType"));

                items.add(item);

            }

            return items;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
