/*
 * Emergency contact response whose Detail holds three email addresses and a message text, each
 * starting as an empty string, so a field missing from the JSON reads as "" rather than null.
 */
package com.beldetia.api.parse;

public class GetEmergency extends BaseParseClass {
    /**
     * Detail : {"Email1":"","EmailMessage":"","Email2":"","Email3":""}
     */
    public Detail Detail;

    public class Detail {
        public String Email1 = "";
        public String EmailMessage = "";
        public String Email2 = "";
        public String Email3 = "";
    }
}
