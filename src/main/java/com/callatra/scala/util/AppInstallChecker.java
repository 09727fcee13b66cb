/*
 * Static checks of what is installed on the device, used before launching other apps; no method
 * uses the activity this class extends.
 */
package com.callatra.scala.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.callatra.scala.utils.PayConstantsUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppInstallChecker extends AppCompatActivity {

    public static boolean isWeChatInstalled(Context context) {
        // Creates an SDK handle with the app id from PayConstantsUtil and signature checking off,
        // only to ask whether the app is present.
        IWXAPI api = WXAPIFactory.createWXAPI(context, PayConstantsUtil.wxPayAppId, false);
        return api.isWXAppInstalled();
    }

    public static boolean canHandleUri(Context context, String uri) {
        Uri parsedUri = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
        // True when at least one activity can open the URI with ACTION_VIEW.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            // A missing package throws NameNotFoundException, which is printed and treated as not
            // installed.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }
}
