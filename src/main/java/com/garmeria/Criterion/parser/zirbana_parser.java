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

    /**
     * Builds one item per element of "ZabetehCidemanUsing", copying six text fields in array
     * order. An empty array gives an empty list. A missing key in any element drops everything and
     * returns null.
     */
    public static List<zirbana> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject jObjme = jObj.getJSONObject("GetZabetehResult");
            JSONArray planarray = jObjme.getJSONArray("ZabetehCidemanUsing");
            List<zirbana> messages = new ArrayList<>();
            int arrrsize = planarray.length();

            for (int p = 0; p < arrrsize; p++) {
                Log.w("i = ",String.valueOf(p));
                JSONObject obj = planarray.getJSONObject(p);
                zirbana message = new zirbana();
                // The JSON key is "BuildingNo" even though the setter is named setBuildingN.
                message.setBuildingN(obj.getString("BuildingNo"));
                message.setFloorNo(obj.getString("FloorNo"));
                message.setUnitCount(obj.getString("UnitCount"));
                message.setUsingArea(obj.getString("UsingArea"));
                message.setUsingGroup(obj.getString("UsingGroup"));
                message.setUsingType(obj.getString("UsingType"));

                messages.add(message);

            }

            return messages;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
