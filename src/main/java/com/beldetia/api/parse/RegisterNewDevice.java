/*
 * Device registration response whose Detail carries the DVRDID returned for the device.
 */
package com.beldetia.api.parse;

public class RegisterNewDevice extends BaseParseClass {
    public Detail Detail;

    public class Detail {
        public String DVRDID;
    }
}
