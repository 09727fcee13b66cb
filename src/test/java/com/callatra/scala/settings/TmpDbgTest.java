package com.callatra.scala.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpDbgTest {
    @Test
    public void dbg() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.content.pm.PackageInfo wechat = new android.content.pm.PackageInfo();
        wechat.packageName = "com.tencent.mm";
        try {
            java.lang.reflect.Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
            f.setAccessible(true);
            wechat.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature((String) f.get(null))};
        } catch (Exception e) { throw new RuntimeException(e); }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        RuntimeEnvironment.getApplication().sendBroadcast(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) System.out.println("DBG " + sent + " " + sent.getExtras());
        new com.callatra.scala.activity.appRegister.AppRegister().onReceive(RuntimeEnvironment.getApplication(), refresh);
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) System.out.println("DBG2 " + sent + " " + sent.getExtras());
    }
}
