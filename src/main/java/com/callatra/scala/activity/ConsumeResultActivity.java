/*
 * Result screen whose close button and back key both return to MainActivity with the "fragment"
 * extra set to "mine".
 */
package com.callatra.scala.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.callatra.scala.R;

public class ConsumeResultActivity extends Activity {
    private Button buttonClose;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_result);
        buttonClose = (Button)findViewById(R.id.consume_result_back);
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
            backToMine();
        }
        // The back key is still passed on to the default handling after backToMine has started
        // MainActivity.
        return super.onKeyDown(keyCode, event);
    }

    private void backToMine() {
        Intent intent = new Intent(this,MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing MainActivity and
        // delivers this intent to that instance instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fragment","mine");
        startActivity(intent);
    }
}
