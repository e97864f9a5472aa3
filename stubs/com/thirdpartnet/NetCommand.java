/*
 * Stand-in for com.thirdpartnet.NetCommand, a helper shipped with the P2P (PPCS) SDK the app was
 * built against. It is NOT that library: it is a small replacement written for this project, with
 * only the call the app makes.
 */
package com.thirdpartnet;

import java.nio.charset.StandardCharsets;

public class NetCommand {

    /**
     * The text of the first size bytes of data (UTF-8), ending early at a 0 byte as a C string
     * does.
     */
    public static String byteToString(byte[] data, int size) {
        if (data == null || size <= 0) {
            return "";
        }
        int end = Math.min(size, data.length);
        for (int i = 0; i < end; i++) {
            if (data[i] == 0) {
                end = i;
                break;
            }
        }
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }
}
