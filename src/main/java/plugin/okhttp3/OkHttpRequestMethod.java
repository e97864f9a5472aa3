/*
 * Helpers that add form fields and files to OkHttp request bodies only when a value is present,
 * skipping null or empty values and files that do not exist.
 */
package plugin.okhttp3;

import android.webkit.MimeTypeMap;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class OkHttpRequestMethod {

    public static void addOptionalBody(MultipartBody.Builder mBuilder,String key,String value){
        // Empty strings are dropped as well as null, so no field is ever sent blank.
        if(value != null && !value.equals(""))  mBuilder.addFormDataPart(key, value);
    }

    public static void addOptionalFile(MultipartBody.Builder mBuilder,String key,String path){
        if(path != null){
            File file = new File(path);
            if(file.exists()){
                // The type comes from the path's extension; for example, photo.jpg gives
                // image/jpeg.
                String mimeType = getMimeType(path);
                // Unknown extensions have no MIME type; send the file without one
                MediaType mediaType = mimeType != null ? MediaType.parse(mimeType) : null;
                mBuilder.addFormDataPart(key,file.getName(),
                        RequestBody.create(mediaType,file));
            }
        }
    }

    public static void addOptionalBody(FormBody.Builder mBuilder,String key,String value){
        if(value != null && !value.equals(""))  mBuilder.add(key, value);
    }

    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // An empty or unknown extension has no mapping, so null is returned.
        if (extension != null)  type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type;
    }
}
