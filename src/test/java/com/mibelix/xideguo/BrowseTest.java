/*
 * Walks the browse screens in Robolectric against the server. The CityGeocoder shadow and
 * Flow.locate supply a fix, so the city label can be checked. Lists are read by binding rows
 * afresh through their adapters, which reaches rows not laid out yet. Paging is driven by
 * scrolling to the footer and advancing the clock.
 */
package com.mibelix.xideguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.mibelix.xideguo.activity.HomeActivity;
import com.mibelix.xideguo.activity.LoginActivity;
import com.mibelix.xideguo.activity.MainActivity;
import com.mibelix.xideguo.activity.ProductDetailActivity;
import com.mibelix.xideguo.activity.SearchActivity;
import com.mibelix.xideguo.activity.WebActivity;
import com.mibelix.xideguo.base.SPUtil;
import com.mibelix.xideguo.view.CouponDialog;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 7-10: browsing as a tourist, the Home and Sort tabs, search and the product detail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowseTest.CityGeocoder.class)
public class BrowseTest {
  /**
   * Taken from Flow.server() before each test; its cart is read after adds.
   */
  private BackendServer server;

  /** Answers a fix with the city 杭州市, or, out at sea (0, 0), with an address naming no city. */
  @Implements(Geocoder.class)
  public static class CityGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
      Address address = new Address(Locale.CHINA);
      // At (0, 0) the locality stays unset, so the app has no city to show.
      if (lat != 0 || lng != 0) address.setLocality("杭州市");
      // One address, whatever max is asked for.
      return List.of(address);
    }
  }

  @Before
  public void setUp() {
    server = Flow.server();
    // Any nonzero fix gets 杭州市 from the shadow; the test that needs no city relocates to (0, 0)
    // first.
    Flow.locate(30.25, 120.17);
  }

  /** The names of a list's data rows, each bound afresh. */
  private static List<String> rows(RecyclerView list, int id) {
    RecyclerView.Adapter adapter = list.getAdapter();
    List<String> names = new ArrayList<>();
    for (int i = 0; i < adapter.getItemCount(); i++) {
      // Negative view types are treated as rows without data and left out.
      if (adapter.getItemViewType(i) < 0) continue;
      // A new holder, created and bound, reads each row even when it is off screen.
      RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
      adapter.bindViewHolder(holder, i);
      names.add(Flow.text(holder.itemView, id));
    }
    return names;
  }

  private static List<String> rows(RecyclerView list) {
    return rows(list, R.id.tvName);
  }

  private static void awaitFirst(RecyclerView list, String name, int size) {
    // Both the count and the first name must match, so a same-sized page from the previous query
    // or order does not pass.
    Flow.await(() -> rows(list).size() == size && rows(list).get(0).startsWith(name));
  }

  /** A row bound afresh, for the views whose clicks the row's binding sets. */
  private static View bound(RecyclerView list, int index) {
    // View type 0 is a CommonAdapter's single row type, and its convert sets the clicks on this
    // itemView.
    RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
    list.getAdapter().bindViewHolder(holder, index);
    return holder.itemView;
  }

  /** A row's view as laid out, for clicks that read the adapter position. */
  private static View row(RecyclerView list, int position) {
    // Lets layout run so the holder exists; MultiItemTypeAdapter's row tap reports
    // holder.adapterPosition, which an unattached holder lacks.
    Flow.pass(20);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** Scrolls from the top to the load-more footer and lets the app's one-second delay pass. */
  private static void more(RecyclerView list) {
    // Going to the top first makes the jump to the last item a fresh scroll to the footer, and
    // each 20 ms pause lets a layout pass run.
    list.scrollToPosition(0);
    Flow.pass(20);
    list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    Flow.pass(20);
    Flow.pass(1000);
  }

  private static MainActivity main() {
    // Opens MainActivity directly; it is logged in only if the test called Flow.login first.
    return Flow.start(MainActivity.class);
  }

  @Test
  public void touristBrowsesTheTabsAndLogsInFromOrders() {
    HomeActivity home = Flow.start(HomeActivity.class);
    Flow.click(home, R.id.tvTourist);
    MainActivity main = Flow.next(home, MainActivity.class);
    // A tourist gets the first page of ten rows.
    awaitFirst(main.findViewById(R.id.rvList), "奉化水蜜桃", 10);
    assertTrue(main.findViewById(R.id.tvHome).isSelected());
    assertEquals(View.GONE, main.findViewById(R.id.tvRecent).getVisibility());
    Flow.click(main, R.id.tvMine);
    assertEquals("mine", shadowOf(main).getNextStartedActivity().getStringExtra("source"));
    Flow.click(main, R.id.tvOrder);
    // Orders is closed to tourists and opens HomeActivity to log in.
    HomeActivity login = Flow.next(main, HomeActivity.class);
    Flow.click(login, R.id.tvLogin);
    LoginActivity form = Flow.next(login, LoginActivity.class);
    Flow.type(form, R.id.etPhone, Flow.PHONE);
    Flow.type(form, R.id.etPassword, Flow.PASSWORD);
    Flow.click(form, R.id.tvLogin);
    // The login reply arrives asynchronously, so the test waits until the form starts its next
    // screen.
    Flow.await(() -> shadowOf(form).peekNextStartedActivity() != null);
    // After this login, MainActivity opens on the Orders tab the tourist asked for.
    assertTrue(Flow.next(form, MainActivity.class).findViewById(R.id.tvOrder).isSelected());
    // The tourist session must not be reported as expired along the way.
    assertFalse(ShadowToast.showedToast("cookie已失效，请重新登录"));
  }

  @Test
  public void homeTabShowsBannersTilesCouponCardAndCity() {
    Flow.login();
    MainActivity main = main();
    // Three things load independently: the city with its 市 dropped (杭州市 gives 杭州), the coupon
    // dialog, and gEmpty becoming visible.
    Flow.await(() -> Flow.text(main, R.id.tvCity).equals("杭州") && ShadowDialog.getLatestDialog() instanceof CouponDialog
        && main.findViewById(R.id.gEmpty).getVisibility() == View.VISIBLE);
    assertEquals("￥10.00", Flow.text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.tvPrice));
    View banner = main.findViewById(R.id.banner);
    // The banner may not have its data yet, so the test taps repeatedly until a screen starts.
    Flow.await(() -> {
      banner.performClick();
      return shadowOf(main).peekNextStartedActivity() != null;
    });
    // The first banner opens product 1.
    assertEquals(1, Flow.next(main, ProductDetailActivity.class).getIntent().getIntExtra("id", 0));
    // After four seconds the banner is on a page that links to a web page.
    Flow.pass(4000);
    banner.performClick();
    assertEquals("https://example.com/", Flow.next(main, WebActivity.class).getIntent().getStringExtra("url"));
    // The third tile is tapped through its laid-out row because its tap reads the adapter
    // position.
    row(main.findViewById(R.id.rvMiddle), 2).performClick();
    Flow.pass(20);
    // That tile fills rvProduct with three products, headed by 精选水果礼盒, and the list is shown.
    awaitFirst(main.findViewById(R.id.rvProduct), "精选水果礼盒", 3);
    assertTrue(main.findViewById(R.id.rvProduct).isShown());
  }

  /** The home list pages to the product count and refreshes; a fix without a city leaves the city label empty. */
  @Test
  public void homeListPagesUntilTheCountAndRefreshes() {
    Flow.locate(0, 0);
    MainActivity main = main();
    LRecyclerView list = main.findViewById(R.id.rvList);
    awaitFirst(list, "奉化水蜜桃", 10);
    // Pages of ten until the count of 33, so the last page holds three.
    for (int size : new int[] {20, 30, 33}) {
      more(list);
      Flow.await(() -> rows(list).size() == size);
    }
    // 33 distinct names, so no page was loaded twice.
    assertEquals(33, new HashSet<>(rows(list)).size());
    // One more scroll shows the no-more hint in the footer's second child, the TextView that
    // CustomLoadingFooter adds after its ProgressBar.
    more(list);
    ViewGroup footer = (ViewGroup) list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
    assertEquals("没有更多商品了", ((TextView) footer.getChildAt(1)).getText().toString());
    // A refresh goes back to the first page of ten after its one-second delay.
    list.forceToRefresh();
    Flow.pass(1000);
    awaitFirst(list, "奉化水蜜桃", 10);
    Flow.await(() -> Flow.text(main, R.id.tvCity).isEmpty());
  }

  @Test
  public void sortTabSortsSwitchesAndAddsToCart() {
    Flow.login();
    MainActivity main = main();
    Flow.click(main, R.id.tvSort);
    Flow.pass(20);
    RecyclerView list = main.findViewById(R.id.rvProduct);
    // The Sort tab's default order starts with 智利车厘子.
    awaitFirst(list, "智利车厘子", 10);
    // Each tap on the price title switches the order; the first row name shows which order is in
    // force.
    Flow.click(main, R.id.tvTitlePrice);
    awaitFirst(list, "越南红心火龙果", 10);
    Flow.click(main, R.id.tvTitlePrice);
    awaitFirst(list, "泰国金枕榴莲", 10);
    // Category 7 is picked through its bound row, since convert sets the click.
    bound(main.findViewById(R.id.rvSort), 7).findViewById(R.id.tvSort).performClick();
    // That category holds three products.
    Flow.await(() -> rows(list).equals(List.of("仙居杨梅", "奉化水蜜桃", "妃子笑荔枝")));
    // Sales order reverses the three.
    Flow.click(main, R.id.tvTitleSales);
    Flow.await(() -> rows(list).equals(List.of("妃子笑荔枝", "奉化水蜜桃", "仙居杨梅")));
    addToCart(list, 0);
    // The cart maps product id to quantity; row 0, 妃子笑荔枝, is product 33.
    assertEquals(Map.of(33, 1), server.cart(Flow.PHONE));
  }

  /** Taps a row's cart button and waits for the app's confirmation. */
  private static void addToCart(RecyclerView list, int index) {
    // Clears old toasts so Flow.toast cannot match a toast left by an earlier add.
    ShadowToast.reset();
    bound(list, index).findViewById(R.id.ivAddCart).performClick();
    Flow.toast("已添加到购物车");
  }

  @Test
  public void sortPagingShowsEachPageOnceAndRestartsOnEveryChange() {
    MainActivity main = main();
    Flow.click(main, R.id.tvSort);
    Flow.pass(20);
    RecyclerView list = main.findViewById(R.id.rvProduct);
    awaitFirst(list, "智利车厘子", 10);
    more(list);
    // 12 rows, all distinct: the second page holds two and repeats none.
    Flow.await(() -> rows(list).size() == 12 && new HashSet<>(rows(list)).size() == 12);
    Flow.click(main, R.id.tvTitlePrice);
    awaitFirst(list, "越南红心火龙果", 10);
    more(list);
    // After switching to price, paging restarts at page one and ends at 泰国金枕榴莲.
    Flow.await(() -> rows(list).size() == 12 && rows(list).get(11).equals("泰国金枕榴莲"));
    Flow.click(main, R.id.tvTitleSales);
    awaitFirst(list, "智利车厘子", 10);
    more(list);
    Flow.await(() -> rows(list).size() == 12);
    // A category switch replaces every page with that category's three products.
    bound(main.findViewById(R.id.rvSort), 1).findViewById(R.id.tvSort).performClick();
    Flow.await(() -> rows(list).equals(List.of("菲律宾香蕉", "陕西猕猴桃", "广西百香果")));
  }

  @Test
  public void searchShowsResultsKeepsHistoryAndOpensAResult() {
    Flow.login();
    SearchActivity search = Flow.start(SearchActivity.class);
    RecyclerView results = search.findViewById(R.id.rvSearch);
    LRecyclerView history = search.findViewById(R.id.rvHistory);
    // Each search waits for results that name its keyword.
    for (String keyword : new String[] {"车厘子", "榴莲"}) {
      Flow.type(search, R.id.etSearch, keyword);
      Flow.click(search, R.id.tvSearch);
      Flow.await(() -> rows(results).toString().contains(keyword));
    }
    assertEquals(List.of("泰国金枕榴莲"), rows(results));
    // History lists the newest keyword first.
    assertEquals(List.of("榴莲", "车厘子"), rows(history, R.id.tvHistory));
    // With the field cleared, only the history row can supply the keyword.
    Flow.type(search, R.id.etSearch, "");
    bound(history, 1).findViewById(R.id.tvHistory).performClick();
    Flow.await(() -> rows(results).equals(List.of("智利车厘子", "车厘子礼盒")));
    // Searching an older keyword moves it back to the front.
    assertEquals(List.of("车厘子", "榴莲"), rows(history, R.id.tvHistory));
    // Row 1, 车厘子礼盒, is product 19.
    addToCart(results, 1);
    assertEquals(Map.of(19, 1), server.cart(Flow.PHONE));
    // The row's tap reads the adapter position, so it uses the laid-out row; 智利车厘子 is product 2.
    row(results, 0).performClick();
    assertEquals(2, Flow.next(search, ProductDetailActivity.class).getIntent().getIntExtra("id", 0));
    ((LRecyclerViewAdapter) history.getAdapter()).getFooterView().performClick();
    // The history footer empties the list and the stored history setting, and shows the empty
    // hint.
    assertEquals(List.of(), rows(history, R.id.tvHistory));
    assertEquals("", SPUtil.Companion.getString("history"));
    assertEquals(View.VISIBLE, search.findViewById(R.id.tvHistoryEmpty).getVisibility());
  }

  @Test
  public void emptySearchIsRefused() {
    SearchActivity search = Flow.start(SearchActivity.class);
    // Spaces alone count as empty, and nothing is saved to history.
    Flow.type(search, R.id.etSearch, "  ");
    Flow.click(search, R.id.tvSearch);
    assertEquals("搜索关键词不能为空", ShadowToast.getTextOfLatestToast());
    assertEquals("", SPUtil.Companion.getString("history"));
  }

  /**
   * Starts the detail screen for an id and returns it once loaded.
   */
  private static ProductDetailActivity detail(int id) {
    ProductDetailActivity detail = Flow.start(ProductDetailActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("id", id));
    // The price fills in only when the detail reply arrives, so a non-empty price marks a loaded
    // screen.
    Flow.await(() -> !Flow.text(detail, R.id.tvPrice).isEmpty());
    return detail;
  }

  @Test
  public void productDetailShowsTheProductAndAddsOne() {
    Flow.login();
    ProductDetailActivity detail = detail(1);
    // Name and weight are joined by four spaces.
    assertEquals("泰国金枕榴莲    约2kg", Flow.text(detail, R.id.tvName));
    assertEquals("￥158.00", Flow.text(detail, R.id.tvPrice));
    assertEquals("￥188.00", Flow.text(detail, R.id.tvOriginalPrice));
    // The description HTML reaches the WebView unchanged through loadDataWithBaseURL.
    assertEquals("<p>果肉金黄，香甜软糯</p>", shadowOf((WebView) detail.findViewById(R.id.wvDetail)).getLastLoadDataWithBaseURL().data);
    Flow.click(detail, R.id.tvAddCart);
    Flow.toast("已添加到购物车");
    assertEquals(Map.of(1, 1), server.cart(Flow.PHONE));
  }

  @Test
  public void offSaleProductCannotBeAdded() {
    // Works without logging in; product 16 is off sale.
    ProductDetailActivity detail = detail(16);
    assertEquals("已下架", Flow.text(detail, R.id.tvAddCart));
    assertFalse(detail.findViewById(R.id.tvAddCart).isEnabled());
  }
}
