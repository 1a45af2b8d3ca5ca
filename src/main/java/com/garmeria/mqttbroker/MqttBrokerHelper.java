/*
 * Builds start intents for MessagingServiceSafa or a subclass so an Activity can configure,
 * command and stop the MQTT service. Every start intent carries the full configuration bundle. The
 * command variants add one key whose value is the intent action, which is what the service's
 * onStartCommand checks before acting. Setters change only what later intents carry.
 */
package com.garmeria.mqttbroker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MqttBrokerHelper {

    public static final String BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED";

    private Class<?> serviceClass;
    private String mqttServiceAddress;
    private String actionNewMessage;
    private List<String> subscribeList;
    private String topicRoot;
    private String userId;
    private String extraMessageBroadCastKey;
    private String extraMessageTopicBroadCastKey;

    /**
     * subscribeList must be an ArrayList, since getDefaultBundle casts it before storing it.
     */
    public <T extends MessagingServiceSafa> MqttBrokerHelper(Class<T> serviceClass, List<String> subscribeList, String mqttServiceAddres,
                                                             String topicRoot,String userId, String actionNewMessage,
                                                             String extraMessageBroadCastKey, String extraMessageTopicBroadCastKey)
    {
        this.serviceClass = serviceClass;
        this.subscribeList = subscribeList;
        this.topicRoot = topicRoot;
        this.userId=userId;
        this.mqttServiceAddress = mqttServiceAddres;
        this.actionNewMessage = actionNewMessage;
        this.extraMessageBroadCastKey = extraMessageBroadCastKey;
        this.extraMessageTopicBroadCastKey = extraMessageTopicBroadCastKey;

    }

    /**
     * Sends configuration only; the service connects if it has no client yet and otherwise just
     * stores the new values.
     */
    public void start(Activity activity, String globalServiceActionCaller) {

        Intent intent = new Intent(activity, serviceClass);
        intent.setAction(globalServiceActionCaller);
        intent.putExtras(getDefaultBundle());
        activity.startService(intent);
    }

    /**
     * The service subscribes only once its client exists. The topic is not added to the list held
     * here, so the service does not resubscribe it after a fresh connect unless the caller also
     * adds it to that list.
     */
    public void startWithNewSubscribe(Activity activity, String globalServiceActionCaller, String newTopic) {

        Intent intent = new Intent(activity, serviceClass);
        intent.setAction(globalServiceActionCaller);
        Bundle bundle = getDefaultBundle();
        bundle.putString(MessagingServiceSafa.ACTION_NEW_SUBSCRIBE, globalServiceActionCaller);
        bundle.putString(MessagingServiceSafa.NEW_TOPIC, newTopic);

        intent.putExtras(bundle);
        activity.startService(intent);
    }

    /**
     * Unsubscribes newTopic alone; the list carried in the bundle stays as it is.
     */
    public void startWithNewUnSubscribe(Activity activity, String globalServiceActionCaller, String newTopic) {

        Intent intent = new Intent(activity, serviceClass);
        intent.setAction(globalServiceActionCaller);
        Bundle bundle = getDefaultBundle();
        bundle.putString(MessagingServiceSafa.ACTION_NEW_UNSUBSCRIBE, globalServiceActionCaller);
        bundle.putString(MessagingServiceSafa.NEW_TOPIC, newTopic);

        intent.putExtras(bundle);
        activity.startService(intent);
    }


    /**
     * The service unsubscribes every topic in the list carried by this same intent, because it
     * reads the extras before dispatching.
     */
    public void startWithNewUnSubscribeAll(Activity activity, String globalServiceActionCaller) {

        Intent intent = new Intent(activity, serviceClass);
        intent.setAction(globalServiceActionCaller);
        Bundle bundle = getDefaultBundle();
        bundle.putString(MessagingServiceSafa.ACTION_NEW_UNSUBSCRIBE_ALL, globalServiceActionCaller);
        intent.putExtras(bundle);
        activity.startService(intent);

    }

    /**
     * The service handles this command by releasing its existing client's resources and connecting
     * it again.
     */
    public void startWithDisconnect(Activity activity, String globalServiceActionCaller)
    {
        Intent intent = new Intent(activity, serviceClass);
        intent.setAction(globalServiceActionCaller);
        Bundle bundle = getDefaultBundle();
        bundle.putString(MessagingServiceSafa.ACTION_DISCONNECT, globalServiceActionCaller);
        intent.putExtras(bundle);
        activity.startService(intent);
    }


    /**
     * The service's onDestroy releases its client's resources.
     */
    public void stop(Activity activity) {
        Intent intent = new Intent(activity, serviceClass);
        intent.setAction(BOOT_COMPLETED_ACTION);
        activity.stopService(intent);
    }

    /**
     * Keys match those the service reads. A null value here leaves the service's earlier value in
     * place, because it copies only non-null extras.
     */
    private Bundle getDefaultBundle() {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(MessagingServiceSafa.SUBSCRIBELIST, (ArrayList<String>) subscribeList);

        bundle.putString(MessagingServiceSafa.TOPIC_ROOT, topicRoot);
        bundle.putString(MessagingServiceSafa.USER_ID, userId);

        bundle.putString(MessagingServiceSafa.MQTT_SERVICE_ADDRESS, mqttServiceAddress);
        bundle.putString(MessagingServiceSafa.ACTION_NEW_MESSAGE, actionNewMessage);
        bundle.putString(MessagingServiceSafa.EXTRA_MESSAGE_BROADCAST_KEY, extraMessageBroadCastKey);
        bundle.putString(MessagingServiceSafa.EXTRA_MESSAGE_TOPIC_BROADCAST_KEY,extraMessageTopicBroadCastKey);

        return bundle;
    }

    public String getMqttServiceAddress() {
        return mqttServiceAddress;
    }

    public void setMqttServiceAddress(String mqttServiceAddress) {
        this.mqttServiceAddress = mqttServiceAddress;
    }

    public String getActionNewMessage() {
        return actionNewMessage;
    }

    public void setActionNewMessage(String actionNewMessage) {
        this.actionNewMessage = actionNewMessage;
    }

    public String getTopicRoot() {
        return topicRoot;
    }

    public void setTopicRoot(String topicRoot) {
        this.topicRoot = topicRoot;
    }

    public List<String> getSubscribeList() {
        return subscribeList;
    }

    /**
     * Taking an ArrayList keeps the cast in getDefaultBundle valid for lists set here.
     */
    public void setSubscribeList(ArrayList<String> subscribeList) {
        this.subscribeList = subscribeList;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
