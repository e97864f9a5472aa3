package com.beldetia.api.parse;

/**
 * Has no Detail field; only the status fields inherited from BaseParseClass are read.
 */
public class SendEmergencyMail extends BaseParseClass {
    /**
     * Detail :
     * StatusMessage : SendNotification
     * StatusCode : 0
     */
}
