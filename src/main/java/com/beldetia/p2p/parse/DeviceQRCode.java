/*
 * Groups four public string fields, DID, APILicense, UserName and Password, all null by default.
 */
package com.beldetia.p2p.parse;

public class DeviceQRCode {

    public String DID;
    public String APILicense;
    public String UserName;
    public String Password;

}
