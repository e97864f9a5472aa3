/*
 * Holds a list of video entries, null until assigned. Each VideoData is Parcelable, adds a
 * duration, and derives a date string and a time number from fixed positions in file_name.
 */
package com.beldetia.p2p.parse;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VideoList {

    public ArrayList<VideoData> file_list;

    public static class VideoData implements Parcelable {

        public int file_id;

        public String file_name;

        public long file_duration;

        public boolean hasRequest = false;

        public String thumbPath;


        private VideoData(Parcel in) {
            file_id = in.readInt();
            file_name = in.readString();
            file_duration = in.readLong();
            thumbPath = in.readString();
            hasRequest = in.readByte() != 0;
        }

        /**
         * Returns the first 8 characters of file_name, or a fixed default string when the name is
         * null or shorter than 8 characters.
         */
        public String getDate() {
            if (file_name != null && file_name.length() >= 8) {
                return file_name.substring(0, 8);
            }
            return "01011990";
        }

        /**
         * Parses characters 11 to 16 of file_name as an int, so leading zeros drop: 000930 there
         * gives 930. Non-digits there make Integer.parseInt throw NumberFormatException; a null or
         * shorter name gives 0.
         */
        public int getTime() {
            if (file_name != null && file_name.length() >= 17) {
                return Integer.parseInt(file_name.substring(11, 17));
            }
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(file_id);
            dest.writeString(file_name);
            dest.writeLong(file_duration);
            dest.writeString(thumbPath);
            dest.writeByte((byte) (hasRequest ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }


        public static final Creator<VideoData> CREATOR = new Creator<VideoData>() {
            public VideoData createFromParcel(Parcel source) {
                return new VideoData(source);
            }

            public VideoData[] newArray(int size) {
                return new VideoData[size];
            }
        };
    }

}
