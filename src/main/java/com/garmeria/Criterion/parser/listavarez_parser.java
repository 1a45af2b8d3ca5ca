package com.garmeria.Criterion.parser;

import android.util.Log;

import com.garmeria.Criterion.model.listavarez;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class listavarez_parser {
    static JSONObject jObj;

    /**
     * Builds one item per element of "ZabetehIncome", copying four text fields. An empty array
     * gives an empty list. If any element misses any of the four keys, the whole result is dropped
     * and null is returned.
     */
    public static List<listavarez> parseFeed(String content) {

        try {
            jObj = new JSONObject(content);
            JSONObject jObjme = jObj.getJSONObject("GetZabetehResult");
            JSONArray zabete_dar_hal_estefade = jObjme.getJSONArray("ZabetehIncome");
            List<listavarez> messages = new ArrayList<>();
            int arrrsize = zabete_dar_hal_estefade.length();

            for (int p = 0; p < arrrsize; p++) {
                Log.w("i = ",String.valueOf(p));
                JSONObject obj = zabete_dar_hal_estefade.getJSONObject(p);
                listavarez message = new listavarez();
                message.setDutyTitle(obj.getString("DutyTitle"));
                message.setCalcValue(obj.getString("CalcValue"));
                message.setCalculationStyle(obj.getString("CalculationStyle"));
                message.setCalculationComments(obj.getString("CalculationComments"));

                messages.add( message);

            }

            return messages;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
