package com.garmeria.Criterion.parser;

import android.util.Log;

import com.garmeria.Criterion.model.listavarez2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class listavarez2_parser {
    static JSONObject jObj;

    /**
     * Builds one item per element of "ZabetehIncomeDueUsing", keeping array order; an empty array
     * gives an empty list. Returns null when the text is not JSON or any element lacks
     * "UsingTitle_DueUsing".
     */
    public static List<listavarez2> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject jObjme = jObj.getJSONObject("GetZabetehResult");
            JSONArray zabete_dar_hal_estefade = jObjme.getJSONArray("ZabetehIncomeDueUsing");
            List<listavarez2> messages = new ArrayList<>();
            int arrrsize = zabete_dar_hal_estefade.length();

            for (int p = 0; p < arrrsize; p++) {
                Log.w("i = ",String.valueOf(p));
                JSONObject obj = zabete_dar_hal_estefade.getJSONObject(p);
                listavarez2 message = new listavarez2();
                message.setUsingTitle_DueUsing(obj.getString("UsingTitle_DueUsing"));

                messages.add( message);

            }

            return messages;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
