package com.callatra.scala.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.callatra.scala.AppTestBase;
import com.callatra.scala.R;
import com.callatra.scala.activity.MainActivity;
import com.callatra.scala.activity.search.*;
import com.callatra.scala.activity.biz.hotel.*;
import com.callatra.scala.activity.biz.food.*;
import com.callatra.scala.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeShotsTmp extends AppTestBase {
    static void shot(Activity a, String name) throws Exception {
        waitFor(() -> true);
        for (int i = 0; i < 20; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50); }
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/homeshots/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    static <T extends Activity> T open(Class<T> c, String k, String v, String k2, String v2) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        if (k != null) i.putExtra(k, v);
        if (k2 != null) i.putExtra(k2, v2);
        return Robolectric.buildActivity(c, i).setup().get();
    }
    @Test
    public void shots() throws Exception {
        shot(Robolectric.buildActivity(MainActivity.class).setup().get(), "home");
        PrefsHelper.addKeyword(RuntimeEnvironment.getApplication(), "0", "牛肉");
        PrefsHelper.addKeyword(RuntimeEnvironment.getApplication(), "0", "大床房");
        shot(open(SearchActivity.class, null, null, null, null), "search");
        SearchActivity s = open(SearchActivity.class, null, null, null, null);
        ((EditText) s.findViewById(R.id.merchant_search_keyword)).setText("牛肉");
        shot(s, "search_suggest");
        shot(open(SearchResultActivity.class, "keyword", "票", null, null), "search_result");
        shot(open(HotelActivity.class, null, null, null, null), "hotel");
        shot(open(HotelMerchantDetailActivity.class, "merchantId", "1", null, null), "hotel_merchant");
        shot(open(HotelBenefitDetailActivity.class, "benefitId", "101", "merchantId", "1"), "hotel_benefit");
        shot(open(FoodSearchResultActivity.class, "keyword", "牛肉", null, null), "food_result");
        SearchActivity s2 = open(SearchActivity.class, null, null, null, null);
        s2.findViewById(R.id.recover_keyword).performClick();
        shot(s2, "confirm");
    }
}
