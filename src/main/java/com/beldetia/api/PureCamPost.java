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

public class PureCamPost {


    public static final String COLUMN_PARAMS = "Params";
    private static final String ENCRYPT_KEY = "AES_KEY_PLACEHOLDER_32_CHARS_XXX";
    private static final String ENCRYPT_IV = "AES_IV_PLACEHOLDER_32_CHARS_XXXX";
    private static RichAES richAES;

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

    public static String postRegisterNewAccount(String username, String password, String validcode) {

        getJsonBody(PureCamColumn.RegisterNewAccount.POST_VALUE, username, password, "1", validcode);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, getJsonBody(PureCamColumn.RegisterNewAccount.POST_VALUE, username, password, "1", validcode)).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.RegisterNewAccount.POST_URL).post(formBody).build();

        //加密
        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postRegisterNewDeviceDVR(String username, String password, String DID) {

        String userInfo = getJsonBody(PureCamColumn.RegisterNewDevice.POST_VALUE_DVR, username, password, DID);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, userInfo).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.RegisterNewDevice.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;

    }

    public static String postRequestCarDevicesList(String userName) {

        String userInfo = getJsonBody(PureCamColumn.RequestCarDevicesList.POST_VALUE, userName);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, userInfo).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.RequestCarDevicesList.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;

    }

    public static String postRegisterEmergencyInfo(String clientDID, String clientName, String clientDOB, String clientSeatHeight, String clientEyeHeight, String clientAge, String clientHeight, String clientMedicalInfo, String clientAlergies, String clientModelCar) {

        String userInfo = getJsonBody(PureCamColumn.RegisterEmergencyInfo.POST_VALUE, clientDID, clientName, clientDOB, clientSeatHeight, clientEyeHeight, clientAge, clientHeight, clientMedicalInfo, clientAlergies, clientModelCar);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, userInfo).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.RegisterEmergencyInfo.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postAppLogin(String email, int AuthCode) {

        String info = getJsonBody(PureCamColumn.AppLogin.POST_VALUE, email, String.valueOf(AuthCode));

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.AppLogin.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postAppLoginConfirm(String email, String authCode, String token) {

        String info = getJsonBody(PureCamColumn.AppLoginConfirm.POST_VALUE, email, authCode, "1", token);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.AppLoginConfirm.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postUpdateToken(String clientDID, String Token) {

        String info = getJsonBody(PureCamColumn.UpdateToken.POST_VALUE, clientDID, "1", Token);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.UpdateToken.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postGetVideoStream(String clientDID, String ChannelDID, String videoUID) {

        String info = getJsonBody(PureCamColumn.GetVideoStream.POST_VALUE, clientDID, ChannelDID, videoUID, PureCamColumn.GetVideoStream.VIDEO_FORMAT_MP4);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.GetVideoStream.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postRequestVideoList(String clientDID, String ChannelDID) {

        String info = getJsonBody(PureCamColumn.RequestVideoList.POST_VALUE, clientDID, ChannelDID);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.RequestVideoList.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postDeleteVideo(String clientDID, ArrayList<String> flagList) {

        String info = getJsonBodyForDelete(PureCamColumn.DeleteVideo.POST_VALUE, clientDID, flagList);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.DeleteVideo.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String getVideoStreamURL(String clientDID, String ChannelDID) {

        String url = PureCamURL.getURL() + PureCamColumn.GetVideoStreamURL.getURL(clientDID, ChannelDID);

        return url;
    }

    public static String postCheckNewVersion(Context mContext) {

        String programVersionName = MachineData.getProgramVersionName(mContext);

        String info = getJsonBody(PureCamColumn.CheckNewVersion.POST_VALUE, programVersionName, "1");

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.CheckNewVersion.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postSendEmergencyMail(String clientDID) {

        String info = getJsonBody(PureCamColumn.SendEmergencyMail.POST_VALUE, clientDID);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.SendEmergencyMail.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postSendCustomerService(String accountName, String clientDID, String description) {

        String info = getJsonBody(PureCamColumn.SendCustomerService.POST_VALUE, accountName, clientDID, description);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.SendCustomerService.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postGetEmergency(String clientDID, String channelDID) {

        String info = getJsonBody(PureCamColumn.GetEmergencyContact.POST_VALUE, clientDID, channelDID);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.GetEmergencyContact.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postSetEmergencyContact(String ClientDID, String EmergencyContact_SN, String EmergencyContact_Name, String EmergencyContact_SMSPhone, String EmergencyContact_CallPhone, String EmergencyContact_Email) {

        String info = getJsonBody(PureCamColumn.SetEmergencyContact.POST_VALUE, ClientDID, EmergencyContact_SN, EmergencyContact_Name, EmergencyContact_SMSPhone, EmergencyContact_CallPhone, EmergencyContact_Email);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.SetEmergencyContact.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postGetEmergencyContact(String ClientDID) {

        String info = getJsonBody(new String[]{"ClientDID"}, ClientDID);

        android.util.Log.w("postGetEmergencyContact", "post:" + info);
        android.util.Log.w("postGetEmergencyContact", "url:" + PureCamURL.getURL() + "/5103");

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + "/5103").post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }


    public static String postSendPushNotification(String ClientDID) {

        String info = getJsonBody(PureCamColumn.SendPushNotification.POST_VALUE, ClientDID);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL() + PureCamColumn.SendPushNotification.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }


    // Returns the encrypted JSON body, the plain JSON when encryption is off, or "" when encryption fails
    private static String getJsonBody(String[] column, String... values) {
        JSONObject jsonData = new JSONObject();
        String result = "";
        try {
            for (int i = 0; i < column.length; i++) {
                jsonData.put(column[i], values[i]);
            }
            android.util.Log.w("postGetEmergencyContact", "post:" + jsonData.names());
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

    private static String getJsonBodyForDelete(String[] column, String clientDID,
                                               ArrayList<String> stringList) {

        JSONObject jsonData = new JSONObject();
        JSONArray array;
        String result = "";
        try {
            array = new JSONArray(stringList);
            jsonData.put(column[0], clientDID);
            jsonData.put(column[1], array);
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

    private static RichAES getRichAES() {
        if (richAES == null) {
            richAES = new RichAES(ENCRYPT_KEY, 256, ENCRYPT_IV);
        }

        return richAES;
    }

    public static String postRenameDevice(String ClientDID, String oldDeviceNickName, String newDeviceNickName) {

        String info = getJsonBody(PureCamColumn.RenameDevice.POST_VALUE, ClientDID, oldDeviceNickName, newDeviceNickName);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL2() + PureCamColumn.RenameDevice.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postDeleteDevice(String ClientDID, String oldDeviceNickName) {

        String info = getJsonBody(PureCamColumn.DeleteDevice.POST_VALUE, ClientDID, oldDeviceNickName);

        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();

        Request request = new Request.Builder().url(PureCamURL.getURL2() + PureCamColumn.DeleteDevice.POST_URL).post(formBody).build();

        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);

        return response;
    }

    public static String postFactoryDevice(String username, String accountname) {
        String info = getJsonBody(PureCamColumn.FactoryDevice.POST_VALUE, username, accountname);
        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();
        Request request = new Request.Builder().url(PureCamURL.getURL2() + PureCamColumn.FactoryDevice.POST_URL).post(formBody).build();
        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);
        return response;
    }

    public static String postLogout(String username) {
        String info = getJsonBody(PureCamColumn.Logout.POST_VALUE, username, "1");
        FormBody formBody = new FormBody.Builder().add(COLUMN_PARAMS, info).build();
        Request request = new Request.Builder().url(PureCamURL.getURL2() + PureCamColumn.Logout.POST_URL).post(formBody).build();
        String response = OkHttpModule.postHttpResponseSpec(request, BuildConfig.isEncrypt, ENCRYPT_KEY, ENCRYPT_IV);
        return response;
    }

}
