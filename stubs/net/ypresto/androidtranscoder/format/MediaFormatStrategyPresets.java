/*
 * Stand-in for net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets of the
 * android-transcoder library. It is NOT that library: it is a small replacement written for this
 * project (MediaCodec transcoding cannot run here), with only what the app uses.
 */
package net.ypresto.androidtranscoder.format;

public class MediaFormatStrategyPresets {

    /**
     * 1280x720 video at bitRate bit/s, audio at audioBitrate bit/s with audioChannels channels.
     */
    public static MediaFormatStrategy createAndroid720pStrategy(int bitRate, int audioBitrate, int audioChannels) {
        return new Android720pFormatStrategy(bitRate, audioBitrate, audioChannels);
    }

    private static class Android720pFormatStrategy implements MediaFormatStrategy {

        private final int mBitRate;
        private final int mAudioBitrate;
        private final int mAudioChannels;

        Android720pFormatStrategy(int bitRate, int audioBitrate, int audioChannels) {
            mBitRate = bitRate;
            mAudioBitrate = audioBitrate;
            mAudioChannels = audioChannels;
        }

        @Override
        public String toString() {
            return "720p video " + mBitRate + " bit/s, audio " + mAudioBitrate + " bit/s x "
                    + mAudioChannels + " ch";
        }
    }
}
