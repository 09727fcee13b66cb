/*
 * Shows the personal info screen by inflating its layout on top of BaseActivity's setup, and holds
 * no other state or logic.
 */
package com.callatra.scala.activity.personalInfo;

import android.os.Bundle;

import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;

public class PersonalInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
    }

}
