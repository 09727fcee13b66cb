/*
 * All three methods check the app's package with ExAppUtil.checkMapAppsIsExist and then build a
 * route URI. Its origin is a fixed current-location label, and its destination carries the given
 * coordinates and site. They then start an ACTION_VIEW intent, or else show a centred toast offset
 * 500 pixels down.
 */
package com.callatra.scala.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.callatra.scala.R;

/**
 * Each method opens a driving route to the merchant in one map app, or shows a "not installed"
 * toast. Coordinates are inserted into the URI as they are; the site is encoded.
 */
public class MapUtil {

    public static void openGaoDeMap(Context context, String latitude, String longitude, String site) {
        boolean isHaveGaoDe = ExAppUtil.checkMapAppsIsExist(context, "com.autonavi.minimap");
        if (isHaveGaoDe) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // setPackage limits resolution to that app; the other two methods leave the intent
            // open to any app handling their scheme.
            intent.setPackage("com.autonavi.minimap");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // sourceApplication is the app_name string resource, inserted without encoding.
            intent.setData(Uri.parse("androidamap://route" +
                    "?sourceApplication=" + context.getString(R.string.app_name) +
                    "&sname=我的位置" +
                    "&dlat=" + latitude +
                    "&dlon=" + longitude +
                    "&dname=" + Uri.encode(site) +
                    "&dev=0" +
                    "&m=0" +
                    "&t=0"));
            // No FLAG_ACTIVITY_NEW_TASK is set, so context must be an Activity; startActivity
            // throws from other contexts.
            context.startActivity(intent);
        } else {
            Toast toast = Toast.makeText(context, "高德地图未安装", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
        }
    }

    public static void openBaiduMap(Context context, String latitude, String longitude, String site) {
        boolean isHaveBaidu = ExAppUtil.checkMapAppsIsExist(context, "com.baidu.BaiduMap");
        if (isHaveBaidu) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // With latitude 39.9, longitude 116.4 and site A B, destination becomes
            // name:A%20B|latlng:39.9,116.4.
            intent.setData(Uri.parse("baidumap://map/direction?" +
                    "origin=我的位置" +
                    "&destination=name:"+Uri.encode(site)+"|latlng:"+latitude+","+longitude+"" +
                    "&mode=driving" +
                    "&sy=0" +
                    "&index=0" +
                    "&target=1"));
            context.startActivity(intent);
        } else {
            Toast toast = Toast.makeText(context, "百度地图未安装", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
        }
    }

    public static void openTencentMap(Context context, String latitude, String longitude, String site) {
        boolean isHaveTencent = ExAppUtil.checkMapAppsIsExist(context, "com.tencent.map");
        if (isHaveTencent) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The origin coordinates are fixed at 0,0, and tocoord takes latitude then longitude,
            // for example 39.9,116.4.
            intent.setData(Uri.parse("qqmap://map/routeplan?type=drive&" +
                    "from=我的位置" +
                    "&fromcoord=0,0" +
                    "&to="+Uri.encode(site)+
                    "&tocoord="+latitude+","+longitude+
                    "&policy=0&referer=benefit"));
            context.startActivity(intent);
        } else {
            Toast toast = Toast.makeText(context, "腾讯地图未安装", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 500);
            toast.show();
        }
    }
}
