/*
 * Stand-in for net.ypresto.androidtranscoder.format.MediaFormatStrategy of the android-transcoder
 * library. It is NOT that library: it is a small replacement written for this project
 * (MediaCodec transcoding cannot run here), with only what the app uses.
 */
package net.ypresto.androidtranscoder.format;

/**
 * The output format a transcode asks for. The stand-in MediaTranscoder copies the stream
 * unchanged, so it only reports the strategy it was given.
 */
public interface MediaFormatStrategy {
}
