/*
 * Shows the qualify screen by inflating its layout on top of BaseActivity's setup, and holds no
 * other state or logic.
 */
package com.callatra.scala.activity.qualify;

import android.os.Bundle;

import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;

public class QualifyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qualify);
    }

}
