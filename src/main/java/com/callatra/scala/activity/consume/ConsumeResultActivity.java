/*
 * Shows the consume-result screen. When the on-screen back button or the hardware Back key is
 * pressed, it returns the user to MainActivity and asks for its "mine" fragment.
 */
package com.callatra.scala.activity.consume;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.callatra.scala.R;
import com.callatra.scala.activity.MainActivity;

public class ConsumeResultActivity extends Activity {

    private Button backButton;

    private void bindBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMine();
            }
        });
    }

    private void backToMine() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes the activities above an existing MainActivity, and SINGLE_TOP
        // delivers this intent to that instance instead of creating another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fragment", "mine");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consume_result);

        // The button must be looked up before bindBackButton runs, because that method sets its
        // listener.
        backButton = (Button) findViewById(R.id.consume_result_back);

        bindBackButton();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to MainActivity; other keys, such as volume, keep their own use.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToMine();
        }
        return super.onKeyDown(keyCode, event);
    }
}
