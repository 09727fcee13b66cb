/*
 * Answers whether the device can handle something, using three separate checks: an activity that
 * resolves a view intent for a URL, the open SDK's isWXAppInstalled with the configured app id, or
 * a package-manager lookup by package name. None of them starts anything.
 */
package com.callatra.scala.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ExAppUtil extends AppCompatActivity {

    public static boolean isInstallAliPay(Context context, String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no installed activity handles the URI.
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    public static boolean isWeiXinInstalled(Context context) {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, PayConstantsUtil.wxPayAppId, false);
        return api.isWXAppInstalled();
    }

    public static boolean checkMapAppsIsExist(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            // An absent package throws NameNotFoundException, which is caught here, leaving null
            // and so returning false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }

    }

}
