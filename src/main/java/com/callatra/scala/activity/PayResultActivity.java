/*
 * Shows the paid fee in a bottom-anchored dialog over the activity's own layout, and returns to
 * MainActivity with the "mine" fragment extra when the close button or back key is pressed. The
 * dialog content is inflated separately and hosted in a Dialog with the BottomDialog style, and
 * the dialog is dismissed in onDestroy.
 */
package com.callatra.scala.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.callatra.scala.R;

public class PayResultActivity extends Activity {

    private TextView textViewFee;
    private Button buttonClose;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);

        // Inflated with no parent, so the view gets no layout params until dialog.setContentView
        // attaches it.
        View view = LayoutInflater.from(this).inflate(R.layout.view_pay_result_content, null);

        textViewFee = (TextView) view.findViewById(R.id.pay_result_fee);
        buttonClose = (Button) view.findViewById(R.id.pay_result_close);

        textViewFee.setText(getIntent().getStringExtra("fee"));

        dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(view);
        // Read after setContentView, which assigns the params; the width is the screen width minus
        // 10 pixels, for example 1080 becomes 1070, with a 10-pixel bottom margin.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels - 10;
        params.bottomMargin = 10;
        view.setLayoutParams(params);

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        setCloseOnClickListener();
    }

    private void setCloseOnClickListener() {
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMine();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key opens MainActivity and still falls through to the superclass, so the
            // default back handling also applies.
            backToMine();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity are reported as unhandled.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the activity is destroyed, so its window is not left
        // attached to a finished activity.
        dialog.dismiss();
        super.onDestroy();
    }

    private void backToMine() {
        Intent intent = new Intent(PayResultActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fragment", "mine");
        startActivity(intent);
    }
}
