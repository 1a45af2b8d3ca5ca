/*
 * Builds the two key/value entries that carry a message: an address entry whose key depends on the
 * delivery type, and a "Message" entry that holds the payload object. Both entries are created in
 * the constructor and are only handed out through the getters.
 */
package com.garmeria.common.notification;

public class NotificationMessage {

    private MqttDistributionData mqttDistributionAddress;
    private MqttDistributionData mqttDistributionMessage;

    public NotificationMessage(MessageType messageType, String address, Object message) {
        this.mqttDistributionAddress = new MqttDistributionData();
        this.mqttDistributionMessage = new MqttDistributionData();

        // "Topic" is also the key for a null messageType or any type not matched below.
        String addr = "Topic";

        if (messageType == MessageType.PUSH) {
            addr = "Topic";
        } else if (messageType == MessageType.MAIL) {
            addr = "Address";
        } else if (messageType == MessageType.SMS) {
            addr = "Number";
        } else if (messageType == MessageType.TELEGRAM) {
            addr = "Telegram";
        }

        this.mqttDistributionAddress.setKey(addr);
        this.mqttDistributionAddress.setValue(address);
        // Neither entry has children; each is a single key/value pair.
        this.mqttDistributionAddress.setChildren(null);

        this.mqttDistributionMessage.setKey("Message");
        this.mqttDistributionMessage.setValue(message);
        this.mqttDistributionMessage.setChildren(null);
    }

    public MqttDistributionData getMqttDistributionAddress() {
        return this.mqttDistributionAddress;
    }

    public MqttDistributionData getMqttDistributionMessage() {
        return this.mqttDistributionMessage;
    }
}
