/*
 * Shows the service agreement text read from the raw service_protocol resource in a single
 * TextView, on a portrait-only screen with the action bar hidden.
 */
package com.callatra.scala.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.callatra.scala.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ServiceProtocolActivity extends AppCompatActivity {

    private TextView serviceProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_protocol);
        serviceProtocol = (TextView) findViewById(R.id.service_protocol);
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        serviceProtocol.setText(getServiceProtocol());
    }

    // 读取服务协议文件
    private String getServiceProtocol(){
        StringBuffer sb = new StringBuffer();
        // Try-with-resources closes the reader and both streams even when reading fails, and the
        // bytes are decoded as UTF-8.
        try (InputStream is = getResources().openRawResource(R.raw.service_protocol);
             InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            while ((line = reader.readLine()) != null){
                // readLine strips line terminators, so each line is re-ended with "\n"; "\r\n"
                // endings become "\n", and a last line without a terminator gains one.
                sb.append(line).append("\n");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If an IOException occurs partway, the text read up to that point is returned, possibly
        // an empty string.
        return sb.toString();
    }
}
