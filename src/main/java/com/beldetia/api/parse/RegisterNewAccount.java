/*
 * Response shape for account registration, which AppLoginConfirm also extends unchanged. Detail
 * groups three parts: the account record with its current token, contacts and message texts; the
 * mobile client's ClientDID and APILicense; and a DVRData array. Each DVRData element is a
 * RequestCarDevicesList.Detail, so this response and the device-list response describe a device
 * entry the same way.
 */
package com.beldetia.api.parse;

public class RegisterNewAccount extends BaseParseClass {
    /**
     * StatusMessage : RegisterResult Successfully
     * StatusCode : 0
     */
    public Detail Detail;

    public class Detail {
        public AccountData AccountData;
        public MobileData MobileData;
        public RequestCarDevicesList.Detail[] DVRData;
    }

    public class AccountData {
        public String CurrentToken;
        public String CreateTime_TimeStamp;
        public String MessageContent;
        public String Email;
        public String SMSPhone1;
        public String Email1;
        public String SMSPhone3;
        public String Email3;
        public String Email2;
        public String MessageTitle;
        public String EmergencyPhone;
        public String NickName;
        public String SMSMessage;
        public String EmailMessage;
        public String SMSPhone2;
    }

    public class MobileData {
        public String ClientDID;
        public String APILicense;
    }
}
