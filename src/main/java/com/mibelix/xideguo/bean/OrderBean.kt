package com.mibelix.xideguo.bean

import java.io.Serializable

/**
 * Order record, Serializable so it can be passed whole between screens. Every property is
 * non-null, so a missing field cannot map to null; times are Long values and money fields are Int
 * amounts.
 */
data class OrderBean(
    val accept_time: Long,
    val address: String,//常规用户的地址
    val billing: BillingBean,//账户
    val cancel_time: Long,//用户取消订单时间
    val complete_time: Long,//订单完成时间
    val coupon: CouponBean,//优惠券
    val del_flag: Boolean,
    val delivery_fee: Int,//外卖配送费
    val dish: List<DishBean>,//订单内的菜品
    val has_score: Boolean,//是否已评分
    val id: Int,
    val in_time: Long,//下单时间
    val name: String,//用户姓名
    val note: String,//备注
    val order_num: String,//订单号
    val pay_amount: Int,
    val pay_time: Long,
    val phone: String,//用户手机号
    val pickup_last_time:Long,//自取订单保留期限
    val place: PlaceBean,//订单关联的校区
    val price: Int,//订单价格
    val reject_time: Long,//拒绝时间
    val reject_reason: String,//拒绝理由
    val send_time: Long,//开始配送时间
    val status: String//订单状态
) : Serializable
