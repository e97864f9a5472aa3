/*
 * Part of the dashcam stand-in (see DashcamStandIn); not the dashcam itself: one dashcam it
 * serves, its DID, its folder of recordings and photos, its settings, and the handlers that
 * answer its commands.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Dashcam {

    /** The key (and IV text) of the app's QRscanDialog for the QR code. */
    private static final String QR_KEY = "1234567890ABCDEFGHIJKL0987654321";
    /** The P2P replacement asks for no licence. */
    private static final String API_LICENSE = "";

    private final String mDid;
    private final File mFolder;
    private final DashcamSettings mSettings;
    private final DashcamLive mLive = new DashcamLive();
    private final List<DashcamHandler> mHandlers;

    Dashcam(String did, File folder) {
        mDid = did;
        mFolder = folder;
        mSettings = new DashcamSettings(did);
        DashcamMedia media = new DashcamMedia();
        // The playback before the live view: it takes 1004 while a session plays a recording.
        mHandlers = Arrays.<DashcamHandler>asList(mSettings, media, new DashcamPlayback(media), mLive);
    }

    public String getDid() {
        return mDid;
    }

    /**
     * The text of its QR code: {DID, APILicense, UserName, Password} AES-encrypted as the app's
     * QRscanDialog decrypts it (AES/CBC/PKCS5Padding, the key's bytes, the MD5 of the IV text,
     * URL-safe Base64).
     */
    public String qrText() {
        JsonObject code = new JsonObject();
        code.addProperty("DID", mDid);
        code.addProperty("APILicense", API_LICENSE);
        code.addProperty("UserName", DashcamLink.USERNAME);
        code.addProperty("Password", DashcamLink.PASSWORD);
        try {
            byte[] key = QR_KEY.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(MessageDigest.getInstance("MD5").digest(key)));
            return Base64.getUrlEncoder().encodeToString(cipher.doFinal(code.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Its SD card: the recordings and photos it serves.
     */
    public File getFolder() {
        return mFolder;
    }

    public DashcamSettings settings() {
        return mSettings;
    }

    public DashcamLive live() {
        return mLive;
    }

    /**
     * False when no handler knows command.
     */
    boolean handle(DashcamLink link, int command, int requestCode, JsonObject body) throws IOException {
        for (DashcamHandler handler : mHandlers) {
            if (handler.handle(this, link, command, requestCode, body)) {
                return true;
            }
        }
        return false;
    }
}
