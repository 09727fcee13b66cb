/*
 * Hosts one content container and three tab labels. Each label click replaces the container's
 * fragment with a newly created instance, so a tab switch never reuses an earlier fragment, and
 * recolours the labels so only the clicked one is red. The launch intent and any later intent from
 * onNewIntent both go through showTab. It picks the mine tab only when the "fragment" extra equals
 * "mine" and falls back to home otherwise.
 */
package com.callatra.scala.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.fragment.HomeFragment;
import com.callatra.scala.fragment.MessageFragment;
import com.callatra.scala.fragment.MineOrderFragment;

/**
 * The app's start: three tabs (home, messages, mine). Callers that return here pass
 * "fragment"="mine" to show the mine tab, which is then built afresh.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private TextView homeTab;
    private TextView messageTab;
    private TextView mineTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        homeTab = (TextView) findViewById(R.id.tab_home);
        messageTab = (TextView) findViewById(R.id.tab_message);
        mineTab = (TextView) findViewById(R.id.tab_mine);
        homeTab.setOnClickListener(this);
        messageTab.setOnClickListener(this);
        mineTab.setOnClickListener(this);
        showTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent means later getIntent calls see this request rather than the
        // launch intent.
        setIntent(intent);
        showTab(intent);
    }

    private void showTab(Intent intent) {
        // Comparing from the literal keeps a missing extra from throwing: null gives false and the
        // home tab is shown.
        if ("mine".equals(intent.getStringExtra("fragment"))) {
            onClick(mineTab);
        } else {
            onClick(homeTab);
        }
    }

    @Override
    public void onClick(View v) {
        Fragment fragment;
        if (v == messageTab) {
            fragment = new MessageFragment();
        } else if (v == mineTab) {
            fragment = new MineOrderFragment();
        } else {
            fragment = new HomeFragment();
        }
        // commitAllowingStateLoss lets a switch run from onNewIntent go through even after the
        // state was saved, at the cost of losing this transaction if the activity is later
        // restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment)
                .commitAllowingStateLoss();
        for (TextView tab : new TextView[]{homeTab, messageTab, mineTab}) {
            tab.setTextColor(ContextCompat.getColor(this, tab == v ? R.color.md_red_500 : R.color.md_black_1000));
        }
    }
}
