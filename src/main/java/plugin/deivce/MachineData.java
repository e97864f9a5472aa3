package plugin.deivce;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * DOING 手機與程式資訊
 */
public class MachineData {
    /*== METHOD SCOPE ==========================================================================*/

    /**
     * @param context 上下文
     * @return 傳回程式的版本名稱 (the manifest's versionName, e.g. "1.0.0-53"); "" when the
     * package cannot be read or has no version name
     */
    public static String getProgramVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
