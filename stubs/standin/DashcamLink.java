/*
 * Part of the dashcam stand-in (see DashcamStandIn); not the dashcam's firmware: one session from
 * the app. It speaks the framing of the P2P replacement (com.p2p.pppp_api.TcpSession): frames of
 * channel (1 byte), length (4 bytes little-endian) and bytes; channel 0 opens the session with a
 * DID; commands come on channel 2 as a 20-byte head (com.p2p.pppp_api.AVStreamIOHead) and a JSON
 * body; replies go on channel 1 with the same head, their JSON AES-encrypted as the app's Device
 * decrypts them.
 */
package standin;

import com.beldetia.purecam.BuildConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.TcpSession;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DashcamLink implements Runnable {

    public static final int CHANNEL_DATA = 1;
    public static final int CHANNEL_FILE = 3;
    private static final int CHANNEL_HELLO = 0;
    private static final int CHANNEL_IOCTRL = 2;

    static final int CMD_LOGIN = 1001;
    static final int ERROR_USER_PWD = -1;
    static final int ERROR_PARAMETERS = -2;
    static final String USERNAME = "admin";
    static final String PASSWORD = "admin";

    private final DashcamStandIn mOwner;
    private final Socket mSocket;
    private OutputStream mOut;
    private final ByteArrayOutputStream mCommands = new ByteArrayOutputStream();
    private boolean mLoggedIn;

    DashcamLink(DashcamStandIn owner, Socket socket) {
        mOwner = owner;
        mSocket = socket;
    }

    @Override
    public void run() {
        try {
            mSocket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(mSocket.getInputStream());
            mOut = new BufferedOutputStream(mSocket.getOutputStream());
            byte[] hello = TcpSession.readFrame(in);
            if (hello == null || hello[0] != CHANNEL_HELLO) {
                return;
            }
            Dashcam dashcam = mOwner.open(new String(hello, 1, hello.length - 1, StandardCharsets.UTF_8));
            send(CHANNEL_HELLO, new byte[]{(byte) (dashcam == null ? 1 : 0)});
            if (dashcam == null) {
                return;
            }
            byte[] frame;
            while ((frame = TcpSession.readFrame(in)) != null) {
                if (frame[0] == CHANNEL_IOCTRL) {
                    mCommands.write(frame, 1, frame.length - 1);
                    runCommands(dashcam);
                }
            }
        } catch (IOException e) {
            // the app went away
        } finally {
            close();
        }
    }

    /**
     * Runs every whole command (head and body) received so far, keeping a partial one.
     */
    private void runCommands(Dashcam dashcam) throws IOException {
        byte[] pending = mCommands.toByteArray();
        int at = 0;
        while (pending.length - at >= AVStreamIOHead.HEAD_SIZE) {
            int size = readInt(pending, at + 1);
            if (size < 0) {
                throw new IOException("bad command size " + size);
            }
            if (pending.length - at - AVStreamIOHead.HEAD_SIZE < size) {
                break;
            }
            int command = readInt(pending, at + 5);
            int requestCode = readInt(pending, at + 9);
            String text = new String(pending, at + AVStreamIOHead.HEAD_SIZE, size, StandardCharsets.UTF_8).trim();
            at += AVStreamIOHead.HEAD_SIZE + size;
            runCommand(dashcam, command, requestCode, parse(text));
        }
        mCommands.reset();
        mCommands.write(pending, at, pending.length - at);
    }

    private void runCommand(Dashcam dashcam, int command, int requestCode, JsonObject body) throws IOException {
        if (body == null) {
            reply(command, requestCode, ERROR_PARAMETERS);
        } else if (command == CMD_LOGIN) {
            mLoggedIn = USERNAME.equals(string(body, "username")) && PASSWORD.equals(string(body, "pwd"));
            reply(command, requestCode, mLoggedIn ? 0 : ERROR_USER_PWD);
        } else if (!mLoggedIn) {
            reply(command, requestCode, ERROR_USER_PWD);
        } else if (!dashcam.handle(this, command, requestCode, body)) {
            reply(command, requestCode, ERROR_PARAMETERS);
        }
    }

    /**
     * The body as a JSON object: {} for a blank body, null for one that is not an object.
     */
    private static JsonObject parse(String text) {
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * {"result":"ok","error_code":0}, or "error" with errorCode, under command.
     */
    public void reply(int command, int requestCode, int errorCode) throws IOException {
        sendJson(command, requestCode, result(errorCode));
    }

    static JsonObject result(int errorCode) {
        JsonObject json = new JsonObject();
        json.addProperty("result", errorCode == 0 ? "ok" : "error");
        json.addProperty("error_code", errorCode);
        return json;
    }

    /**
     * Sends json, encrypted, under command on the data channel.
     */
    public void sendJson(int command, int requestCode, JsonObject json) throws IOException {
        byte[] body = encrypt(json.toString()).getBytes(StandardCharsets.US_ASCII);
        sendCommandData(command, requestCode, body);
    }

    /**
     * Sends body as it is (a thumbnail's JPEG, say) under a command head on the data channel.
     */
    public void sendCommandData(int command, int requestCode, byte[] body) throws IOException {
        byte[] packet = new byte[AVStreamIOHead.HEAD_SIZE + body.length];
        System.arraycopy(AVStreamIOHead.commandHead(command, requestCode, body.length), 0, packet, 0,
                AVStreamIOHead.HEAD_SIZE);
        System.arraycopy(body, 0, packet, AVStreamIOHead.HEAD_SIZE, body.length);
        send(CHANNEL_DATA, packet);
    }

    /**
     * One frame of data on channel.
     */
    public synchronized void send(int channel, byte[] data) throws IOException {
        TcpSession.writeFrame(mOut, channel, data, data.length);
    }

    public void close() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
        mOwner.closed(this);
    }

    /**
     * AES/CBC/PKCS5Padding with the app's AES_KEY (UTF-8) as key and its MD5 as IV, in URL-safe
     * Base64 with padding: the scheme of the app's plugin.encryption.RichAES.
     */
    static String encrypt(String text) {
        try {
            byte[] key = BuildConfig.AES_KEY.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(MessageDigest.getInstance("MD5").digest(key)));
            return Base64.getUrlEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }
}
