/*
 * Drives MainActivity under Robolectric. One test checks that the launch shows HomeFragment and
 * waits for the home grid to fill from the stub gateway. It then writes a PNG of the whole window
 * and clicks each tab in turn. The other test hands a second intent carrying the "mine" extra to
 * the running activity and checks that the mine fragment replaces home. The shown helper drains
 * the main looper before reading the container, because fragment transactions are committed later
 * on that looper.
 */
package com.callatra.scala;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.callatra.scala.activity.MainActivity;
import com.callatra.scala.fragment.HomeFragment;
import com.callatra.scala.fragment.MessageFragment;
import com.callatra.scala.fragment.MineOrderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: MainActivity with its three tabs. Also saves a picture of the first screen to
 * target/start.png (the README's start command runs this class; robolectric.properties sets
 * the native graphics mode that draws it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest extends AppTestBase {

    private static Fragment shown(MainActivity activity) {
        // Idling runs the pending replace transaction. Without it, findFragmentById could still
        // return the previous tab's fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void startsOnHomeAndSwitchesTabs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof HomeFragment);
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.guess_like_recycler_view);
        // The picture is drawn only after the gateway answered, so the cards appear in the image
        // instead of an empty grid.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);

        View root = activity.getWindow().getDecorView();
        // The qualifiers set a 360x640 dp screen at xhdpi, twice that in pixels, and the bitmap
        // takes the decor view's laid-out size.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start.png");
        // mkdirs creates the target directory when it is absent. Its result is ignored because an
        // existing directory also returns false.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.findViewById(R.id.tab_message).performClick();
        assertTrue(shown(activity) instanceof MessageFragment);
        activity.findViewById(R.id.tab_mine).performClick();
        assertTrue(shown(activity) instanceof MineOrderFragment);
        activity.findViewById(R.id.tab_home).performClick();
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void mineExtraShowsTheMineTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = new Intent(controller.get(), MainActivity.class);
        // The flags mirror a caller returning to the running instance. controller.newIntent hands
        // the intent to onNewIntent of the same activity, so showTab runs a second time.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fragment", "mine");
        controller.newIntent(intent);
        assertTrue(shown(controller.get()) instanceof MineOrderFragment);
    }
}
