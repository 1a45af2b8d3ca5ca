package com.garmeria.Criterion.parser;

import android.util.Log;

import com.garmeria.Criterion.model.listavarez3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class listavarez3_parser {
    static JSONObject jObj;

    /**
     * Builds one item per element of "ZabetehIncomeNotDueUsing", keeping array order; an empty
     * array gives an empty list. Returns null when the text is not JSON or any element lacks
     * "UsingTitle_NotDueUsing".
     */
    public static List<listavarez3> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject jObjme = jObj.getJSONObject("GetZabetehResult");
            JSONArray zabete_dar_hal_estefade = jObjme.getJSONArray("ZabetehIncomeNotDueUsing");
            List<listavarez3> messages = new ArrayList<>();
            int arrrsize = zabete_dar_hal_estefade.length();

            for (int p = 0; p < arrrsize; p++) {
                Log.w("i = ",String.valueOf(p));
                JSONObject obj = zabete_dar_hal_estefade.getJSONObject(p);
                listavarez3 message = new listavarez3();
                message.setUsingTitle_NotDueUsing(obj.getString("UsingTitle_NotDueUsing"));

                messages.add(message);

            }

            return messages;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
