package com.garmeria.Criterion.parser;

import android.util.Log;

import com.garmeria.Criterion.model.zavaber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zabete_details {
    static JSONObject jObj;

    /**
     * Builds one item per element of "ZabetehDetails", copying four text fields in array order. An
     * empty array gives an empty list. A missing key in any element drops everything and returns
     * null.
     */
    public static List<zavaber> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject jObjme = jObj.getJSONObject("GetZabetehResult");
            JSONArray zabete_dar_hal_estefade = jObjme.getJSONArray("ZabetehDetails");
            List<zavaber> messages = new ArrayList<>();
            int arrrsize = zabete_dar_hal_estefade.length();

            for (int p = 0; p < arrrsize; p++) {
                Log.w("i = ",String.valueOf(p));
                JSONObject obj = zabete_dar_hal_estefade.getJSONObject(p);
                zavaber message = new zavaber();
                message.setZabetehType(obj.getString("ZabetehType"));
                message.setValueZabetehComments(obj.getString("ValueZabetehComments"));
                message.setValueZabeteh(obj.getString("ValueZabeteh"));
                message.setDetailsComments(obj.getString("DetailsComments"));

                messages.add( message);

            }

            return messages;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
