/*
 * Shows the installed version name and lets the user open the qualification page, the service
 * agreement, the privacy policy and an update check. onCreate reads the installed versionCode
 * before checkForUpdate sends its request, because the response handler compares the server's
 * versionCode against that field. The handler fills hasNewVersion, fileName and downloadUrl and
 * adds a red badge. The check-update click reads those fields when it is clicked, so before any
 * response arrives it reports the app as current. Accepting the update dialog downloads the file
 * and hands it to installApk, which starts the system installer and then ends this app's process.
 */
package com.callatra.scala.activity.aboutGoodChoice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.activity.qualify.QualifyActivity;
import com.callatra.scala.callback.ResultCallback;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.util.FileDownloader;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.NavigationHelper;
import com.callatra.scala.util.ToastHelper;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * 关于优选好店
 */
public class AboutGoodChoiceActivity extends BaseActivity {

    private TextView currentVersionView;
    //服务协议
    private TextView serviceProtocolView;
    //隐私政策
    private TextView privateAuthView;
    private LinearLayout checkUpdateLayout;
    private TextView newerVersionTips;
    private LinearLayout qualifyLayout;
    //是否有新版本
    private boolean hasNewVersion = false;
    //若有新版本，下载地址
    private String downloadUrl;
    //当前app版本
    private int versionCode;
    //文件名
    private String fileName;

    /**
     * 解析handler的msg消息.
     */
    private JSONObject parseMessage(Message msg) {
        // The HTTP handler delivers the response text under the "value" key of the message's data
        // Bundle; the parsed value is cast, so the top level of the response must be a JSON
        // object.
        Bundle bundle = msg.getData();
        return (JSONObject) JSON.parse(bundle.getString("value"));
    }

    /**
     * 构建更新的对话框
     */
    private void showUpdateDialog(final String url) {
        // The cancel button has no listener, so it only closes the dialog and nothing is
        // downloaded.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("发现新版本")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    //更新按钮下载文件
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file name comes from the last update response, so this dialog is
                        // only reached after checkForUpdate has set fileName and downloadUrl.
                        FileDownloader.create(AboutGoodChoiceActivity.this)
                                .setCallback(new ResultCallback() {
                                    @Override
                                    public void onSuccess(String path) {
                                        // Only a path ending in "apk" goes to the installer; for
                                        // example ".../x.apk" is installed, while ".../x.zip" only
                                        // shows a toast.
                                        if (!path.endsWith("apk")) {
                                            ToastHelper.showToast(getApplicationContext(),
                                                    "下载的文件不是有效的安装文件");
                                            return;
                                        }
                                        installApk(path);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // The toast text is the exception's message.
                                        ToastHelper.showToast(getApplicationContext(),
                                                e.getMessage());
                                    }
                                }).download(url,AboutGoodChoiceActivity.this.fileName, "apk");
                    }
                }).setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * 安装apk
     */
    private void installApk(String filePath) {
        // Any exception while building or starting the intent is only printed, and the app keeps
        // running.
        try {
            //普通安装流程
            Intent intent = new Intent(Intent.ACTION_VIEW);
            //系统版本不低于24，需要通过FileProvider提供Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //授予读取Uri的权限
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(this,
                        "com.callatra.scala.fileProvider",
                        new File(filePath));
                // setFlags above replaces all flags, so on this branch only the read-grant flag is
                // set and the installer can open the content Uri.
                intent.setDataAndType(apkUri,
                        "application/vnd.android.package-archive");
            } else {
                // Below API 24 a plain file Uri is accepted, and NEW_TASK is the only flag set on
                // this branch.
                intent.setDataAndType(Uri.fromFile(new File(filePath)),
                        "application/vnd.android.package-archive");
                //以新任务启动安装界面
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The process is killed right after the installer is launched, so the running app is
            // gone when the new package is installed.
            startActivity(intent);
            //关闭原来的app进程
            Process.killProcess(Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 资质页面点击
     */
    private void setupQualifyClick() {
        qualifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), QualifyActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 检查更新点击，有新版本时弹出更新对话框.
     */
    private void setupCheckUpdateClick() {
        checkUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // hasNewVersion only becomes true inside checkForUpdate's handler, so before that
                // response arrives, or when no newer build exists, this shows "already the latest
                // version".
                if (hasNewVersion) {
                    showUpdateDialog(downloadUrl);
                } else {
                    ToastHelper.showToast(getApplicationContext(), "已经是最新版本");
                }

            }
        });
    }

    /**
     * 服务协议点击
     */
    private void setupServiceProtocolClick() {
        serviceProtocolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an in-app web page whose address is the build's server URL plus the static
                // agreement path.
                NavigationHelper.startWebView(AboutGoodChoiceActivity.this,
                        "服务协议",
                        BuildConfig.SERVER_URL + "/static/service_protocol/service_protocol.html");
            }
        });
    }


    /**
     * 隐私政策点击
     */
    private void setupPrivateAuthClick() {
        privateAuthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the service agreement, with the privacy-policy page.
                NavigationHelper.startWebView(AboutGoodChoiceActivity.this,
                        "隐私政策",
                        BuildConfig.SERVER_URL + "/static/private_auth/private_auth.html");
            }
        });
    }


    /**
     * 检查版本更新
     */
    private void checkForUpdate() {
        int type = 1;
        // The value of type is sent as a query parameter.
        String checkUrl = BuildConfig.SERVER_URL + "/version-service/versionAction/checkUpdate?type=" + type;
        HttpClient.getInstance().get(checkUrl, null, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 1 is handled; any other message leaves the page unchanged, with no
                // error shown.
                if (msg.what == 1) {
                    JSONObject response = parseMessage(msg);
                    // A non-success code is ignored just like a missing "data" object.
                    if (response.getIntValue("code") == ApiStatus.SUCCESS.getCode()) {
                        final JSONObject extraData = response.getJSONObject("data");
                        //extraData为空说明已经是最新版本
                        if (extraData == null) {
                            return;
                        }
                        //更新内容
                        int targetVersionCode = extraData.getIntValue("versionCode");
                        // Only a strictly higher code counts: installed 12 and server 13 triggers
                        // the update state, while 12 against 12 does nothing.
                        if (targetVersionCode > versionCode) {
                            String url = extraData.getString("downloadUrl");
                            // A newer versionCode with a blank download URL is treated as no
                            // update, so the update dialog never gets an empty URL.
                            if (StringUtils.isNotBlank(url)) {
                                //有新版本
                                hasNewVersion = true;
                                fileName = extraData.getString("fileName");
                                downloadUrl = extraData.getString("downloadUrl");
                                //显示新版本，红点
                                newerVersionTips.setText("有新版本");
                                // The badge is attached to the red-point view and shows "new" on a
                                // red background.
                                View target = findViewById(R.id.newer_version_red_point);
                                BadgeView badge = new BadgeView(getApplicationContext(), target);
                                badge.setText("new");
                                badge.setBadgeBackgroundColor(Color.RED);
                                badge.show();
                            }

                        }
                    }
                }
            }
        });
    }


    /**
     * 获取应用的版本code
     */
    public void loadVersionCode(Context context) {
        // If the package lookup fails, versionCode keeps its default 0, and any positive server
        // versionCode then counts as newer.
        try {
            PackageInfo info = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取应用的版本名字
     */
    public String getVersionName(Context context) {
        // Returns "" when the package lookup fails, so the label then shows the prefix with no
        // version after it.
        PackageInfo info = null;
        try {
            info = context.getApplicationContext()
                    .getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_good_choice);

        currentVersionView = (TextView) findViewById(R.id.current_version);
        serviceProtocolView = (TextView) findViewById(R.id.service_protocol);
        privateAuthView = (TextView) findViewById(R.id.private_auth);
        checkUpdateLayout = (LinearLayout) findViewById(R.id.check_update);
        qualifyLayout = (LinearLayout) findViewById(R.id.qualify);
        newerVersionTips = (TextView) findViewById(R.id.newer_version_tips);

        // Shows the version name after a fixed prefix.
        currentVersionView.setText("优选好店version:" + getVersionName(getApplicationContext())
        );
        //加载应用的版本code
        loadVersionCode(getApplicationContext());
        setupQualifyClick();
        setupServiceProtocolClick();
        setupPrivateAuthClick();
        //检查新版本
        checkForUpdate();
        // The listener reads the update fields when clicked rather than when it is set, so setting
        // it after the request is sent loses nothing.
        setupCheckUpdateClick();
    }
}
