package com.beldetia.api.parse;

/**
 * SendPushNotification
 * 發送推播通知
 */
public class SendPushNotification extends BaseParseClass {
    /**
     * Detail : sdasd
     * StatusMessage : SendNotification
     * StatusCode : 0
     */
}
