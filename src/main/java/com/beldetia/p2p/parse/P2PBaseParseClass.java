/*
 * Holds a reply's result text and error code. isSuccess() is true only for the exact text "ok", so
 * null or "error" counts as failure; StatusCode names codes from -99 offline to 0 success.
 */
package com.beldetia.p2p.parse;

public class P2PBaseParseClass {

    public static final String KEY_RESULT_OK= "ok";

    public static final String KEY_RESULT_ERROR= "error";

    public String result;

    public int error_code;


    public boolean isSuccess() {
        return result != null && result.equals(KEY_RESULT_OK);
    }

    public static class StatusCode{

        public static final int ERROR_OFFLINE = -99;
        public static final int ERROR_PARAMETERS_ERROR = -2;
        public static final int ERROR_USER_PWD_ERROR= -1;
        public static final int ERROR_RESULT_OK = 0;

    }

}
