/*
 * Wraps PackageManager queries to look up installed packages, launcher activities, app labels and
 * icons. Every method is static and keeps no state, fetching the PackageManager from the supplied
 * Context on each call. The single-item lookups report a missing package or activity as null, or
 * fall back to a default icon, instead of throwing.
 */
package plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.util.List;

public class AppManagerUtility {
    /**
     * Returns the activity's icon at the highest density in the list below that the app's
     * resources yield, so it stays sharp when scaled up. It falls back to the activity's standard
     * icon when the resources or icon ID are unavailable.
     */
    public static Drawable getAppHighResolution(Context context, ActivityInfo activityInfo) {
        int[] densities = {
                DisplayMetrics.DENSITY_XXXHIGH,
                DisplayMetrics.DENSITY_XXHIGH,
                DisplayMetrics.DENSITY_XHIGH,
                DisplayMetrics.DENSITY_TV,
                DisplayMetrics.DENSITY_560,
                DisplayMetrics.DENSITY_420,
                DisplayMetrics.DENSITY_400,
                DisplayMetrics.DENSITY_360,

        };
        Resources mResources;
        try {
            mResources = context.getPackageManager().getResourcesForApplication(
                    activityInfo.applicationInfo);

        } catch (PackageManager.NameNotFoundException e) {
            // A package whose resources cannot be resolved skips straight to the loadIcon fallback
            // below.
            mResources = null;
        }
        if (mResources != null) {
            int iconId = activityInfo.getIconResource();
            // An icon resource of 0 means no explicit icon ID is set, so the density lookup is
            // skipped.
            if (iconId != 0) {
                for (int density : densities) {
                    try {
                        // The first density that does not throw wins. For example, if XXXHIGH
                        // throws NotFoundException, XXHIGH is tried next, and so on down the list.
                        return mResources.getDrawableForDensity(iconId, density);
                    } catch (Resources.NotFoundException e) {
                        continue;
                    }
                }
            }
        }
        return activityInfo.loadIcon(context.getPackageManager());
    }

    public static String getAppName(Context context,
                                    PackageInfo packageInfo) {
        return packageInfo.applicationInfo
                .loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Returns null, after printing the stack trace, when the package is not installed. Flags 0
     * asks for no optional fields.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return packageInfo;
    }

    public static ResolveInfo getResolveInfo(Context context, String packageName, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        // Resolves an explicit component; the result is null when no matching activity exists.
        return context.getPackageManager().resolveActivity(intent, 0);
    }

    /**
     * Scans all launcher activities and returns the first whose package matches, or null. A
     * package with several launcher entries yields only the first in query order.
     */
    public static ResolveInfo getResolveInfoFromPackageName(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packagemanager = context.getPackageManager();
        List<ResolveInfo> applist = packagemanager.queryIntentActivities(intent, 0);
        for (int i = 0; i < applist.size(); i++) {
            if (applist.get(i).activityInfo.packageName.equals(packageName))
                return applist.get(i);
        }
        return null;
    }

    public static List<ResolveInfo> getLaunchApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packagemanager = context.getPackageManager();
        return packagemanager.queryIntentActivities(intent, 0);
    }

    /**
     * With systemApp true, every installed package is returned; with false, packages carrying
     * FLAG_SYSTEM are removed first.
     */
    public static List<PackageInfo> getLaunchApp(Context context, boolean systemApp) {
        List<PackageInfo> packageInfoList;
        if (systemApp) {
            packageInfoList = context.getPackageManager().getInstalledPackages(0);
        } else {
            packageInfoList = context.getPackageManager().getInstalledPackages(0);
            // Walks from the end so that removing an element does not shift the indices still to
            // be visited.
            for (int i = packageInfoList.size() - 1; i >= 0; i--) {
                if (isSystemPackage(packageInfoList.get(i))) {
                    packageInfoList.remove(i);
                }
            }
        }
        return packageInfoList;
    }

    public static boolean isSystemPackage(PackageInfo packageInfo) {
        return ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }
}
