/*
 * Drives the catalogue screens under Robolectric against the HTTP server that AppDriver.server
 * starts before each test. Tests open screens through main, open or follow, or check the intents a
 * tap starts with started. They wait for asynchronous loads with AppDriver.waitFor, then read rows
 * by building them straight from each RecyclerView's adapter. The app field, set in setUp, is used
 * for every intent and permission grant. Steps that need a user call AppDriver.login first, and
 * the collect helper also needs that login, because it sends the saved token.
 */
package com.brivatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatra.adapter.BannerAdapter;
import com.brivatra.stubs.server.StubServer;
import com.brivatra.ui.AllEvaluationActivity;
import com.brivatra.ui.LoginActivity;
import com.brivatra.ui.MainActivity;
import com.brivatra.ui.MessageListActivity;
import com.brivatra.ui.MyCollectionActivity;
import com.brivatra.ui.ProductDetailsActivity;
import com.brivatra.ui.ProductListActivity;
import com.brivatra.ui.RegionalFeaturesActivity;
import com.brivatra.ui.SearchForActivity;
import com.brivatra.ui.StoreDetailsActivity;
import com.brivatra.ui.WebViewActivity;
import com.brivatra.utils.AppPreferences;
import com.brivatra.utils.PrefKeys;
import com.jude.rollviewpager.RollPagerView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, categories, product lists, search, product details, shops, reviews, regions and collections. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * The Robolectric application, refreshed in setUp for each test; used to build intents and to
     * grant permissions through its shadow.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server is started before any screen is opened, because the screens opened later send
        // their requests to it.
        AppDriver.server();
        app = RuntimeEnvironment.getApplication();
    }

    // helpers

    private MainActivity main() throws Exception {
        // Grants these runtime permissions before the main screen is created, so it starts as if
        // the user had already allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = AppDriver.open(new Intent(app, MainActivity.class));
        // Returns only once the home feed's adapter has at least one row, so callers can read rows
        // straight away.
        AppDriver.waitFor(() -> count(main.findViewById(R.id.recycler)) > 0);
        return main;
    }

    /**
     * Extras come as key, value pairs: even indexes are keys, and the next element is the value.
     * Integer values become int extras and any other value is cast to String. For example, open(X,
     * "type", 3, "name", "n") puts int type=3 and String name="n". An odd-length list runs past
     * the end of the array.
     */
    private <T extends Activity> T open(Class<T> cls, Object... extras) throws Exception {
        Intent intent = new Intent(app, cls);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return AppDriver.open(intent);
    }

    /** Opens the screen the app started last, which must be of this class. */
    private static <T extends Activity> T follow(Class<T> cls) throws Exception {
        // Fails the test if the last started screen is of another class, so later casts and
        // lookups can rely on the type.
        T next = AppDriver.follow();
        assertEquals(cls, next.getClass());
        return next;
    }

    /**
     * Takes the next started intent and checks only its target class name; callers then read
     * extras from it. When nothing was started the intent is null and getComponent throws.
     */
    private static Intent started(Class<?> cls) {
        Intent intent = AppDriver.nextStarted();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Counts 0 while no adapter is set yet, so waitFor conditions can poll before a screen
     * attaches its adapter.
     */
    private static int count(View recycler) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) recycler).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The row a RecyclerView shows at this position, as its adapter builds and binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static View row(View recycler, int position) {
        // Builds a fresh holder rather than looking up an attached child, so any position works,
        // even one never laid out. Clicks on the returned view run whatever listeners the adapter
        // bound in bindViewHolder.
        RecyclerView rv = (RecyclerView) recycler;
        RecyclerView.Adapter adapter = rv.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The names (item_tv1) of every row of a goods list. */
    private static List<String> names(View recycler) {
        // Binds a new row for every position in adapter order, re-reading the count on each pass;
        // an empty adapter gives an empty list.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count(recycler); i++) names.add(text(row(recycler, i), R.id.item_tv1));
        return names;
    }

    /**
     * The view must be a TextView, or the cast throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The view of the screen's i-th fragment. */
    private static View fragment(FragmentActivity activity, int i) {
        return activity.getSupportFragmentManager().getFragments().get(i).getView();
    }

    /** The TextView showing exactly this text anywhere under root, shown or not. */
    private static TextView find(View root, String text) {
        // Depth-first search in child order that returns the first exact match, including hidden
        // views, or null when nothing matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void waitForToast(String text) {
        // Only the most recent toast counts, so an earlier toast with the same text does not
        // satisfy a later wait.
        AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void waitForText(Activity activity, String text) {
        // Matches when the screen's collected texts contain the text anywhere, not only as a whole
        // view's text.
        AppDriver.waitFor(() -> AppDriver.texts(activity).contains(text));
    }

    private static void search(Activity activity, String keyword) {
        // The search screen is sent IME_ACTION_SEARCH and other screens IME_ACTION_DONE; each is
        // the action that screen's editor is given here.
        EditText et = activity.findViewById(R.id.et);
        et.setText(keyword);
        et.onEditorAction(activity instanceof SearchForActivity ? EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_DONE);
    }

    /** Collects goods on the server stand-in as the logged-in user (test data). */
    private static void collect(String productIds) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. The URL is the app.server property with
        // the path appended directly, so the property must end with a slash. The token header
        // comes from preferences and is empty unless a login has stored one.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("app.server") + "api/v1/goods/collect").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("token", AppPreferences.Companion.getString(PrefKeys.INSTANCE.tokenKey(), ""));
        try (OutputStream out = http.getOutputStream()) {
            out.write(("productIds=" + productIds).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request, and it must be 200 before the test goes on.
        assertEquals(200, http.getResponseCode());
    }

    // home

    @Test
    public void homeBannerWithLinkOpensItsPage() throws Exception {
        MainActivity main = main();
        // The ViewPager is taken as the RollPagerView's first child; its adapter is the app's
        // BannerAdapter.
        ViewPager pager = (ViewPager) ((RollPagerView) main.findViewById(R.id.rollpager)).getChildAt(0);
        BannerAdapter banners = (BannerAdapter) pager.getAdapter();
        // getRealCount gives the three real banners. The first banner has no link, so tapping it
        // starts nothing; the second opens a web page whose title and URL come from the server
        // data.
        assertEquals(3, banners.getRealCount());
        banners.getView(pager, 0).performClick();
        assertNull(AppDriver.nextStarted());
        banners.getView(pager, 1).performClick();
        Intent page = started(WebViewActivity.class);
        assertEquals("春季鲜果节", page.getStringExtra("title"));
        assertTrue(page.getStringExtra("url").endsWith("page/fruit"));
    }

    @Test
    public void homeTickerOpensAMessageAndMoreNeedsLogin() throws Exception {
        MainActivity main = main();
        View ticker = main.findViewById(R.id.tv_message);
        // The message card is visible once the home data has loaded; tapping the ticker opens its
        // message as HTML in the web screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_message).getVisibility());
        ticker.performClick();
        Intent message = started(WebViewActivity.class);
        assertEquals("系统升级通知", message.getStringExtra("title"));
        assertTrue(message.getStringExtra("html").contains("系统升级维护"));

        // Before login the "more" link leads to the login screen. After AppDriver.login, the same
        // tap opens the message list.
        main.findViewById(R.id.tv_message_list).performClick();
        started(LoginActivity.class);
        AppDriver.login();
        main.findViewById(R.id.tv_message_list).performClick();
        started(MessageListActivity.class);
    }

    @Test
    public void homeCategoryGridRegionalEntryAndSearchBoxOpenTheirScreens() throws Exception {
        MainActivity main = main();
        View grid = main.findViewById(R.id.vPager);
        // ll_view is the view checked as hidden once the grid is shown.
        assertEquals(View.GONE, main.findViewById(R.id.ll_view).getVisibility());
        // Each row holds a label, the parentId extra and the type extra; the last two categories
        // share type 3. The label's parent cell is clicked, not the label itself.
        String[][] expected = {{"熊掌兑换", "1", "0"}, {"溯源产品", "2", "1"}, {"高佣金区", "3", "2"},
                {"生鲜果蔬", "5", "3"}, {"名茶好酒", "6", "3"}};
        for (String[] category : expected) {
            ((View) find(grid, category[0]).getParent()).performClick();
            Intent list = started(ProductListActivity.class);
            assertEquals(category[0], list.getStringExtra("name"));
            assertEquals(Integer.parseInt(category[1]), list.getIntExtra("parentId", -1));
            assertEquals(Integer.parseInt(category[2]), list.getIntExtra("type", -1));
        }
        ((View) find(grid, "地域特色").getParent()).performClick();
        started(RegionalFeaturesActivity.class);
        // The search box sits on the main screen's first fragment and opens the search screen.
        fragment(main, 0).findViewById(R.id.card).performClick();
        started(SearchForActivity.class);
    }

    @Test
    public void homeFeedLoadsMoreAndRefreshes() throws Exception {
        MainActivity main = main();
        View feed = main.findViewById(R.id.recycler);
        SmartRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
        // The first page holds 20 rows. autoLoadMore fetches the next page, which adds 8 for 28 in
        // all. A second autoLoadMore then returns false because no more pages remain.
        assertEquals(20, count(feed));
        assertTrue(refresh.autoLoadMore());
        AppDriver.waitFor(() -> count(feed) == 28);
        assertFalse("the last page ends load-more", refresh.autoLoadMore());
        // Refreshing reloads only the first page, so the count drops back from 28 to 20. Row 1 is
        // product 2 and opens as a money product (type 0).
        assertTrue(refresh.autoRefresh());
        AppDriver.waitFor(() -> count(feed) == 20);
        row(feed, 1).findViewById(R.id.item_card).performClick();
        Intent details = started(ProductDetailsActivity.class);
        assertEquals(2, details.getIntExtra("id", 0));
        assertEquals(0, details.getIntExtra("type", -1));

        // Everything taken off the shelves: the next refresh leaves no rows behind.
        assertTrue(((RecyclerView) feed).getChildCount() > 0);
        // Delists products 1 to 33 on the server. The wait then needs both the adapter count and
        // the RecyclerView's attached children at zero, so rows still on screen after the refresh
        // would fail it.
        for (int id = 1; id <= 33; id++) StubServer.delist(id);
        assertTrue(refresh.autoRefresh());
        AppDriver.waitFor(() -> count(feed) == 0 && ((RecyclerView) feed).getChildCount() == 0);
    }

    // categories tab

    @Test
    public void categoriesTabShowsTheChosenCategorysGoods() throws Exception {
        MainActivity main = main();
        // ll2 switches to the categories tab; idle lets the fragment switch run before its lists
        // are looked up.
        main.findViewById(R.id.ll2).performClick();
        AppDriver.idle();
        View categories = main.findViewById(R.id.recycler01);
        View goods = main.findViewById(R.id.recycler02);
        // Waits for all 6 categories and the first category's goods; 9 goods fit one page, so
        // load-more reports no more data.
        AppDriver.waitFor(() -> count(categories) == 6 && count(goods) > 0);
        assertEquals(9, count(goods));
        assertEquals("烟台红富士苹果 5斤装", names(goods).get(0));
        View sort = fragment(main, 1);
        assertFalse("one short page ends load-more", ((SmartRefreshLayout) sort.findViewById(R.id.refreshLayout)).autoLoadMore());
        // a bear-paw product in the list opens its details as one
        View rice = row(goods, names(goods).indexOf("东北有机大米 5kg"));
        assertEquals("69熊掌", text(rice, R.id.item_tv2));
        rice.performClick();
        Intent details = started(ProductDetailsActivity.class);
        assertEquals(30, details.getIntExtra("id", 0));
        assertEquals(1, details.getIntExtra("type", 0));

        // Tapping the third category replaces the goods with that category's two items.
        row(categories, 2).findViewById(R.id.item_tv).performClick();
        AppDriver.waitFor(() -> names(goods).contains("纯棉短袖T恤"));
        assertEquals(List.of("纯棉短袖T恤", "帆布双肩包"), names(goods));
    }

    // product list

    @Test
    public void productListBuildsEachTypesTabsAndGoods() throws Exception {
        // Each case holds the type, the parentId, the title, the first tab's label and the
        // expected names; null skips the name check for type 2.
        Object[][] cases = {
                {0, 1, "熊掌兑换", "食品生鲜", List.of("东北有机大米 5kg")},
                {1, 2, "溯源产品", "食品生鲜", List.of("烟台红富士苹果 5斤装", "赣南脐橙 10斤装", "寿光樱桃番茄 2斤装")},
                {2, 3, "高佣金区", "食品生鲜", null},
                {3, 6, "名茶好酒", "名茶", List.of("安溪铁观音 500g")}};
        List<ProductListActivity> lists = new ArrayList<>();
        for (Object[] c : cases) {
            ProductListActivity list = open(ProductListActivity.class, "type", c[0], "parentId", c[1], "name", c[2]);
            View goods = list.findViewById(R.id.recycler);
            AppDriver.waitFor(() -> count(goods) > 0);
            // The title text is the name extra, and the first child of ll is the first
            // sub-category tab.
            assertEquals(c[2], text(list, R.id.tv));
            assertEquals(c[3], text(((ViewGroup) list.findViewById(R.id.ll)).getChildAt(0), R.id.item_tv));
            if (c[4] != null) assertEquals(c[4], names(goods));
            lists.add(list);
        }
        // type 0 lists bear-paw goods; type 2 shows each one's commission
        assertEquals("69熊掌", text(row(lists.get(0).findViewById(R.id.recycler), 0), R.id.item_tv2));
        View rake = lists.get(2).findViewById(R.id.recycler);
        // The type-2 list has 8 goods, and each row shows its commission in item_tv3. The type-1
        // list hides that field.
        assertEquals(8, count(rake));
        assertEquals(View.VISIBLE, row(rake, 0).findViewById(R.id.item_tv3).getVisibility());
        assertEquals("佣金：¥3.00", text(row(rake, 0), R.id.item_tv3));
        assertEquals(View.GONE, row(lists.get(1).findViewById(R.id.recycler), 0).findViewById(R.id.item_tv3).getVisibility());
    }

    @Test
    public void productListTabsAndInListSearch() throws Exception {
        // The tea list opens on its first tab with one product; tapping the second tab, found by
        // its label, reloads three.
        ProductListActivity list = open(ProductListActivity.class, "type", 3, "parentId", 6, "name", "名茶好酒");
        View goods = list.findViewById(R.id.recycler);
        AppDriver.waitFor(() -> count(goods) == 1);
        find(list.findViewById(R.id.ll), "好酒").performClick();
        AppDriver.waitFor(() -> count(goods) == 3);
        assertEquals(List.of("贵州酱香白酒 500ml", "绍兴黄酒 五年陈 2.5L", "宁夏干红葡萄酒 750ml"), names(goods));

        // Searching inside a tab narrows it to one result and shows the clear icon. Tapping the
        // icon empties the field and brings back the tab's three goods.
        search(list, "黄酒");
        AppDriver.waitFor(() -> count(goods) == 1);
        assertEquals("绍兴黄酒 五年陈 2.5L", names(goods).get(0));
        assertEquals(View.VISIBLE, list.findViewById(R.id.img).getVisibility());
        list.findViewById(R.id.img).performClick();
        AppDriver.waitFor(() -> count(goods) == 3);
        assertEquals("", ((EditText) list.findViewById(R.id.et)).getText().toString());

        // A keyword with no match shows the empty-list text and leaves zero rows.
        search(list, "啤酒");
        waitForText(list, "还没有商品哦");
        assertEquals(0, count(goods));
    }

    // search

    @Test
    public void searchShowsResultsOrTheEmptyView() throws Exception {
        // The search screen needs no login; a three-result search fits one page, so load-more
        // reports no more data.
        SearchForActivity search = open(SearchForActivity.class);
        View results = search.findViewById(R.id.recycler);
        assertTrue(search.findViewById(R.id.et).isEnabled());
        search(search, "茶");
        AppDriver.waitFor(() -> count(results) == 3);
        assertEquals(List.of("云南普洱熟茶 357g", "广式早茶点心礼盒", "精品茶具套装"), names(results));
        assertFalse(((SmartRefreshLayout) search.findViewById(R.id.refreshLayout)).autoLoadMore());
        // Row 2 is product 29, priced in 熊掌, so it opens with type 1.
        row(results, 2).findViewById(R.id.item_card).performClick();
        Intent details = started(ProductDetailsActivity.class);
        assertEquals(29, details.getIntExtra("id", 0));
        assertEquals(1, details.getIntExtra("type", 0));

        search(search, "榴莲");
        waitForText(search, "还没有商品哦");
    }

    @Test
    public void recentSearchesComeFromTheServerAndChipsSearchAgainUntilCleared() throws Exception {
        // Logging in first lets the search screen fetch this user's recent searches, which appear
        // as 2 chips.
        AppDriver.login();
        SearchForActivity search = open(SearchForActivity.class);
        ViewGroup chips = search.findViewById(R.id.warp);
        AppDriver.waitFor(() -> chips.getChildCount() == 2);
        assertTrue(search.findViewById(R.id.et).isEnabled());
        ((View) find(chips, "苹果").getParent()).performClick();
        View results = search.findViewById(R.id.recycler);
        AppDriver.waitFor(() -> count(results) == 1);
        assertEquals("烟台红富士苹果 5斤装", names(results).get(0));
        assertEquals("苹果", ((EditText) search.findViewById(R.id.et)).getText().toString());

        // Deleting the history empties the chips and shows the empty-history text. Reopening the
        // screen shows it again, so the server's copy was cleared too.
        search.findViewById(R.id.img_del).performClick();
        waitForToast("删除成功");
        assertEquals(0, chips.getChildCount());
        assertEquals("暂无搜索记录", text(search, R.id.tv));
        SearchForActivity again = open(SearchForActivity.class);
        AppDriver.waitFor(() -> "暂无搜索记录".equals(text(again, R.id.tv)));
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.warp)).getChildCount());
    }

    // product details

    private static ProductDetailsActivity details(ProductDetailsActivity screen) {
        // Returns the same screen once the product name has loaded, so calls can be chained after
        // open or follow.
        AppDriver.waitFor(() -> text(screen, R.id.tv_name).length() > 0);
        return screen;
    }

    @Test
    public void detailsShowTheProductAndOpenItsShopAndReviews() throws Exception {
        MainActivity main = main();
        row(main.findViewById(R.id.recycler), 0).findViewById(R.id.item_card).performClick();
        // The first feed row is product 1, whose details page shows 2 images, a ¥ price and its
        // shop name.
        ProductDetailsActivity apple = details(follow(ProductDetailsActivity.class));
        assertEquals(2, ((ViewPager) apple.findViewById(R.id.vPager)).getAdapter().getCount());
        assertEquals("烟台红富士苹果 5斤装", text(apple, R.id.tv_name));
        assertEquals("¥39.9", text(apple, R.id.tv_price));
        assertEquals("鲜果坊", text(apple, R.id.tv_shop));

        apple.findViewById(R.id.ll_shop).performClick();
        // The shop link passes producerId 1, and the reviews link passes type ALL with productId
        // 1.
        assertEquals(1, started(StoreDetailsActivity.class).getIntExtra("producerId", 0));
        apple.findViewById(R.id.tv_evaluation).performClick();
        Intent reviews = started(AllEvaluationActivity.class);
        assertEquals("ALL", reviews.getStringExtra("type"));
        assertEquals(1, reviews.getIntExtra("productId", 0));

        // Product 28 opened as type 1 shows its price in 熊掌.
        ProductDetailsActivity paws = details(open(ProductDetailsActivity.class, "id", 28, "type", 1));
        assertEquals("99熊掌", text(paws, R.id.tv_price));
    }

    @Test
    public void detailsCollectNeedsLoginThenCollectsAndUncollects() throws Exception {
        // Before login the collect tap opens the login screen and leaves the details screen open.
        // After login, each tap toggles the collected state, with a toast and the label changing
        // each time.
        ProductDetailsActivity apple = details(open(ProductDetailsActivity.class, "id", 1, "type", 0));
        TextView collect = apple.findViewById(R.id.tv_collect);
        assertEquals("收藏", collect.getText().toString());
        collect.performClick();
        started(LoginActivity.class);
        assertFalse(apple.isFinishing());
        AppDriver.login();
        collect.performClick();
        waitForToast("收藏成功");
        AppDriver.waitFor(() -> "已收藏".equals(collect.getText().toString()));
        collect.performClick();
        waitForToast("已取消收藏");
        AppDriver.waitFor(() -> "收藏".equals(collect.getText().toString()));
    }

    @Test
    public void detailsJoinCartNeedsLogin() throws Exception {
        // Adding to the cart also needs login; on success the reloadCart preference is set true.
        ProductDetailsActivity apple = details(open(ProductDetailsActivity.class, "id", 1, "type", 0));
        apple.findViewById(R.id.tv_cart).performClick();
        started(LoginActivity.class);
        AppDriver.login();
        apple.findViewById(R.id.tv_cart).performClick();
        waitForToast("加入购物车成功");
        assertTrue(AppPreferences.Companion.getBoolean(PrefKeys.reloadCart, false));
    }

    // shop, reviews, regions

    @Test
    public void shopShowsItsGoodsAndDialsAfterThePermission() throws Exception {
        // Shop 3 lists 15 goods in one page, so load-more reports no more data. Its last row is
        // product 31, a type-1 product.
        StoreDetailsActivity shop = open(StoreDetailsActivity.class, "producerId", 3);
        View goods = shop.findViewById(R.id.recycler);
        AppDriver.waitFor(() -> count(goods) == 15);
        assertEquals("优品生活馆", text(shop, R.id.tv));
        assertFalse(((SmartRefreshLayout) shop.findViewById(R.id.refreshLayout)).autoLoadMore());
        row(goods, 14).findViewById(R.id.item_card).performClick();
        Intent details = started(ProductDetailsActivity.class);
        assertEquals(31, details.getIntExtra("id", 0));
        assertEquals(1, details.getIntExtra("type", 0));

        // CALL_PHONE is granted before the phone icon is tapped. Tapping the popup's card must
        // then start an ACTION_CALL to the tel: number shown and dismiss the popup.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shop.findViewById(R.id.img_right).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("0571-88886603", text(popup.getWindow().getDecorView(), R.id.pop_tv));
        popup.findViewById(R.id.pop_card).performClick();
        AppDriver.idle();
        Intent call = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0571-88886603", call.getDataString());
        assertFalse(popup.isShowing());
    }

    /**
     * The text a review list shows when the chosen filter has no reviews.
     */
    private static final String EMPTY_REVIEWS = "该商品暂时没有评价哦";

    @Test
    public void reviewTabsFilterAndAnEmptyFilterShowsTheEmptyText() throws Exception {
        AllEvaluationActivity reviews = open(AllEvaluationActivity.class, "type", "ALL", "productId", 1);
        View list = reviews.findViewById(R.id.recycler);
        AppDriver.waitFor(() -> count(list) == 3);
        // ALL, HASPIC, FIVESTAR ... ONESTAR: each tab shows its reviews or the empty text, newest first
        int[] tabs = {R.id.tv03, R.id.tv04, R.id.tv05, R.id.tv02, R.id.tv06, R.id.tv01, R.id.tv07};
        String[] first = {"阿杰", "丽丽", "老王", "阿杰", null, "老王", null};
        int[] rows = {1, 1, 1, 1, 0, 3, 0};
        for (int i = 0; i < tabs.length; i++) {
            reviews.findViewById(tabs[i]).performClick();
            String name = first[i];
            int n = rows[i];
            AppDriver.waitFor(() -> count(list) == n && AppDriver.texts(reviews).contains(EMPTY_REVIEWS) == (n == 0)
                    && (n == 0 || name.equals(text(row(list, 0), R.id.item_tv1))));
        }
        // Product 33 has no reviews, so the ALL filter shows the empty text.
        AllEvaluationActivity none = open(AllEvaluationActivity.class, "type", "ALL", "productId", 33);
        waitForText(none, EMPTY_REVIEWS);
    }

    @Test
    public void tappingAReviewPictureShowsItLarge() throws Exception {
        // The HASPIC filter for product 1 has one review. Tapping its first picture opens a
        // dialog, and tapping the large image dismisses it.
        AllEvaluationActivity reviews = open(AllEvaluationActivity.class, "type", "HASPIC", "productId", 1);
        View list = reviews.findViewById(R.id.recycler);
        AppDriver.waitFor(() -> count(list) == 1);
        ((ViewGroup) row(list, 0).findViewById(R.id.item_ll2)).getChildAt(0).performClick();
        Dialog big = ShadowDialog.getLatestDialog();
        assertTrue(big.isShowing());
        ImageView image = big.findViewById(R.id.image_view);
        image.performClick();
        assertFalse(big.isShowing());
    }

    @Test
    public void regionalFeaturesOpenTheirGoods() throws Exception {
        MainActivity main = main();
        ((View) find(main.findViewById(R.id.vPager), "地域特色").getParent()).performClick();
        // Three regions load; the first opens a product list with parentId 41 and two goods.
        RegionalFeaturesActivity regions = follow(RegionalFeaturesActivity.class);
        View areas = regions.findViewById(R.id.recycler);
        AppDriver.waitFor(() -> count(areas) == 3);
        assertEquals("云南特色", text(row(areas, 0), R.id.item_tv));
        row(areas, 0).findViewById(R.id.item_tv).performClick();
        ProductListActivity yunnan = follow(ProductListActivity.class);
        assertEquals(41, yunnan.getIntent().getIntExtra("parentId", 0));
        View goods = yunnan.findViewById(R.id.recycler);
        AppDriver.waitFor(() -> count(goods) == 2);
        assertEquals(List.of("云南普洱熟茶 357g", "云南小粒咖啡豆 500g"), names(goods));
    }

    // collections

    @Test
    public void collectionsPageOpenDetailsWarnOfDelistedGoodsAndDelete() throws Exception {
        // Login comes first because collect sends the stored token.
        AppDriver.login();
        // 26 more collected ¥ goods: 29 in all, two pages of 20
        StringBuilder ids = new StringBuilder("1");
        // Ids 1, 3 to 27 without 8, and 33 make 1 + 24 + 1 = 26. Paging then shows 20, and
        // load-more adds 9 for 29.
        for (int id = 3; id <= 27; id++) if (id != 8) ids.append(',').append(id);
        collect(ids + ",33");
        MyCollectionActivity collections = open(MyCollectionActivity.class);
        View rows = collections.findViewById(R.id.recycler);
        AppDriver.waitFor(() -> count(rows) == 20);
        SmartRefreshLayout refresh = collections.findViewById(R.id.refreshLayout);
        assertTrue(refresh.autoLoadMore());
        AppDriver.waitFor(() -> count(rows) == 29);
        assertFalse(refresh.autoLoadMore());

        // Finds the delisted product's row by name; delisted stays -1 if it is absent. Tapping it
        // only shows the delisted toast and starts nothing.
        int delisted = -1;
        for (int i = 0; i < count(rows); i++) if ("限量月饼礼盒".equals(text(row(rows, i), R.id.item_tv1))) delisted = i;
        row(rows, delisted).findViewById(R.id.item_ll1).performClick();
        waitForToast("该商品已下架");
        assertNull(AppDriver.nextStarted());
        // Row 0 is product 33, the last id sent to collect, and opens as type 0.
        row(rows, 0).findViewById(R.id.item_ll1).performClick();
        Intent details = started(ProductDetailsActivity.class);
        assertEquals(33, details.getIntExtra("id", 0));
        assertEquals(0, details.getIntExtra("type", -1));

        // item_ll2 deletes row 0, leaving 28. Refreshing reloads 20, and the deleted product must
        // no longer be first.
        row(rows, 0).findViewById(R.id.item_ll2).performClick();
        AppDriver.waitFor(() -> count(rows) == 28);
        assertFalse(names(rows).contains("云南小粒咖啡豆 500g"));
        assertTrue(refresh.autoRefresh());
        AppDriver.waitFor(() -> count(rows) == 20 && !"云南小粒咖啡豆 500g".equals(text(row(rows, 0), R.id.item_tv1)));

        // card2 adds the second fragment, the bear-paw collections. The wait needs both that
        // fragment and its single row.
        collections.findViewById(R.id.card2).performClick();
        AppDriver.waitFor(() -> collections.getSupportFragmentManager().getFragments().size() == 2
                && count(fragment(collections, 1).findViewById(R.id.recycler)) == 1);
        View paws = fragment(collections, 1).findViewById(R.id.recycler);
        assertEquals("精品茶具套装", text(row(paws, 0), R.id.item_tv1));
        assertEquals("299熊掌", text(row(paws, 0), R.id.item_tv2));
        // deleting the last row leaves the empty view
        row(paws, 0).findViewById(R.id.item_ll2).performClick();
        AppDriver.waitFor(() -> count(paws) == 0);
        waitForText(collections, "还没有收藏哦");
        collections.findViewById(R.id.img_back).performClick(); // closes this screen alone
        assertTrue(collections.isFinishing());
    }
}
