package com.mibelix.xideguo.http

/**
 * Endpoint URLs, all fixed from baseUrl when the companion object first initialises.
 */
class Api {

    companion object {

        // 服务器地址: the system property api.host points the app at another server
        val pictureUrl: String = System.getProperty("api.host", "http://203.0.113.9")

        // 接口基本路径
        private var baseUrl = "$pictureUrl/api/"

        // 发送短信验证码
        var send = baseUrl + "phone/send"
        // 检测用户手机号是否已经注册
        var register = baseUrl + "user/phoneRegistered"
        // 登录
        var login = baseUrl + "user/login"
        // 微信登录
        var wx = baseUrl + "user/wx"
        // 绑定手机号
        var phone = baseUrl + "user/bindPhone"
        // 绑定微信
        var bind = baseUrl + "user/bindWx"
        // 解除绑定微信
        var unbind = baseUrl + "user/unbindWx"
        // 获取用户信息
        var my = baseUrl + "user/my"
        // 忘记密码重置
        var reset = baseUrl + "user/resetPasswordByPhone"
        // 更换手机号
        var change = baseUrl + "user/changePhone"
        // 更新用户信息
        var save = baseUrl + "user/save"
        // 退出登录
        var logout = baseUrl + "user/logout"
        // 上传图片或文件
        var upload = baseUrl + "uploadFile"

        // 获取通知公告
        var notification = baseUrl + "x_coupon/getNotification"
        // 获取轮播图
        var banner = baseUrl + "carousel/get"
        // 商品信息
        var product = baseUrl + "dish/get"

        // 新增购物车
        var cart_add = baseUrl + "cart/sync_dish"
        // 购物车信息
        var cart = baseUrl + "cart/get"
        // 同步购物车信息
        var cart_sync = baseUrl + "cart/sync"

        // 获取所有配送地址
        var address = baseUrl + "goods_place/list"
        // 获取订单信息
        var order = baseUrl + "x_order/get"
        // 生成订单信息
        var order_create = baseUrl + "x_order/createOrder"

        // 订单免支付
        var payZero = baseUrl + "x_billing/payPriceZero"
        // 支付
        var pay = baseUrl + "x_billing/pay"
        // 取消订单
        var cancel = baseUrl + "x_order/cancel"
        // 删除订单
        var delete = baseUrl + "x_order/delete"
        // 评价
        var evaluation = baseUrl + "x_score/save"
        // 优惠券
        var coupon = baseUrl + "x_coupon/get"

        // 提交问题
        var feedback = baseUrl + "feedback/save"
        // 系统设置
        var contact = baseUrl + "systemSet/get"
    }

}
