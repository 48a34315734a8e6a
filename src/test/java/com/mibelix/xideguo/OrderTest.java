package com.mibelix.xideguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.mibelix.xideguo.activity.AddressActivity;
import com.mibelix.xideguo.activity.CartActivity;
import com.mibelix.xideguo.activity.CouponActivity;
import com.mibelix.xideguo.activity.HomeActivity;
import com.mibelix.xideguo.activity.MainActivity;
import com.mibelix.xideguo.activity.OrderConfirmActivity;
import com.mibelix.xideguo.activity.OrderDetailActivity;
import com.mibelix.xideguo.activity.PaymentActivity;
import com.mibelix.xideguo.activity.PaymentResultActivity;
import com.mibelix.xideguo.bean.BillingBean;
import com.mibelix.xideguo.bean.CartBean;
import com.mibelix.xideguo.http.Api;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11-13: the cart, the order confirm screen and paying the order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowseTest.CityGeocoder.class)
public class OrderTest {
  private BackendServer server;

  @Before
  public void setUp() {
    server = Flow.server();
    Flow.login();
    // A fixed last-known fix, so the screens that read the location get the same place in every
    // test.
    Flow.locate(30.278, 120.14);
  }

  /** Puts num of a product in the cart through the app's own request. */
  private static void add(int id, int num) {
    Flow.post(Api.Companion.getCart_add(), "id", "" + id, "num", "" + num);
  }

  /** A row's view as laid out. */
  private static View row(RecyclerView list, int position) {
    // Runs pending layout first. Before layout, findViewHolderForAdapterPosition returns null for
    // that row.
    Flow.pass(20);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static void tap(RecyclerView list, int position, int id) {
    row(list, position).findViewById(id).performClick();
    // Lets the click's handlers and any redraw of the totals run before the next check.
    Flow.pass(20);
  }

  private static CartActivity cart(int rows) {
    CartActivity cart = Flow.start(CartActivity.class);
    // Waits for the cart's reply to give exactly rows rows, so later row positions are fixed.
    Flow.await(() -> ((RecyclerView) cart.findViewById(R.id.rvList)).getAdapter().getItemCount() == rows);
    return cart;
  }

  /** Puts the product in the cart, checks it and settles. */
  private static OrderConfirmActivity confirm(int id, int num) {
    add(id, num);
    CartActivity cart = cart(1);
    // Checks every row, so settling takes the whole cart, here the one product.
    Flow.click(cart, R.id.tvAll);
    Flow.click(cart, R.id.tvSettle);
    return Flow.next(cart, OrderConfirmActivity.class);
  }

  /** Opens the screen the confirm screen asks a result of, lets pick choose and hands the result back. */
  private static <T extends Activity> void pick(OrderConfirmActivity confirm, View row, Class<T> type, Consumer<T> pick) {
    row.performClick();
    // The click's intent is consumed here, so it is not read again by a later Flow.next on
    // confirm.
    Intent intent = shadowOf(confirm).getNextStartedActivity();
    T screen = Flow.start(type, intent);
    pick.accept(screen);
    // Each pick must end its screen; a screen that stays open has handed back no result.
    assertTrue(screen.isFinishing());
    // Hands the result code and data that the screen set back to confirm, as the framework would
    // on return.
    shadowOf(confirm).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    Flow.pass(20);
  }

  /** Picks the first pickup place the keyword leaves. */
  private static void place(OrderConfirmActivity confirm, String keyword) {
    pick(confirm, row(confirm.findViewById(R.id.rvList), 0), AddressActivity.class, address -> {
      RecyclerView list = address.findViewById(R.id.rvList);
      Flow.await(() -> list.getAdapter().getItemCount() == 3);
      Flow.type(address, R.id.etSearch, keyword);
      row(list, 0).performClick();
    });
  }

  private static void coupon(OrderConfirmActivity confirm, int position) {
    pick(confirm, confirm.findViewById(R.id.tvCoupon), CouponActivity.class, coupons -> {
      RecyclerView list = coupons.findViewById(R.id.rvList);
      Flow.await(() -> list.getAdapter().getItemCount() > position);
      row(list, position).performClick();
    });
  }

  private static PaymentActivity submit(OrderConfirmActivity confirm) {
    Flow.click(confirm, R.id.tvPayment);
    Flow.await(() -> shadowOf(confirm).peekNextStartedActivity() != null);
    return Flow.next(confirm, PaymentActivity.class);
  }

  @Test
  public void cartChecksCountsAndSettles() {
    // Product 3 sits in row 0: checking row 0 gives 39.90, one plus gives 79.80, and the server
    // then holds 3→2.
    add(3, 1);
    add(13, 2);
    CartActivity cart = cart(2);
    RecyclerView list = cart.findViewById(R.id.rvList);
    // Nothing is checked yet, so the total starts at zero.
    assertEquals("合计：￥0.00", Flow.text(cart, R.id.tvTotal));
    tap(list, 0, R.id.ivCart);
    assertEquals("合计：￥39.90", Flow.text(cart, R.id.tvTotal));
    tap(list, 0, R.id.ivPlus);
    Flow.await(() -> Flow.text(cart, R.id.tvTotal).equals("合计：￥79.80"));
    // A minus on row 1 takes product 13 from 2 to 1. The test waits on the server, because the
    // change goes out as a request.
    tap(list, 1, R.id.ivMinus);
    Flow.await(() -> server.cart(Flow.PHONE).equals(Map.of(3, 2, 13, 1)));
    Flow.click(cart, R.id.tvSettle);
    // Only the checked row goes to the confirm screen: one item, product 3 with its count of 2.
    List<?> items = (List<?>) Flow.next(cart, OrderConfirmActivity.class).getIntent().getSerializableExtra("list");
    assertEquals(1, items.size());
    assertEquals(2, ((CartBean) items.get(0)).getNum());
  }

  @Test
  public void cartRefusesEmptyChoicesAndDeletesTheChecked() {
    add(3, 1);
    add(13, 1);
    add(20, 1);
    CartActivity cart = cart(3);
    RecyclerView list = cart.findViewById(R.id.rvList);
    Flow.click(cart, R.id.tvSettle);
    assertEquals("你还没有选择宝贝哦！", ShadowToast.getTextOfLatestToast());
    Flow.click(cart, R.id.tvRight);
    // Deleting with nothing checked is refused with a toast and no dialog.
    assertEquals("没有选中任何商品", ShadowToast.getTextOfLatestToast());
    tap(list, 0, R.id.ivMinus);
    // A row at count 1 cannot go lower, and the count stays at 1.
    assertEquals("该宝贝不能减少了呦~", ShadowToast.getTextOfLatestToast());
    Flow.click(cart, R.id.tvAll);
    Flow.pass(20);
    assertEquals("合计：￥54.70", Flow.text(cart, R.id.tvTotal));
    tap(list, 2, R.id.ivCart);
    // Unchecking row 2 takes 8.90 off: 54.70 − 8.90 = 45.80.
    assertEquals("合计：￥45.80", Flow.text(cart, R.id.tvTotal));
    Flow.click(cart, R.id.tvRight);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Flow.await(() -> list.getAdapter().getItemCount() == 1);
    // The delete removes the two checked rows, leaving only product 20, both in the list and on
    // the server.
    assertEquals(Map.of(20, 1), server.cart(Flow.PHONE));
  }

  @Test
  public void orderConfirmTakesPlaceCouponAndRemarkThenSubmits() {
    int coupon = server.giveCoupon(Flow.PHONE, 2);
    OrderConfirmActivity confirm = confirm(3, 1);
    assertEquals("待支付：¥39.90", Flow.text(confirm, R.id.tvPaid));
    place(confirm, "解放路");
    // The place row is itself a TextView, showing the picked address.
    assertEquals("杭州市上城区解放路138号", ((TextView) row(confirm.findViewById(R.id.rvList), 0)).getText().toString());
    // Choosing a place adds a 3.00 delivery fee.
    assertEquals("￥3.00", Flow.text(confirm, R.id.tvShippingFee));
    coupon(confirm, 0);
    assertEquals("-￥5.00", Flow.text(confirm, R.id.tvCouponNumber));
    // 39.90 + 3.00 fee − 5.00 coupon = 37.90, which the server stores as pay_amount 3790 and
    // delivery_fee 300.
    assertEquals("待支付：¥37.90", Flow.text(confirm, R.id.tvPaid));
    Flow.type(confirm, R.id.etRemark, "少放冰");
    PaymentActivity pay = submit(confirm);
    Map<String, Object> order = server.orders(Flow.PHONE).get(0);
    assertEquals(List.of(3790, 300, coupon, "少放冰"), List.of(order.get("pay_amount"), order.get("delivery_fee"), order.get("coupon"), order.get("note")));
    // The payment screen gets the id of the order the server just created.
    assertEquals(order.get("id"), pay.getIntent().getIntExtra("orderId", 0));
    assertEquals(3790, ((BillingBean) pay.getIntent().getSerializableExtra("billing")).getPrice());
  }

  /** Without a place or above a coupon's threshold nothing goes; without a stored login, the login is asked for. */
  @Test
  public void orderConfirmRefusesNoPlaceAndCouponsAboveTheTotal() {
    server.giveCoupon(Flow.PHONE, 1);
    server.giveCoupon(Flow.PHONE, 3);
    OrderConfirmActivity confirm = confirm(3, 1);
    Flow.click(confirm, R.id.tvPayment);
    // With no place chosen, payment is refused with a toast.
    assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());
    coupon(confirm, 0);
    // There is no place yet, so no fee: 39.90 − 10.00 = 29.90 with the first coupon.
    assertEquals("待支付：¥29.90", Flow.text(confirm, R.id.tvPaid));
    pick(confirm, confirm.findViewById(R.id.tvCoupon), CouponActivity.class, screen -> {
      RecyclerView list = screen.findViewById(R.id.rvList);
      Flow.await(() -> list.getAdapter().getItemCount() == 2);
      View row = row(list, 1);
      // The second coupon is drawn with the coupon_bg_e background. Tapping it leaves the screen
      // open, so it cannot be chosen.
      assertEquals(R.drawable.coupon_bg_e, shadowOf(row.findViewById(R.id.vCoupon).getBackground()).getCreatedFromResId());
      row.performClick();
      assertFalse(screen.isFinishing());
      // tvNot hands back "no coupon", which puts the total back to 39.90.
      Flow.click(screen, R.id.tvNot);
    });
    assertEquals("待支付：¥39.90", Flow.text(confirm, R.id.tvPaid));
    // Removes the stored login straight from the config preferences. The next payment tap then
    // finds no login and sends the user to HomeActivity with source "payment".
    RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().remove("isLogin").commit();
    Flow.click(confirm, R.id.tvPayment);
    assertEquals("payment", Flow.opened(confirm, HomeActivity.class).getStringExtra("source"));
  }

  @Test
  public void alipayAnswersUnpaidAndTheResultLeadsBackToTheOrder() {
    OrderConfirmActivity confirm = confirm(3, 1);
    place(confirm, "");
    PaymentActivity pay = submit(confirm);
    Flow.pass(0);
    // pass(0) lets the countdown draw its first tick. It starts at thirty minutes, so the first
    // value shows 29 minutes.
    assertTrue(Flow.text(pay, R.id.tvTime).matches("剩余支付时间：29:\\d\\d"));
    Flow.click(pay, R.id.tvPay);
    Flow.await(() -> shadowOf(pay).peekNextStartedActivity() != null);
    PaymentResultActivity result = Flow.next(pay, PaymentResultActivity.class);
    assertEquals("支付失败", Flow.text(result, R.id.tvTitle));
    // The result screen shows the failure together with the order's amount.
    assertEquals("39.90元", Flow.text(result, R.id.tvPrice));
    int orderId = pay.getIntent().getIntExtra("orderId", 0);
    Flow.click(result, R.id.tvFinish);
    MainActivity main = Flow.next(result, MainActivity.class);
    // Main, started from the result screen's intent, goes on to open the order's detail with the
    // same orderId.
    Intent detail = shadowOf(main).getNextStartedActivity();
    assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals(orderId, detail.getIntExtra("orderId", 0));
    Flow.click(main, R.id.tvHome);
    Flow.pass(20);
    View home = main.findViewById(R.id.rvList);
    // The home tab's list loads the order and shows it as unpaid, with its total.
    Flow.await(() -> Flow.text(home, R.id.tvState).equals("待支付"));
    assertEquals("总计：￥39.90", Flow.text(home, R.id.tvTotal));
    result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // Back on the result screen leads to Main too, carrying the orderId, and the server keeps the
    // order as notpay.
    assertEquals(orderId, Flow.next(result, MainActivity.class).getIntent().getIntExtra("orderId", 0));
    assertEquals("notpay", server.orders(Flow.PHONE).get(0).get("status"));
  }

  @Test
  public void anOrderFreeByItsCouponIsPaidWithoutAlipay() {
    server.giveCoupon(Flow.PHONE, 1);
    OrderConfirmActivity confirm = confirm(13, 1);
    place(confirm, "");
    // With this coupon the order is expected to need no Alipay step: pay leads straight to the
    // success screen and the order status becomes wait.
    coupon(confirm, 0);
    PaymentActivity pay = submit(confirm);
    Flow.click(pay, R.id.tvPay);
    Flow.await(() -> shadowOf(pay).peekNextStartedActivity() != null);
    assertEquals("支付成功", Flow.text(Flow.next(pay, PaymentResultActivity.class), R.id.tvTitle));
    assertEquals("wait", server.orders(Flow.PHONE).get(0).get("status"));
  }

  @Test
  public void paymentTimesOutAfterThirtyMinutes() {
    OrderConfirmActivity confirm = confirm(3, 1);
    place(confirm, "");
    PaymentActivity pay = submit(confirm);
    // Lets the full thirty minutes pass on the main looper. The pay button is then disabled and
    // the cancel dialog is showing.
    Flow.pass(30 * 60 * 1000);
    assertFalse(pay.findViewById(R.id.tvPay).isEnabled());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("您的订单因超时未支付已取消，请重新下单", shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Confirming the dialog opens the order's detail; pass(0) lets that start happen before it is
    // read.
    Flow.pass(0);
    assertEquals(OrderDetailActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
  }
}
