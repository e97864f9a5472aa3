/*
 * Holds an access point name and password, both empty by default.
 */
package com.beldetia.p2p.parse;

public class APSet {

    public String ap_name = "";
    public String ap_psd = "";

}
