/*
 * Carries a group of videos between Android components through a Parcel: a display type, a title,
 * a list of RequestVideoList.VideoData entries and a list of VideoItemClass entries, each of which
 * is itself parcelable. Each writeToParcel and its Parcel constructor must keep the same field
 * order, because the Parcel holds values without names.
 */
package com.beldetia.purecam.mydvr;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldetia.api.parse.RequestVideoList;

import java.util.ArrayList;

public class MyVideoVideoDisplayClass implements Parcelable {
  /**
   * Starts at -1 when the object is built with the no-argument constructor; any other value is set
   * by whatever code fills the object.
   */
  public int displayType = -1;
  public ArrayList<RequestVideoList.VideoData> tempItem = new ArrayList<>();
  public ArrayList<VideoItemClass> items = new ArrayList<>();

  public String title;

  protected MyVideoVideoDisplayClass() {
  }

  /**
   * Reads displayType, title, tempItem, then items, the exact order writeToParcel writes them;
   * reordering either side shifts every later value.
   */
  protected MyVideoVideoDisplayClass(Parcel in) {
    displayType = in.readInt();
    title = in.readString();
    tempItem = in.createTypedArrayList(RequestVideoList.VideoData.CREATOR);
    items = in.createTypedArrayList(VideoItemClass.CREATOR);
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

  public static final Creator<MyVideoVideoDisplayClass> CREATOR = new Creator<MyVideoVideoDisplayClass>() {
    @Override
    public MyVideoVideoDisplayClass createFromParcel(Parcel in) {
      return new MyVideoVideoDisplayClass(in);
    }

    @Override
    public MyVideoVideoDisplayClass[] newArray(int size) {
      return new MyVideoVideoDisplayClass[size];
    }
  };

  /**
   * One playable video: thumbnail URL, image resource id, stream URL, an id and a name, parceled
   * as name, imgThumb, videoURL, videoUID, imgRes by both writeToParcel and the Parcel
   * constructor.
   */
  public static class VideoItemClass implements Parcelable {
    public String imgThumb;
    public int imgRes;
    public String videoURL;
    public String videoUID;
    public String name;

    protected VideoItemClass() {
    }

    protected VideoItemClass(Parcel in) {
      name = in.readString();
      imgThumb = in.readString();
      videoURL = in.readString();
      videoUID = in.readString();
      imgRes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(name);
      dest.writeString(imgThumb);
      dest.writeString(videoURL);
      dest.writeString(videoUID);
      dest.writeInt(imgRes);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public static final Creator<VideoItemClass> CREATOR = new Creator<VideoItemClass>() {
      @Override
      public VideoItemClass createFromParcel(Parcel in) {
        return new VideoItemClass(in);
      }

      @Override
      public VideoItemClass[] newArray(int size) {
        return new VideoItemClass[size];
      }
    };
  }
}
