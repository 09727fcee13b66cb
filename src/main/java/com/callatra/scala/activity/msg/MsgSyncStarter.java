/*
 * Starts a background thread that opens the push connection for the stored customer phone. It does
 * nothing when no phone is saved or a connection is already up or being re-established. The thread
 * keeps start() from blocking its caller.
 */
package com.callatra.scala.activity.msg;

import android.content.Context;

import com.callatra.scala.push.client.PushConnection;
import com.callatra.scala.util.PrefsHelper;

import org.apache.commons.lang3.StringUtils;

public class MsgSyncStarter {
    static public void start(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String phone = PrefsHelper.getString(context, "customer", "phone");
                if (StringUtils.isBlank(phone)) {
                    return;
                }

                if (PushConnection.isReconnecting()) {
                    return;
                }

                if (PushConnection.isConnected()) {
                    return;
                }

                PushConnection.ensureConnected(context, phone);
            }
        }).start();
    }
}
