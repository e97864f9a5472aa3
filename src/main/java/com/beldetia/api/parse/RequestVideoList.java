/*
 * Video list response whose Detail is an ArrayList of VideoData entries; the list starts empty and
 * stays empty if the JSON omits Detail. VideoData is Parcelable so entries can be handed between
 * Android components, and its Parcel constructor and writeToParcel must read and write the same
 * fields in the same order. Helper getters build a thumbnail URL, get a stream URL through
 * PureCamPost, cut a short title from the file name and flag emergency clips.
 */
package com.beldetia.api.parse;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldetia.api.PureCamPost;

import java.util.ArrayList;

public class RequestVideoList extends BaseParseClass {
    /**
     * UploadTime_TimeStamp : 1469076102000
     * UploadTime : 8/1/2016 24:15:02
     * VideoRemk :
     * VideoGroupUID : H3fGZdbEVi3uivj9EdBTBfc5xuPTvFk5
     * AccountID : 9101
     * PartNo : 1
     * Filesize : 25307235
     * FileName : 20160801241502M.mp4
     * IsUe : false
     * VideoThumbnail : /DVRUpload/20160801241502M.jpg
     * ThumbPath : /DVRUpload/20160801241502M.jpg
     * VideoFormat : MP4
     * IsMerged : true
     * VideoUID : fkDaHo02f_91Y1D-
     */
    public ArrayList<VideoData> Detail = new ArrayList<RequestVideoList.VideoData>();

    public static class VideoData implements Parcelable {
        public String FileName;
        public String VideoUID;
        private String UploadTime;
        private String ThumbPath;
        private boolean IsMerged;
        private String VideoFormat;
        private String AccountID;
        private long PartNo;
        private String VideoGroupUID;
        private String CurrentToken;
        private String VideoRemk;
        public long UploadTime_TimeStamp;
        private long Filesize;

        /**
         * Reads fields in exactly the order writeToParcel writes them; moving a line on either
         * side would shift every later value into the wrong field. IsMerged comes back from a
         * single byte, with any non-zero value meaning true.
         */
        protected VideoData(Parcel in) {
            CurrentToken = in.readString();
            UploadTime = in.readString();
            UploadTime_TimeStamp = in.readLong();
            VideoUID = in.readString();
            VideoRemk = in.readString();
            Filesize = in.readLong();
            AccountID = in.readString();
            VideoFormat = in.readString();
            VideoGroupUID = in.readString();
            PartNo = in.readLong();
            IsMerged = in.readByte() != 0;
            FileName = in.readString();
            ThumbPath = in.readString();
        }

        /**
         * Lets Android rebuild single VideoData objects and typed arrays from a Parcel, as the
         * Parcelable contract requires.
         */
        public static final Creator<VideoData> CREATOR = new Creator<VideoData>() {
            @Override
            public VideoData createFromParcel(Parcel in) {
                return new VideoData(in);
            }

            @Override
            public VideoData[] newArray(int size) {
                return new VideoData[size];
            }
        };

        public String getThumbPath() {
            // Builds an absolute thumbnail URL by putting a fixed media host path in front of the
            // stored ThumbPath.
            return "http://video-host.example/media/" + ThumbPath;
        }

        public String getVideoURL(String licenseID) {
            // The stream URL depends on the caller's license ID as well as this entry's VideoUID.
            return PureCamPost.getVideoStreamURL(licenseID, VideoUID);
        }

        public String getTitleName() {
            // Takes the first eight characters of FileName; for example, 20160801241502M.mp4 gives
            // 20160801. A null name or one of seven characters or fewer falls back to a fixed
            // placeholder.
            if (FileName != null && FileName.length() > 7) {
                return FileName.substring(0, 8);
            }
            return "01011990";
        }

        public boolean isEmergency() {
            // The marker "B_" may appear anywhere in the name; a null FileName counts as not an
            // emergency.
            return FileName != null && FileName.contains("B_");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must mirror the Parcel constructor field for field. UploadTime_TimeStamp, Filesize
            // and PartNo travel as longs, and the boolean goes out as one byte, 1 or 0.
            dest.writeString(CurrentToken);
            dest.writeString(UploadTime);
            dest.writeLong(UploadTime_TimeStamp);
            dest.writeString(VideoUID);
            dest.writeString(VideoRemk);
            dest.writeLong(Filesize);
            dest.writeString(AccountID);
            dest.writeString(VideoFormat);
            dest.writeString(VideoGroupUID);
            dest.writeLong(PartNo);
            dest.writeByte((byte) (IsMerged ? 1 : 0));
            dest.writeString(FileName);
            dest.writeString(ThumbPath);
        }
    }
}
