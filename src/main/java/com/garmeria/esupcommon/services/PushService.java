/*
 * Keeps one MQTT connection for the signed-in user. Callers drive it with start intents that carry
 * a command, topic, message and QoS, plus the cookie and user as serialized extras. onStartCommand
 * restores cookie and user from each intent, then processIntent dispatches to connect, disconnect,
 * publish or subscribe, so every intent must carry both extras. connect registers a retained will
 * on the client topic; on success the service sends itself a publish intent announcing it is
 * online and broadcasts connection events. Incoming messages are rebroadcast under an action built
 * from server, app name and client id, so receivers must build the same string with
 * getBroadcastAction.
 */
package com.garmeria.esupcommon.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.User;

import java.nio.charset.Charset;

import org.apache.http.cookie.Cookie;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class PushService extends Service {

    /**
     * Intent extra keys and values; the same keys label both the commands sent to the service and
     * the events it broadcasts.
     */
    public static final String COMMAND = "command";
    public static final String EVENT = "event";

    public static final String COMMAND_CONNECT = "connect";
    public static final String COMMAND_DISCONNECT = "disconnect";
    public static final String COMMAND_PUBLISH = "publish";
    public static final String COMMAND_SUBSCRIBE = "subscribe";

    public static final String EVENT_CONNECTION = "connection";
    public static final String EVENT_CONNECTION_CHANGED = "connection_changed";
    public static final String EVENT_MESSAGE_ARRIVED = "message_arrived";

    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_TOPIC = "topic";
    public static final String PARAM_CONNECTED = "connected";
    public static final String PARAM_QOS = "qos";

    /**
     * Both are replaced by each start intent, and onConnectionSuccess copies them into the publish
     * intent it sends back to itself.
     */
    protected Cookie cookie;
    protected User user;
    /**
     * Created anew by each connect that finds no live connection; until it reports connected,
     * publish and subscribe do nothing.
     */
    protected MqttAndroidClient mqttClient;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Each intent replaces cookie and user, even one that lacks these extras.
            cookie = HttpUtil.deserializeCookie(intent.getStringExtra("com.garmeria.esup.EXTRA_COOKIE"));
            user = GsonUtil.createGson().fromJson(intent.getStringExtra("com.garmeria.esup.EXTRA_USER"), User.class);

            processIntent(intent);

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the connect intent. The client topic becomes the will topic, and the offline status
     * message (connected false) becomes its payload, which the broker keeps for when the
     * connection drops.
     */
    public static void startService(Context context, Cookie cookie, User user) {
        Intent serviceIntent = getServiceIntent(context, cookie, user);
        serviceIntent.putExtra(COMMAND, COMMAND_CONNECT);
        serviceIntent.putExtra(PARAM_TOPIC, getClientTopic(context, user));
        serviceIntent.putExtra(PARAM_MESSAGE, getConnectionMessage(context, false, user));

        context.startService(serviceIntent);
    }

    protected void processIntent(Intent intent) {
        String cmd = intent.getStringExtra(COMMAND);

        if (COMMAND_CONNECT.equals(cmd)) {
            connect(intent.getStringExtra(PARAM_TOPIC), intent.getStringExtra(PARAM_MESSAGE));
        }
        else if (COMMAND_DISCONNECT.equals(cmd)) {
            disconnect();
        }
        else if (COMMAND_PUBLISH.equals(cmd)) {
            // When the intent has no qos extra, publishing uses QoS 2 and subscribing uses QoS 0;
            // any other command value is ignored.
            publish(intent.getStringExtra(PARAM_TOPIC), intent.getStringExtra(PARAM_MESSAGE), intent.getIntExtra(PARAM_QOS, 2));
        }
        else if (COMMAND_SUBSCRIBE.equals(cmd)) {
            subscribe(intent.getStringExtra(PARAM_TOPIC), intent.getIntExtra(PARAM_QOS, 0));
        }
    }

    // connect to server
    protected void connect(String topic, String offlineMessage) {

        // An existing live connection is reused, but onConnectionSuccess still runs, so the online
        // message and the events are sent again.
        if (mqttClient != null && mqttClient.isConnected()) {
            onConnectionSuccess();
            return;
        }

        MqttConnectOptions connectOptions = new MqttConnectOptions();
        connectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        // Automatic reconnect is on, and each session starts clean, so the broker keeps no
        // subscriptions from earlier sessions.
        connectOptions.setAutomaticReconnect(true);
        connectOptions.setCleanSession(true);
        connectOptions.setUserName("android");
        // The will is retained at QoS 2, so if the connection ends without a disconnect the broker
        // publishes and stores the offline message on the client topic.
        connectOptions.setWill(topic, offlineMessage.getBytes(), 2, true);

        // The client id is the app name, then the user GUID, then the device id, so the same user
        // on the same device always connects with one id.
        mqttClient = new MqttAndroidClient(this, getServerAddress(), getConnectionId(this, user));

        MqttCallback callback = new MqttCallback() {

            @Override
            public void connectionLost(Throwable cause) {
                // Broadcast event
                Intent event = new Intent(getBroadcastAction(PushService.this, user));
                event.putExtra(EVENT, EVENT_CONNECTION_CHANGED);
                sendBroadcast(event);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {

                onMessageArrived(topic, message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        };

        MqttTraceHandler traceHandler = new MqttTraceHandler() {

            @Override
            public void traceDebug(String tag, String message) {
                Log.v("Tracking", tag + " " + message);
            }

            @Override
            public void traceError(String tag, String message) {
                Log.w("Tracking", tag + " " + message);
            }

            @Override
            public void traceException(String tag, String message, Exception e) {
                e.printStackTrace();
            }
        };

        mqttClient.setCallback(callback);
        mqttClient.setTraceCallback(traceHandler);
        // Trace output goes to the log: debug lines at verbose level, errors as warnings and
        // exceptions as stack traces.
        mqttClient.setTraceEnabled(true);

        try {
            // connect returns at once and reports success later through this listener; a failure
            // is only printed, and no event is broadcast.
            mqttClient.connect(connectOptions, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    onConnectionSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (exception != null)
                        exception.printStackTrace();
                }
            });

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void disconnect() {
        if (mqttClient != null) {
            try {
                // Disconnecting and unregistering are tried separately, so a failure in the first
                // still lets the client's resources be released; mqttClient itself is not cleared.
                if (mqttClient.isConnected())
                    mqttClient.disconnect();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mqttClient.unregisterResources();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void publish(String topic, String body, int qos) {
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                // Messages are published with retain set, so the broker keeps the latest body per
                // topic for later subscribers; the body is encoded with the platform default
                // charset.
                mqttClient.publish(topic, body.getBytes(), qos, true);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void subscribe(String topic, int qos) {
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.subscribe(topic, qos);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void onConnectionSuccess() {

        // Publish online
        Intent serviceIntent = getServiceIntent(this, cookie, user);
        serviceIntent.putExtra(COMMAND, COMMAND_PUBLISH);
        serviceIntent.putExtra(PARAM_TOPIC, getClientTopic(this, user));
        serviceIntent.putExtra(PARAM_MESSAGE, getConnectionMessage(this, true, user));
        serviceIntent.putExtra(PARAM_QOS, 2);

        startService(serviceIntent);

        // Broadcast event
        Intent event = new Intent(getBroadcastAction(this, user));
        event.putExtra(EVENT, EVENT_CONNECTION);
        sendBroadcast(event);

        // Broadcast connection changed
        event = new Intent(getBroadcastAction(this, user));
        event.putExtra(EVENT, EVENT_CONNECTION_CHANGED);
        // Read from the client at this moment, so it is also true when connect reuses a live
        // connection.
        event.putExtra(PARAM_CONNECTED, mqttClient != null && mqttClient.isConnected());
        sendBroadcast(event);
    }

    protected void onMessageArrived(String topic, MqttMessage message) {
         // Broadcast message
        Intent event = new Intent(getBroadcastAction(this, user));
        event.putExtra(EVENT, EVENT_MESSAGE_ARRIVED);
        event.putExtra(PARAM_TOPIC, topic);
        // The payload bytes are decoded as UTF-8 before they are broadcast.
        event.putExtra(PARAM_MESSAGE, new String(message.getPayload(), Charset.forName("UTF-8")));
        // only this app's receivers get the message (tracked users' locations among them)
        event.setPackage(getPackageName());

        sendBroadcast(event);
    }

    // Static methods
    public static String getServerAddress() {
        return EsupFactory.getConfigString("setting.push.server");
    }

    public static String getTopicRoot() {
        return EsupFactory.getConfigString("setting.push.topic.root");
    }

    @NonNull
    public static String getBroadcastAction(Context context, User user) {
        // Example: server value S, app name A, user GUID G and device id D give
        // com.garmeria.push|S|A|G_D, so sender and receiver must agree on all four parts.
        return "com.garmeria.push|" + getServerAddress() + "|" + AppUtil.getConfig(context, "setting.app.name") + "|" + getClientId(context, user);
    }

    public static Intent getServiceIntent(Context context, Cookie cookie, User user) {
        Intent serviceIntent = new Intent(context, PushService.class);
        serviceIntent.putExtra("com.garmeria.esup.EXTRA_COOKIE", HttpUtil.serializeCookie(cookie));
        serviceIntent.putExtra("com.garmeria.esup.EXTRA_USER", GsonUtil.createGson().toJson(user));

        return serviceIntent;
    }

    @Nullable
    public static String getConnectionMessage(Context context, boolean connected, User user) {
        try {
            JSONObject o = new JSONObject();
            o.putOpt("connected", connected);
            o.put("version_name", AppUtil.getVersionName(context));
            o.put("version_code", AppUtil.getVersionCode(context));
            o.put("installation", AppUtil.getInstallationId(context));
            o.put("package", context.getPackageName());
            o.put("user_name", user.getUserName());
            o.put("user_id", user.getGUID());
            o.put("device_id", Utils.getDeviceId(context, false));

            return o.toString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @NonNull
    public static String getConnectionId(Context context, User user) {
        return AppUtil.getConfig(context, "setting.app.name") + "_" + getClientId(context, user);
    }

    @NonNull
    public static String getClientId(Context context, User user) {
        return user.getGUID() + "_" + Utils.getDeviceId(context, false);
    }

    @NonNull
    public static String getClientTopic(Context context, User user) {
        // Underscores in the connection id become topic levels: root R, app name A, GUID G and
        // device id D give RClients/A/G/D. Underscores inside A, G or D split the topic further,
        // and R must end with its own separator.
        return getTopicRoot() + "Clients/" + getConnectionId(context, user).replace("_", "/");
    }
}
