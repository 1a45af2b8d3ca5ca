/*
 * Runs a started Android service that keeps one MQTT connection through the Paho Android client
 * and turns incoming messages into ordered broadcasts within the app's own package. Each start
 * intent first refreshes the configuration extras, then builds the connect options and callbacks
 * once. It then dispatches at most one subscribe, unsubscribe, unsubscribe-all or reconnect
 * command, and connects if no client exists yet. A failed connect schedules one delayed retry, a
 * success publishes a retained "1-" status and resubscribes, and a lost connection reconnects at
 * once.
 */
package com.garmeria.mqttbroker;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.garmeria.common.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MessagingServiceSafa extends Service {

    private boolean created;


    /**
     * Extra keys shared with MqttBrokerHelper; the command keys below carry the intent action as
     * their value, and onStartCommand compares the two before acting.
     */
    public static final String MQTT_SERVICE_ADDRESS = "MqttServiceAddress";
    public static final String ACTION_NEW_MESSAGE = "ActionNewMessage";
    public static final String EXTRA_MESSAGE_BROADCAST_KEY = "ExtraMessageBroadCast";
    public static final String EXTRA_MESSAGE_TOPIC_BROADCAST_KEY = "ExtraMessageTopicBroadCast";
    public static final String TOPIC_ROOT = "TopicRoot";
    public static final String SUBSCRIBELIST = "SubscribeList";
    public static final String USER_ID = "UserId";
    public static final String ACTION_NEW_SUBSCRIBE = "ActionNewSubscribe";
    public static final String NEW_TOPIC = "NewTopic";
    public static final String ACTION_NEW_UNSUBSCRIBE_ALL = "ActionNewUnSubscribeAll";
    public static final String ACTION_DISCONNECT = "ActionDisconnect";
    public static final String ACTION_NEW_UNSUBSCRIBE = "ActionNewUnSubscribe";


    private String mqttServiceAddress;
    private String actionNewMessage;
    private String topicRoot;
    private String userId;

    private String extraMessageBroadCast;
    private String extraMessageTopicBroadCast;

    /**
     * QoS 2 (exactly once) is used for the will, the status publish and both subscribe paths.
     */
    private int mqttQos = 2;
    private String clientId = "00000000000000000000";

    private MqttConnectOptions mqttConnectOptions = null;
    private MqttAndroidClient mqttClient = null;
    private MqttTraceHandler mqttTraceHandler = null;
    private MqttCallback mqttCallback = null;

    /**
     * Retry counter for onConnectionFailure; reset on a successful connect, on a subscribe
     * command, and after the final failed retry.
     */
    public int powerCount = 0;
    private List<String> subscribeList = new ArrayList<>();

    private String versionName;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Needs topicRoot and userId already read from the intent, because the will topic is built
     * from them here and stays fixed for this options object. A clean session keeps no
     * subscriptions between connections, which is why onConnectionSuccess resubscribes the whole
     * list.
     */
    private void create() {

        mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setUserName("android"); //auth

        versionName = AppUtil.getVersionName(this);
        // On an unclean drop the broker publishes this retained "0-" plus version payload on
        // topicRoot plus client id, the same topic that onConnectionSuccess sets to "1-" plus
        // version.
        mqttConnectOptions.setWill(topicRoot + getClientId(userId), ("0-" + versionName).getBytes(), mqttQos, true);

        mqttCallback = new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                onConnectionLost();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {

                // The payload is decoded as UTF-8 and the topic added under the caller-chosen
                // extra keys.
                Intent broadcastIntent = new Intent(actionNewMessage);
                broadcastIntent.setPackage(getPackageName());
                broadcastIntent.putExtra(extraMessageBroadCast, new String(message.getPayload(), "UTF-8"));
                broadcastIntent.putExtra(extraMessageTopicBroadCast,topic);
                sendOrderedBroadcast(broadcastIntent, null);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        };

        mqttTraceHandler = new MqttTraceHandler() {
            @Override
            public void traceDebug(String tag, String message) {
                // A debug trace with exactly this text is treated as an automatic reconnect, which
                // republishes the status but skips resubscribing.
                if (message.equals("Reconnect Success!")) {
                    onConnectionSuccess(true);
                }
            }

            @Override
            public void traceError(String tag, String message) {
            }

            @Override
            public void traceException(String tag, String message, Exception e) {
            }
        };

    }

    /**
     * Copies each extra only when present, so an intent that lacks some keys keeps the values from
     * earlier intents.
     */
    private void getVariableFromIntent(Intent intent) {

        if (intent != null) {
            if (intent.getSerializableExtra(SUBSCRIBELIST) != null) {
                // Replaces the list wholesale; topics added through the subscribe command never
                // enter it.
                subscribeList = intent.getStringArrayListExtra(SUBSCRIBELIST);
            }
            if (intent.getStringExtra(TOPIC_ROOT) != null) {
                topicRoot = intent.getStringExtra(TOPIC_ROOT);
            }
            if (intent.getStringExtra(USER_ID) != null) {
                userId = intent.getStringExtra(USER_ID);
            }
            if (intent.getStringExtra(MQTT_SERVICE_ADDRESS) != null) {
                mqttServiceAddress = intent.getStringExtra(MQTT_SERVICE_ADDRESS);
            }
            if (intent.getStringExtra(ACTION_NEW_MESSAGE) != null) {
                actionNewMessage = intent.getStringExtra(ACTION_NEW_MESSAGE);
            }
            if (intent.getStringExtra(EXTRA_MESSAGE_BROADCAST_KEY) != null) {
                extraMessageBroadCast = intent.getStringExtra(EXTRA_MESSAGE_BROADCAST_KEY);
            }
            if(intent.getStringExtra(EXTRA_MESSAGE_TOPIC_BROADCAST_KEY)!=null)
            {
                extraMessageTopicBroadCast=intent.getStringExtra(EXTRA_MESSAGE_TOPIC_BROADCAST_KEY);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        created = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mqttClient != null)
            mqttClient.unregisterResources();
    }


    /**
     * START_STICKY lets the system restart the service with a null intent, which this method skips
     * entirely.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (intent != null) {
            // Must run before create(), which reads topicRoot and userId for the will.
            getVariableFromIntent(intent);


            if (!created) {
                create();
                created = true;
            }

            try {
                // A command runs only when its key is present and its value equals the intent
                // action. Only the first key found is handled, in this order: subscribe,
                // unsubscribe, unsubscribe all, reconnect. Commands are skipped until a client
                // exists.
                if (mqttClient != null && intent.getStringExtra(ACTION_NEW_SUBSCRIBE) != null) {
                    if (intent.getAction().equals(intent.getStringExtra(ACTION_NEW_SUBSCRIBE))) {
                        mqttClient.subscribe(intent.getExtras().getString(NEW_TOPIC), mqttQos);
                        powerCount = 0;
                    }
                } else if (mqttClient != null && intent.getStringExtra(ACTION_NEW_UNSUBSCRIBE) != null) {
                    if (intent.getAction().equals(intent.getStringExtra(ACTION_NEW_UNSUBSCRIBE))) {
                        mqttClient.unsubscribe(intent.getExtras().getString(NEW_TOPIC));
                    }
                } else if (mqttClient != null && intent.getStringExtra(ACTION_NEW_UNSUBSCRIBE_ALL) != null) {
                    if (intent.getAction().equals(intent.getStringExtra(ACTION_NEW_UNSUBSCRIBE_ALL))) {
                        for (int i = 0; i < subscribeList.size(); i++) {
                            mqttClient.unsubscribe(subscribeList.get(i));
                        }
                    }
                } else if (mqttClient != null && intent.getStringExtra(ACTION_DISCONNECT) != null) {
                    if (intent.getAction().equals(intent.getStringExtra(ACTION_DISCONNECT))) {
                        connect();
                    }
                }

                if (mqttClient == null)
                    connect();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        return START_STICKY;
    }

    /**
     * Builds the id once from userId, an underscore and the SIM serial, then caches it; an empty
     * userId leaves the placeholder, so later calls try again. Example: userId "u42" and serial S
     * give "u42_S".
     */
    @SuppressLint("HardwareIds")
    private String getClientId(String userId)
    {
        if(clientId.equals("00000000000000000000"))
        {
            if(!userId.equals("")) {
                clientId = userId + "_" + ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
            }
        }
        return clientId;
    }

    /**
     * Reuses an existing client after releasing its resources, or creates one with in-memory
     * persistence only once a client id differs from the placeholder. It then connects
     * asynchronously, and the listener leads to onConnectionSuccess or the retry path.
     */
    private void connect() {
        try {
            if (mqttClient != null)
                mqttClient.unregisterResources();
            else
            {
                if(!getClientId(userId).equals("00000000000000000000"))
                {
                    mqttClient = new MqttAndroidClient(this, mqttServiceAddress, getClientId(userId), new MemoryPersistence());
                    mqttClient.setTraceCallback(mqttTraceHandler);
                    mqttClient.setTraceEnabled(true);
                    mqttClient.setCallback(mqttCallback);
                }

            }

            mqttClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    onConnectionSuccess(false);
                    powerCount = 0;
                    sendConnectionStatus(true);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                    onConnectionFailure();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with false after connect() and with true after an automatic reconnect; the status
     * publish and the subscribe loop catch their failures separately, so a failed publish still
     * lets subscribing run.
     */
    private void onConnectionSuccess(boolean alreadySubscribe) {
        try {
            mqttClient.publish(topicRoot + getClientId(userId), ("1-"+versionName).getBytes(), mqttQos, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!alreadySubscribe) {
            try {
                for (int i = 0; i < subscribeList.size(); i++) {
                    mqttClient.subscribe(subscribeList.get(i), mqttQos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Waits 3000 ms times 2 to the power of powerCount, on the main thread. Trace: a first failure
     * at powerCount 0 waits 3 s, sets powerCount to 1 and retries. If that also fails, it waits 6
     * s, resets to 0 and broadcasts a failed status instead of retrying.
     */
    private void onConnectionFailure() {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (powerCount != 1) {
                    powerCount = powerCount + 1;
                    connect();
                }
                else
                {
                    powerCount = 0;
                    sendConnectionStatus(false);
                }

            }
        }, (long) (1000 * 3 * Math.pow(2, powerCount)));
    }

    /**
     * Uses the same action as message broadcasts but fixed extras, Topic "Disconnect" with Connect
     * "ok" or "no", which receivers can use to tell status from messages.
     */
    private void sendConnectionStatus(boolean status) {
        if (status) {
            Intent broadcastIntent = new Intent(actionNewMessage);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra("Topic", "Disconnect");
            broadcastIntent.putExtra("Connect", "ok");
            sendOrderedBroadcast(broadcastIntent, null);
        } else {
            Intent broadcastIntent = new Intent(actionNewMessage);
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra("Topic", "Disconnect");
            broadcastIntent.putExtra("Connect", "no");
            sendOrderedBroadcast(broadcastIntent, null);
        }

    }

    /**
     * Reconnects immediately without the delay; only a failure of that connect enters the backoff.
     */
    private void onConnectionLost() {

        connect();
    }

}
