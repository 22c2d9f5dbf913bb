/*
 * Wraps one RetrofitService obtained from RetrofitHelper and exposes one method per backend call,
 * each returning the RxJava Observable that the service produces, wrapped in JsonResult for all
 * but the WeChat token call. Callers build a DataManager with a Context and, optionally, a server
 * type, then subscribe to whatever a method hands back. No method here subscribes, maps, caches or
 * changes threads. The only state is the service reference set in the constructor and read by
 * every method. Some methods pick a service overload from their arguments: an empty string, the
 * string "0", the id -1 or a type of 1 decides which request goes out, so callers mark "not set"
 * with those values rather than with null.
 */
package com.brivatra.http

import io.reactivex.Observable

import android.content.Context

import com.brivatra.entity.AfterSaleOrderModel
import com.brivatra.entity.AllEvaluationModel
import com.brivatra.entity.AreaListModel
import com.brivatra.entity.BannerModel
import com.brivatra.entity.BillFlowModel02
import com.brivatra.entity.CategoryDtoModel
import com.brivatra.entity.LoginModel
import com.brivatra.entity.LogisticsDetailsModel
import com.brivatra.entity.LogisticsListModel
import com.brivatra.entity.MessageListModel
import com.brivatra.entity.MyCollectonModel
import com.brivatra.entity.MyMembersModel
import com.brivatra.entity.MyOrderModel
import com.brivatra.entity.OrderDetailsModel
import com.brivatra.entity.ProductListModel
import com.brivatra.entity.ProxyCardListModel
import com.brivatra.entity.ProxyListModel
import com.brivatra.entity.RegionalFeaturesModel
import com.brivatra.entity.RequesReFundModel
import com.brivatra.entity.SearchForModel
import com.brivatra.entity.ShippingAddressModel
import com.brivatra.entity.ShoppingCartModel
import com.brivatra.entity.SortModel
import com.brivatra.entity.StoreDetailsModel
import com.brivatra.entity.VersionModel
import com.brivatra.entity.VipCardModedl
import com.brivatra.entity.WalletModel
import com.brivatra.entity.WeiXinModel
import com.brivatra.entity.WeiXinModel2
import com.brivatra.entity.WithdrawalsRecordModel

import java.util.ArrayList
import java.util.Objects

class DataManager {

    /**
     * Assigned by either constructor and never reassigned afterwards. Each method dereferences it
     * with !!, so a null from the helper would only show up as a NullPointerException on the first
     * call, not at construction.
     */
    private var mRetrofitService: RetrofitService? = null

    constructor(context: Context) {
        // Passes the application context, not the caller's, so the helper never receives a
        // short-lived context such as an Activity. The server type is fixed at 0, the same as
        // calling the second constructor with 0.
        mRetrofitService = RetrofitHelper.getInstance(context.applicationContext,0).server
    }

    constructor(context: Context, ServerType:Int) {
        // ServerType goes straight to RetrofitHelper.getInstance and is not kept; which service
        // this instance talks to is settled here and cannot change later.
        mRetrofitService = RetrofitHelper.getInstance(context.applicationContext,ServerType).server
    }

    //获取微信 token
    fun getWiXin_AccessToken(appid: String,code: String,secret: String,grant_type: String ): Observable<WeiXinModel2> {
        // The result is not wrapped in JsonResult, so callers read the WeiXinModel2 fields
        // directly instead of unwrapping a result.
        return mRetrofitService!!.getWiXin_AccessToken(appid,code,secret,grant_type)
    }

    //获取所有地址
    fun getAreaList(parentId:Int): Observable<JsonResult<java.util.ArrayList<AreaListModel>>> {
        return mRetrofitService!!.getAreaList(parentId)
    }

    //获取 token
    fun getToken(): Observable<JsonResult<String>> {
        return mRetrofitService!!.getToken()
    }

    //获取物流公司
    fun getGetOrder_LogisticsList(): Observable<JsonResult<MutableList<LogisticsListModel>>>{
        return mRetrofitService!!.getGetOrder_LogisticsList()
    }

    //获取用户信息
    fun getGetUserInfo(): Observable<JsonResult<LoginModel>> {
        return mRetrofitService!!.getGetUserInfo()
    }

    //编辑头像或者昵称
    fun getUser_EditUserInfo(headImgUrl:String,nickname:String): Observable<JsonResult<Objects>> {
        // An exact empty headImgUrl selects the nickname-only service overload, so no avatar field
        // is sent. For example ("", "Tom") sends only the nickname, while ("a.png", "Tom") sends
        // both; a string of spaces is not empty and also takes the two-argument call.
        return if(headImgUrl==""){
            mRetrofitService!!.getUser_EditUserInfo(nickname)
        }else{
            mRetrofitService!!.getUser_EditUserInfo(headImgUrl,nickname)
        }
    }

    //编辑归属地
    fun getUser_EditUserInfo(provinceCode: String,provinceName: String,cityCode: String,cityName: String,countryCode: String,countryName: String ): Observable<JsonResult<Objects>> {
        return mRetrofitService!!.getUser_EditUserInfo(provinceCode,provinceName,cityCode,cityName,countryCode,countryName)
    }

    //获取订单列表
    fun getOrderPageList(orderType:Int,type:String,pageNo:Int): Observable<JsonResult<MyOrderModel>> {
        return mRetrofitService!!.getOrderPageList(orderType,type,pageNo)
    }

    //获取订单详情
    fun getOrderInfo(orderId:Int): Observable<JsonResult<OrderDetailsModel>> {
        return mRetrofitService!!.getOrderInfo(orderId)
    }

    //取消订单
    fun getOrder_Cancel(orderId:Int): Observable<JsonResult<Objects>> {
        return mRetrofitService!!.getOrder_Cancel(orderId)
    }

    //确认收货
    fun getOrder_ConfirmReceipt(orderId:Int,payPwd:String): Observable<JsonResult<Objects>> {
        // The pay password travels with the order id in the same request.
        return mRetrofitService!!.getOrder_ConfirmReceipt(orderId,payPwd)
    }

    //订单退款、申请退货列表
    fun getOrderRefundPageList(pageNo:Int,status:Int): Observable<JsonResult<AfterSaleOrderModel>>{
        return mRetrofitService!!.getOrderRefundPageList(pageNo,status)
    }

    //加载退款原因
    fun getGetOrder_RefundReasonList(): Observable<JsonResult<MutableList<RequesReFundModel>>>{
        return mRetrofitService!!.getGetOrder_RefundReasonList()
    }

    //订单申请退款
    fun getOrder_RefundApply(orderDetailId:Int,pics: String,refundType:Int,reasonId:Int,reason:String):Observable<JsonResult<Objects>>{
        return mRetrofitService!!.getOrder_RefundApply(orderDetailId,pics,refundType,reasonId,reason)
    }

    //申请退货
    fun getOrder_RefundApply(orderDetailId:Int,pics: String,refundType:Int,reasonId:Int,reason:String,logisticsCode:String,logisticsName:String,logisticsNum:String):Observable<JsonResult<Objects>>{
        // This overload adds logistics code, name and number to the five refund fields. It reaches
        // a separate eight-argument service overload, so the refund-only version above sends no
        // logistics fields at all.
        return mRetrofitService!!.getOrder_RefundApply(orderDetailId,pics,refundType,reasonId,reason,logisticsCode,logisticsName,logisticsNum)
    }

    //取消退款申请
    fun getOrder_CanceRefund(orderRdetailId:Int):Observable<JsonResult<Objects>>{
        return mRetrofitService!!.getOrder_CanceRefund(orderRdetailId)
    }

    //获取验证码  phone-号码  type 类型
    fun getSms_Invalid(phone: String,type: String) : Observable<JsonResult<Objects>> {
        // Forwards to the service's getSms_Send; trace the request under that name, not
        // getSms_Invalid.
        return mRetrofitService!!.getSms_Send(phone,type)
    }

    //用户注册
    fun getUser_Login(deviceId:String,deviceType:String,password:String,userName:String,smsCode:String) : Observable<JsonResult<LoginModel>> {
        // Arguments reach the service in the order deviceId, password, userName, deviceType,
        // smsCode, which differs from this method's parameter order. When changing either
        // signature, keep each position aligned with the service declaration.
        return mRetrofitService!!.getUser_Login(deviceId,password,userName,deviceType,smsCode);
    }

    //注销
    fun getGetAuth_Logout():Observable<JsonResult<Objects>>{
        return mRetrofitService!!.getGetAuth_Logout()
    }

    //重置账号
    fun getAuth_Forgot(password:String,phone: String,smsCode:String):Observable<JsonResult<Objects>>{
        return mRetrofitService!!.getAuth_Forgot(password,phone,smsCode)
    }

    //设置交易密码
    fun getUser_Forgot(loginPsw:String,payPsw: String,smsCode:String):Observable<JsonResult<Objects>>{
        return mRetrofitService!!.getUser_Forgot(loginPsw,payPsw,smsCode)
    }

    //设置登录密码
    fun getUser_SetPassword(loginPsw:String,payPsw: String,smsCode:String):Observable<JsonResult<Objects>>{
        return if (loginPsw==""){
            // An empty loginPsw routes payPsw to getUser_SetPassword2. Any other value sends
            // loginPsw to getUser_SetPassword and payPsw is not sent. So ("", "123456", code) uses
            // the second endpoint, while ("abc", "123456", code) drops "123456".
            mRetrofitService!!.getUser_SetPassword2(payPsw,smsCode)
        }else{
            mRetrofitService!!.getUser_SetPassword(loginPsw,smsCode)
        }
    }

    //修改密码
    fun getUser_ModifyPassword(newLoginPsw:String,oldLoginPsw: String,newPayPsw:String,oldPayPsw:String):Observable<JsonResult<Objects>>{
        return if (newLoginPsw==""){
            // Same empty-string switch. When newLoginPsw is "", only the pay-password pair goes
            // out through getUser_ModifyPassword2 and oldLoginPsw is ignored. Otherwise only the
            // login pair goes out and both pay-password values are ignored.
            mRetrofitService!!.getUser_ModifyPassword2(newPayPsw,oldPayPsw)
        }else{
            mRetrofitService!!.getUser_ModifyPassword(newLoginPsw,oldLoginPsw)
        }
    }

    //添加收货地址
    fun getUser_AddAddress(isDefault: Int, receiverAddress: String,receiverName: String,receiverPhone: String,provinceCode:String,provinceName:String,cityCode:String,cityName:String,countryCode:String,countryName:String): Observable<JsonResult<Objects>> {
        return mRetrofitService!!.getUser_AddAddress(isDefault,receiverAddress,receiverName,receiverPhone,provinceCode,provinceName,cityCode,cityName,countryCode,countryName)
    }

    //设置默认地址
    fun getUser_EditAddress(addressId: Int,isDefault: Int,status:Int,receiverAddress: String,receiverName: String,receiverPhone: String,provinceCode:String,provinceName:String,cityCode:String,cityName:String,countryCode:String,countryName:String): Observable<JsonResult<Objects>> {
        // receiverPhone is forwarded before receiverName, the reverse of this method's parameter
        // order; every other argument keeps its position. The service declaration decides what
        // each position means.
        return mRetrofitService!!.getUser_EditAddress(addressId,isDefault,status,receiverAddress,receiverPhone,receiverName,provinceCode,provinceName,cityCode,cityName,countryCode,countryName)
    }

    //获取默认地址
    fun getGetUser_DefaultAddress(): Observable<JsonResult<ShippingAddressModel.RecordsBean>> {
        return mRetrofitService!!.getGetUser_DefaultAddress()
    }

    //用户地址列表
    fun getUser_AddressList(pageNo:Int,pageSize:Int) : Observable<JsonResult<ShippingAddressModel>>{
        return mRetrofitService!!.getUser_AddressList(pageNo,pageSize)
    }

    //获取头像
    fun getUser_GetHeadImg(phone: String): Observable<JsonResult<String>> {
        // Delegates to getAuth_GetHeadImg on the service rather than to a getUser_ method.
        return mRetrofitService!!.getAuth_GetHeadImg(phone)
    }

    //提现申请
    fun getUser_Withdraw(amount: Int, withdrawType: Int, payPwd: String): Observable<JsonResult<Objects>> {
        return mRetrofitService!!.getUser_Withdraw(amount,withdrawType,payPwd)
    }

    //提现记录
    fun getUser_WithdrawList(pageNo: Int, pageSize: Int): Observable<JsonResult<WithdrawalsRecordModel>> {
        return mRetrofitService!!.getUser_WithdrawList(pageNo,pageSize)
    }

    //获取收藏列表
    fun getGoods_Collects(pageSize: Int, pageNo: Int,type:Int): Observable<JsonResult<MyCollectonModel>> {
        // Takes pageSize before pageNo, the reverse of getGoods_CartList and getUser_WithdrawList.
        // Swapping them still compiles but asks for the wrong page.
        return mRetrofitService!!.getGoods_Collects(pageSize,pageNo,type)
    }

    //删除收藏
    fun getGoods_DelCollect(collectId:Int):Observable<JsonResult<Objects>>{
        return mRetrofitService!!.getGoods_DelCollect(collectId)
    }

    //获取购物车列表
    fun getGoods_CartList(pageNo: Int, pageSize: Int,status:Int): Observable<JsonResult<ShoppingCartModel>> {
        return mRetrofitService!!.getGoods_CartList(pageNo,pageSize,status)
    }

    //加入购物车
    fun getGoods_JoinCart(productId: Int,number: Int): Observable<JsonResult<Objects>> {
        return mRetrofitService!!.getGoods_JoinCart(productId,number)
    }

    //修改购物车
    fun getGoods_UpdateCart(cartId: Int,number: Int): Observable<JsonResult<Objects>> {
        return mRetrofitService!!.getGoods_UpdateCart(cartId,number)
    }

    //删除购物车
    fun getGoods_RemoveCart(cartIds: String): Observable<JsonResult<Objects>> {
        // cartIds is a single string forwarded unchanged, so any joining of several ids must
        // happen before this call.
        return mRetrofitService!!.getGoods_RemoveCart(cartIds)
    }

    //添加收藏
    fun getGoods_Collect(productIds:String): Observable<JsonResult<Objects>>{
        return mRetrofitService!!.getGoods_Collect(productIds)
    }

    //创建订单
    fun getOrder_CreateOrder(addressId: Int,json: String,platForm:Int): Observable<JsonResult<String>> {
        // The order body arrives as a ready-made json string, and the reply is a plain string
        // inside JsonResult rather than a model.
        return mRetrofitService!!.getOrder_CreateOrder(addressId,json,platForm)
    }

    //支付宝、微信授权
    fun getUser_Oauth(tokenVal: String, type: String,openid:String): Observable<JsonResult<Objects>> {
        return mRetrofitService!!.getUser_Oauth(tokenVal,type,openid)
    }

    //解绑
    fun getUser_Oauth(tokenVal: String, type: String): Observable<JsonResult<Objects>> {
        // Same name as the three-argument version but without openid, so it reaches the service's
        // two-argument overload; the existing comment labels this one as unbinding.
        return mRetrofitService!!.getUser_Oauth(tokenVal,type)
    }

    //微信支付
    fun getPay_PayOrderWX(channel: String, orderIds: String): Observable<JsonResult<WeiXinModel>> {
        // The WX payment reply is a WeiXinModel, while the ZFB call below returns a plain string,
        // so the two payment results are handled differently.
        return mRetrofitService!!.getPay_PayOrderWX(channel, orderIds)
    }

    //获取支付宝授权 info
    fun getGetUser_AlioauthInfoStr(): Observable<JsonResult<String>> {
        return mRetrofitService!!.getGetUser_AlioauthInfoStr()
    }

    //支付宝支付
    fun getPay_PayOrderZFB(channel: String, orderIds: String): Observable<JsonResult<String>> {
        return mRetrofitService!!.getPay_PayOrderZFB(channel, orderIds)
    }

    //余额支付
    fun getPay_PayOrder(channel: String, orderIds: String, payPwd: String): Observable<JsonResult<String>> {
        return if(payPwd==""){
            // An empty payPwd uses the two-argument overload and sends no password field. Any
            // other value, including whitespace, is sent with the order ids.
            mRetrofitService!!.getPay_PayOrder(channel,orderIds)
        }else{
            mRetrofitService!!.getPay_PayOrder(channel, orderIds,payPwd)
        }
    }

    //评论商品
    fun getGoods_Assess(content: String, orderId: Int, productId: Int, score: Int, pics: String): Observable<JsonResult<Objects>> {
        return mRetrofitService!!.getGoods_Assess(content,orderId,productId,score,pics)
    }

    //获取商品评论
    fun getCommentsByProductId(id: Int, p: Int, size: Int, type: String): Observable<JsonResult<AllEvaluationModel>>{
        return mRetrofitService!!.getCommentsByProductId(id,p,size,type)
    }

    //获取商品分类列表
    fun getGoods_CategoryList(id:Int,type:Int) : Observable<JsonResult<java.util.ArrayList<SortModel>>> {
        // id -1 asks for the top level through the argument-less service call, and type is
        // ignored. Otherwise type 1 sends both id and type, and any other type sends only id. For
        // example (-1, 1) calls getGetGoods_CategoryList(), (5, 1) calls getGoods_CategoryList(5,
        // 1) and (5, 2) calls getGoods_CategoryList(5).
        return if(id==-1){
            mRetrofitService!!.getGetGoods_CategoryList()
        }else{
            if(type==1){
                mRetrofitService!!.getGoods_CategoryList(id,type)
            }else {
                mRetrofitService!!.getGoods_CategoryList(id)
            }
        }
    }

    //获取分类商品
    fun getGoods_ListFL(pageSize: Int, pageNo: Int, categoryId: Int) : Observable<JsonResult<ProductListModel>>{
        // pageSize comes before pageNo here, unlike the getGoods_List overloads, and is forwarded
        // in that same order.
        return mRetrofitService!!.getGoods_ListFL(pageSize,pageNo,categoryId)
    }

    //获取商品列表
    fun getGoods_List(pageNo: Int, pageSize: Int, categoryId: Int) : Observable<JsonResult<ProductListModel>>{
        return mRetrofitService!!.getGoods_List(pageNo, pageSize,categoryId)
    }

    //获取商品列表
    fun getGoods_List(pageNo: Int, pageSize: Int, categoryId: Int, name:String, sortType: Int) : Observable<JsonResult<ProductListModel>>{
        return mRetrofitService!!.getGoods_List(pageNo, pageSize,categoryId,name,sortType)
    }

    //获取商品列表
    fun getGoods_ListQT(pageNo: Int, pageSize: Int, categoryId: Int, name:String, sortType: Int) : Observable<JsonResult<ProductListModel>>{
        return mRetrofitService!!.getGoods_ListQT(pageNo, pageSize,categoryId,name,sortType)
    }

    //获取商品列表
    fun getGoods_List(pageNo: Int, pageSize: Int, categoryId: Int, name:String, sortType: Int,timeType: Int) : Observable<JsonResult<ProductListModel>>{
        // This overload and the regional one below both take six arguments and differ only in the
        // types of the last three: String, Int, Int here against three Strings there. Passing
        // region codes as strings therefore selects the regional query.
        return mRetrofitService!!.getGoods_List(pageNo, pageSize,categoryId,name,sortType,timeType)
    }

    //按地区获取商品列表，"0" 表示不限该级地区
    fun getGoods_List(pageNo: Int, pageSize: Int, categoryId: Int, provinceCode:String, cityCode: String, countryCode: String) : Observable<JsonResult<ProductListModel>>{
        // The string "0" marks an unused region level. A cityCode of "0" sends only the province
        // and ignores countryCode even when it is set. Otherwise a countryCode of "0" sends
        // province and city, and anything else sends all three. For example ("44","0","4401")
        // sends only "44", and ("44","4401","0") sends "44" and "4401". provinceCode is always
        // forwarded, even when it is "0".
        return if(cityCode=="0"){
            mRetrofitService!!.getGoods_List(pageNo, pageSize,categoryId,provinceCode)
        }else{
            if(countryCode=="0"){
                mRetrofitService!!.getGoods_List(pageNo, pageSize,categoryId,provinceCode,cityCode)
            }else{
                mRetrofitService!!.getGoods_List(pageNo, pageSize,categoryId,provinceCode,cityCode,countryCode)
            }
        }
    }

    //搜索商品
    fun getGoods_List(pageNo: Int, pageSize: Int, name:String) : Observable<JsonResult<ProductListModel>>{
        // Searches by name alone with no category, through the three-argument service overload;
        // its String third parameter keeps it apart from the Int-category listing above.
        return mRetrofitService!!.getGoods_List(pageNo, pageSize,name)
    }

    //获取商品列表
    fun getGoods_ListDP(pageNo: Int, pageSize: Int, categoryId: Int) : Observable<JsonResult<ProductListModel>>{
        return mRetrofitService!!.getGoods_ListDP(pageNo, pageSize,categoryId)
    }

    //获取商品详情
    fun getGoods_InfoById(productId:Int) : Observable<JsonResult<ProductListModel.RecordsBean>>{
        return mRetrofitService!!.getGoods_InfoById(productId)
    }

    //获取店铺详情
    fun getGoods_ShopInfo(shopId: Int): Observable<JsonResult<StoreDetailsModel>> {
        return mRetrofitService!!.getGoods_ShopInfo(shopId)
    }


    //获取 banner
    fun getGetBanner_List(): Observable<JsonResult<java.util.ArrayList<BannerModel>>> {
        return mRetrofitService!!.getGetBanner_List()
    }

    //获取消息列表
    fun getMsg_List(pageSize: Int, pageNo: Int): Observable<JsonResult<MessageListModel>> {
        // pageSize again precedes pageNo, matching the service call's order.
        return mRetrofitService!!.getMsg_List(pageSize,pageNo)
    }

    //删除消息
    fun getMsg_DelMsgById( id: Int): Observable<JsonResult<Objects>> {
        return mRetrofitService!!.getMsg_DelMsgById(id)
    }

    //获取最近搜索
    fun getGetSearch_Late(): Observable<JsonResult<java.util.ArrayList<SearchForModel>>> {
        return mRetrofitService!!.getGetSearch_Late()
    }

    //清空最近搜索
    fun getGetSearch_Clear(): Observable<JsonResult<java.util.ArrayList<Objects>>> {
        return mRetrofitService!!.getGetSearch_Clear()
    }

    //获取物流
    fun getOrder_QueryLoginstics(orderId:Int): Observable<JsonResult<LogisticsDetailsModel>>{
    return mRetrofitService!!.getOrder_QueryLoginstics(orderId)
    }

    //获取新版本
    fun getNewVersion(versionCode: Int): Observable<JsonResult<VersionModel>> {
        // The installed versionCode is sent as is. Whether the returned VersionModel is newer is
        // decided by the server and the caller, not here.
        return mRetrofitService!!.getNewVersion(versionCode)
    }

    //获取钱包的信息
    fun getGetUser_Wallet() : Observable<JsonResult<WalletModel>>{
        return mRetrofitService!!.getGetUser_Wallet()
    }

    //获取资金流水
    fun getUser_BillpageList(billType:String, pageNo: Int,pageSize: Int): Observable<JsonResult<BillFlowModel02>> {
        // billType is forwarded as a String, while most filters in this class are Int.
        return mRetrofitService!!.getUser_BillpageList(billType,pageNo,pageSize)
    }

    //获取好友分享提现配置
    fun getGetUser_Param(): Observable<JsonResult<WalletModel>> {
        // Returns the same WalletModel type as getGetUser_Wallet, so one model class serves both
        // the wallet call and this configuration call.
        return mRetrofitService!!.getGetUser_Param()
    }

    //我的粉丝
    fun getUser_LowerLevelList(pageNo: Int,pageSize: Int): Observable<JsonResult<MyMembersModel>>{
        return mRetrofitService!!.getUser_LowerLevelList(pageNo,pageSize)
    }

    //获取钱包页的 分类
    fun getGetCategoryWallet(): Observable<JsonResult<java.util.ArrayList<CategoryDtoModel>>>{
        return mRetrofitService!!.getGetCategoryWallet()
    }

    //根据父分类id获取分类列表
    fun getCategoryListByParentId(parentId: Int): Observable<JsonResult<java.util.ArrayList<CategoryDtoModel>>> {
        return mRetrofitService!!.getCategoryListByParentId(parentId)
    }

    //获取所有地址
    fun getGetAreaList():Observable<JsonResult<ArrayList<AreaListModel>>>{
        // Unlike getAreaList, which asks for the children of one parentId, this requests the area
        // data with no parameter at all.
        return mRetrofitService!!.getGetAreaList()
    }

    // 获取所有代理卡类型
    fun getGetProxyCardList():Observable<JsonResult<ArrayList<ProxyCardListModel>>>{
        return mRetrofitService!!.getGetProxyCardList()
    }

    //已开通代理城市
    fun getGetProxyList():Observable<JsonResult<ArrayList<ProxyListModel>>>{
        return mRetrofitService!!.getGetProxyList()
    }

    //获取某个代理地区信息
    fun getProxyAreaList(id:Int):Observable<JsonResult<ArrayList<ProxyListModel>>>{
        return mRetrofitService!!.getProxyAreaList(id)
    }

    //购买代理卡微信
    fun getPay_BuyProxyWX(channel: String, proxyCardId:Int, provinceCode: String, cityCode: String, countryCode: String): Observable<JsonResult<WeiXinModel>> {
        // Takes the same arguments as the ZFB proxy purchase below, but yields a WeiXinModel where
        // that one yields a String.
        return mRetrofitService!!.getPay_BuyProxyWX(channel, proxyCardId, provinceCode, cityCode, countryCode)
    }

    //购买代理支付宝
    fun getPay_BuyProxyZFB(channel: String, proxyCardId:Int, provinceCode: String, cityCode: String, countryCode: String): Observable<JsonResult<String>> {
        return mRetrofitService!!.getPay_BuyProxyZFB(channel, proxyCardId, provinceCode, cityCode, countryCode)
    }


    //获取会员卡数据
    fun getGetVipCardList(): Observable<JsonResult<ArrayList<VipCardModedl>>> {
        return mRetrofitService!!.getGetVipCardList()
    }

    //购买会员卡微信
    fun getPay_BuyVipWX(channel: String, vipCardId:Int): Observable<JsonResult<WeiXinModel>> {
        // The vip purchase pair mirrors the proxy pair: the WX call returns a WeiXinModel and the
        // ZFB call returns a String for the same channel and vipCardId.
        return mRetrofitService!!.getPay_BuyVipWX(channel, vipCardId)
    }

    //购买会员卡支付宝
    fun getPay_BuyVipZFB(channel: String, vipCardId:Int): Observable<JsonResult<String>> {
        return mRetrofitService!!.getPay_BuyVipZFB(channel, vipCardId)
    }

    //获取地域特色
    fun getGetDYAreaList(): Observable<JsonResult<ArrayList<RegionalFeaturesModel>>> {
        // Takes no region or paging arguments; the whole list comes back in one ArrayList.
        return mRetrofitService!!.getGetDYAreaList()
    }

}
