/*
 * Stand-in for the AVStreamIOHead class of the P2P (PPCS) SDK the app was built against.
 * It is NOT that SDK's class: it is a small replacement written for this project, and the
 * 20-byte header layout below is this project's own wire framing between the app and the
 * dashcam stand-in. Only the members the app calls are here.
 */
package com.p2p.pppp_api;

/**
 * Parser and holder of the 20-byte header that comes before every body on a session.
 * All integers are little-endian.
 *
 * <pre>
 * offset size  field
 *   0     1    stream type: 0 video frame, 1 audio frame, 2 command (JSON, or a JPEG for 1069),
 *              3 file chunk (channel 3)
 *   1     4    body size in bytes, the bytes that follow this header
 *   5     4    command number (video, audio and command heads) or file id (file chunks)
 * command head:
 *   9     4    request code the command was sent with
 *  13     4    file id of the thumbnail (command 1069)
 * video and audio heads:
 *   9     4    timestamp, milliseconds from the start of the recording (unsigned)
 *  13     2    video width (unsigned)
 *  15     2    video height (unsigned)
 *  17     1    flags, bit 0 set on an I-frame
 * file chunk head:
 *   9     4    bytes of the file sent so far, this chunk included
 *  13     4    total size of the file
 * </pre>
 * Bytes not named for a type are 0.
 */
public class AVStreamIOHead {

    public static final int HEAD_SIZE = 20;

    private static final byte TYPE_COMMAND = 2;

    private static final int OFFSET_TYPE = 0;
    private static final int OFFSET_DATA_SIZE = 1;
    private static final int OFFSET_COMMAND = 5;
    private static final int OFFSET_FILE_ID = 5;
    private static final int OFFSET_REQUEST_CODE = 9;
    private static final int OFFSET_THUMBNAIL_FILE_ID = 13;
    private static final int OFFSET_TIMESTAMP = 9;
    private static final int OFFSET_VIDEO_WIDTH = 13;
    private static final int OFFSET_VIDEO_HEIGHT = 15;
    private static final int OFFSET_FLAGS = 17;
    private static final int OFFSET_FILE_CUR_SIZE = 9;
    private static final int OFFSET_FILE_TOTAL_SIZE = 13;

    private static final int FLAG_IFRAME = 0x01;

    private final byte[] mHead = new byte[HEAD_SIZE];

    /**
     * The frame body a receiver attaches to this head before queueing it on a decoder.
     */
    private byte[] mVideoData;

    /**
     * Copies the first 20 bytes of data (fewer if data is shorter, the rest left 0), so the
     * caller may reuse its buffer for the body.
     */
    public void setData(byte[] data) {
        java.util.Arrays.fill(mHead, (byte) 0);
        if (data != null) {
            System.arraycopy(data, 0, mHead, 0, Math.min(data.length, HEAD_SIZE));
        }
    }

    /**
     * A copy of the 20 header bytes.
     */
    public byte[] getHeadData() {
        return mHead.clone();
    }

    public int getStreamIOType() {
        return mHead[OFFSET_TYPE] & 0xFF;
    }

    public int getDataSize() {
        return readInt(OFFSET_DATA_SIZE);
    }

    public int getCommand() {
        return readInt(OFFSET_COMMAND);
    }

    public int getThumbnailFileId() {
        return readInt(OFFSET_THUMBNAIL_FILE_ID);
    }

    public long getTimestamp() {
        return readInt(OFFSET_TIMESTAMP) & 0xFFFFFFFFL;
    }

    /**
     * {width, height} of a video frame.
     */
    public int[] getVideoSize() {
        return new int[]{readShort(OFFSET_VIDEO_WIDTH), readShort(OFFSET_VIDEO_HEIGHT)};
    }

    public boolean isIframe() {
        return (mHead[OFFSET_FLAGS] & FLAG_IFRAME) != 0;
    }

    public int getFileId() {
        return readInt(OFFSET_FILE_ID);
    }

    public int getFileCurSize() {
        return readInt(OFFSET_FILE_CUR_SIZE);
    }

    public int getFileTotalSize() {
        return readInt(OFFSET_FILE_TOTAL_SIZE);
    }

    public void setVideoData(byte[] videoData) {
        mVideoData = videoData;
    }

    public byte[] getVideoData() {
        return mVideoData;
    }

    private int readInt(int offset) {
        return (mHead[offset] & 0xFF)
                | (mHead[offset + 1] & 0xFF) << 8
                | (mHead[offset + 2] & 0xFF) << 16
                | (mHead[offset + 3] & 0xFF) << 24;
    }

    private int readShort(int offset) {
        return (mHead[offset] & 0xFF) | (mHead[offset + 1] & 0xFF) << 8;
    }

    /**
     * The 20 bytes that go before a command body of dataSize bytes.
     */
    public static byte[] commandHead(int command, int requestCode, int dataSize) {
        byte[] head = new byte[HEAD_SIZE];
        head[OFFSET_TYPE] = TYPE_COMMAND;
        writeInt(head, OFFSET_DATA_SIZE, dataSize);
        writeInt(head, OFFSET_COMMAND, command);
        writeInt(head, OFFSET_REQUEST_CODE, requestCode);
        return head;
    }

    private static void writeInt(byte[] head, int offset, int value) {
        head[offset] = (byte) value;
        head[offset + 1] = (byte) (value >>> 8);
        head[offset + 2] = (byte) (value >>> 16);
        head[offset + 3] = (byte) (value >>> 24);
    }
}
