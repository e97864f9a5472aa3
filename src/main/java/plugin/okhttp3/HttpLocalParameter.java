/*
 * Shared constants for the okhttp3 plugin: the JSON keys, status codes and fixed messages that
 * OkHttpModule and OkHttpDownloadMethod put into the status strings they return.
 */
package plugin.okhttp3;

public class HttpLocalParameter {

    public static final int API_RESPONSE_CODE_SUCCESS = 200;
    public static final String API_HTTP_RESPONSE_NOT_JSON = "Response.body() isn't Json.";
    public static final String API_HTTP_RESPONSE_NULL = "Response.body() is null.";
    public static final String API_EXCEPTION_ERROR_NULL = "error = null";
    public static final String API_RESPONSE_STATUS = "Status";
    public static final String API_RESPONSE_CODE = "StatusCode";
    public static final String API_RESPONSE_MESSAGE = "StatusMessage";
    public static final String API_RESPONSE_SERVER_TIME = "server_time";
    /**
     * Negative codes mark local failures (file, state, I/O) and stay apart from HTTP status codes,
     * which are positive.
     */
    public static final int API_STATUS_CODE_FILE_NOT_FOUND_EXCEPTION = -3;
    public static final int API_STATUS_CODE_ILLEGAL_STATE_EXCEPTION = -2;
    public static final int API_STATUS_CODE_IO_EXCEPTION = -1;


    protected static final String AES256_KEY = "1234567890ABCDEFGHIJKL0987654321";
}
