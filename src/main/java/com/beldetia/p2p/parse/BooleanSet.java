/*
 * Carries a single boolean setting value, true unless assigned otherwise.
 */
package com.beldetia.p2p.parse;

public class BooleanSet {

    public boolean key_bool = true;


}
