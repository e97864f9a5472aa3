/*
 * Wraps Android runtime-permission checks and requests: checkPermission tests whether every listed
 * permission is already granted, the requestPermission overloads ask for them, and isAllGrant
 * reads the result array handed back to the permission callback.
 */
package plugin.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtility {

    public static boolean isAllGrant(int[] grantResults){
        // An empty array comes from a cancelled request, in which nothing was granted.
        boolean allGrant = grantResults.length > 0;
        for(int i : grantResults){
            if(i != PackageManager.PERMISSION_GRANTED){
                allGrant = false;
                break;
            }
        }
        return allGrant;
    }

    public static boolean checkPermission(Context mContext,String... permissions){
        // With no permissions passed, the loop never runs and true is returned.
        boolean allGrant = true;
        for(int i =0;i < permissions.length;i++){
            if(ContextCompat.checkSelfPermission(mContext,permissions[i]) != PackageManager.PERMISSION_GRANTED){
                allGrant = false;
                break;
            }
        }
        return allGrant;
    }

    public static void requestPermission(Fragment mFragment,int requestCode,String... permissions){
        // The support Fragment overload has no SDK check, unlike the activity overloads.
        mFragment.requestPermissions(permissions, requestCode);
    }

    public static void requestPermission(AppCompatActivity mActivity,int requestCode,String... permissions){
        // Below API 23 (M) nothing is requested, so no result callback follows; on those versions
        // permissions are granted at install time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            mActivity.requestPermissions(permissions, requestCode);
        }
    }

    public static void requestPermission(Activity mActivity,int requestCode,String... permissions){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            mActivity.requestPermissions(permissions, requestCode);
        }
    }
}
