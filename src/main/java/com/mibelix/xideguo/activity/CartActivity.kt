package com.mibelix.xideguo.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mibelix.xideguo.R
import com.mibelix.xideguo.base.BaseActivity
import com.mibelix.xideguo.base.CallbackListener
import com.mibelix.xideguo.base.CommonAdapter
import com.mibelix.xideguo.base.ImageLoadUtil
import com.mibelix.xideguo.base.ViewHolder
import com.mibelix.xideguo.bean.CartBean
import com.mibelix.xideguo.bean.CartSyncBean
import com.mibelix.xideguo.http.Api
import com.mibelix.xideguo.http.PostOkHttp
import kotlinx.android.synthetic.main.activity_cart.*

class CartActivity : BaseActivity() {

    // cartList is the list the adapter was built on, so it is cleared and refilled in place by
    // setData and never replaced. The checkbox, quantity and delete handlers all read or change
    // its items directly.
    private val cartList = ArrayList<CartBean>()
    private var adapter: CommonAdapter<CartBean>? = null
    // Records whether every item is checked. Each row bind recomputes it, and the select-all label
    // flips it and then copies the new value into every item.
    private var isAll = false

    override fun getLayout(): Int {
        return R.layout.activity_cart
    }

    override fun loadData() {
        // Views and listeners are set up before the first fetch, so the adapter already exists
        // when setData's callback calls notifyDataSetChanged.
        initView()
        setData()
    }

    private fun initView() {
        tvTitle.text = "购物车"
        tvRight.text = "删除"
        tvRight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // One pass splits cartList into two parts. The indexes of checked items are used
                // only for the empty check, and the unchecked items are collected to be sent. For
                // example, three items with only the middle one checked give checkedIndexes [1]
                // and a keepList holding the first and third.
                val checkedIndexes = ArrayList<Int>()
                //未选中的菜，删除时同步保留
                val keepList = ArrayList<CartBean>()

                cartList.forEachIndexed { index, cartBean ->
                    if (cartBean.isCheck) {
                        checkedIndexes.add(index)
                    } else {
                        keepList.add(cartBean)
                    }
                }
                if (checkedIndexes.isEmpty()) {
                    showToast("没有选中任何商品")
                    return
                }
                // The request is sent only from the dialog's click listener, so nothing changes on
                // the server until the dialog is answered.
                showDialog("提示", "确定将选中的商品从购物车中删除吗?", true,
                    true, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // Deletion is a sync, not a per-item delete: the request carries the
                            // unchecked items (keepList), so the server cart is replaced by what
                            // stays, and an empty list clears it.
                            delete(keepList)
                        }
                    })
            }
        })
        rvList.layoutManager = LinearLayoutManager(this)
        // Each bind fills its own row and also recomputes the footer (select-all icon and total)
        // from the whole list. Any notifyDataSetChanged therefore refreshes the footer along with
        // the rows.
        adapter = object : CommonAdapter<CartBean>(this, R.layout.item_cart, cartList) {
            override fun convert(holder: ViewHolder, t: CartBean, position: Int) {
                val itemView = holder.itemView

                itemView.findViewById<ImageView>(R.id.ivCart).setImageDrawable(
                    ContextCompat.getDrawable(
                        this@CartActivity, if (t.isCheck)
                            R.drawable.check_c else R.drawable.check_n
                    )
                )
                itemView.findViewById<ImageView>(R.id.ivCart).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The click flips the flag on the list item itself. The refresh is posted
                        // to rvList, so it runs later from the view's message queue instead of
                        // inside the click.
                        cartList[position].isCheck=!cartList[position].isCheck
                        rvList.post(object : Runnable {
                            override fun run() {
                                notifyDataSetChanged()
                            }
                        })
                    }
                })

                // When ref.photo is non-empty, the image is loaded from Api.pictureUrl plus
                // ref.small_pic. Otherwise the launcher icon is shown.
                if (t.ref.photo.isNotEmpty()) {
                    ImageLoadUtil.display(itemView.context, Api.pictureUrl + t.ref.small_pic, itemView.findViewById(R.id.ivProduct))
                } else {
                    ImageLoadUtil.display(itemView.context, R.drawable.ic_launcher, itemView.findViewById(R.id.ivProduct))
                }
                itemView.findViewById<TextView>(R.id.tvName).text = t.name
                // Prices are stored in hundredths, so a price of 1250 shows as ￥12.50元.
                itemView.findViewById<TextView>(R.id.tvPrice).text = String.format("￥%.2f元", t.price / 100.0f)
                itemView.findViewById<TextView>(R.id.tvNum).text = t.num.toString()
                itemView.findViewById<ImageView>(R.id.ivMinus).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The minus button cannot take a quantity below 1. Removing an item is
                        // done through the delete action instead.
                        if (t.num == 1) {
                            showToast("该宝贝不能减少了呦~")
                            return
                        }
                        // Type 0 asks for a decrement and any other type asks for an increment.
                        // The shown count changes only after the server replies.
                        sync(0, t.id, position)
                    }
                })
                itemView.findViewById<ImageView>(R.id.ivPlus).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        sync(1, t.id, position)
                    }
                })
                // isAll ends true only if the loop finishes without finding an unchecked item. An
                // empty list leaves it false because the loop body never runs. With one checked
                // and one unchecked item, it breaks at the second item with false.
                isAll = false
                for (cart in cartList) {
                    if (!cart.isCheck) {
                        isAll = false
                        break
                    }
                    isAll = true
                }
                findViewById<TextView>(R.id.tvAll).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
                        this@CartActivity, if (!isAll) R.drawable.check_n else R.drawable.check_c),null, null, null)
                // total adds price times num for checked items, in hundredths. Checked items
                // 1250×2 and 300×1 give 2800, which shows as 合计：￥28.00.
                var total = 0
                cartList.forEach {
                    if (it.isCheck) {
                        total += it.price * it.num
                    }
                }
                findViewById<TextView>(R.id.tvTotal).text = String.format("合计：￥%.2f", total / 100.0f)
            }
        }
        rvList.adapter = adapter
        tvAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Flipping isAll and copying it into every item makes this a toggle. Pressing it
                // when all items are checked clears them all.
                isAll = !isAll
                cartList.forEach { it.isCheck = isAll }
                rvList.post(object : Runnable {
                    override fun run() {
                        adapter?.notifyDataSetChanged()
                    }
                })
                // The label icon is updated right away. The posted refresh sets it again from the
                // items whenever a row is bound.
                tvAll.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(
                            this@CartActivity, if (isAll) R.drawable.check_c else R.drawable.check_n),
                        null, null, null)
            }
        })
        tvSettle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //已经选中的菜
                val checkedList = ArrayList<CartBean>()
                cartList.forEach { cartBean ->
                    if (cartBean.isCheck) {
                        checkedList.add(cartBean)
                    }
                }
                if (checkedList.isEmpty()) {
                    showToast("你还没有选择宝贝哦！")
                    return
                }
                // Only the checked items are passed on, as a serializable ArrayList under the key
                // "list".
                val bundle = Bundle()
                bundle.putSerializable("list",checkedList)
                startActivity(OrderConfirmActivity::class.java,false,bundle )

            }
        })
    }

    // The cart is fetched and parsed by Gson as a List<CartBean>, and that list replaces
    // cartList's contents. The empty view is shown when no items come back. The same method
    // reloads the cart after a delete.
    private fun setData() {
        val map = HashMap<String, String>()
        map["add_"] = "ref.photo"
        PostOkHttp(this@CartActivity, Api.cart, map)
                .post(object : CallbackListener {
                    override fun onSuccess(data: String) {
                        cartList.clear()
                        cartList.addAll(Gson().fromJson(data, object : TypeToken<List<CartBean>>() {}.type))
                        iEmpty.visibility = if (cartList.isEmpty()) View.VISIBLE else View.GONE
                        adapter?.notifyDataSetChanged()
                    }
                })
    }

    private fun sync(type: Int, id: Int, position: Int) {

        val map = HashMap<String, String>()
        // The server gets the item id and a change of "-1" or "1", not the new total.
        map["id"] = id.toString()
        map["num"] = if (type == 0) "-1" else "1"
        PostOkHttp(this@CartActivity, Api.cart_add, map)
                .post(object : CallbackListener {
                    override fun onSuccess(data: String) {
                        if (type == 0) {
                            // The same change is applied to the item at the bound position, so the
                            // shown count follows what was sent.
                            cartList[position].num = cartList[position].num - 1
                        } else {
                            cartList[position].num = cartList[position].num + 1
                        }
                        adapter?.notifyDataSetChanged()
                    }
                })
    }

    private fun delete(keepList: ArrayList<CartBean>) {

        // deleteList holds the kept items, not the removed ones. Each item is turned into its own
        // JSON string from CartSyncBean(id, num), and then the list of strings is serialized
        // again. As a result, "dish" carries a JSON array whose elements are quoted JSON texts.
        val deleteList = ArrayList<String>()
        keepList.forEach {
            deleteList.add(Gson().toJson(CartSyncBean(it.id, it.num)))
        }
        val map = HashMap<String, String>()
        map["dish"] = Gson().toJson(deleteList)
        PostOkHttp(this@CartActivity, Api.cart_sync, map)
                .post(object : CallbackListener {
                    override fun onSuccess(data: String) {
                        // Rows are not removed locally. Instead the whole list is fetched again,
                        // so the screen shows the server's cart after the sync.
                        setData()
                    }
                })
    }
}
