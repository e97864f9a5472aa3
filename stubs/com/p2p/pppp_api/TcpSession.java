/*
 * Part of the stand-in for the P2P (PPCS) SDK the app was built against (see PPCS_APIs). It is
 * NOT that SDK's transport: it carries a session over one TCP connection to the dashcam stand-in
 * (standin.DashcamStandIn), with this project's own framing, described below.
 */
package com.p2p.pppp_api;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One session over TCP. Every frame, both ways, is: channel (1 byte), length (4 bytes,
 * little-endian), then that many bytes. The first frame from the app is channel 0 holding the
 * DID (UTF-8); the dashcam answers channel 0 with one byte, 0 when it serves that DID (anything
 * else, or no answer, and the device is not online). After that each PPCS_Write is one frame, and
 * the frames that come in are queued per channel for PPCS_Read, which takes bytes regardless of
 * frame bounds.
 * <p>
 * The address comes from the system property {@value #SETTING} ("host:port"), loopback
 * {@value #DEFAULT_ADDRESS} when it is not set.
 */
public class TcpSession implements PPCS_APIs.Session {

    static final String SETTING = "p2p.dashcam";
    static final String DEFAULT_ADDRESS = "127.0.0.1:32100";

    private static final int CHANNEL_HELLO = 0;
    private static final int CHANNELS = 8;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int MAX_FRAME = 16 * 1024 * 1024;

    private final Socket mSocket;
    private final DataInputStream mIn;
    private final OutputStream mOut;
    private final Inbox[] mInboxes = new Inbox[CHANNELS];
    /**
     * 0 while open, else the error reads and writes answer from then on.
     */
    private int mClosedError = 0;

    private TcpSession(Socket socket, DataInputStream in, OutputStream out) {
        mSocket = socket;
        mIn = in;
        mOut = out;
        for (int i = 0; i < CHANNELS; i++) {
            mInboxes[i] = new Inbox();
        }
    }

    /**
     * Connects to the dashcam at the configured address and asks for did; null when it cannot be
     * reached or does not serve did.
     */
    static TcpSession open(String did) {
        String address = System.getProperty(SETTING, DEFAULT_ADDRESS);
        int colon = address.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1).trim())), CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            byte[] hello = did.getBytes(StandardCharsets.UTF_8);
            writeFrame(out, CHANNEL_HELLO, hello, hello.length);
            byte[] answer = readFrame(in);
            if (answer == null || answer[0] != CHANNEL_HELLO || answer.length != 2 || answer[1] != 0) {
                socket.close();
                return null;
            }
            socket.setSoTimeout(0);
            TcpSession session = new TcpSession(socket, in, out);
            session.startReceiving();
            return session;
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    private void startReceiving() {
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] frame;
                    while ((frame = readFrame(mIn)) != null) {
                        int channel = frame[0] & 0xFF;
                        if (channel < CHANNELS) {
                            synchronized (TcpSession.this) {
                                mInboxes[channel].add(frame, 1, frame.length - 1);
                                TcpSession.this.notifyAll();
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
                closeWith(PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE);
            }
        }, "PPCS-receive");
        receiver.setDaemon(true);
        receiver.start();
    }

    @Override
    public int read(byte channel, byte[] buf, int[] size, int timeoutMs) {
        if (channel < 0 || channel >= CHANNELS) {
            size[0] = 0;
            return PPCS_APIs.ERROR_PPCS_INVALID_PARAMETER;
        }
        int wanted = size[0];
        int got = 0;
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (true) {
                if (mClosedError != 0) {
                    size[0] = 0;
                    return mClosedError;
                }
                got += mInboxes[channel].take(buf, got, wanted - got);
                if (got == wanted) {
                    size[0] = got;
                    return PPCS_APIs.ERROR_PPCS_SUCCESSFUL;
                }
                long left = deadline - System.currentTimeMillis();
                if (timeoutMs >= 0 && left <= 0) {
                    size[0] = got;
                    return PPCS_APIs.ERROR_PPCS_TIME_OUT;
                }
                try {
                    wait(timeoutMs < 0 ? 0 : left);
                } catch (InterruptedException e) {
                    // An interrupted reader gets what came so far, as on a timeout.
                    Thread.currentThread().interrupt();
                    size[0] = got;
                    return PPCS_APIs.ERROR_PPCS_TIME_OUT;
                }
            }
        }
    }

    @Override
    public int write(byte channel, byte[] data, int size) {
        synchronized (mOut) {
            synchronized (this) {
                if (mClosedError != 0) {
                    return mClosedError;
                }
            }
            try {
                writeFrame(mOut, channel, data, size);
                return size;
            } catch (IOException e) {
                closeWith(PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE);
                return PPCS_APIs.ERROR_PPCS_SESSION_CLOSED_REMOTE;
            }
        }
    }

    @Override
    public void close() {
        closeWith(PPCS_APIs.ERROR_PPCS_INVALID_SESSION_HANDLE);
    }

    private void closeWith(int error) {
        synchronized (this) {
            if (mClosedError == 0) {
                mClosedError = error;
            }
            notifyAll();
        }
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * One frame: channel, size (4 bytes little-endian), bytes. The dashcam stand-in frames with these too.
     */
    public static void writeFrame(OutputStream out, int channel, byte[] data, int size) throws IOException {
        out.write(channel);
        out.write(size);
        out.write(size >>> 8);
        out.write(size >>> 16);
        out.write(size >>> 24);
        out.write(data, 0, size);
        out.flush();
    }

    /**
     * The channel byte followed by the frame's bytes, or null at the end of the stream.
     */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        int channel = in.read();
        if (channel < 0) {
            return null;
        }
        int size = Integer.reverseBytes(in.readInt());
        if (size < 0 || size > MAX_FRAME) {
            throw new IOException("bad frame size " + size);
        }
        byte[] frame = new byte[size + 1];
        frame[0] = (byte) channel;
        in.readFully(frame, 1, size);
        return frame;
    }

    /**
     * The bytes of one channel not read yet.
     */
    private static final class Inbox {
        private byte[] mData = new byte[64 * 1024];
        private int mStart;
        private int mEnd;

        void add(byte[] data, int offset, int length) {
            if (mEnd + length > mData.length) {
                int pending = mEnd - mStart;
                byte[] target = pending + length > mData.length
                        ? new byte[Math.max(mData.length * 2, pending + length)] : mData;
                System.arraycopy(mData, mStart, target, 0, pending);
                mData = target;
                mStart = 0;
                mEnd = pending;
            }
            System.arraycopy(data, offset, mData, mEnd, length);
            mEnd += length;
        }

        int take(byte[] buf, int offset, int max) {
            int count = Math.min(max, mEnd - mStart);
            System.arraycopy(mData, mStart, buf, offset, count);
            mStart += count;
            return count;
        }
    }
}
