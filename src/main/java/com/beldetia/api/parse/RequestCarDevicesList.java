/*
 * Device-list response whose Detail is an array with one entry per device, each holding TokenId,
 * ClientDID, DIDType, AccountID, Sern, APILicense and DeviceName.
 */
package com.beldetia.api.parse;

/**
 * RequestCarDevicesList
 * 取得手機上的設備列表
 */
public class RequestCarDevicesList extends BaseParseClass {
    public Detail[] Detail;

    public class Detail {
        public String TokenId;
        public String ClientDID;
        public String DIDType;
        public String AccountID;
        public String Sern;
        public String APILicense;
        public String DeviceName;
    }
}
