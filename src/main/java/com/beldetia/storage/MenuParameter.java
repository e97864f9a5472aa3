/*
 * Saves one integer offset per arched menu position in shared preferences, under a key made of a
 * fixed prefix plus the position, so position 2 uses ArchedMenuPosition2; a position never saved
 * reads as 0.
 */
package com.beldetia.storage;

import android.content.Context;

import plugin.storage.SharedPreferencesModule;

public class MenuParameter extends SharedPreferencesModule {

    private final String ArchedMenuPosition = "ArchedMenuPosition";

    public MenuParameter(Context context) {
        super(context);
    }

    public void setArchedMenuChild(int position, int offset) {
        setValue(ArchedMenuPosition + position, offset);
    }

    public int getArchedMenuChild(int position) {
        return getInt(ArchedMenuPosition + position, 0);
    }
}
