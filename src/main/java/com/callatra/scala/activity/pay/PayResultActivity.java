/*
 * Shows a bottom-anchored dialog with the paid fee over a plain layout. Tapping the dialog's close
 * button or pressing Back sends the user to MainActivity with the fragment extra set to "mine".
 */
package com.callatra.scala.activity.pay;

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
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.activity.MainActivity;

public class PayResultActivity extends Activity {

    private TextView feeText;
    private Button closeButton;
    private Dialog dialog;

    /**
     * CLEAR_TOP with SINGLE_TOP pops everything above an existing MainActivity and hands that
     * instance this intent instead of creating a new one; the extra carries "mine" under
     * "fragment".
     */
    private void returnToMine() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fragment", "mine");

        startActivity(intent);
    }

    private void bindCloseButton(final Dialog dialog) {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before leaving, so its window does not outlive the
                // screen.
                dialog.dismiss();
                returnToMine();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);

        // 自定义布局文件
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_pay_result_content, null);

        feeText = (TextView) view.findViewById(R.id.pay_result_fee);
        closeButton = (Button) view.findViewById(R.id.pay_result_close);

        feeText.setText(getIntent().getStringExtra("fee"));

        //定义Dialog布局和参数
        dialog = new Dialog(this, R.style.BottomDialog);
        // setContentView must come first: it attaches the view to the dialog's parent, which gives
        // the view the layout params read below; a view inflated with no root has none.
        dialog.setContentView(view);

        //获取Dialog布局参数并设置
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The dialog spans the screen width less 10 pixels and sits 10 pixels above the bottom,
        // e.g. 1070 pixels wide on a 1080-pixel screen.
        params.width = getResources().getDisplayMetrics().widthPixels - 10;
        params.bottomMargin = 10;
        view.setLayoutParams(params);

        //获取Window对象(窗口对象)并设置dialog居于底部的样式
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.BottomDialog_Animation);

        dialog.show();



        bindCloseButton(dialog);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Touches on the activity itself are left unconsumed.
        return false;
    }

    @Override
    protected void onDestroy() {
        // The dialog goes with this screen, e.g. when a rotation recreates it.
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the main screen; other keys, such as volume, keep their own use.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMine();
        }

        return super.onKeyDown(keyCode, event);
    }
}
