/*
 * Version-check response whose Detail says whether a newer build exists and gives its Url.
 */
package com.beldetia.api.parse;

public class CheckNewVersion extends BaseParseClass {
    public Detail Detail;

    public class Detail {
        public boolean HasNewVersion = false;
        public String Url;
    }
}
