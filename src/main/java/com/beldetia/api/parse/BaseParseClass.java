/*
 * Shared response status fields; StatusCode stays ERROR unless the parsed JSON supplies its own
 * value.
 */
package com.beldetia.api.parse;

import com.beldetia.api.PureCamPost;

public class BaseParseClass {
    public int StatusCode = PureCamPost.StatusCode.ERROR;
    public String StatusMessage = "";
    public String APIVersion = "";
}
