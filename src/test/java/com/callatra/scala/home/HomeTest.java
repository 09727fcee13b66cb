/*
 * Exercises the home tab, the search screens and the category screens end to end. Each test builds
 * activities under Robolectric and lets the real HttpClient talk to the stub gateway. It then
 * checks both what the screen shows and which requests went out. A Recorder interceptor is
 * installed again before every test on the OkHttpClient that HttpClient holds, and it appends each
 * non-picture URL to SENT; sent and params then filter that list by path and query parameter.
 * Cross-thread timing is handled by waitFor and idle. Where a late answer must be shown to be
 * dropped, holdPageTwo keeps page-2 requests waiting on a latch.
 */
package com.callatra.scala.home;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callatra.scala.AppTestBase;
import com.callatra.scala.BuildConfig;
import com.callatra.scala.R;
import com.callatra.scala.activity.MainActivity;
import com.callatra.scala.activity.benefit.BenefitListAdapter;
import com.callatra.scala.activity.biz.food.FoodActivity;
import com.callatra.scala.activity.biz.food.FoodBenefitDetailActivity;
import com.callatra.scala.activity.biz.food.FoodMerchantDetailActivity;
import com.callatra.scala.activity.biz.food.FoodSearchActivity;
import com.callatra.scala.activity.biz.food.FoodSearchResultActivity;
import com.callatra.scala.activity.biz.hotel.HotelActivity;
import com.callatra.scala.activity.biz.hotel.HotelBenefitDetailActivity;
import com.callatra.scala.activity.biz.hotel.HotelMerchantDetailActivity;
import com.callatra.scala.activity.biz.hotel.HotelSearchActivity;
import com.callatra.scala.activity.biz.hotel.HotelSearchResultActivity;
import com.callatra.scala.activity.biz.movie.MovieActivity;
import com.callatra.scala.activity.biz.movie.MovieBenefitDetailActivity;
import com.callatra.scala.activity.biz.movie.MovieMerchantDetailActivity;
import com.callatra.scala.activity.biz.movie.MovieSearchActivity;
import com.callatra.scala.activity.biz.movie.MovieSearchResultActivity;
import com.callatra.scala.activity.biz.topUp.TopUpActivity;
import com.callatra.scala.activity.biz.trainTicket.TrainTicketActivity;
import com.callatra.scala.activity.biz.trainTicket.TrainTicketBenefitDetailActivity;
import com.callatra.scala.activity.biz.trainTicket.TrainTicketMerchantDetailActivity;
import com.callatra.scala.activity.biz.trainTicket.TrainTicketSearchActivity;
import com.callatra.scala.activity.biz.trainTicket.TrainTicketSearchResultActivity;
import com.callatra.scala.activity.login.LoginActivity;
import com.callatra.scala.activity.pay.PayActivity;
import com.callatra.scala.activity.search.SearchActivity;
import com.callatra.scala.activity.search.SearchResultActivity;
import com.callatra.scala.enums.ErrorCode;
import com.callatra.scala.enums.OperationType;
import com.callatra.scala.fragment.HomeFragment;
import com.callatra.scala.service.BenefitPageLoader;
import com.callatra.scala.util.HttpClient;
import com.callatra.scala.util.ImageLoader;
import com.callatra.scala.util.PrefsHelper;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Home tab, search and the food / hotel / movie / train-ticket flows down to "make order",
 * against the stub gateway: first one test a job, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest extends AppTestBase {

    /** Gateway calls the app sent during the test (pictures left out). */
    private static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Logs the full URL, query string included, before the call proceeds, so SENT keeps the order
     * of sending even when answers come back out of order. Anything under /static/ is skipped so
     * picture loads don't change the request counts.
     */
    static class Recorder implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            if (!chain.request().urlString().contains("/static/")) {
                SENT.add(chain.request().urlString());
            }
            return chain.proceed(chain.request());
        }
    }

    /**
     * HttpClient is one instance shared by every test in the JVM, so its interceptors would pile
     * up across tests. Removing any earlier Recorder before adding a new one logs each request
     * once, and emptying SENT leaves only this test's traffic for the assertions.
     */
    @Before
    public void recordRequests() throws Exception {
        List<Interceptor> interceptors = interceptors();
        interceptors.removeIf(i -> i instanceof Recorder);
        interceptors.add(new Recorder());
        SENT.clear();
    }

    // ---- jobs ----

    @Test
    public void guessLikeGridPagesToTheLastPageRefreshesAtPageOneAndOpensTheMerchant() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.guess_like_recycler_view);
        // The stub answers ten cards a page and 33 in all, so the grid grows 10, 20, 30 and then
        // 33, each drag to the end asking for the next page. The fourth drag, after the short last
        // page, sends nothing, which is why pageNo stops at 4.
        waitFor(() -> count(grid) == 10);
        drag(grid);
        waitFor(() -> count(grid) == 20);
        drag(grid);
        waitFor(() -> count(grid) == 30);
        drag(grid);
        waitFor(() -> count(grid) == 33);
        drag(grid);
        // The extra drag plus idle gives a stray page-5 request the chance to be recorded before
        // pageNo is checked.
        idle();
        assertEquals(asList("1", "2", "3", "4"), params("searchPageForGuessLike", "pageNo"));
        // With no stored location, the query ends with the default coordinates.
        assertTrue(sent("searchPageForGuessLike").get(0).endsWith("lon=113.413938&lat=23.156322"));

        View card = item(grid, 0);
        assertEquals("早茶双人套餐", text(card, R.id.benefit_name));
        assertEquals("98", text(card, R.id.benefit_real_value));
        card.performClick();
        // The card's category picks the merchant screen: a food card opens the food merchant
        // detail, while the hotel card later opens the hotel one. The merchant id travels as a
        // string extra.
        assertStarted(FoodMerchantDetailActivity.class, "merchantId", "8");

        // a stored location is sent instead of the default one; the refresh starts again at page 1
        main.getSharedPreferences("location", Context.MODE_PRIVATE).edit()
                .putString("longitude", "113.33").putString("latitude", "23.12").commit();
        pull(main, R.id.home_refresh_layout);
        // Waiting also for a different first card proves the grid now holds the fresh page 1 for
        // the new location, not the old cards.
        waitFor(() -> count(grid) == 10 && "江景大床房一晚".equals(text(item(grid, 0), R.id.benefit_name)));
        assertEquals(asList("1", "2", "3", "4", "1"), params("searchPageForGuessLike", "pageNo"));
        // The fifth recorded request is the refresh, and it carries the stored longitude and
        // latitude in place of the defaults.
        assertTrue(sent("searchPageForGuessLike").get(4).endsWith("lon=113.33&lat=23.12"));
        item(grid, 0).performClick();
        assertStarted(HotelMerchantDetailActivity.class, "merchantId", "3");
    }

    @Test
    public void aScrollBeforeTheRefreshAnswersFindsTheGridEmptyThenPageOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.guess_like_recycler_view);
        waitFor(() -> count(grid) == 10);
        pull(main, R.id.home_refresh_layout);
        // The refresh empties the grid at once, so this scroll finds nothing to extend. Once page
        // 1 answers, the grid holds its ten cards again with the same first card.
        grid.scrollBy(0, 2000);
        waitFor(() -> count(grid) == 10);
        assertEquals("早茶双人套餐", text(item(grid, 0), R.id.benefit_name));
    }

    @Test
    public void theGridAsksOnePageAtATimeAndDropsAPageAnsweredAfterARefresh() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.guess_like_recycler_view);
        waitFor(() -> count(grid) == 10);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Direct loadItems(false) calls stand for scrolls to the end. The second call finds page 2
        // still pending and sends nothing.
        home.loadItems(false);
        home.loadItems(false); // a second scroll before page 2 answers
        // The refresh while page 2 is pending starts again from page 1, so the page-2 answer that
        // comes later must be discarded.
        pull(main, R.id.home_refresh_layout); // and a refresh before it answers
        // The real sleep lets the page-2 answer reach the queue from its HTTP thread before the
        // looper is drained. The test therefore checks a page that was dropped, not one still on
        // its way.
        Thread.sleep(1000);
        waitFor(() -> count(grid) == 10);
        idle();
        // Three requests: page 1 at start, a single page 2, and page 1 from the refresh. Ten cards
        // show that page 2's rows were never appended.
        assertEquals(asList("1", "2", "1"), params("searchPageForGuessLike", "pageNo"));
        assertEquals(10, count(grid));
    }

    @Test
    public void shortcutsAndTheSearchBoxOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] views = {R.id.line_biz_topUp, R.id.line_biz_food, R.id.line_biz_hotel, R.id.line_biz_movie,
                R.id.line_biz_train_ticket, R.id.edit_text_search};
        Class<?>[] screens = {TopUpActivity.class, FoodActivity.class, HotelActivity.class, MovieActivity.class,
                TrainTicketActivity.class, SearchActivity.class};
        // assertStarted removes each started intent from the queue, so every pass checks only the
        // screen its own click opened.
        for (int i = 0; i < views.length; i++) {
            main.findViewById(views[i]).performClick();
            assertStarted(screens[i], null, null);
        }
    }

    @Test
    public void globalSearchMarksTheKeywordInSuggestionsKeepsHistoryAndClearsIt() throws Exception {
        SearchActivity s = start(SearchActivity.class, null);
        // Robolectric gives each test fresh preferences, so with no stored keyword the history
        // block starts hidden.
        assertEquals(View.GONE, s.findViewById(R.id.line_search_history).getVisibility());
        ((EditText) s.findViewById(R.id.merchant_search_keyword)).setText("牛肉");
        final ListView suggest = (ListView) s.findViewById(R.id.suggest_list_view);
        // Typing alone sends the suggestion request, and the stub answers three names that contain
        // the text.
        waitFor(() -> suggest.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, s.findViewById(R.id.line_search_suggest).getVisibility());
        TextView second = (TextView) row(suggest, 1).findViewById(R.id.suggest_item);
        assertEquals("潮汕牛肉火锅", second.getText().toString());
        Spanned marked = (Spanned) second.getText();
        // 牛肉 sits at characters 2 and 3 of 潮汕牛肉火锅, so the colour span starts at 2 and ends,
        // exclusive, at 4.
        ForegroundColorSpan red = marked.getSpans(0, marked.length(), ForegroundColorSpan.class)[0];
        assertEquals(2, marked.getSpanStart(red));
        assertEquals(4, marked.getSpanEnd(red));

        // Picking a suggestion searches for the whole suggested name, not the typed text.
        click(suggest, 1);
        assertStarted(SearchResultActivity.class, "keyword", "潮汕牛肉火锅");
        ((EditText) s.findViewById(R.id.merchant_search_keyword)).setText("票");
        s.findViewById(R.id.search_button).performClick();
        assertStarted(SearchResultActivity.class, "keyword", "票");

        // A new screen reads the stored history and shows it newest first, so 票, searched last,
        // comes before 潮汕牛肉火锅.
        SearchActivity again = start(SearchActivity.class, null);
        RecyclerView chips = (RecyclerView) again.findViewById(R.id.search_history_recyclerView);
        assertEquals(View.VISIBLE, again.findViewById(R.id.line_search_history).getVisibility());
        assertEquals("票", text(item(chips, 0), R.id.keyword));
        assertEquals("潮汕牛肉火锅", text(item(chips, 1), R.id.keyword));
        item(chips, 0).performClick();
        assertStarted(SearchResultActivity.class, "keyword", "票");

        // Clearing asks for confirmation first. Confirming closes the dialog, hides the block, and
        // removes the stored keywords, which the freshly started screen checked next proves.
        again.findViewById(R.id.recover_keyword).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.continue_delete).performClick();
        assertFalse(confirm.isShowing());
        assertEquals(View.GONE, again.findViewById(R.id.line_search_history).getVisibility());
        assertEquals(View.GONE, start(SearchActivity.class, null).findViewById(R.id.line_search_history).getVisibility());
        // a letter typed and erased brings the block back, without the cleared keywords
        EditText input = (EditText) again.findViewById(R.id.merchant_search_keyword);
        input.setText("票");
        input.setText("");
        assertEquals(View.VISIBLE, again.findViewById(R.id.line_search_history).getVisibility());
        // Zero chips show that the in-memory list was emptied as well, not just hidden.
        assertEquals(0, chips.getAdapter().getItemCount());
    }

    @Test
    public void globalResultsAreGroupedByMerchantOpenTheMerchantAndSearchAgainInPlace() throws Exception {
        SearchResultActivity r = start(SearchResultActivity.class, "票");
        final ListView list = (ListView) r.findViewById(R.id.search_result_list);
        // One page gives 15 rows, merchant header rows with each merchant's benefits under them:
        // row 0 is a merchant and row 1 a benefit.
        waitFor(() -> list.getAdapter().getCount() == 15);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.line_search_suggest).getVisibility());
        assertEquals("星光影城天河店", text(row(list, 0), R.id.merchant_name));
        assertEquals("637", text(row(list, 0), R.id.merchant_distance));
        assertEquals("2D电影票", text(row(list, 1), R.id.benefit_name));
        assertEquals("35", text(row(list, 1), R.id.benefit_real_value));
        assertEquals("机场大巴票务点", text(row(list, 3), R.id.merchant_name));
        // A benefit row and a header row both open the merchant. The screen is picked by the
        // merchant's category, train ticket for merchant 14 and movie for merchant 5.
        click(list, 4);
        assertStarted(TrainTicketMerchantDetailActivity.class, "merchantId", "14");
        click(list, 0);
        assertStarted(MovieMerchantDetailActivity.class, "merchantId", "5");

        // scrolling to the end of the only page asks for no more
        list.setSelection(14);
        // Idling 50 ms lets a frame lay the list out so the scroll handling sees the last row.
        // Since the results fit on one page, no page-2 request follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(14, list.getLastVisiblePosition());
        assertEquals(asList("1"), params("searchPageForBenefitWithGroup", "pageNo"));

        ((EditText) r.findViewById(R.id.search_keyword)).setText("牛肉");
        // Typing in the result screen's own box swaps the list for suggestions without starting a
        // search.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.line_search_suggest).getVisibility());
        // Back while suggestions show is consumed: the results return and the activity stays open.
        // The back after a real search, at the end of the test, finishes it.
        assertTrue(r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(r.isFinishing());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.line_search_suggest).getVisibility());

        r.findViewById(R.id.search_button).performClick();
        // The wait also checks the first merchant name, so the three rows are the new keyword's
        // and not leftovers of the old list.
        waitFor(() -> list.getAdapter().getCount() == 3 && "潮汕牛肉火锅".equals(text(row(list, 0), R.id.merchant_name)));
        assertEquals(View.GONE, r.findViewById(R.id.line_search_suggest).getVisibility());
        // the new search starts from an empty list, so the old rows' end asks for no page 2
        assertEquals(asList("1", "1"), params("searchPageForBenefitWithGroup", "pageNo"));
        click(list, 2);
        assertStarted(FoodMerchantDetailActivity.class, "merchantId", "11");
        r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(r.isFinishing());
    }

    @Test
    public void categoryListsShowMerchantsByDistanceAndOpenDetailAndSearch() throws Exception {
        // Each case holds the screen, the category code sent as biz, the row count, and the first
        // merchant's name, distance and unit. It also holds the detail screen and merchant id that
        // row opens, and the category's own search screen.
        Object[][] cases = {
                {FoodActivity.class, 53, 10, "老广茶楼", "132", "米", FoodMerchantDetailActivity.class, "8", FoodSearchActivity.class},
                {HotelActivity.class, 51, 4, "悦居精品酒店", "328", "米", HotelMerchantDetailActivity.class, "1", HotelSearchActivity.class},
                {MovieActivity.class, 52, 3, "星光影城天河店", "637", "米", MovieMerchantDetailActivity.class, "5", MovieSearchActivity.class},
                {TrainTicketActivity.class, 58, 3, "机场大巴票务点", "1.8", "公里", TrainTicketMerchantDetailActivity.class, "14", TrainTicketSearchActivity.class}};
        for (final Object[] c : cases) {
            // SENT is cleared for each case so params sees only that screen's requests.
            SENT.clear();
            Activity a = start((Class<? extends Activity>) c[0], null);
            final ListView list = (ListView) a.findViewById(R.id.list_view);
            waitFor(() -> list.getAdapter().getCount() == (Integer) c[2]);
            View first = row(list, 0);
            assertEquals(c[3], text(first, R.id.merchant_name));
            assertEquals(c[4], text(first, R.id.merchant_distance));
            // Near merchants show their distance in 米. The train-ticket case shows a farther one
            // in 公里 with one decimal, 1.8.
            assertEquals(c[5], text(first, R.id.merchant_distance_symbol));
            assertEquals(asList("" + c[1]), params("searchPageForMerchant", "biz"));
            click(list, 0);
            assertStarted((Class<?>) c[6], "merchantId", (String) c[7]);
            a.findViewById(R.id.search_editText).performClick();
            assertStarted((Class<?>) c[8], null, null);

            pull(a, R.id.home_refresh_layout);
            // Two page-1 requests, one at load and one from the refresh, with an unchanged count,
            // show that the refresh replaced the rows rather than appending them. The spinner must
            // also stop once the refresh has answered.
            waitFor(() -> params("searchPageForMerchant", "pageNo").size() == 2 && list.getAdapter().getCount() == (Integer) c[2]);
            assertEquals(asList("1", "1"), params("searchPageForMerchant", "pageNo"));
            assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.home_refresh_layout)).isRefreshing());
        }
        // the hotel list's far end is in kilometres
        HotelActivity hotels = start(HotelActivity.class, null);
        final ListView list = (ListView) hotels.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("9.5", text(row(list, 3), R.id.merchant_distance));
        assertEquals("公里", text(row(list, 3), R.id.merchant_distance_symbol));
    }

    @Test
    public void aPhoneTopUpCardOpensTheTopUpScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.guess_like_recycler_view);
        waitFor(() -> count(grid) == 10);
        // the stub lists no top-up goods on the home tab, so the grid shows one as the gateway describes it
        List<Map<String, Object>> topUp = new ArrayList<Map<String, Object>>();
        // getDetail for id 201 returns the gateway's description of a top-up benefit, which goes
        // straight into a new grid adapter.
        topUp.add(gateway("/benefit-service/benefitAction/getDetail?id=201", null, null).getJSONObject("data"));
        grid.setAdapter(new BenefitListAdapter(main, topUp));
        // A top-up card opens TopUpActivity rather than a merchant screen.
        item(grid, 0).performClick();
        assertStarted(TopUpActivity.class, null, null);
    }

    @Test
    public void theFoodListAndTheGlobalResultsLoadTheirSecondPageAtTheirEnd() throws Exception {
        FoodActivity food = start(FoodActivity.class, null);
        final ListView merchants = (ListView) food.findViewById(R.id.list_view);
        waitFor(() -> merchants.getAdapter().getCount() == 10);
        // Selecting the last of ten rows reaches the end of the list, which asks for page 2. The
        // stub's two further merchants bring the count to 12.
        merchants.setSelection(9);
        waitFor(() -> merchants.getAdapter().getCount() == 12);
        assertEquals("西关云吞面", text(row(merchants, 11), R.id.merchant_name));
        assertEquals(asList("1", "2"), params("searchPageForMerchant", "pageNo"));

        // 11 benefits: ten, each under its merchant's header, then the last one
        SearchResultActivity r = start(SearchResultActivity.class, "套餐");
        final ListView results = (ListView) r.findViewById(R.id.search_result_list);
        // Ten headers plus ten benefits make 20 rows, and page 2 adds one header and the last
        // benefit for 22.
        waitFor(() -> results.getAdapter().getCount() == 20);
        results.setSelection(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays the list out
        waitFor(() -> results.getAdapter().getCount() == 22);
        assertEquals("云吞面套餐", text(row(results, 21), R.id.benefit_name));
        assertEquals(asList("1", "2"), params("searchPageForBenefitWithGroup", "pageNo"));
    }

    @Test
    public void categorySearchesSuggestKeepHistoryAndShowTheirOwnResults() throws Exception {
        // Each case holds the search screen, the keyword, the suggestion count, the result screen
        // and the category code. It also holds the result row count, and the merchant screen and
        // merchant id that result row 1 opens.
        Object[][] cases = {
                {FoodSearchActivity.class, "牛肉", 3, FoodSearchResultActivity.class, 53, 3, FoodMerchantDetailActivity.class, "11"},
                {HotelSearchActivity.class, "大床", 3, HotelSearchResultActivity.class, 51, 6, HotelMerchantDetailActivity.class, "1"},
                {MovieSearchActivity.class, "票", 4, MovieSearchResultActivity.class, 52, 6, MovieMerchantDetailActivity.class, "5"},
                {TrainTicketSearchActivity.class, "票", 9, TrainTicketSearchResultActivity.class, 58, 9, TrainTicketMerchantDetailActivity.class, "14"}};
        for (final Object[] c : cases) {
            SENT.clear();
            Activity s = start((Class<? extends Activity>) c[0], null);
            ((EditText) s.findViewById(R.id.search_keyword)).setText((String) c[1]);
            final ListView suggest = (ListView) s.findViewById(R.id.suggest_list_view);
            waitFor(() -> suggest.getAdapter().getCount() == (Integer) c[2]);
            // Suggestions and results are both scoped to the category through the biz parameter.
            assertEquals(asList("" + c[4]), params("searchSuggestList", "biz"));
            s.findViewById(R.id.search_button).performClick();
            Intent results = assertStarted((Class<?>) c[3], "keyword", (String) c[1]);

            // Robolectric records a started activity but does not run it, so the recorded intent
            // is built into the result screen by hand.
            Activity r = Robolectric.buildActivity((Class<? extends Activity>) c[3], results).setup().get();
            final ListView list = (ListView) r.findViewById(R.id.search_result_list);
            waitFor(() -> list.getAdapter().getCount() == (Integer) c[5]);
            assertEquals(asList("" + c[4]), params("searchPageForBenefitWithGroup", "biz"));
            click(list, 1);
            assertStarted((Class<?>) c[6], "merchantId", (String) c[7]);

            // the keyword is kept once for this category, however many screens stored it
            Activity again = start((Class<? extends Activity>) c[0], null);
            RecyclerView chips = (RecyclerView) again.findViewById(R.id.search_history_recyclerView);
            // A count of one relies on addKeyword removing an earlier copy of the keyword before
            // appending it.
            assertEquals(1, chips.getAdapter().getItemCount());
            item(chips, 0).performClick();
            assertStarted((Class<?>) c[3], "keyword", (String) c[1]);
        }
    }

    @Test
    public void merchantDetailShowsTheHeaderAndBenefitsAndOpensTheBenefitDetail() throws Exception {
        Object[][] cases = {
                {FoodMerchantDetailActivity.class, "11", "潮汕牛肉火锅", "广州市天河区黄埔大道中66号", "牛肉火锅双人餐", "126", FoodBenefitDetailActivity.class},
                {HotelMerchantDetailActivity.class, "1", "悦居精品酒店", "广州市天河区中山大道西89号", "标准大床房一晚", "101", HotelBenefitDetailActivity.class},
                {MovieMerchantDetailActivity.class, "5", "星光影城天河店", "广州市天河区天河路208号5楼", "2D电影票", "111", MovieBenefitDetailActivity.class},
                {TrainTicketMerchantDetailActivity.class, "12", "天河客运站票务中心", "广州市天河区燕岭路633号", "广州至深圳汽车票", "131", TrainTicketBenefitDetailActivity.class}};
        for (Object[] c : cases) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) c[0]).putExtra("merchantId", (String) c[1]);
            Activity a = Robolectric.buildActivity((Class<? extends Activity>) c[0], intent).setup().get();
            final ListView list = (ListView) a.findViewById(R.id.list_view);
            // Each stub merchant used here lists two benefits.
            waitFor(() -> list.getAdapter().getCount() == 2);
            assertEquals(c[2], text(a.getWindow().getDecorView(), R.id.detail_merchantName));
            assertEquals(c[3], text(a.getWindow().getDecorView(), R.id.address_detail));
            View first = row(list, 0);
            assertEquals(c[4], text(first, R.id.benefit_name));

            click(list, 0);
            // The benefit detail is started for a result, with request code 8 from
            // bizHaveResultCode, and carries both the benefit id and the merchant id.
            ShadowActivity.IntentForResult detail = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(((Class<?>) c[6]).getName(), detail.intent.getComponent().getClassName());
            assertEquals(c[5], detail.intent.getStringExtra("benefitId"));
            assertEquals(c[1], detail.intent.getStringExtra("merchantId"));
            assertEquals(OperationType.bizHaveResultCode.getCode(), detail.requestCode);
            // The booking button inside the row starts the same screen with the same benefit id.
            first.findViewById(R.id.booking).performClick();
            detail = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(((Class<?>) c[6]).getName(), detail.intent.getComponent().getClassName());
            assertEquals(c[5], detail.intent.getStringExtra("benefitId"));
        }
    }

    @Test
    public void aRecycledRowEmptiesTheFeeOrPricesItsNewItemLacks() throws Exception {
        // Category lists are checked for minFee and merchant screens for cutDown. The list screens
        // get a null merchantId extra, which they don't need.
        Object[][] cases = {
                {FoodActivity.class, null, "minFee", R.id.min_fee},
                {MovieActivity.class, null, "minFee", R.id.min_fee},
                {TrainTicketActivity.class, null, "minFee", R.id.min_fee},
                {HotelActivity.class, null, "minFee", R.id.min_fee},
                {FoodMerchantDetailActivity.class, "11", "cutDown", R.id.benefit_real_value},
                {HotelMerchantDetailActivity.class, "1", "cutDown", R.id.benefit_real_value},
                {MovieMerchantDetailActivity.class, "5", "cutDown", R.id.benefit_real_value},
                {TrainTicketMerchantDetailActivity.class, "12", "cutDown", R.id.benefit_real_value}};
        for (Object[] c : cases) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) c[0]).putExtra("merchantId", (String) c[1]);
            Activity a = Robolectric.buildActivity((Class<? extends Activity>) c[0], intent).setup().get();
            final ListView list = (ListView) a.findViewById(R.id.list_view);
            waitFor(() -> list.getAdapter().getCount() >= 2);
            // the second item comes without the value, as the contract allows, into the first item's row
            ((Map<?, ?>) list.getAdapter().getItem(1)).remove(c[2]);
            // Passing row 0 as convertView makes the adapter reuse a view already filled with item
            // 0's value. An empty text proves that the missing key cleared the view instead of
            // leaving the old figure.
            View recycled = list.getAdapter().getView(1, row(list, 0), list);
            // The message names the screen and the key, so a failure shows which case broke.
            assertEquals(c[0] + " " + c[2], "", text(recycled, (Integer) c[3]));
        }
    }

    @Test
    public void aPictureAddressThatAnswersAPageLeavesTheImageAsItIs() throws Exception {
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        idle();
        ImageLoader.display(BuildConfig.SERVER_URL + "/static/activity/telecom_gift.html", image);
        // Polls in 10 ms steps, about ten seconds at most, until the loader's answer is queued on
        // the main looper. The idle that follows then runs it.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10); // until the answer waits in the queue
        }
        idle();
        // A picture address that answers with an HTML page must leave the view without a drawable.
        assertNull(image.getDrawable());
    }

    @Test
    public void benefitPagesGoOneAtATimeAndAFailedPageIsAskedAgain() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        final List<Map<String, Object>> benefits = new ArrayList<Map<String, Object>>();
        BaseAdapter adapter = new ArrayAdapter<Map<String, Object>>(ctx, 0, benefits);
        BenefitPageLoader loader = BenefitPageLoader.getInstance();
        // Category 58 and merchant 12. true starts from page 1, and false asks for the following
        // page.
        loader.loadPage(ctx, true, adapter, benefits, 58, "12");
        loader.loadPage(ctx, false, adapter, benefits, 58, "12"); // a scroll before the first page answers
        waitFor(() -> benefits.size() == 2);
        // One request only: the second call was dropped while page 1 was pending, and the two
        // benefits are the merchant's whole list.
        assertEquals(asList("1"), params("benefitAction/getPage", "pageNo"));

        // a fresh load fails on the way; the next call asks page 1 again
        List<Interceptor> interceptors = interceptors();
        // An interceptor that throws makes the call fail as if the network were down, which the
        // loader reports with the NET_ERROR toast.
        Interceptor offline = chain -> {
            throw new IOException("offline");
        };
        interceptors.add(offline);
        loader.loadPage(ctx, true, adapter, benefits, 58, "12");
        waitFor(() -> ErrorCode.NET_ERROR.getDescription().equals(ShadowToast.getTextOfLatestToast()));
        interceptors.remove(offline);
        // After the failed load, a next-page call asks page 1 again, so a failed page does not
        // move the counter on. That gives three page-1 requests in all.
        loader.loadPage(ctx, false, adapter, benefits, 58, "12");
        waitFor(() -> benefits.size() == 2);
        assertEquals(asList("1", "1", "1"), params("benefitAction/getPage", "pageNo"));
    }

    @Test
    public void benefitDetailShowsPricesAndPropsAndLoggedOutOrderOpensLogin() throws Exception {
        // Each case holds the screen, the benefit and merchant ids, the name, the face value, the
        // cut-down, the real value and the number of properties. The real value is face minus
        // cut-down, for example 30 − 5.5 = 24.5, and it is also the fee shown at the bottom.
        Object[][] cases = {
                {FoodBenefitDetailActivity.class, "127", "11", "牛肉丸代金券", "30", "5.5", "24.5", 1},
                {HotelBenefitDetailActivity.class, "101", "1", "标准大床房一晚", "268", "60", "208", 3},
                {MovieBenefitDetailActivity.class, "111", "5", "2D电影票", "45", "10", "35", 2},
                {TrainTicketBenefitDetailActivity.class, "131", "12", "广州至深圳汽车票", "60", "5", "55", 2}};
        for (Object[] c : cases) {
            final Activity a = detail((Class<? extends Activity>) c[0], (String) c[1], (String) c[2]);
            assertEquals(c[3], text(a.getWindow().getDecorView(), R.id.benefit_name));
            assertEquals(c[4], text(a.getWindow().getDecorView(), R.id.benefit_detail_faceValue));
            assertEquals(c[5], text(a.getWindow().getDecorView(), R.id.benefit_detail_cutDown));
            assertEquals(c[6], text(a.getWindow().getDecorView(), R.id.benefit_detail_realValue));
            assertEquals(c[6], text(a.getWindow().getDecorView(), R.id.fee));
            assertEquals(c[7], ((ListView) a.findViewById(R.id.prop_list_view)).getAdapter().getCount());
            a.findViewById(R.id.button_make_order).performClick();
            Intent login = assertStarted(LoginActivity.class, null, null);
            assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // While logged out, no order request reaches the gateway for any of the four screens.
        assertTrue(sent("orderAction/insert").isEmpty());
    }

    @Test
    public void makeOrderWhenLoggedInOpensPayWithTheOrder() throws Exception {
        // A phone number of its own per test keeps the stub's orders apart, so lastOrderNo finds
        // this test's order.
        login("13812340001");
        Activity a = detail(MovieBenefitDetailActivity.class, "111", "5");
        a.findViewById(R.id.button_make_order).performClick();
        // The order goes through the gateway first, so the start of the pay screen is polled for.
        Intent pay = waitForStarted();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(servers.store().lastOrderNo("13812340001"), pay.getStringExtra("orderNo"));
        // The fee carries two decimals: benefit 111's real value of 35 becomes "35.00".
        assertEquals("35.00", pay.getStringExtra("fee"));
        assertEquals("星光影城天河店", pay.getStringExtra("merchantName"));
    }

    @Test
    public void refusedOrderListsTheUnavailableBenefitsInADialog() throws Exception {
        login("13812340002");
        Activity a = detail(HotelBenefitDetailActivity.class, "104", "2");
        a.findViewById(R.id.button_make_order).performClick();
        // The stub refuses benefit 104 at merchant 2. Waiting for a dialog that has a tips view
        // ignores any other dialog shown along the way.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tips) != null);
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertEquals("周末特价房", text(tips.findViewById(R.id.tips), R.id.tips).trim());
        tips.findViewById(R.id.tv_sure).performClick();
        assertFalse(tips.isShowing());
        // No pay screen starts, and the stub holds no order for this phone.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(servers.store().lastOrderNo("13812340002"));
    }

    // ---- rules ----

    @Test
    public void historyKeepsOneCopyOfAKeywordNewestFirst() {
        SearchActivity s = start(SearchActivity.class, null);
        EditText input = (EditText) s.findViewById(R.id.merchant_search_keyword);
        // Searching 票, 牛肉, 票 again and then a blank entry leaves two chips. The repeat moves 票 to
        // the front, and the blank is not stored.
        for (String keyword : new String[]{"票", "牛肉", "票", "  "}) {
            input.setText(keyword);
            s.findViewById(R.id.search_button).performClick();
        }
        RecyclerView chips = (RecyclerView) start(SearchActivity.class, null).findViewById(R.id.search_history_recyclerView);
        assertEquals(2, chips.getAdapter().getItemCount());
        assertEquals("票", text(item(chips, 0), R.id.keyword));
        assertEquals("牛肉", text(item(chips, 1), R.id.keyword));
    }

    @Test
    public void suggestionsWithoutTheTypedTextShowPlainAndBlankInputBringsHistoryBack() throws Exception {
        SearchActivity s = start(SearchActivity.class, null);
        EditText input = (EditText) s.findViewById(R.id.merchant_search_keyword);
        // The trailing space is kept for marking. The first suggestion, 牛肉火锅双人餐, doesn't contain
        // "牛肉 " with its space, so it shows as plain text with no span.
        input.setText("牛肉 ");
        final ListView suggest = (ListView) s.findViewById(R.id.suggest_list_view);
        waitFor(() -> suggest.getAdapter().getCount() == 3);
        CharSequence plain = ((TextView) row(suggest, 0).findViewById(R.id.suggest_item)).getText();
        assertEquals("牛肉火锅双人餐", plain.toString());
        assertFalse(plain instanceof Spanned);

        // Clearing the box hides the suggestions, empties their adapter and brings the history
        // back.
        input.setText("");
        assertEquals(View.VISIBLE, s.findViewById(R.id.line_search_history).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.line_search_suggest).getVisibility());
        assertEquals(0, suggest.getAdapter().getCount());
    }

    @Test
    public void suggestionsOfAKeywordTypedOverShowOnlyTheNewerKeywords() throws Exception {
        SearchActivity s = start(SearchActivity.class, null);
        EditText input = (EditText) s.findViewById(R.id.merchant_search_keyword);
        input.setText("票");
        input.setText("牛肉"); // before the first answer
        final ListView suggest = (ListView) s.findViewById(R.id.suggest_list_view);
        // Both requests must have been sent. After the sleep lets the 票 answer arrive, the list
        // must still hold 牛肉's three suggestions, led by 牛肉火锅双人餐.
        waitFor(() -> sent("searchSuggestList").size() == 2 && suggest.getAdapter().getCount() >= 3);
        Thread.sleep(300); // the older answer has come too
        idle();
        assertEquals(3, suggest.getAdapter().getCount());
        assertEquals("牛肉火锅双人餐", ((TextView) row(suggest, 0).findViewById(R.id.suggest_item)).getText().toString());
    }

    @Test
    public void aHistoryRowOpensTheResultsOfItsOwnCategoryAfterAnotherCategoryShowedItsHistory() {
        // History is kept per category code, 53 for food and 51 for hotel. Opening the hotel
        // search afterwards must not change which category the food screen's chip searches.
        PrefsHelper.addKeyword(RuntimeEnvironment.getApplication(), "53", "牛肉");
        PrefsHelper.addKeyword(RuntimeEnvironment.getApplication(), "51", "大床");
        FoodSearchActivity food = start(FoodSearchActivity.class, null);
        start(HotelSearchActivity.class, null);
        item((RecyclerView) food.findViewById(R.id.search_history_recyclerView), 0).performClick();
        assertStarted(FoodSearchResultActivity.class, "keyword", "牛肉");
    }

    @Test
    public void aNewSearchDropsTheResultPageStillOnItsWay() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // holdPageTwo keeps the page-2 request waiting until the latch opens, so the new search
        // can be sent while that page is still pending.
        Interceptor network = holdPageTwo(release);
        interceptors().add(network);
        try {
            SearchResultActivity r = start(SearchResultActivity.class, "套餐");
            final ListView results = (ListView) r.findViewById(R.id.search_result_list);
            EditText input = (EditText) r.findViewById(R.id.search_keyword);
            waitFor(() -> results.getAdapter().getCount() == 20);
            results.setSelection(19);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            waitFor(() -> sent("searchPageForBenefitWithGroup").size() == 2); // page 2 is held
            input.setText("牛肉");
            r.findViewById(R.id.search_button).performClick();
            // The held page is released only after the new search went out, so its answer arrives
            // too late to belong.
            release.countDown();
            waitFor(() -> results.getAdapter().getCount() == 3);
            Thread.sleep(300); // page 2 of the older search has come too
            idle();
            assertEquals(3, results.getAdapter().getCount());
            assertEquals("潮汕牛肉火锅", text(row(results, 0), R.id.merchant_name));
            // pageNo 1, 2, 1: the held page 2 was sent and answered, yet the list keeps only the
            // new search's three rows.
            assertEquals(asList("1", "2", "1"), params("searchPageForBenefitWithGroup", "pageNo"));
        } finally {
            // Counting down again here frees a held request if an assertion failed first. The
            // interceptor is removed because HttpClient outlives the test.
            release.countDown();
            interceptors().remove(network);
        }
    }

    @Test
    public void aRefreshDropsTheMerchantPageStillOnItsWay() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Interceptor network = holdPageTwo(release);
        interceptors().add(network);
        try {
            FoodActivity food = start(FoodActivity.class, null);
            final ListView merchants = (ListView) food.findViewById(R.id.list_view);
            waitFor(() -> merchants.getAdapter().getCount() == 10);
            merchants.setSelection(9);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            waitFor(() -> sent("searchPageForMerchant").size() == 2); // page 2 is held
            pull(food, R.id.home_refresh_layout);
            release.countDown();
            waitFor(() -> merchants.getAdapter().getCount() == 10);
            Thread.sleep(300); // the older page 2 has come too
            idle();
            assertEquals(10, merchants.getAdapter().getCount());
            assertEquals("老广茶楼", text(row(merchants, 0), R.id.merchant_name));
            // The spinner stops after the refresh's page 1, even though the stale page arrived
            // later.
            assertFalse(((SwipeRefreshLayout) food.findViewById(R.id.home_refresh_layout)).isRefreshing());
            assertEquals(asList("1", "2", "1"), params("searchPageForMerchant", "pageNo"));
        } finally {
            release.countDown();
            interceptors().remove(network);
        }
    }

    // ---- helpers ----

    /** Page-2 requests reach the gateway only once release is counted down. */
    private static Interceptor holdPageTwo(final CountDownLatch release) {
        // The latch wait is capped at ten seconds, after which the request proceeds anyway. An
        // interrupt becomes an IOException, the checked exception intercept may throw.
        return chain -> {
            if (chain.request().urlString().contains("pageNo=2")) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return chain.proceed(chain.request());
        };
    }

    private static List<Interceptor> interceptors() throws Exception {
        // Reads the private client field of the HttpClient instance by reflection. The returned
        // list is the client's live interceptor list, so adding or removing entries affects every
        // later request.
        Field client = HttpClient.class.getDeclaredField("client");
        client.setAccessible(true);
        return ((OkHttpClient) client.get(HttpClient.getInstance())).interceptors();
    }

    /**
     * The keyword extra is added only when given, for the result screens that search for it on
     * start.
     */
    private static <T extends Activity> T start(Class<T> screen, String keyword) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (keyword != null) {
            intent.putExtra("keyword", keyword);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A benefit detail screen as a merchant detail row starts it, once its detail has loaded. */
    private static Activity detail(Class<? extends Activity> screen, String benefitId, String merchantId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("benefitId", benefitId).putExtra("merchantId", merchantId);
        final Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        // The order button turning visible is the sign that the benefit detail has loaded.
        waitFor(() -> a.findViewById(R.id.button_make_order).getVisibility() == View.VISIBLE);
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent assertStarted(Class<?> screen, String extra, String value) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // start, and null means nothing started since the last check.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("nothing started", started != null);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        if (extra != null) {
            assertEquals(value, started.getStringExtra(extra));
        }
        return started;
    }

    private static Intent waitForStarted() throws Exception {
        final Intent[] started = new Intent[1];
        // Polls the started-activity queue while the looper runs. The found intent is kept in a
        // one-slot array because the lambda can't assign a local variable.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The requests sent to the gateway path, in order. */
    private static List<String> sent(String path) {
        List<String> urls = new ArrayList<String>();
        // Iterating a synchronizedList needs its lock held by hand, since the Recorder adds
        // entries from HTTP threads.
        synchronized (SENT) {
            for (String url : SENT) {
                if (url.contains(path)) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /** The values of one query parameter in the requests sent to the gateway path, in order. */
    private static List<String> params(String path, String name) {
        List<String> values = new ArrayList<String>();
        for (String url : sent(path)) {
            // The [?&] prefix keeps a longer name such as xpageNo from matching, and a missing
            // parameter yields "" so values stay aligned with sent(path). For example
            // "...?pageNo=2&biz=53" with the name pageNo gives "2".
            Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
            values.add(m.find() ? m.group(1) : "");
        }
        return values;
    }

    private static int count(RecyclerView grid) {
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    /** A finger drags the list up and rests before lifting: the scroll ends idle, with no fling. */
    private static void drag(View list) {
        idle();
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        // Each pair is a time offset in ms and a y position. The finger goes down 150 px below
        // centre, moves up to the centre by 200 ms, then holds still until 1200 ms before lifting.
        // The release velocity is therefore near zero and no fling starts.
        float[][] moves = {{0, y + 150}, {100, y + 75}, {200, y}, {1200, y}};
        for (int i = 0; i < moves.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == moves.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + (long) moves[i][0], action, x, moves[i][1], 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The laid-out row at position. */
    private static View item(RecyclerView grid, int position) {
        // Measures the grid 720 px wide, the xhdpi screen width, with unlimited height so the rows
        // get laid out and findViewHolderForAdapterPosition can find them.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 720, grid.getMeasuredHeight());
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        assertTrue("no row " + position, holder != null);
        return holder.itemView;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row with no convertView each time, so it shows the adapter's data rather
        // than what is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(ListView list, int position) {
        // performItemClick calls the list's item click listener directly, with the position also
        // used as the id.
        list.performItemClick(row(list, position), position, position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
