/*
 * Reports whether the GPS location provider is enabled; if it is not, it opens the system location
 * settings screen and returns false.
 */
package plugin.deivce;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

/**
 * DOING 手機設定檢查
 */
public class SettingUtility {
    /*== METHOD SCOPE ==========================================================================*/

    /**
     * @param context 上下文
     * @return 傳回gps是否開啟，手機未開啟GPS的話會啟動手機設定
     * @apiNote DONE 檢查是否已開啟GPS
     */
    public static boolean isTurnOnLocation(Context context, boolean isShowDialog) {
        // When isShowDialog is set on devices below Android 6.0, the method returns true at once,
        // without checking the provider or opening settings.
        if (isShowDialog && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            return true;
        }
        // 檢查GPS是否已開啟
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        } else {
            // 打開定位設定頁面
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        return false;
    }
}
