/*
 * Runs OkHttp requests synchronously on one lazily built client with 15-second timeouts and turns
 * their outcomes into JSON strings. postHttpResponseSpec can decrypt the body with a shared
 * RichAES instance and rewrites an empty Detail string to an empty object. It returns the text
 * only if it parses as JSON; otherwise, and on any exception, it returns a failure object from
 * getFailureResponse. The client and the cipher are static state created together by
 * getOkHttpClient, so a request path must call it before using richAES.
 */
package plugin.okhttp3;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.encryption.RichAES;

public class OkHttpModule{

    private static OkHttpClient okHttpClient = null;
    private static final int API_WRITE_TIMEOUT = 15000;
    private static final int API_READ_TIMEOUT = 15000;
    private static final int API_CONNECT_TIMEOUT = 15000;

    private static RichAES richAES;

    /**
     * GET or POST is set on the Request itself; this only forwards to the same execution path.
     */
    public static String getHttpResponseSpec(Request mRequest){
        return postHttpResponseSpec(mRequest);
    }

    public static String postHttpResponseSpec(Request mRequest) {
        return postHttpResponseSpec(mRequest,false,null,null);
    }

    public static String postHttpResponseSpec(Request mRequest,boolean isRCloudRequest, String sessionID, String encKey) {
        try {
            // getOkHttpClient also creates richAES, so it has to run before the decrypt below.
            Response response = getOkHttpClient().newCall(mRequest).execute();
            if(response.body() == null) return  getFailureResponse(response.code(), HttpLocalParameter.API_HTTP_RESPONSE_NULL);
            else{
                String responseString = response.body().string();
                if(isRCloudRequest){
                    // richAES is one static instance; its key and IV are overwritten on each call
                    // from sessionID and encKey.
                    richAES.setKey(sessionID);
                    richAES.setInitVector(encKey);
                    responseString = richAES.decrypt(responseString);
                }

                // Turns "Detail":"" into "Detail":{}, so callers that read Detail as an object get
                // an empty one; the match is exact, so "Detail": "" with a space is left alone.
                responseString = responseString.replace("\"Detail\":\"\"","\"Detail\":{}");

                // Despite its name, isJsonObject also accepts a JSON array.
                if(!isJsonObject(responseString)){
                    return  getFailureResponse(response.code(), HttpLocalParameter.API_HTTP_RESPONSE_NOT_JSON);
                }else return  responseString;
            }
        } catch (IOException e) {
            return getFailureResponse(HttpLocalParameter.API_STATUS_CODE_IO_EXCEPTION,getErrorMessage(e));
        }catch (Exception e){
            return  getFailureResponse(HttpLocalParameter.API_STATUS_CODE_IO_EXCEPTION,getErrorMessage(e));
        }
    }

    /**
     * Follows exactly the same steps as postHttpResponseSpec.
     */
    public static String postHttpResponseSpecDebug(Request mRequest,boolean isRCloudRequest, String sessionID, String encKey) {
        try {
            Response response = getOkHttpClient().newCall(mRequest).execute();
            if(response.body() == null) return  getFailureResponse(response.code(), HttpLocalParameter.API_HTTP_RESPONSE_NULL);
            else{
                String responseString = response.body().string();
                if(isRCloudRequest){
                    richAES.setKey(sessionID);
                    richAES.setInitVector(encKey);
                    responseString = richAES.decrypt(responseString);
                }

                responseString = responseString.replace("\"Detail\":\"\"", "\"Detail\":{}");

                if(!isJsonObject(responseString)){
                    return  getFailureResponse(response.code(), HttpLocalParameter.API_HTTP_RESPONSE_NOT_JSON);
                }else return  responseString;
            }
        } catch (IOException e) {
            return getFailureResponse(HttpLocalParameter.API_STATUS_CODE_IO_EXCEPTION,getErrorMessage(e));
        }catch (Exception e){
            return  getFailureResponse(HttpLocalParameter.API_STATUS_CODE_IO_EXCEPTION,getErrorMessage(e));
        }
    }

    public static String postHttpResponse(Request mRequest){
        try {
            Response response = getOkHttpClient().newCall(mRequest).execute();
            // Unlike the Spec variants, a successful body is returned as-is with no JSON check,
            // and an error body becomes the failure message.
            if(response.isSuccessful())  return response.body().string();
            else  return  getFailureResponse(response.code(),response.body().string());
        }catch (IOException e) {
            e.printStackTrace();
            return getFailureResponse(HttpLocalParameter.API_STATUS_CODE_IO_EXCEPTION,getErrorMessage(e));
        }
    }

    protected static String getFailureResponse(int mStatusCode,String mStatusMessage){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put(HttpLocalParameter.API_RESPONSE_STATUS,false);
            jsonObject.put(HttpLocalParameter.API_RESPONSE_CODE,mStatusCode);
            jsonObject.put(HttpLocalParameter.API_RESPONSE_MESSAGE,mStatusMessage);
            // server_time is always -1 in replies built locally.
            jsonObject.put(HttpLocalParameter.API_RESPONSE_SERVER_TIME,-1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    protected static String getErrorMessage(Exception mException){
        if(mException.getMessage() != null) return mException.getMessage().toString();
        else    return HttpLocalParameter.API_EXCEPTION_ERROR_NULL;
    }

    protected static OkHttpClient getOkHttpClient() {
        // Built once and reused by every call in this package; connect, write and read each time
        // out after 15000 ms.
        if(okHttpClient == null){
            okHttpClient =new OkHttpClient.Builder()
                    .connectTimeout(API_CONNECT_TIMEOUT,TimeUnit.MILLISECONDS)
                    .writeTimeout(API_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(API_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();
        }

        if(richAES == null){
            // The first 16 characters of AES256_KEY are passed as both the first and the third
            // constructor argument.
            richAES = new RichAES(HttpLocalParameter.AES256_KEY.substring(0,16),256,HttpLocalParameter.AES256_KEY.substring(0,16));
        }

        return okHttpClient;
    }

    private static boolean isJsonObject(String str){
        if(str ==null)    return false;
        try {
            // Tries an object first, then an array; null, or text that parses as neither, gives
            // false.
            new JSONObject(str);
            return true;
        } catch (JSONException e) {
            try{
                new JSONArray(str);
                return true;
            }catch (JSONException ee){
                return  false;
            }
        }
    }
}
