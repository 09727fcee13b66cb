/*
 * Shows the About screen: the installed version name, links to the qualification, service-protocol
 * and private-auth screens, an update check, and a camera-capture helper guarded by a permission
 * request. On creation it reads the local versionCode, then calls the checkUpdate endpoint. A
 * reply with a higher versionCode and a non-blank downloadUrl sets haveNewVersion and downloadUrl
 * and puts a red "new" badge on the screen. The check-update row reads those two fields. Accepting
 * the update dialog downloads the APK through DownloadUtil, checks its package name and signatures
 * against the installed app, and hands it to the system installer.
 */
package com.callatra.scala.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.enums.ApiStatus;
import com.callatra.scala.interfaces.DownloadListener;
import com.callatra.scala.utils.DownloadUtil;
import com.callatra.scala.util.HttpClient;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class AboutGoodChoiceActivity extends AppCompatActivity {

    private TextView version;
    private TextView serviceProtocol;
    private TextView privateAuth;
    private LinearLayout checkUpdate;
    private LinearLayout qualify;
    private TextView newerVersionTips;
    // 本地版本
    private int localVersionCode;
    /**
     * Set only by the checkUpdate reply, together with haveNewVersion. Both keep their defaults
     * until that reply shows a newer version, and nothing resets them afterwards.
     */
    private String downloadUrl;
    private boolean haveNewVersion = false;


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_about_good_choice);

        version = (TextView) findViewById(R.id.current_version);
        serviceProtocol = (TextView) findViewById(R.id.service_protocol);
        privateAuth = (TextView) findViewById(R.id.private_auth);
        checkUpdate = (LinearLayout) findViewById(R.id.check_update);
        qualify = (LinearLayout) findViewById(R.id.qualify);
        newerVersionTips = (TextView) findViewById(R.id.newer_version_tips);

        // Shows the installed versionName after the label; if the package lookup fails, the label
        // ends with an empty string.
        version.setText("优选好店version:"+getLocalVersionName(getApplicationContext()));

        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must run before the update reply is compared against localVersionCode. If the lookup
        // fails, the field stays 0, so any server versionCode above 0 counts as newer.
        this.loadLocalVersionCode(getApplicationContext());

        this.setQualifyListener();

        this.setServiceProtocolListener();

        this.setPrivateAuthListener();

        // The request is asynchronous, so tapping the check-update row before its reply arrives
        // reports the app as up to date.
        this.checkUpdate();

        this.setCheckUpdateListener();

    }

    private void setQualifyListener() {
        qualify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), QualifyActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setCheckUpdateListener() {
        // 监听点击按钮事件
        checkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (haveNewVersion) {
                    showIsUpdateDialog(downloadUrl);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "已经是最新版本", Toast.LENGTH_LONG);
                    // Centered, then shifted 500 pixels down by the y offset; every toast on this
                    // screen uses the same placement.
                    toast.setGravity(Gravity.CENTER, 0, 500);
                    toast.show();
                }
            }
        });
    }


    private void setServiceProtocolListener() {
        //监听点击
        serviceProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ServiceProtocolActivity.class);
                startActivity(intent);
            }
        });

    }

    private void setPrivateAuthListener() {
        // 监听点击
        privateAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PrivateAuthActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * 获取当前本地apk的版本
     */
    public void loadLocalVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            localVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前本地apk的版本
     */
    public String getLocalVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void checkUpdate() {
        // The Handler is created on the main thread in onCreate, so handleMessage runs there and
        // may touch views. A msg.what of 1 marks a received response whose body is in the data
        // bundle; any other value is dropped without a message.
        HttpClient.getInstance().get(BuildConfig.SERVER_URL+"/version-service/versionAction/checkUpdate",null,new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    JSONObject resultObj = getResponseJson(msg);
                    if(resultObj.getIntValue("code") == ApiStatus.SUCCESS.getCode()){
                        JSONObject versionObj = resultObj.getJSONObject("data");
                        // Example: with localVersionCode 9, a reply carrying versionCode 10 and a
                        // non-blank downloadUrl marks an update. A versionCode of 9, or 10 with a
                        // blank URL, leaves the screen unchanged.
                        if(versionObj!=null&&versionObj.getIntValue("versionCode")>localVersionCode&& StringUtils.isNotBlank(versionObj.getString("downloadUrl"))){
                            haveNewVersion = true;
                            downloadUrl = versionObj.getString("downloadUrl");
                            newerVersionTips.setText("有新版本");
                            // 红点展示
                            View target = findViewById(R.id.newer_version_red_point);
                            BadgeView badge = new BadgeView(getApplicationContext(), target);
                            badge.setText("new");
                            badge.setBadgeBackgroundColor(Color.RED);
                            badge.show();
                        }
                    }
                }

            }
        });
    }

    /**
     * 产看是否更新的dialog
     */
    private void showIsUpdateDialog(String downloadUrl) {

        // The negative button has no listener, so Cancel only dismisses the dialog; Update starts
        // the download with the URL captured by checkUpdate.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("发现新版本")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String targetDir = "apk";
                        // setListener returns the downloader, so download can be chained, with
                        // "apk" passed as the target directory. On success the file path goes to
                        // installApk; a failure shows the throwable's message.
                        DownloadUtil.getInstance(AboutGoodChoiceActivity.this).setListener(new DownloadListener() {
                            @Override
                            public void onSuccess(String path) {
                                installApk(path);
                            }

                            @Override
                            public void onFailed(Throwable e) {
                                Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 500);
                                toast.show();
                            }
                        }).download(downloadUrl, targetDir);
                    }
                })
                .setNegativeButton("取消", null);
        AlertDialog updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * @desc 安装apk
     */
    private void installApk(String path) {
        // Any exception from the check, the URI building or the launch is only printed, so the
        // user sees no message in that case.
        try {
            // 校验安装包与当前应用的包名和签名一致
            if (!matchesInstalledPackage(path)) {
                // matchesInstalledPackage rejects three kinds of file: one that cannot be parsed
                // as a package, one with another package name, and one whose signatures differ
                // from the installed app's.
                Toast toast = Toast.makeText(getApplicationContext(), "安装包校验失败", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 500);
                toast.show();
                return;
            }
            // 执行开始安装
            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
            if(Build.VERSION.SDK_INT>=24){
                openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(this, "com.callatra.scala.fileProvider", new File(path));
                openFileIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else{
                openFileIntent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(openFileIntent);
            // 杀掉当前进程
            Process.killProcess(Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean matchesInstalledPackage(String path) {
        PackageManager pm = getPackageManager();
        // Parses the downloaded file together with its signatures; a null result means the file is
        // not a readable package.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // At least one signature is required. Arrays.equals compares element by element in
            // order, so the signer arrays must match exactly, including their order.
            return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing installed package counts as a mismatch.
            return false;
        }
    }

    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // Request code 1 is matched in onRequestPermissionsResult, which opens the camera once
            // the grant arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, is ignored, and so is a
        // denial.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }


    /**
     * Names the photo by the current time to the second, so two captures within the same second
     * map to the same file in the app's external photo directory. The FileProvider URI with a
     * write grant lets the camera app write there.
     */
    private void openCamera() {
        // 照片文件名称
        String photoFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        // 通过FileProvider获取照片文件的Uri
        Uri fileUri = FileProvider.getUriForFile(this, "com.callatra.scala.fileProvider", new File(getExternalFilesDir("photo"), photoFileName));
        // 调用系统相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 设置系统相机拍摄照片完成后图片文件的存放地址
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // 授予写入Uri的权限
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 1);

    }

    private JSONObject getResponseJson(Message msg) {
        // Reads the JSON text stored under "value" in the message bundle and casts it to an
        // object; a reply whose top level is not a JSON object throws ClassCastException.
        return (JSONObject) JSON.parse(msg.getData().getString("value"));
    }
}
