package com.beldetia.api.parse;

public class BaseParseClass {
    /**
     * A non-zero default means a response without StatusCode never passes the StatusCode == 0
     * success checks.
     */
    public int StatusCode = 9999;
    public String StatusMessage = "";
    public String APIVersion = "";
}
