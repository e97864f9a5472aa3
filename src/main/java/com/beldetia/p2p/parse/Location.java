/*
 * Holds speed, longitude and latitude as doubles, all zero until assigned.
 */
package com.beldetia.p2p.parse;

public class Location {

    public double speed;
    public double longitude;
    public double latitude;

}
