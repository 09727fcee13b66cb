/*
 * Opens routing to a given point in one of three map apps, each through its own URI scheme, and
 * shows a toast when that app's package is not installed. Each method checks the package with
 * AppInstallChecker before starting the activity.
 */
package com.callatra.scala.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.callatra.scala.R;

public class MapNavigator {

    public static void openAmap(Context context, String latitude, String longitude, String site) {
        if (AppInstallChecker.isPackageInstalled(context, "com.autonavi.minimap")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Setting the package makes this intent open only that app.
            intent.setPackage("com.autonavi.minimap");
            intent.addCategory("android.intent.category.DEFAULT");
            // The destination coordinates are inserted as given, and only the site name is
            // URL-encoded, so the name may contain spaces or non-ASCII text.
            intent.setData(Uri.parse("androidamap://route?" +
                    "sourceApplication=" + context.getString(R.string.app_name) + "&" +
                    "sname=我的位置&" +
                    "dlat=" + latitude + "&" +
                    "dlon=" + longitude + "&" +
                    "dname=" + Uri.encode(site) + "&" +
                    "dev=0&" +
                    "m=0&" +
                    "t=0"
            ));
            context.startActivity(intent);
        } else {
            ToastHelper.showToast(context, "高德地图未安装");
        }
    }

    public static void openBaiduMap(Context context, String latitude, String longitude, String site) {
        if (AppInstallChecker.isPackageInstalled(context, "com.baidu.BaiduMap")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // No package is set here, so whichever app handles the baidumap scheme opens it; the
            // destination is a name plus a latlng pair.
            intent.setData(Uri.parse("baidumap://map/direction?" +
                    "origin=我的位置" +
                    "&destination=name:"+Uri.encode(site)+"|latlng:"+ latitude + "," + longitude +
                    "&mode=driving" +
                    "&sy=0" +
                    "&index=0" +
                    "&target=1"));
            context.startActivity(intent);
        } else {
            ToastHelper.showToast(context, "百度地图未安装");
        }
    }

    public static void openTencentMap(Context context, String latitude, String longitude, String site) {
        if (AppInstallChecker.isPackageInstalled(context, "com.tencent.map")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The coordinates go in tocoord as latitude,longitude, after the encoded site name.
            intent.setData(Uri.parse("qqmap://map/routeplan?" +
                    "type=drive" +
                    "&from=我的位置" +
                    "&fromcoord=0,0" +
                    "&to="+Uri.encode(site)+
                    "&tocoord=" + latitude + "," + longitude +
                    "&policy=0" +
                    "&referer=benefit"));
            context.startActivity(intent);
        } else {
            ToastHelper.showToast(context, "腾讯地图未安装");
        }
    }
}
