/*
 * Turns an MqttNotification into JSON text and posts it over HTTP on an AsyncTask. The flat fields
 * go through org.json. The Distributions and EventData arrays are spliced into the serialized
 * string by hand: the object is cut open, the arrays are appended and the braces are closed again.
 * Distribution data values travel as placeholder tokens and are swapped for escaped text at the
 * end. saveNotification starts the POST and returns at once, saveNotificationByResult waits for
 * its outcome, and getStringJsonNotificationObject returns the object with no wrapper key.
 */
package com.garmeria.common.notification;

import android.os.AsyncTask;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationComponent {
    private MqttNotification mqttNotification;

    public NotificationComponent(MqttNotification mqttNotification) {
        this.mqttNotification = mqttNotification;
    }

    // Builds the notification JSON under a temporary "REMOVE" key and strips that wrapper.
    public String getStringJsonNotificationObject() {

        // Traced: {"REMOVE":{...}} loses its leading {"REMOVE": and becomes {...}}, then
        // {...}}REMOVE}. Removing "}REMOVE}" drops the wrapper's closing brace and the marker,
        // leaving {...}.
        String notif = getStandardJsonString(this.mqttNotification, "REMOVE");

        notif = notif.replace("{\"REMOVE\":", "");

        notif += "REMOVE}";
        notif = notif.replace("}REMOVE}", "");

        return notif;
    }

    private String getStandardJsonString(Object model, String findKey) {
        // Distribution data values are written as placeholders and substituted into the final string.
        HashMap<String, String> placeholderValues = new HashMap<>();
        String jsonStr = "";
        // This cast sits outside the try and only JSONException is caught. A wrong model type, a
        // null list or a null data value therefore throws out of the method.
        MqttNotification notification = (MqttNotification) model;
        JSONObject jsonObj = new JSONObject();
        JSONObject jsonObject = new JSONObject();


        try {
            jsonObject.put("CreationDateTime", notification.getCreationDateTime());
            jsonObject.put("BusinessCode", notification.getBusinessCode());
            jsonObject.put("DeviceId", notification.getDeviceId());
            jsonObject.put("EventId", notification.getEventId());
            jsonObject.put("EventTitle", notification.getEventTitle());
            jsonObject.put("ExtensionDate", notification.getExtensionDate());
            jsonObject.put("Id", notification.getId());
            jsonObject.put("ProcessId", notification.getProcessId());
            jsonObject.put("SystemId", notification.getSystemId());
            jsonObject.put("SystemTitle", notification.getSystemTitle());
            jsonObject.put("UserFullName", notification.getUserFullName());
            jsonObject.put("UserId", notification.getUserId());
            jsonObject.put("WKT", notification.getWKT());
            jsonObject.put("WorkItemId", notification.getWorkItemId());

            jsonObj.put(findKey, jsonObject);

            jsonStr = jsonObj.toString();
            // Cuts the last two "}" to reopen both the wrapper and the inner object, leaving
            // {"key":{...fields. The final "}}" after EventData closes them again.
            jsonStr = jsonStr.substring(0, jsonStr.length() - 2);


            jsonStr += ",";
            jsonStr += "\"Distributions\":[";


            List<MqttDistribution> distributions = notification.getDistributions();


            // Each distribution becomes its flat fields plus a spliced "DistributionData" array.
            // Two distributions give
            // [{...,"DistributionData":[...]},{...,"DistributionData":[...]}], with a comma only
            // between items.
            for (int i = 0; i < distributions.size(); i++) {
                MqttDistribution mqttDistribution = distributions.get(i);
                JSONObject distributionObject = new JSONObject();
                distributionObject.put("DeliveryType", mqttDistribution.getDeliveryType());
                distributionObject.put("ExpirationDateTime", mqttDistribution.getExpirationDateTime());
                distributionObject.put("Id", mqttDistribution.getId());
                distributionObject.put("RecurrenceParams", mqttDistribution.getRecurrenceParams());
                distributionObject.put("RecurrenceType", mqttDistribution.getRecurrenceType());
                distributionObject.put("Schedules", mqttDistribution.getSchedules());
                distributionObject.put("StartDateTime", mqttDistribution.getStartDateTime());


                String distributionStr = distributionObject.toString();
                // Cuts its last "}" to reopen this distribution object so its DistributionData
                // array can be appended inside it.
                distributionStr = distributionStr.substring(0, distributionStr.length() - 1);

                List<MqttDistributionData> listDistributionData = mqttDistribution.getDistributionData();


                String distributionDataStr = "\"DistributionData\":[";
                for (int j = 0; j < listDistributionData.size(); j++) {

                    MqttDistributionData mqttDistributionDatum = listDistributionData.get(j);
                    JSONObject jsonObjectInner = new JSONObject();
                    // Unique per distribution and item, and never a prefix of another placeholder
                    String placeholder = "DistributionData" + i + "_" + j + "_";
                    // The value goes through toString(), so a number 5 ends up as the string "5".
                    // It is escaped here because it is later inserted as raw text, not through
                    // org.json.
                    placeholderValues.put(placeholder, escapeJsonText(mqttDistributionDatum.getValue().toString()));
                    jsonObjectInner.put("Key", mqttDistributionDatum.getKey());
                    jsonObjectInner.put("Children", mqttDistributionDatum.getChildren());
                    // The placeholder is written as a quoted JSON string, so the escaped text
                    // swapped in later stays inside those quotes.
                    jsonObjectInner.put("Value", placeholder);

                    String dataItemStr = jsonObjectInner.toString();


                    // The last item gets no trailing comma; an empty list gives
                    // "DistributionData":[].
                    if (j == listDistributionData.size() - 1) {
                        distributionDataStr += dataItemStr;
                    } else {
                        distributionDataStr += dataItemStr + ",";
                    }


                }

                distributionDataStr += "]";

                if (i == distributions.size() - 1) {
                    jsonStr += distributionStr + "," + distributionDataStr + "}";


                } else {
                    jsonStr += distributionStr + "," + distributionDataStr + "},";


                }


            }
            // Closes the Distributions array; with no distributions it reads "Distributions":[].
            jsonStr += "]";


            List<MqttEventData> eventData = notification.getEventData();
            String eventDataStr = "\"EventData\":[";

            for (int j = 0; j < eventData.size(); j++) {

                MqttEventData mqttEventDatum = eventData.get(j);
                JSONObject eventObject = new JSONObject();
                eventObject.put("Key", mqttEventDatum.getKey());
                // Event values are put through org.json directly, so unlike distribution values
                // they keep their JSON types.
                eventObject.put("Value", mqttEventDatum.getValue());
                eventObject.put("Children", mqttEventDatum.getChildren());

                String eventItemStr = eventObject.toString();


                if (j == eventData.size() - 1) {
                    eventDataStr += eventItemStr;
                } else {
                    eventDataStr += eventItemStr + ",";
                }


            }
            eventDataStr += "]";
            // The "}}" closes the inner object and the wrapper that were reopened before
            // "Distributions".
            jsonStr += "," + eventDataStr + "}}";
            // org.json writes "/" as "\/"; this unescapes it across the whole text. It runs before
            // substitution, and escapeJsonText applies the same step to each value itself.
            jsonStr = jsonStr.replace("\\/", "/");
            for (Map.Entry<String, String> ds : placeholderValues.entrySet()) {
                // Swaps each placeholder for its escaped value, so a quote inside a value arrives
                // as \" and cannot end the string early.
                jsonStr = jsonStr.replace(ds.getKey(), ds.getValue());

            }


        } catch (JSONException e) {
            // On a JSONException the caller gets an empty string, which the save methods would
            // post as an empty body.
            jsonStr = "";
            e.printStackTrace();
        }

        return jsonStr;
    }


    private String getJsonString(Object model) {
        // Both save methods use the key "notification", so the POST body keeps that wrapper,
        // unlike getStringJsonNotificationObject.
        return getStandardJsonString(model, "notification");
    }

    /**
     * quote returns the escaped value inside quotes, and cutting the first and last character
     * leaves the escaped content: a"b becomes "a\"b", then a\"b.
     */
    private String escapeJsonText(String value) {
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1).replace("\\/", "/");
    }

    private class SaveNotificationAsyncTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            Boolean isOk = true;
            HttpURLConnection urlConnection = null;
            try {
                String jsonText = args[0];
                URL url = new URL("http://notify.example:9190/NotificationsTest/NotificationService.svc/JSON/saveNotification");
                // Both save methods pass two arguments, so args[1] always replaces the default
                // when the task is started through them.
                if (args.length > 1) {
                    url = new URL(args[1]);
                }
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(60000);
                urlConnection.setRequestProperty("Content-Type", "application/json");

                urlConnection.connect();

                if (jsonText != null) {
                    byte[] outputInBytes = jsonText.getBytes();
                    String output2 = new String(outputInBytes, "UTF-8");
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(output2);
                    wr.close();
                }

                // Only an HTTP 200 status counts as success; any other status or any exception
                // gives false.
                int responeCode = urlConnection.getResponseCode();
                urlConnection.disconnect();
                if (HttpURLConnection.HTTP_OK != responeCode) {
                    isOk = false;
                }
            } catch (Exception error) {
                isOk = false;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return isOk;
        }
    }

    /**
     * Starts the POST and returns at once; the outcome is not reported to the caller.
     */
    public void saveNotification(String URL) {
        String _notification = getJsonString(this.mqttNotification);
        new SaveNotificationAsyncTask().execute(_notification, URL);

    }

    public boolean saveNotificationByResult(String URL) {
        Boolean result = false;
        try {
            String _notification = getJsonString(this.mqttNotification);
            // get() blocks the calling thread until doInBackground finishes, which can take up to
            // the connect and read timeouts. Interruption or execution failures are printed, and
            // false is returned.
            result = new SaveNotificationAsyncTask().execute(_notification, URL).get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
