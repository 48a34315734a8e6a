package com.mibelix.xideguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mibelix.xideguo.activity.*;
import com.mibelix.xideguo.bean.OrderBean;
import com.mibelix.xideguo.fragment.OrderFragment;
import com.mibelix.xideguo.http.Api;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 14–16: the Orders tab, the order detail and evaluating an order, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
  private BackendServer server;
  private MainActivity main;
  private OrderFragment tab;
  private LRecyclerView rv;

  @Before
  public void setUp() {
    server = Flow.server();
    Flow.login();
  }

  /** An order of dishes (id, num pairs) at pickup place 1, as OrderConfirmActivity submits it. */
  private int order(String coupon, int... dish) {
    StringBuilder json = new StringBuilder();
    // Pairs of id and num: order(2, 2, 5, 1) posts [{"id":2,"num":2},{"id":5,"num":1}]. An odd
    // count throws on its last pair.
    for (int i = 0; i < dish.length; i += 2) json.append(json.length() == 0 ? "[" : ",").append(String.format("{\"id\":%d,\"num\":%d}", dish[i], dish[i + 1]));
    String data = Flow.post(Api.Companion.getOrder_create(), "dish", json + "]", "goods_place", "1", "coupon", coupon);
    // The reply is an array, and the new order's id is read from its first element.
    return JsonParser.parseString(data).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt();
  }

  private int order(int... dish) {
    return order("", dish);
  }

  private void openOrders(int total) {
    main = Flow.start(MainActivity.class);
    Flow.click(main, R.id.tvOrder);
    Flow.pass(0);
    // The tab is found by type among the fragments; if there were several, the last one wins.
    for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof OrderFragment) tab = (OrderFragment) f;
    rv = tab.requireView().findViewById(R.id.rvOrder);
    // 10 is the page size the paging test checks, so waiting for it and the total means the first
    // page has loaded.
    Flow.await(() -> tab.getMore() == 10 && tab.getTotal() == total);
  }

  private List<OrderBean> list() {
    return tab.getOrderList();
  }

  private static View row(RecyclerView list, int i) {
    // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the row
    // is scrolled in and given time to lay out first.
    list.scrollToPosition(i);
    Flow.pass(100);
    return list.findViewHolderForAdapterPosition(i).itemView;
  }

  private static String text(View row, int id) {
    return Flow.text(row, id);
  }

  /** The order id that `from` handed to the screen it opened last, which must be of that type. */
  private static int opened(Activity from, Class<?> type) {
    // A missing extra reads as 0.
    return Flow.opened(from, type).getIntExtra("orderId", 0);
  }

  private OrderDetailActivity detail(int id) {
    OrderDetailActivity d = Flow.start(OrderDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("orderId", id));
    // The order number is filled only once the detail has loaded.
    Flow.await(() -> !Flow.text(d, R.id.tvOderNumber).isEmpty());
    return d;
  }

  /** Job 14: the tab lists the orders newest first with their status texts and buttons; a row opens its detail. */
  @Test
  public void ordersTabListsOrdersAndOpensOne() {
    // The list is newest first, so the rows read accepted, done, unpaid.
    int unpaid = order(1, 1), done = order(2, 2), accepted = order(3, 1);
    server.complete(done);
    server.accept(accepted);
    openOrders(3);
    assertEquals("商家已接单\n正在马不停蹄的备货，请耐心等待", text(row(rv, 0), R.id.tvState));
    View r = row(rv, 1);
    // 共1件商品 counts the one dish line, though two of that dish were ordered.
    assertEquals("已完成 共1件商品 总计：¥198.00 删除订单 再次购买", String.join(" ", text(r, R.id.tvState), text(r, R.id.tvDetail),
        text(r, R.id.tvTotal), text(r, R.id.tvOperate), text(r, R.id.tvBuyAgain)));
    r = row(rv, 2);
    // For an unpaid order, tvOperate cancels and tvBuyAgain pays.
    assertEquals("订单未支付 取消订单 去支付", String.join(" ", text(r, R.id.tvState), text(r, R.id.tvOperate), text(r, R.id.tvBuyAgain)));
    r.performClick();
    assertEquals(unpaid, opened(main, OrderDetailActivity.class));
  }

  /** The row buttons act on their own row's order: a dish photo (first row too), "去评价", "去支付". */
  @Test
  public void rowButtonsActOnTheirOwnOrder() {
    int unpaid = order(1, 1), done = order(2, 1);
    server.complete(done);
    openOrders(2);
    // Row 0 is the done order; its first dish photo sits in a list nested in the row.
    row(row(rv, 0).findViewById(R.id.rvProduct), 0).findViewById(R.id.ivProduct).performClick();
    assertEquals(done, opened(main, OrderDetailActivity.class));
    row(rv, 0).findViewById(R.id.tvEvaluation).performClick();
    assertEquals(done, opened(main, EvaluationActivity.class));
    row(rv, 1).findViewById(R.id.tvBuyAgain).performClick();
    assertEquals(unpaid, opened(main, PaymentActivity.class));
  }

  /** Ten orders a page: scrolling to the end loads the rest; a refresh starts again from the newest. */
  @Test
  public void listPagesAndRefreshes() {
    for (int i = 0; i < 12; i++) order(1, 1);
    openOrders(12);
    assertEquals(10, list().size());
    // Reaching the last adapter position fires the load-more, and the clock is then advanced so
    // the next page is fetched.
    row(rv, rv.getAdapter().getItemCount() - 1);
    Flow.pass(1000);
    Flow.await(() -> list().size() == 12);
    int newest = order(2, 1);
    rv.forceToRefresh();
    Flow.pass(1000);
    // After the refresh, the 13th order, created last, must come first and the list must drop back
    // to one page.
    Flow.await(() -> list().get(0).getId() == newest);
    assertEquals(10, list().size());
  }

  /** "取消订单" refuses an empty reason, cancels with one, and the list reloads on the cancel event. */
  @Test
  public void cancelNeedsAReasonThenTheListReloads() {
    order(1, 1);
    openOrders(1);
    row(rv, 0).findViewById(R.id.tvOperate).performClick();
    OrderCancelActivity cancel = Flow.next(main, OrderCancelActivity.class);
    // The first confirm goes with the reason still empty, which must only toast.
    Flow.click(cancel, R.id.tvConfirm);
    Flow.toast("请输入您的取消原因");
    Flow.type(cancel, R.id.etReason, "买错了");
    Flow.click(cancel, R.id.tvConfirm);
    Flow.await(cancel::isFinishing);
    assertEquals("cancel", server.orders(Flow.PHONE).get(0).get("status"));
    // This gives the cancel event time to reach the tab and start its reload.
    Flow.pass(1000);
    Flow.await(() -> list().get(0).getStatus().equals("cancel"));
    assertEquals("订单已取消", text(row(rv, 0), R.id.tvState));
  }

  /** "删除订单" asks, then removes that very order, on the server and in the list. */
  @Test
  public void deleteRemovesTheChosenOrder() {
    int older = order(1, 1), newer = order(2, 1);
    server.complete(older);
    server.complete(newer);
    openOrders(2);
    // Row 1 is the older order, since the newest comes first; deleting it checks that the click
    // acts on its own row.
    row(rv, 1).findViewById(R.id.tvOperate).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("确定删除此订单吗?", shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Flow.await(() -> list().size() == 1);
    assertEquals(newer, list().get(0).getId());
    assertEquals(true, server.orders(Flow.PHONE).get(0).get("deleted"));
  }

  /** "再次购买" adds the order's quantities to the cart's own and opens the cart. */
  @Test
  public void buyAgainMergesIntoTheCart() {
    // Dish 1 ×3 and dish 2 ×1 are ordered and dish 1 ×2 is already in the cart, so buying again
    // gives 1→5 and 2→1.
    server.complete(order(1, 3, 2, 1));
    Flow.post(Api.Companion.getCart_add(), "id", "1", "num", "2");
    openOrders(1);
    row(rv, 0).findViewById(R.id.tvBuyAgain).performClick();
    // Buying again posts first and opens the cart only when that post returns.
    Flow.await(() -> shadowOf(main).peekNextStartedActivity() != null);
    opened(main, CartActivity.class);
    assertEquals(Map.of(1, 5, 2, 1), server.cart(Flow.PHONE));
  }

  /** Without orders the empty text shows, and its "首页" goes to the Home tab. */
  @Test
  public void emptyListLeadsHome() {
    openOrders(0);
    View empty = tab.requireView().findViewById(R.id.iEmpty);
    assertEquals(View.VISIBLE, empty.getVisibility());
    empty.findViewById(R.id.tvEmpty).performClick();
    Flow.pass(0);
    assertTrue(main.findViewById(R.id.tvHome).isSelected());
  }

  /** Job 15: a completed order's detail: status, amounts, no coupon row, dishes folded after three, "评价". */
  @Test
  public void detailShowsACompletedOrder() {
    // Five dishes: folded, the detail shows three and a toggle row, 4 items; unfolded, five and
    // the toggle, 6; the toggle at 5 folds them again.
    int id = order(1, 1, 2, 1, 3, 1, 4, 2, 5, 1);
    server.complete(id);
    OrderDetailActivity d = detail(id);
    assertEquals("已完成 ￥389.40 ￥0.00 总计：￥389.40", String.join(" ", Flow.text(d, R.id.tvState), Flow.text(d, R.id.tvAmount),
        Flow.text(d, R.id.tvShipping), Flow.text(d, R.id.tvTotal)));
    assertEquals(View.GONE, d.findViewById(R.id.tvCoupon).getVisibility());
    RecyclerView dishes = d.findViewById(R.id.rvList);
    assertEquals(4, dishes.getAdapter().getItemCount());
    row(dishes, 3).performClick();
    assertEquals(6, dishes.getAdapter().getItemCount());
    row(dishes, 5).performClick();
    assertEquals(4, dishes.getAdapter().getItemCount());
    assertEquals("评价", Flow.text(d, R.id.tvOperate));
    Flow.click(d, R.id.tvOperate);
    assertEquals(id, opened(d, EvaluationActivity.class));
  }

  /**
   * An unpaid order's detail counts down the 30 minutes to pay on its button, which opens the payment;
   * once the order is cancelled and reloaded, the countdown stops.
   */
  @Test
  public void unpaidDetailCountsDownToPay() {
    int id = order(1, 1);
    OrderDetailActivity d = detail(id);
    assertEquals("订单待支付", Flow.text(d, R.id.tvState));
    int left = secondsToPay(d);
    // Some time passes before the first read, so at most 30 minutes but more than 29 are left.
    assertTrue(left > 29 * 60 && left <= 30 * 60);
    Flow.pass(60_000);
    // assertEquals with a delta compares as doubles; 1 second allows for the tick falling on
    // either side.
    assertEquals(left - 60, secondsToPay(d), 1);
    Flow.click(d, R.id.tvOperate);
    assertEquals(id, opened(d, PaymentActivity.class));
    // The order is cancelled through its own screen, since the detail's button pays for an unpaid
    // order.
    OrderCancelActivity cancel = Flow.start(OrderCancelActivity.class, new Intent(d, OrderCancelActivity.class).putExtra("orderId", id));
    Flow.type(cancel, R.id.etReason, "不想要了");
    Flow.click(cancel, R.id.tvConfirm);
    Flow.await(() -> Flow.text(d, R.id.tvState).equals("订单已取消"));
    // Two more seconds would have rewritten the button if the countdown were still running.
    Flow.pass(2000);
    assertEquals("", Flow.text(d, R.id.tvOperate));
  }

  private static int secondsToPay(OrderDetailActivity d) {
    // "立即支付：29:59" gives 29 * 60 + 59 = 1799; the prefix's colon is full-width, so only the time's
    // ASCII colon splits.
    String[] time = Flow.text(d, R.id.tvOperate).replace("立即支付：", "").split(":");
    return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
  }

  /**
   * A paid order waiting for the shop shows its coupon, is cancelled from the detail, which then reloads.
   * The order, coupon included, serializes as a Bundle extra needs.
   */
  @Test
  public void waitingDetailCancelsAndReloads() throws Exception {
    // The coupon brings the total to ¥0.00, so the order is paid through payZero with its billing
    // id.
    int id = order(String.valueOf(server.giveCoupon(Flow.PHONE, 1)), 13, 1);
    Flow.post(Api.Companion.getPayZero(), "billing_id", server.orders(Flow.PHONE).get(0).get("billing_id").toString());
    OrderDetailActivity d = detail(id);
    assertEquals("订单已提交 -￥10.00 总计：￥0.00", String.join(" ", Flow.text(d, R.id.tvState), Flow.text(d, R.id.tvCoupon), Flow.text(d, R.id.tvTotal)));
    Flow.click(d, R.id.tvOperate);
    OrderCancelActivity cancel = Flow.next(d, OrderCancelActivity.class);
    Flow.type(cancel, R.id.etReason, "不想要了");
    Flow.click(cancel, R.id.tvConfirm);
    Flow.await(() -> Flow.text(d, R.id.tvState).equals("订单已取消"));
    assertEquals(View.GONE, d.findViewById(R.id.tvOperate).getVisibility());
    // add_ asks for the related objects, so the bean is parsed with its dishes, billing, place and
    // coupon filled.
    String data = Flow.post(Api.Companion.getOrder(), "id", String.valueOf(id), "add_", "dish.ref.photo,billing,place,coupon");
    List<OrderBean> orders = new Gson().fromJson(data, new TypeToken<List<OrderBean>>() {}.getType());
    // writeObject throws NotSerializableException if the bean or anything it holds is not
    // Serializable; that throw is the check.
    new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(orders.get(0));
  }

  /** Job 16: a completed order is evaluated in text from the list, then the list reloads without the button. */
  @Test
  public void evaluateInTextFromTheList() {
    server.complete(order(1, 1));
    openOrders(1);
    row(rv, 0).findViewById(R.id.tvEvaluation).performClick();
    EvaluationActivity e = Flow.next(main, EvaluationActivity.class);
    Flow.click(e, R.id.tvEvaluation);
    Flow.toast("评价内容不能为空");
    Flow.type(e, R.id.etEvaluation, "很甜");
    Flow.click(e, R.id.tvEvaluation);
    Flow.toast("评价成功");
    // The screen closes as soon as the evaluation is accepted.
    assertTrue(e.isFinishing());
    assertEquals("很甜", server.orders(Flow.PHONE).get(0).get("score"));
    Flow.pass(1000);
    Flow.await(() -> list().get(0).getHas_score());
    assertEquals(View.GONE, row(rv, 0).findViewById(R.id.tvEvaluation).getVisibility());
  }

  /**
   * At most three picked pictures are uploaded and saved with the text; the picker's cache is cleared.
   * A try the server refuses (the order is not complete yet) can be sent again.
   */
  @Test
  public void evaluateWithPicturesUploadsAtMostThree() {
    int id = order(1, 1);
    EvaluationActivity e = Flow.start(EvaluationActivity.class, new Intent(RuntimeEnvironment.getApplication(), EvaluationActivity.class).putExtra("orderId", id));
    RecyclerView pictures = e.findViewById(R.id.rvPicture);
    // The first cell is the add-picture button, which opens the picker.
    row(pictures, 0).findViewById(R.id.ivPicture).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(e).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    ClipData clip = null;
    // Four pictures are offered, but only three may be kept.
    for (int i = 0; i < 4; i++) {
      Uri uri = Uri.parse("content://media/picture" + i);
      // Each uri gets readable content of its own, so the upload can open it.
      shadowOf(e.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {(byte) i}));
      if (clip == null) clip = new ClipData("", new String[] {"image/*"}, new ClipData.Item(uri));
      else clip.addItem(new ClipData.Item(uri));
    }
    Intent picked = new Intent();
    picked.setClipData(clip);
    shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK, picked);
    assertEquals(3, pictures.getAdapter().getItemCount());
    Flow.type(e, R.id.etEvaluation, "新鲜");
    Flow.click(e, R.id.tvEvaluation);
    // The order is not complete yet, so the server refuses it; the same pictures and text are then
    // sent again.
    Flow.toast("该订单不能评价");
    server.complete(id);
    Flow.click(e, R.id.tvEvaluation);
    Flow.toast("评价成功");
    String data = Flow.post(Api.Companion.getOrder(), "id", String.valueOf(id));
    assertEquals(3, JsonParser.parseString(data).getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("score").getAsJsonArray("photo").size());
    // list() gives null if the folder is gone, so the folder must remain, only emptied.
    assertEquals(0, new File(e.getCacheDir(), "picture_selector").list().length);
  }
}
