/*
 * Holds one group of recorded videos for the playback list, with a title, a display type that
 * defaults to -1 and two lists of VideoList.VideoData, and lets it pass through a Bundle as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, so both must change together. PlaybackVideoDialog joins the items lists of several groups
 * into one list for its pager.
 */
package com.beldetia.purecam.playback;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldetia.p2p.parse.VideoList;

import java.util.ArrayList;

public class PlaybackVideoDisplayClass implements Parcelable {

    public int displayType = -1;
    public String title;
    public ArrayList<VideoList.VideoData> tempItem = new ArrayList<>();
    public ArrayList<VideoList.VideoData> items = new ArrayList<>();

    protected PlaybackVideoDisplayClass() {

    }

    protected PlaybackVideoDisplayClass(Parcel in) {
        displayType = in.readInt();
        title = in.readString();
        tempItem = in.createTypedArrayList(VideoList.VideoData.CREATOR);
        items = in.createTypedArrayList(VideoList.VideoData.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(displayType);
        dest.writeString(title);
        dest.writeTypedList(tempItem);
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlaybackVideoDisplayClass> CREATOR = new Creator<PlaybackVideoDisplayClass>() {
        @Override
        public PlaybackVideoDisplayClass createFromParcel(Parcel in) {
            return new PlaybackVideoDisplayClass(in);
        }

        @Override
        public PlaybackVideoDisplayClass[] newArray(int size) {
            return new PlaybackVideoDisplayClass[size];
        }
    };
}
