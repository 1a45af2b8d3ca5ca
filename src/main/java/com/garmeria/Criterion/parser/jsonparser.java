/*
 * Turns a JSON response text into a one-element list of karbari by copying eleven string fields
 * from the GetZabetehResult.ZabetehInfo object. Any missing key, wrong type or malformed text
 * prints a stack trace and returns null, so callers must check for null rather than for an empty
 * list.
 */
package com.garmeria.Criterion.parser;

import android.util.Log;

import com.garmeria.Criterion.model.karbari;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class jsonparser {
    /**
     * Set anew on each call; nothing else in this class reads it.
     */
    static JSONObject jObj;

    public static List<karbari> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject result = jObj.getJSONObject("GetZabetehResult");
            JSONObject info = result.getJSONObject("ZabetehInfo");
            Log.w("2", "2");
            List<karbari> items = new ArrayList<>();
            karbari item = new karbari();
            // getString throws JSONException when a key is absent, so all eleven keys must be
            // present, and numeric values come back as their text.
            item.setplan_type_mosavab(info.getString("PlanType_Mosavab"));
            Log.w("plan_type_mosavab",info.getString("PlanType_Mosavab"));
            item.setDensityPercent_Mosavab(info.getString("DensityPercent_Mosavab"));
            item.setPlanUsingType_Mosavab(info.getString("PlanUsingType_Mosavab"));
            item.setBusyArea_Mosavab(info.getString("BusyArea_Mosavab"));
            item.setPlanType_Mojaz(info.getString("PlanType_Mojaz"));
            item.setDensityPercent_Mojaz(info.getString("DensityPercent_Mojaz"));
            item.setBusyArea_Mojaz(info.getString("BusyArea_Mojaz"));
            item.setDocArea(info.getString("DocArea"));
            item.setMapArea(info.getString("MapArea"));
            item.setMapAreaInPath(info.getString("MapAreaInPath"));
            item.setMapAreaAfterEdit(info.getString("MapAreaAfterEdit"));
            // On success the list holds exactly this one item.
            items.add(item);

            return items;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
