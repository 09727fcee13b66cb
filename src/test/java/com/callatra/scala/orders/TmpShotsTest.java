package com.callatra.scala.orders;

import static com.callatra.scala.orders.MineOrdersTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.callatra.scala.AppTestBase;
import com.callatra.scala.R;
import com.callatra.scala.activity.MainActivity;
import com.callatra.scala.activity.order.OrderDetailActivity;
import com.callatra.scala.activity.pay.PayActivity;
import com.callatra.scala.activity.consume.QrCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TmpShotsTest extends AppTestBase {
    static void shot(View root, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/orders-shots/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test
    public void shots() throws Exception {
        shot(mineTab().getWindow().getDecorView(), "loggedout");
        String t = login();
        order(t, 121, 2, 0); order(t, 111, 1, 1); order(t, 111, 1, 8);
        MainActivity main = mineTab();
        ListView list = rows(main, 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shot(main.getWindow().getDecorView(), "mine");
        list.performItemClick(row(list, 2), 2, 0);
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        final OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, i).setup().get();
        waitFor(() -> text(d.getWindow().getDecorView(), R.id.order_detail_orderNo).length() > 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shot(d.getWindow().getDecorView(), "detail");
        d.findViewById(R.id.go_to_pay).performClick();
        PayActivity p = Robolectric.buildActivity(PayActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        shot(p.getWindow().getDecorView(), "pay");
        row(list, 1).findViewById(R.id.show_qr_code).performClick();
        QrCodeActivity q = Robolectric.buildActivity(QrCodeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shot(q.getWindow().getDecorView(), "qr");
    }
}
