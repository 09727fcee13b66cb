/*
 * Account security screen whose one action opens AccountDeleteActivity when the delete-account row
 * is tapped; onCreate binds the row before setting its listener.
 */
package com.callatra.scala.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;

/**
 * 账号安全页面
 */
public class AccountSecurityActivity extends BaseActivity {

    private LinearLayout deleteAccountLayout;

    private void setupDeleteAccountClick() {
        deleteAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),AccountDeleteActivity.class);
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_secuity);

        deleteAccountLayout = (LinearLayout) findViewById(R.id.delete_account);

        setupDeleteAccountClick();
    }
}
