/*
 * Holds a list of photo entries, starting empty. Each PhotoData carries an id, name, thumbnail
 * path and request flag, and implements Parcelable so entries can be written to and rebuilt from
 * an Android Parcel.
 */
package com.beldetia.p2p.parse;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PhotoList {

    public ArrayList<PhotoData> file_list = new ArrayList<PhotoData>();

    public static class PhotoData implements Parcelable {

        public int file_id;

        public String file_name;

        public boolean hasRequest = false;

        public String thumbPath;

        /**
         * This private constructor is the only one declared, so code outside the class gets
         * instances through CREATOR.
         */
        private PhotoData(Parcel in) {
            file_id = in.readInt();
            file_name = in.readString();
            thumbPath = in.readString();
            hasRequest =  in.readByte() != 0;

        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(file_id);
            dest.writeString(file_name);
            dest.writeString(thumbPath);
            dest.writeByte((byte) (hasRequest ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }


        public static final Creator<PhotoData> CREATOR = new Creator<PhotoData>() {
            public PhotoData createFromParcel(Parcel source) {
                return new PhotoData(source);
            }

            public PhotoData[] newArray(int size) {
                return new PhotoData[size];
            }
        };
    }
}
