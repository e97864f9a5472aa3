/*
 * Supplies the two base URLs, identical apart from port, that PureCamPost prefixes to every
 * request path.
 */
package com.beldetia.api;

public class PureCamURL {

    private static final String URL_DEV = "http://dev-api.example:888/CamService_Encrypt/api";
    private static final String URL_OFFICIAL = "";

    public static String getURL() {
        return "http://cam-api.example/CamService/api";
    }

    public static String getURL2() {
        return "http://cam-api.example:8087/CamService/api";
    }
}
