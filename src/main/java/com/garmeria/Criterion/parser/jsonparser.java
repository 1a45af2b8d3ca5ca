package com.garmeria.Criterion.parser;

import android.util.Log;

import com.garmeria.Criterion.model.karbari;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class jsonparser {
    /**
     * Holds the root of the most recent parse; every call replaces it.
     */
    static JSONObject jObj;

    /**
     * Reads the single "ZabetehInfo" object under "GetZabetehResult" into a one-element list.
     * getString throws when a key is absent, so if any of the eleven keys is missing, or the text
     * is not JSON, the method returns null rather than a partial or empty list.
     */
    public static List<karbari> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject jobj1 = jObj.getJSONObject("GetZabetehResult");
            JSONObject jobj2 = jobj1.getJSONObject("ZabetehInfo");
            Log.w("2", "2");
            List<karbari> messages = new ArrayList<>();
            karbari message = new karbari();
            message.setplan_type_mosavab(jobj2.getString("PlanType_Mosavab"));
            Log.w("plan_type_mosavab",jobj2.getString("PlanType_Mosavab"));
            message.setDensityPercent_Mosavab(jobj2.getString("DensityPercent_Mosavab"));
            message.setPlanUsingType_Mosavab(jobj2.getString("PlanUsingType_Mosavab"));
            message.setBusyArea_Mosavab(jobj2.getString("BusyArea_Mosavab"));
            message.setPlanType_Mojaz(jobj2.getString("PlanType_Mojaz"));
            message.setDensityPercent_Mojaz(jobj2.getString("DensityPercent_Mojaz"));
            message.setBusyArea_Mojaz(jobj2.getString("BusyArea_Mojaz"));
            message.setDocArea(jobj2.getString("DocArea"));
            message.setMapArea(jobj2.getString("MapArea"));
            message.setMapAreaInPath(jobj2.getString("MapAreaInPath"));
            message.setMapAreaAfterEdit(jobj2.getString("MapAreaAfterEdit"));
            messages.add(message);

            return messages;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
