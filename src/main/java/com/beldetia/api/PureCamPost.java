/*
 * Builds and sends the app's POST requests to its camera service, one static method per server
 * action. Each method packs its arguments into a JSON object through getJsonBody, keyed by a
 * column-name array from PureCamColumn, and encrypts it with a shared AES helper when
 * BuildConfig.isEncrypt is set. The result goes into a single form field and is posted to a base
 * URL from PureCamURL plus an action path. OkHttpModule.postHttpResponseSpec gets the same flag,
 * key and IV, and its string result is handed straight back to the caller.
 */
package com.beldetia.api;

import android.content.Context;

import com.beldetia.purecam.BuildConfig;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.deivce.MachineData;
import plugin.encryption.RichAES;
import plugin.okhttp3.OkHttpModule;

/**
 * Everything is static; the only mutable state is the cipher object, built on first use and shared
 * by every request.
 */
public class PureCamPost {


    /**
     * Each request carries its whole payload, encrypted or plain, as the value of this one form
     * field.
     */
    public static final String COLUMN_PARAMS = "Params";
    /**
     * This key and the IV below feed both getRichAES and every postHttpResponseSpec call, so the
     * body and the HTTP exchange always use the same pair.
     */
    private static final String ENCRYPT_KEY = "AES_KEY_PLACEHOLDER_32_CHARS_XXX";
    private static final String ENCRYPT_IV = "AES_IV_PLACEHOLDER_32_CHARS_XXXX";
    /**
     * Null until getRichAES first runs; after that the same instance encrypts every body.
     */
    private static RichAES richAES;

    /**
     * Plain int constants, so callers can compare or switch on a numeric code they read from a
     * response.
     */
    public static class StatusCode {
        public static final int OK = 0;
        public static final int INVALID_PARAMETERS = 1;
        public static final int ACCOUNT_EXISTED = 2;
        public static final int ACCOUNT_NOT_EXISTED = 3;
        public static final int DID_HAS_BEEN_BINDED = 4;
        public static final int VIDEO_NOT_EXISTED = 5;
        public static final int DEVICE_NOT_REGISTERED = 6;
        public static final int DATA_DECRYPT_ERROR = 21;
        public static final int DATA_ENCRYPT_ERROR = 22;
        public static final int DID_ACQUIRE_FAIL = 31;
        public static final int TOKEN_INVALID = 41;
        public static final int VALIDCODE_INVALID = 42;
        public static final int ERROR = 9999;
    }

    /**
     * Values line up by position with RegisterNewAccount.POST_VALUE: email, nickname, the literal
     * "1", then the mobile token id.
     */
    public static String postRegisterNewAccount(String email, String nickName, String mobileTokenId) {

        getJsonBody(PureCamColumn.RegisterNewAccount.POST_VALUE, email, nickName, "1", mobileTokenId);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, getJsonBody(PureCamColumn.RegisterNewAccount.POST_VALUE, email, nickName, "1", mobileTokenId)).build();

        // Every URL is a base from PureCamURL joined directly to a path constant, so the path must
        // carry its own leading separator.
        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.RegisterNewAccount.POST_URL).post(formBody).build();

        //加密
        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    /**
     * Three values, in order token, DID and device name, matched by position to POST_VALUE_DVR.
     */
    public static String postRegisterNewDeviceDVR(String currentToken, String dvrDID, String deviceName) {

        String userInfo = getJsonBody(PureCamColumn.RegisterNewDevice.POST_VALUE_DVR, currentToken, dvrDID, deviceName);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, userInfo).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.RegisterNewDevice.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;

    }

    public static String postRequestCarDevicesList(String currentToken) {

        // A single value, so the body holds only the token under the first column name.
        String userInfo = getJsonBody(PureCamColumn.RequestCarDevicesList.POST_VALUE, currentToken);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, userInfo).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.RequestCarDevicesList.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;

    }

    public static String postRegisterEmergencyInfo(String currentToken, String email1, String email2, String email3, String smsPhone1, String smsPhone2, String smsPhone3, String smsMessage, String emailMessage, String emergencyPhone) {

        // Ten values; if POST_VALUE has more than ten names, getJsonBody fails on the missing
        // index and returns "".
        String userInfo = getJsonBody(PureCamColumn.RegisterEmergencyInfo.POST_VALUE, currentToken, email1, email2, email3, smsPhone1, smsPhone2, smsPhone3, smsMessage, emailMessage, emergencyPhone);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, userInfo).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.RegisterEmergencyInfo.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postAppLogin(String email, int languageCode) {

        // The language code is sent as text, for example 3 becomes "3".
        String info = getJsonBody(PureCamColumn.AppLogin.POST_VALUE, email, String.valueOf(languageCode));

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.AppLogin.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postAppLoginConfirm(String email, String authCode, String token) {

        // The literal "1" sits third, between the auth code and the token.
        String info = getJsonBody(PureCamColumn.AppLoginConfirm.POST_VALUE, email, authCode, "1", token);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.AppLoginConfirm.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postUpdateToken(String currentToken, String mobileTokenId) {

        // The literal "1" goes between the current token and the mobile token id, matching the
        // order in UpdateToken.POST_VALUE.
        String info = getJsonBody(PureCamColumn.UpdateToken.POST_VALUE, currentToken, "1", mobileTokenId);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.UpdateToken.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postGetVideoStream(String currentToken, String dvrDID, String videoUID) {

        // The format is not a parameter: the fourth value is always the MP4 constant from
        // GetVideoStream.
        String info = getJsonBody(PureCamColumn.GetVideoStream.POST_VALUE, currentToken, dvrDID, videoUID, PureCamColumn.GetVideoStream.VIDEO_FORMAT_MP4);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.GetVideoStream.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postRequestVideoList(String currentToken, String dvrDID) {

        String info = getJsonBody(PureCamColumn.RequestVideoList.POST_VALUE, currentToken, dvrDID);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.RequestVideoList.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    /**
     * Uses getJsonBodyForDelete because the ids must go as one JSON array rather than as separate
     * string values.
     */
    public static String postDeleteVideo(String currentToken, ArrayList<String> videoUIDs) {

        String info = getJsonBodyForDelete(PureCamColumn.DeleteVideo.POST_VALUE, currentToken, videoUIDs);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.DeleteVideo.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    /**
     * Sends nothing; it only joins the base URL to a path built from the DID and video id, for use
     * by something that reads the stream directly.
     */
    public static String getVideoStreamURL(String did, String videoUID) {

        String url = PureCamURL.getURL() + PureCamColumn.GetVideoStreamURL.getURL(did, videoUID);

        return url;
    }

    public static String postCheckNewVersion(Context mContext) {

        // Reads the installed app's version name from the Context, so the server receives the
        // running version with the literal "1".
        String programVersionName = MachineData.getProgramVersionName(mContext);

        String info = getJsonBody(PureCamColumn.CheckNewVersion.POST_VALUE, programVersionName, "1");

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.CheckNewVersion.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postSendEmergencyMail(String currentToken) {

        String info = getJsonBody(PureCamColumn.SendEmergencyMail.POST_VALUE, currentToken);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.SendEmergencyMail.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postSendCustomerService(String currentToken, String topic, String topicContent) {

        String info = getJsonBody(PureCamColumn.SendCustomerService.POST_VALUE, currentToken, topic, topicContent);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.SendCustomerService.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postGetEmergency(String currentToken, String clientDID) {

        // Same column set and path as GetEmergencyContact, keyed by token and client DID.
        String info = getJsonBody(PureCamColumn.GetEmergencyContact.POST_VALUE, currentToken, clientDID);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.GetEmergencyContact.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postSetEmergencyContact(String currentToken, String clientDID, String email1, String email2, String email3, String emailMessage) {

        // Six values in order: token, client DID, three emails and the message.
        String info = getJsonBody(PureCamColumn.SetEmergencyContact.POST_VALUE, currentToken, clientDID, email1, email2, email3, emailMessage);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.SetEmergencyContact.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    /**
     * Unlike the other methods, the column name and the path are literals here, no token is sent,
     * and the plain or encrypted body and the URL are logged.
     */
    public static String postGetEmergencyContact(String ClientDID) {

        String info = getJsonBody(new String[]{"ClientDID"}, ClientDID);

        android.util.Log.w("postGetEmergencyContact", "post:" + info);
        android.util.Log.w("postGetEmergencyContact", "url:" + PureCamURL.getURL() + "/5103");

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + "/5103").post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }


    public static String postSendPushNotification(String currentToken) {

        // Only the token is sent; the server decides what push to send.
        String info = getJsonBody(PureCamColumn.SendPushNotification.POST_VALUE, currentToken);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.SendPushNotification.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }


    // Returns the encrypted JSON body, the plain JSON when encryption is off, or "" when encryption fails
    private static String getJsonBody(String[] column, String... values) {
        // Pairs column[i] with values[i] by index; columns ["A","B"] with values ("x","y") give
        // {"A":"x","B":"y"}, and values past the column count are ignored.
        JSONObject jsonData = new JSONObject();
        String result = "";
        try {
            // The loop runs over columns, so three columns with two values throws at i = 2, the
            // outer catch swallows it, and the method returns "".
            for (int i = 0; i < column.length; i++) {
                jsonData.put(column[i], values[i]);
            }
            // Only the key names are logged here, not the values.
            android.util.Log.w("postGetEmergencyContact", "post:" + jsonData.names());
            // The build flag decides the body format, and the same flag is later passed to
            // postHttpResponseSpec.
            if (BuildConfig.isEncrypt) {
                try {
                    result = getRichAES().encrypt(jsonData.toString());

                } catch (java.lang.Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With encryption off, the body is the raw JSON text.
                result = jsonData.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String getJsonBodyForDelete(String[] column, String currentToken,
                                               ArrayList<String> stringList) {

        // Same output rules as getJsonBody, but the second field holds a JSON array built from the
        // list.
        JSONObject jsonData = new JSONObject();
        JSONArray array;
        String result = "";
        try {
            // For a list ["v1","v2"] the body becomes {column[0]: token, column[1]: ["v1","v2"]}.
            array = new JSONArray(stringList);
            // Column array must have at least two names; a shorter one throws, is caught below,
            // and the method returns "".
            jsonData.put(column[0], currentToken);
            jsonData.put(column[1], array);
            // Unlike getJsonBody, this logs the full JSON, values included, before any encryption.
            android.util.Log.w("postGetEmergencyContact", "post:" + jsonData.toString());
            if (BuildConfig.isEncrypt) {
                try {
                    result = getRichAES().encrypt(jsonData.toString());
                } catch (java.lang.Exception e) {
                    e.printStackTrace();
                }
            } else {
                result = jsonData.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the helper on first call from the class key and IV with key size 256, then returns
     * the cached instance.
     */
    private static RichAES getRichAES() {
        if (richAES == null) {
            richAES = new RichAES(ENCRYPT_KEY, 256, ENCRYPT_IV);
        }

        return richAES;
    }

    /**
     * This method and the three below post to the getURL2 base, which differs from getURL only in
     * its port.
     */
    public static String postRenameDevice(String currentToken, String clientDID, String deviceName) {

        String info = getJsonBody(PureCamColumn.RenameDevice.POST_VALUE, currentToken, clientDID, deviceName);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL2() + PureCamColumn.RenameDevice.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postDeleteDevice(String currentToken, String clientDID) {

        String info = getJsonBody(PureCamColumn.DeleteDevice.POST_VALUE, currentToken, clientDID);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL2() + PureCamColumn.DeleteDevice.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postFactoryDevice(String currentToken, String clientDID) {
        // Token and client DID, matched to FactoryDevice.POST_VALUE.
        String info = getJsonBody(PureCamColumn.FactoryDevice.POST_VALUE, currentToken, clientDID);
        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();
        Request request = new Request.Builder().url(PureCamURL.getURL2() + PureCamColumn.FactoryDevice.POST_URL).post(formBody).build();
        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);
        return response;
    }

    public static String postLogout(String currentToken) {
        // The literal "1" follows the token as the second value.
        String info = getJsonBody(PureCamColumn.Logout.POST_VALUE, currentToken, "1");
        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();
        Request request = new Request.Builder().url(PureCamURL.getURL2() + PureCamColumn.Logout.POST_URL).post(formBody).build();
        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);
        return response;
    }

}
