/*
 * Downloads a URL with the shared client and streams the body into a file under a root folder,
 * answering with a JSON status string instead of throwing on I/O or file errors. Success gives
 * Status true, code 200 and the saved path. Failure gives Status false with the HTTP code or a
 * negative local code. The file name comes from the URL's last path segment unless the caller
 * passes one, and it is checked to stay inside the root folder before anything is written.
 */
package plugin.okhttp3;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpDownloadMethod {

    /**
     * For example, a URL ending in /files/report.pdf?x=1 gives report.pdf, and a URL with no path
     * segments gives null.
     */
    public static String getFileName(String downloadURL){
        return Uri.parse(downloadURL).getLastPathSegment();
    }

    public static String downloadFile(String downloadURL,String downloadRoot){
        String fileName = getFileName(downloadURL);
        return downloadFile(downloadURL, downloadRoot, fileName);
    }

    public static String downloadFile(String downloadURL,String downloadRoot,String fileName){
        Request request = new Request.Builder()
                .url(downloadURL)
                .build();
        try {
            Response response=OkHttpModule.getOkHttpClient().newCall(request).execute();
            // On a non-2xx code the server's body text becomes the failure message, with the HTTP
            // code as StatusCode.
            if(!response.isSuccessful())  return OkHttpModule.getFailureResponse(response.code(),response.body().string());
            InputStream is = response.body().byteStream();
            return saveFileFromInputStream(is,downloadRoot,fileName);
        } catch (IOException e) {
            return OkHttpModule.getFailureResponse(HttpLocalParameter.API_STATUS_CODE_IO_EXCEPTION,OkHttpModule.getErrorMessage(e));
        }
    }

    private static String saveFileFromInputStream(InputStream is,String rootPath,String fileName){
        File rootFolder = new File(rootPath);
        // If the folder cannot be made, opening the output stream below throws
        // FileNotFoundException, which is reported as code -3.
        if(!rootFolder.exists())    rootFolder.mkdirs();
        try {
            File file = new File(rootPath+File.separator+fileName);
            // Canonical paths resolve "..", so a name like ../x lands outside rootPath and is
            // refused with an IOException, reported as code -1.
            if(!isInsideFolder(new File(rootPath+File.separator), file)){
                throw new IOException("Invalid file name: " + fileName);
            }
            FileOutputStream fs = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while((len=is.read(buf)) != -1){
                fs.write(buf, 0, len);
            }
            fs.close();
            // The message is the path built from rootPath and fileName, not the canonical path.
            return getSuccessResponse(rootPath+File.separator+fileName);
        } catch (FileNotFoundException e) {
            return OkHttpModule.getFailureResponse(HttpLocalParameter.API_STATUS_CODE_FILE_NOT_FOUND_EXCEPTION,OkHttpModule.getErrorMessage(e));
        }  catch (IOException e) {
            return OkHttpModule.getFailureResponse(HttpLocalParameter.API_STATUS_CODE_IO_EXCEPTION,OkHttpModule.getErrorMessage(e));
        }
        catch (IllegalStateException e){
            return OkHttpModule.getFailureResponse(HttpLocalParameter.API_STATUS_CODE_ILLEGAL_STATE_EXCEPTION,OkHttpModule.getErrorMessage(e));
        }
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/app2 from counting as inside
        // /data/app.
        if(!folderPath.endsWith(File.separator))    folderPath += File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    private static String getSuccessResponse(String message){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put(HttpLocalParameter.API_RESPONSE_STATUS,true);
            jsonObject.put(HttpLocalParameter.API_RESPONSE_CODE, HttpLocalParameter.API_RESPONSE_CODE_SUCCESS);
            jsonObject.put(HttpLocalParameter.API_RESPONSE_MESSAGE,message);
            jsonObject.put(HttpLocalParameter.API_RESPONSE_SERVER_TIME,-1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
