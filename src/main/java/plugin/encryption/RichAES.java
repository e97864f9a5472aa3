/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * URL-safe Base64 without line breaks. The constructor turns the key string's UTF-8 bytes into the
 * key and an optional IV string's MD5 digest into the IV. It then creates one Cipher, which every
 * encrypt and decrypt call re-initialises with the current key and IV, so setKey and setInitVector
 * take effect on the next call. encrypt and decrypt do not throw on failure; they return a JSON
 * string built by getFailureResponse instead.
 */
package plugin.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class RichAES {
    //region
    private IvParameterSpec iv;
    private Key key;
    private Cipher cipher;
    public static String CharsetName = "UTF-8";
    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";
    /**
     * URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP omits line breaks; encrypt
     * and decrypt use the same flags, so one's output is the other's input.
     */
    private static int Base64Flag = Base64.URL_SAFE | Base64.NO_WRAP;
    //endregion

    public static class StatusCode {
        public static final int OK = 0;
        public static final int INVALID_PARAMETERS = 1;
        public static final int ACCOUNT_EXISTED = 2;
        public static final int ACCOUNT_NOT_EXISTED = 3;
        public static final int DID_HAS_BEEN_BINDED = 4;
        public static final int VIDEO_NOT_EXISTED = 5;
        public static final int DEVICE_NOT_REGISTERED = 6;
        public static final int ERROR = 9999;
        public static final int DATA_DECRYPT_ERROR = 0x15;
        public static final int DATA_ENCRYPT_ERROR = 0x16;
        public static final int DID_ACQUIRE_FAIL = 0x1F;
        public static final int TOKEN_INVALID = 0x29;
        public static final int VALIDCODE_INVALID = 0x2A;
    }

    private static final IvParameterSpec DEFAULT_IV = new IvParameterSpec(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});

    public RichAES(String key) {
        // Delegates with a key size of 128 and no IV string.
        this(key, 128);
    }

    public RichAES(String key, int keySize) {
        this(key, keySize, null);
    }





    public RichAES(String key, int keySize, String iv) {

        if (keySize == 256) {
            this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM);
        } else {
            this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM);
        }
        // An MD5 digest is always 16 bytes, the AES block size that a CBC IV needs, whatever the
        // length of the iv string.
        if (iv != null) {
            this.iv = new IvParameterSpec(RichAES.getHash("MD5", iv));
        } else {
            // Without an IV string every instance shares DEFAULT_IV.
            this.iv = DEFAULT_IV;
        }
        init();
    }

    /**
     * Any failure, such as an unknown algorithm name or charset, is rethrown as a RuntimeException
     * carrying only the message.
     */
    public static byte[] getHash(String algorithm, String text) {
        try {
            return getHash(algorithm, text.getBytes(CharsetName));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static byte[] getHash(String algorithm, byte[] text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(text);
            return md.digest();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }


    private void init() {
        try {
            // Failing to obtain the cipher aborts construction with a RuntimeException.
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public void setKey(String k) {
        // The AES key length follows the UTF-8 byte length of the string; Cipher.init accepts only
        // 16, 24 or 32 bytes, so any other length fails on the next call and yields a failure JSON
        // string.
        key = new SecretKeySpec(k.getBytes(StandardCharsets.UTF_8), ALGORITHM);
    }

    public void setInitVector(String iv) {
        this.iv = new IvParameterSpec(RichAES.getHash("MD5", iv));
    }

    public String encrypt(String text) {
        try {
            return encrypt(text.getBytes(CharsetName));
        } catch (Exception e) {
            return getFailureResponse(StatusCode.ERROR, getErrorMessage(e));
        }
    }

    public String encrypt(byte[] text) {
        try {
            // Initialising on every call resets the cipher with the current key and IV.
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(text);
            return new String(Base64.encode(encrypted, Base64Flag), CharsetName);
        } catch (Exception e) {
            return getFailureResponse(StatusCode.ERROR, getErrorMessage(e));
        }
    }
    public String decrypt(String code) {
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is caught and
            // returned as a failure JSON string.
            return decrypt(Base64.decode(code, Base64Flag));
        } catch (Exception e) {
            return getFailureResponse(StatusCode.ERROR, getErrorMessage(e));
        }
    }

    public String decrypt(byte[] encrypted) {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] original = cipher.doFinal(encrypted);
            // Input that breaks the padding, e.g. from a wrong key or IV, makes doFinal throw, so
            // the caller gets a failure string rather than plaintext.
            return new String(original, CharsetName);
        } catch (Exception e) {
            return getFailureResponse(StatusCode.ERROR, getErrorMessage(e));
        }
    }

    /**
     * Example result: {"Status":false,"StatusCode":9999,"StatusMessage":"…","server_time":-1}.
     */
    static protected String getFailureResponse(int statusCode, String statusMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Status", false);
            jsonObject.put("StatusCode", statusCode);
            jsonObject.put("StatusMessage", statusMessage);
            jsonObject.put("server_time", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    static protected String getErrorMessage(Exception e) {
        // Falls back to fixed text when the exception has no message, so StatusMessage is never
        // null.
        return e.getMessage() != null ? e.getMessage().toString() : "error = null";
    }
}
