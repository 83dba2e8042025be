/*
 * Manages a home-screen shortcut to the app by broadcasting the launcher's install and uninstall
 * shortcut intents. It detects an existing shortcut by querying the launcher's favorites content
 * provider for a row titled with the app's label. addShortcut calls hasShortcut first and
 * broadcasts only when no matching row is found. hasShortcut finds the provider authority through
 * getAuthorityFromPermission, which scans the providers of installed packages.
 */
package com.telrerex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

import com.alrarex.its.R;

import java.util.List;

public class ShortCutUtil {

    public static void addShortcut(Context ctx) {
        if (!hasShortcut(ctx)) {
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            Intent shortcutIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            // Stays null if the label lookup throws, and the shortcut is then broadcast with no
            // name.
            String title = null;
            try {
                final PackageManager pm = ctx.getPackageManager();
                title = pm.getApplicationLabel(pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA))
                        .toString();
            }
            catch (final Exception e) {
            }
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            // Asks the launcher not to add a second copy if a matching shortcut already exists.
            shortcut.putExtra("duplicate", false);
            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(ctx, R.drawable.icon);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            ctx.sendBroadcast(shortcut);
        }
    }

    public static void deleteShortcut(Context ctx) {
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        // The launcher matches the shortcut to remove by name and launch intent, so both are built
        // the same way as in addShortcut.
        String title = null;
        try {
            final PackageManager pm = ctx.getPackageManager();
            title = pm.getApplicationLabel(pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA))
                    .toString();
        }
        catch (final Exception e) {
        }
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        Intent shortcutIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        ctx.sendBroadcast(shortcut);
    }

    public static boolean hasShortcut(Context ctx) {
        boolean result = false;
        String title = null;
        try {
            final PackageManager pm = ctx.getPackageManager();
            title = pm.getApplicationLabel(pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA))
                    .toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The launcher's provider authority differs between launchers, so look it up by permission
        String authority = getAuthorityFromPermission(ctx, "com.android.launcher.permission.READ_SETTINGS");
        if (authority == null) {
            authority = getAuthorityFromPermission(ctx, "com.android.launcher.permission.WRITE_SETTINGS");
        }
        String uriStr = "content://" + authority + "/favorites?notify=true";
        // Any favorites row whose title equals the app label counts, whichever intent it launches.
        Cursor c = ctx.getContentResolver().query(Uri.parse(uriStr), null, "title=?", new String[] { title }, null);
        // A null cursor, which the resolver returns when no provider answers the URI, counts as no
        // shortcut.
        if (c != null && c.getCount() > 0) {
            result = true;
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Returns the authority of the first provider, in installed-package order, whose read or write
     * permission equals permission; null when permission is null or nothing matches.
     */
    public static String getAuthorityFromPermission(Context context, String permission) {
        String authority = null;
        if (permission == null) return authority;
        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packInfos != null) {
            for (PackageInfo info : packInfos) {
                ProviderInfo[] providers = info.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        if (permission.equals(provider.readPermission)) {
                            return provider.authority;
                        }
                        if (permission.equals(provider.writePermission)) {
                            return provider.authority;
                        }
                    }
                }
            }
        }
        return authority;
    }

}
