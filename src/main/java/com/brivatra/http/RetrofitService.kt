/*
 * Declares the shopping backend's HTTP API (area, goods, cart, order, payment, message and user
 * endpoints) as a Retrofit service interface. A Retrofit instance turns each annotated method into
 * a request, and calling the method returns a cold RxJava Observable. That Observable sends the
 * request only when it is subscribed and emits the decoded response. GET methods put their
 * arguments in the URL query string, while POST methods marked @FormUrlEncoded send them as form
 * fields in the request body. Paths are relative, so they resolve against the base URL the
 * Retrofit instance was built with; the companion object holds the two base URLs used here.
 */
package com.brivatra.http

import io.reactivex.Observable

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

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every member is an abstract request description, so the interface is only usable through
 * Retrofit.create. That Retrofit instance needs an RxJava call adapter to return Observable and a
 * converter able to build JsonResult and the entity classes. Several paths are bound by more than
 * one method. Some differ only in which query or form fields they send, because Retrofit sends
 * exactly the parameters a method declares. Others send the same fields but declare different
 * result types, so the body is decoded by whichever method the caller picks: banner/areaList as
 * AreaListModel or RegionalFeaturesModel lists, and buyProxy, buyVip and payOrder as WeiXinModel
 * or String.
 */
interface RetrofitService {

    /**
     * 获取地区列表
     */
    @GET("api/v1/area/listByLevel")
    fun getAreaList(@Query("level") level:Int): Observable<JsonResult<ArrayList<AreaListModel>>>

    /**
     * 修改密码
     */

    @FormUrlEncoded
    @POST("api/v1/auth/forgot")
    fun getAuth_Forgot(@Field("password") password: String,
                       @Field("phone") phone: String,
                       @Field("smsCode") smsCode: String): Observable<JsonResult<Objects>>

    /**
     * 根据手机号码获取头像信息
     * phone string false ""
     */

    @GET("api/v1/auth/getHeadImg")
    fun getAuth_GetHeadImg(@Query("phone") phone: String): Observable<JsonResult<String>>

    /**
     * 获取分类信息
     */
    @GET("api/v1/banner/categoryListByParentId")
    fun getCategoryListByParentId(@Query("parentId") id: Int): Observable<JsonResult<ArrayList<CategoryDtoModel>>>

    /**
     * 获取某商品所有评价列表
     */
    @GET("api/v1/goods/getCommentsByProductId")
    fun getCommentsByProductId(@Query("limit") limit: Int,
                            @Query("pages") pages: Int,
                            @Query("productId") productId: Int,
                            @Query("type") type: String): Observable<JsonResult<AllEvaluationModel>>

    /**
     * 获取首页区域信息
     */
    @GET("api/v1/banner/areaList")
    fun getGetAreaList(): Observable<JsonResult<ArrayList<AreaListModel>>>

    /**
     * 退出登录
     */
    @GET("api/v1/auth/logout")
    fun getGetAuth_Logout(): Observable<JsonResult<Objects>>

    /**
     * 获取首页轮播广告
     */
    @GET("api/v1/banner/list")
    fun getGetBanner_List(): Observable<JsonResult<ArrayList<BannerModel>>>

    /**
     * 获取钱包赚钱首页分类列表
     */
    @GET("api/v1/banner/categoryList")
    fun getGetCategoryWallet(): Observable<JsonResult<ArrayList<CategoryDtoModel>>>

    /**
     * 获取电影 品牌 专区列表
     */
    @GET("api/v1/banner/areaList")
    fun getGetDYAreaList(): Observable<JsonResult<ArrayList<RegionalFeaturesModel>>>

    /**
     * /根据context获取首页菜单分类
     */
    @GET("api/v1/goods/categoryList")
    fun getGetGoods_CategoryList(): Observable<JsonResult<ArrayList<SortModel>>>

    /**
     * /物流公司列表
     */
    @GET("api/v1/order/logisticsList")
    fun getGetOrder_LogisticsList(): Observable<JsonResult<MutableList<LogisticsListModel>>>

    /**
     * 获取退款原因列表
     */
    @GET("api/v1/order/refundReasonList")
    fun getGetOrder_RefundReasonList(): Observable<JsonResult<MutableList<RequesReFundModel>>>

    /**
     * 获取代理卡列表
     * 0:普通代理1:钻石代理2:创业代理
     */
    @GET("api/v1/proxy/proxyCardList")
    fun getGetProxyCardList(): Observable<JsonResult<ArrayList<ProxyCardListModel>>>

    /**
     * 获取代理区域
     */
    @GET("api/v1/proxy/proxyList")
    fun getGetProxyList(): Observable<JsonResult<ArrayList<ProxyListModel>>>


    /**
     * 清空历史搜索
     */
    @GET("api/v1/search/clear")
    fun getGetSearch_Clear(): Observable<JsonResult<ArrayList<Objects>>>


    /**
     * 搜索记录查询
     */
    @GET("api/v1/search/late")
    fun getGetSearch_Late(): Observable<JsonResult<ArrayList<SearchForModel>>>


    /**
     * 获取用户信息
     */
    @POST("api/v1/user/getUserInfo")
    fun getGetUserInfo(): Observable<JsonResult<LoginModel>>


    /**
     * 获取阿里授权字符串
     */
    @GET("api/v1/user/aliOauthInfoStr")
    fun getGetUser_AlioauthInfoStr(): Observable<JsonResult<String>>


    /**
     * 获取默认收货地址 支持 非登陆获取
     */
    @GET("api/v1/user/defaultAddress")
    fun getGetUser_DefaultAddress(): Observable<JsonResult<ShippingAddressModel.RecordsBean>>

    /**
     * 获取钱包 易购币比例
     */
    @POST("api/v1/user/param")
    fun getGetUser_Param(): Observable<JsonResult<WalletModel>>


    /**
     * 获取钱包相关信息
     */
    @GET("api/v1/user/wallet")
    fun getGetUser_Wallet(): Observable<JsonResult<WalletModel>>

    /**
     * 获取VIP卡列表
     */
    @GET("api/v1/user/vipCardList")
    fun getGetVipCardList(): Observable<JsonResult<ArrayList<VipCardModedl>>>

    /**
     * 商品评价
     * content* 内容
    orderId 订单id
    productId* 商品id
    star* 星级（1-5）
     */
    @FormUrlEncoded
    @POST("api/v1/goods/assess")
    fun getGoods_Assess(@Field("content") content: String,
                        @Field("orderId") orderId: Int,
                        @Field("productId") productId: Int,
                        @Field("star") star: Int,
                        @Field("pics") pics: String): Observable<JsonResult<Objects>>

    /**
     * 获取购物车列表
     */

    @GET("api/v1/goods/cartList")
    fun getGoods_CartList(@Query("limit") limit: Int,
                          @Query("pages") pages: Int,
                          @Query("type") type: Int): Observable<JsonResult<ShoppingCartModel>>


    /**
    /根据context获取首页菜单分类
     */
    @GET("api/v1/goods/categoryList")
    fun getGoods_CategoryList(@Query("productType") productType: Int): Observable<JsonResult<ArrayList<SortModel>>>


    /**
    /根据context获取首页菜单分类
     */
    @GET("api/v1/goods/categoryList")
    fun getGoods_CategoryList(@Query("productType") productType: Int,
                              @Query("isTrace") isTrace: Int): Observable<JsonResult<ArrayList<SortModel>>>


    /**
     * 商品收藏
     */
    @FormUrlEncoded
    @POST("api/v1/goods/collect")
    fun getGoods_Collect(@Field("productIds") productIds: String): Observable<JsonResult<Objects>>


    /**
     * 获取收藏商品/店铺
     */
    @GET("api/v1/goods/collects")
    fun getGoods_Collects(@Query("limit") limit: Int,
                          @Query("pages") pages: Int,
                          @Query("type") type: Int): Observable<JsonResult<MyCollectonModel>>


    /**
     * 删除收藏商品/店铺
     */
    @FormUrlEncoded
    @POST("api/v1/goods/delCollect")
    fun getGoods_DelCollect(@Field("collectId") collectId: Int): Observable<JsonResult<Objects>>


    /**
     * 获取商品详情
     */
    @GET("api/v1/goods/getInfoById")
    fun getGoods_InfoById(@Query("id") id: Int): Observable<JsonResult<ProductListModel.RecordsBean>>


    /**
     * 添加购物车
     */
    @FormUrlEncoded
    @POST("api/v1/goods/joinCart")
    fun getGoods_JoinCart(@Field("productId") productIds: Int,
                          @Field("quantity") quantity: Int): Observable<JsonResult<Objects>>


    /**
     * 获取商品列表
     */

    @GET("api/v1/goods/list")
    fun getGoods_List(@Query("limit") limit: Int,
                      @Query("pages") pages: Int,
                      @Query("productType") productType: Int): Observable<JsonResult<ProductListModel>>
    /**
     * Same endpoint as the three-argument getGoods_List, with provinceCode added. Kotlin picks the
     * overload by argument count and types, and Retrofit appends query parameters in declaration
     * order. For example, getGoods_List(10, 1, 3, "p1") requests
     * api/v1/goods/list?limit=10&pages=1&productType=3&provinceCode=p1. The String parameters are
     * non-null, so an empty code is still sent as provinceCode= with no value rather than left
     * out; Retrofit skips a query parameter only when its value is null.
     */
    @GET("api/v1/goods/list")
    fun getGoods_List(@Query("limit") limit: Int,
                      @Query("pages") pages: Int,
                      @Query("productType") productType: Int,
                      @Query("provinceCode") provinceCode: String
    ): Observable<JsonResult<ProductListModel>>

    /**
     * Adds cityCode after provinceCode, and both are always sent together, so a caller filtering
     * by city fills in the province as well. Province and city are both Strings passed by
     * position. Swapped arguments therefore still compile and are sent exactly as given, for
     * example provinceCode=c1&cityCode=p1.
     */
    @GET("api/v1/goods/list")
    fun getGoods_List(@Query("limit") limit: Int,
                      @Query("pages") pages: Int,
                      @Query("productType") productType: Int,
                      @Query("provinceCode") provinceCode: String,
                      @Query("cityCode") cityCode: String
    ): Observable<JsonResult<ProductListModel>>

    /**
     * Sends province, city and country codes in that order. This overload takes three Strings
     * after productType, while the six-argument name/category/isTrace overload takes String, Int,
     * Int. Kotlin therefore tells the two apart by argument types: getGoods_List(10, 1, 3, "p1",
     * "c1", "d1") lands here, while getGoods_List(10, 1, 3, "tea", 5, 1) lands on the other.
     */
    @GET("api/v1/goods/list")
    fun getGoods_List(@Query("limit") limit: Int,
                      @Query("pages") pages: Int,
                      @Query("productType") productType: Int,
                      @Query("provinceCode") provinceCode: String,
                      @Query("cityCode") cityCode: String,
                      @Query("countryCode") countryCode: String
    ): Observable<JsonResult<ProductListModel>>


    /**
     * Filters by name and categoryId instead of region codes. The fifth argument is an Int here
     * and a String in the province/city overload, which is how Kotlin chooses between them.
     * Retrofit percent-encodes query values, so a name with spaces or non-ASCII text is escaped.
     * For example, getGoods_List(20, 2, 1, "green tea", 5) sends name=green%20tea&categoryId=5.
     * This signature (Int, Int, Int, String, Int) is the same one getGoods_ListQT has, which is
     * why that method cannot share the getGoods_List name.
     */
    @GET("api/v1/goods/list")
    fun getGoods_List(@Query("limit") limit: Int,
                      @Query("pages") pages: Int,
                      @Query("productType") productType: Int,
                      @Query("name") name: String,
                      @Query("categoryId") categoryId: Int): Observable<JsonResult<ProductListModel>>

    /**
     * Same as the name/category overload plus an isTrace query parameter. That parameter is also
     * accepted by one of the getGoods_CategoryList overloads. Every parameter is sent on every
     * call, so a caller that wants no isTrace filter must use the five-argument overload instead.
     */
    @GET("api/v1/goods/list")
    fun getGoods_List(@Query("limit") limit: Int,
                      @Query("pages") pages: Int,
                      @Query("productType") productType: Int,
                      @Query("name") name: String,
                      @Query("categoryId") categoryId: Int,
                      @Query("isTrace") isTrace: Int): Observable<JsonResult<ProductListModel>>


    /**
     * Leaves productType out entirely and sends only limit, pages and name. Its third parameter is
     * a String, not an Int, so getGoods_List(10, 1, "x") resolves here. That call produces
     * ?limit=10&pages=1&name=x with no productType key at all.
     */
    @GET("api/v1/goods/list")
    fun getGoods_List(@Query("limit") limit: Int,
                      @Query("pages") pages: Int,
                      @Query("name") name: String): Observable<JsonResult<ProductListModel>>

    /**
     * Needs its own name because a Kotlin interface cannot declare two methods with the same name
     * and parameter types. getGoods_List(limit, pages, productType) already takes (Int, Int, Int).
     * All three arguments are Ints passed by position, so the order must be limit, pages,
     * producerId; a swapped call compiles and sends the wrong values.
     */
    @GET("api/v1/goods/list")
    fun getGoods_ListDP(@Query("limit") limit: Int,
                        @Query("pages") pages: Int,
                        @Query("producerId") producerId: Int): Observable<JsonResult<ProductListModel>>

    /**
     * Same list endpoint filtered by categoryId alone. It is named separately for the same
     * signature clash with getGoods_List(Int, Int, Int). Unlike the name/category overloads, no
     * productType or name is sent.
     */
    @GET("api/v1/goods/list")
    fun getGoods_ListFL(@Query("limit") limit: Int,
                        @Query("pages") pages: Int,
                        @Query("categoryId") categoryId: Int): Observable<JsonResult<ProductListModel>>

    /**
     * Sends productType, name and navId. Its parameter types match the getGoods_List name/category
     * overload exactly, so only the distinct name keeps the two apart. With getGoods_ListQT(10, 1,
     * 2, "x", 7) the last value goes out as navId=7 instead of categoryId=7.
     */
    @GET("api/v1/goods/list")
    fun getGoods_ListQT(@Query("limit") limit: Int,
                        @Query("pages") pages: Int,
                        @Query("productType") productType: Int,
                        @Query("name") name: String,
                        @Query("navId") navId: Int): Observable<JsonResult<ProductListModel>>


    /**
     * 删除购物车
     */
    @FormUrlEncoded
    @POST("api/v1/goods/removeCart")
    fun getGoods_RemoveCart(@Field("cartIds") cartIds: String
    ): Observable<JsonResult<Objects>>

    /**
     * 获取店铺信息
     */
    @GET("api/v1/goods/shopInfo")
    fun getGoods_ShopInfo(@Query("producerId") producerId: Int): Observable<JsonResult<StoreDetailsModel>>

    /**
     * 修改购物车中商品数量
     */

    @FormUrlEncoded
    @POST("api/v1/goods/updateCart")
    fun getGoods_UpdateCart(@Field("cartId") cartId: Int,
                            @Field("quantity") quantity: Int): Observable<JsonResult<Objects>>

    /**
     * msgId
     * 删除某条消息
     */
    @GET("api/v1/msg/delMsgById")
    fun getMsg_DelMsgById(@Query("msgId") msgId: Int): Observable<JsonResult<Objects>>

    /**
     * 消息列表
     */
    @GET("api/v1/msg/list")
    fun getMsg_List(@Query("limit") limit: Int,
                    @Query("pages") pages: Int): Observable<JsonResult<MessageListModel>>

    /**
     * 获取最新版本
     */
    @GET("api/v1/version/newVersion")
    fun getNewVersion(@Query("appType") appType: Int): Observable<JsonResult<VersionModel>>


    /**
     * 获取订单详情
     */
    @GET("api/v1/order/orderInfo")
    fun getOrderInfo(@Query("orderId") orderId: Int): Observable<JsonResult<OrderDetailsModel>>


    /**
     * 获取订单列表
     */
    @GET("api/v1/order/orderPageList")
    fun getOrderPageList(@Query("limit") limit: Int,
                         @Query("orderStatus") orderStatus: String,
                         @Query("pages") pages: Int): Observable<JsonResult<MyOrderModel>>

    /**
     * 退款订单列表
     */
    @GET("api/v1/order/orderRefundPageList")
    fun getOrderRefundPageList(@Query("limit") limit: Int,
                               @Query("pages") pages: Int): Observable<JsonResult<AfterSaleOrderModel>>


    /**
     * 取消已经申请的订单
     */
    @FormUrlEncoded
    @POST("api/v1/order/cancelRefund")
    fun getOrder_CanceRefund(@Field("orderRefundId") orderRefundId: Int
    ): Observable<JsonResult<Objects>>

    /**
     * 取消订单
     */
    @FormUrlEncoded
    @POST("api/v1/order/cancel")
    fun getOrder_Cancel(@Field("orderId") orderId: Int
    ): Observable<JsonResult<Objects>>

    /**
     * 确认收货
     */
    @FormUrlEncoded
    @POST("api/v1/order/confirmReceipt")
    fun getOrder_ConfirmReceipt(@Field("orderId") orderId: Int,
                                @Field("payPwd") payPwd: String
    ): Observable<JsonResult<Objects>>

    /**
     * 创建订单
     */
    @FormUrlEncoded
    @POST("api/v1/order/createOrder")
    fun getOrder_CreateOrder(@Field("addressId") addressId: Int,
                             @Field("json") goods: String
    ,@Field("dk") dk:Int): Observable<JsonResult<String>>


    /**
     * 查看物流
     */
    @GET("api/v1/order/queryLogistics")
    fun getOrder_QueryLoginstics(
            @Query("orderId") orderId: Int): Observable<JsonResult<LogisticsDetailsModel>>




    /**
     * 提交申请退货
     */
    @FormUrlEncoded
    @POST("api/v1/order/refundApply")
    fun getOrder_RefundApply(@Field("orderItemId") orderItemId: Int,
                             @Field("pics") pics: String,
                             @Field("reasonId") reasonId: Int,
                             @Field("type") type: Int,
                             @Field("reason") reason: String
    ): Observable<JsonResult<Objects>>

    /**
     * 退货申请
     */


    @FormUrlEncoded
    @POST("api/v1/order/refundApply")
    fun getOrder_RefundApply(@Field("orderItemId") orderItemId: Int,
                             @Field("pics") pics: String,
                             @Field("reasonId") reasonId: Int,
                             @Field("type") type: Int,
                             @Field("reason") reason: String,
                             @Field("logisticsCode") logisticsCode: String,
                             @Field("logisticsName") logisticsName: String,
                             @Field("logisticsNum") logisticsNum: String
    ): Observable<JsonResult<Objects>>



    /**
     * 购买区域代理-微信下单支付
     */
    @FormUrlEncoded
    @POST("api/v1/pay/buyProxy")
    fun getPay_BuyProxyWX(@Field("channel") channel: String,
                          @Field("proxyId") proxyId: Int,
                          @Field("provinceCode") provinceCode: String,
                          @Field("cityCode") cityCode: String,
                          @Field("countryCode") countryCode: String
    ): Observable<JsonResult<WeiXinModel>>



    /**
     * 购买区域代理-支付宝下单支付
     */
    @FormUrlEncoded
    @POST("api/v1/pay/buyProxy")
    fun getPay_BuyProxyZFB(@Field("channel") channel: String,
                          @Field("proxyId") proxyId: Int,
                          @Field("provinceCode") provinceCode: String,
                          @Field("cityCode") cityCode: String,
                          @Field("countryCode") countryCode: String
    ): Observable<JsonResult<String>>

    /**
     * 购买VIP-微信下单，获取下单参数
     * channel
     * vipId
     */
    @FormUrlEncoded
    @POST("api/v1/pay/buyVip")
    fun getPay_BuyVipWX(@Field("channel") channel: String,
                        @Field("vipId") vipId: Int
    ): Observable<JsonResult<WeiXinModel>>

    /**
     * 购买VIP-支付宝下单，获取下单参数
     * channel
     * vipId
     */
    @FormUrlEncoded
    @POST("api/v1/pay/buyVip")
    fun getPay_BuyVipZFB(@Field("channel") channel: String,
                         @Field("vipId") vipId: Int
    ): Observable<JsonResult<String>>


    /**
     * 商品下单-余额
     */
    @FormUrlEncoded
    @POST("api/v1/pay/payOrder")
    fun getPay_PayOrder(@Field("channel") channel: String,
                        @Field("orderIds") orderIds: String,
                        @Field("payPwd") payPwd: String
    ): Observable<JsonResult<String>>
    /**
     * 商品下单-易购币
     */
    @FormUrlEncoded
    @POST("api/v1/pay/payOrder")
    fun getPay_PayOrder(@Field("channel") channel: String,
                        @Field("orderIds") orderIds: String
    ): Observable<JsonResult<String>>
    /**
     * 商品下单支付-微信下单，获取下单参数
     */
    @FormUrlEncoded
    @POST("api/v1/pay/payOrder")
    fun getPay_PayOrderWX(@Field("channel") channel: String,
                          @Field("orderIds") orderIds: String
    ): Observable<JsonResult<WeiXinModel>>


    /**
     * 商品下单支付-支付宝下单，获取下单参数
     */
    @FormUrlEncoded
    @POST("api/v1/pay/payOrder")
    fun getPay_PayOrderZFB(@Field("channel") channel: String,
                          @Field("orderIds") orderIds: String
    ): Observable<JsonResult<String>>

    /**
     * 获取区域代理
     */
    @GET("api/v1/proxy/proxyAreaList")
    fun getProxyAreaList(@Query("level") level: Int): Observable<JsonResult<ArrayList<ProxyListModel>>>


    /**
     * 发送短信
     * phone string false 手机号码
     * type string false 短信类型 注册：REGISTER  忘记密码; FORGOT_PASSWORD
     */
    @FormUrlEncoded
    @POST("api/v1/sms/send")
    fun getSms_Send(@Field("phone") phone: String,
                    @Field("type") type: String
    ): Observable<JsonResult<Objects>>


    /**
     * 获取七牛token
     */
    @GET("api/v1/upload/upToken")
    fun getToken(): Observable<JsonResult<String>>


    /**
     * 添加地址
     * isDefault integer($int32) 是否默认地址 1:默认地址 0:非默认地址
    receiverAddress string 区县详细地址
    receiverName string 收货人
    receiverPhone string 收货人电话
     */
    @FormUrlEncoded
    @POST("api/v1/user/addAddress")
    fun getUser_AddAddress(@Field("isDefault") isDefault: Int,
                           @Field("receiverAddress") receiverAddress: String,
                           @Field("receiverName") receiverName: String,
                           @Field("receiverPhone") receiverPhone: String,
                           @Field("provinceCode") provinceCode: String,
                           @Field("provinceName") provinceName: String,
                           @Field("cityCode") cityCode: String,
                           @Field("cityName") cityName: String,
                           @Field("countryCode") countryCode: String,
                           @Field("countryName") countryName: String
    ): Observable<JsonResult<Objects>>

    /**
     * 地址列表
     */
    @GET("api/v1/user/addressList")
    fun getUser_AddressList(@Query("limit") limit: Int,
                            @Query("pages") pages: Int
    ): Observable<JsonResult<ShippingAddressModel>>

    /**
     * 账单流水分页查询
     */
    @GET("api/v1/user/billPageList")
    fun getUser_BillpageList(@Query("billType") billType: String,
                             @Query("limit") limit: Int,
                             @Query("pages") pages: Int
    ): Observable<JsonResult<BillFlowModel02>>

    /**
     * 编辑地址
     * id
     * isDefault integer($int32) 是否默认地址 1:默认地址 0:非默认地址
     * isDel integer($int32) 是否删除 1:是 0:否
     * receiverAddress string 区县详细地址
     * receiverName string 收货人
     * receiverPhone string 收货人电话
     * provinceCode
     * provinceName
     * cityCode
     * cityName
     * countryCode
     * countryName
     */
    @FormUrlEncoded
    @POST("api/v1/user/editAddress")
    fun getUser_EditAddress(@Field("id") id: Int,
                            @Field("isDefault") isDefault: Int,
                            @Field("isDel") isDel: Int,
                            @Field("receiverAddress") receiverAddress: String,
                            @Field("receiverPhone") receiverPhone: String,
                            @Field("receiverName") receiverName: String,
                            @Field("provinceCode") provinceCode: String,
                            @Field("provinceName") provinceName: String,
                            @Field("cityCode") cityCode: String,
                            @Field("cityName") cityName: String,
                            @Field("countryCode") countryCode: String,
                            @Field("countryName") countryName: String
    ): Observable<JsonResult<Objects>>



    /**
     * Three overloads post to editUserInfo and differ only by how many Strings they take: two, one
     * or six. Each sends only its own fields, so this one updates head image and nickname
     * together, and the next sends nickname alone. The two parameters here are both Strings in the
     * order headImgUrl, nickname. A call with them swapped compiles and posts the nickname as the
     * image URL.
     */
    @FormUrlEncoded
    @POST("api/v1/user/editUserInfo")
    fun getUser_EditUserInfo(
            @Field("headImgUrl") headImgUrl: String,
            @Field("nickname") nickname: String
    ): Observable<JsonResult<Objects>>

    /**
     * 修改昵称
     * nickname
     */
    @FormUrlEncoded
    @POST("api/v1/user/editUserInfo")
    fun getUser_EditUserInfo(
            @Field("nickname") nickname: String
    ): Observable<JsonResult<Objects>>
    /**
     * 编辑地址
     * provinceCode
     * provinceName
     * cityCode
     * cityName
     * countryCode
     * countryName
     */
    @FormUrlEncoded
    @POST("api/v1/user/editUserInfo")
    fun getUser_EditUserInfo(@Field("provinceCode") provinceCode: String,
                            @Field("provinceName") provinceName: String,
                            @Field("cityCode") cityCode: String,
                            @Field("cityName") cityName: String,
                            @Field("countryCode") countryCode: String,
                            @Field("countryName") countryName: String
    ): Observable<JsonResult<Objects>>

    /**
     * 忘记密码
     * loginPsw
     * payPsw
     * smsCode
     */
    @FormUrlEncoded
    @POST("api/v1/user/forgot")
    fun getUser_Forgot(@Field("loginPsw") loginPsw: String,
                        @Field("payPsw") payPsw: String,
                        @Field("smsCode") smsCode: String
    ): Observable<JsonResult<Objects>>


    /**
     * 登陆
     * deviceId
     * password
     * userName
     */
    @FormUrlEncoded
    @POST("api/v1/auth/login")
    fun getUser_Login(@Field("deviceId")deviceId: String,
                      @Field("password")password: String,
                      @Field("userName")userName: String,
                      @Field("deviceType")deviceType: String,
                      @Field("smsCode")smsCode: String
    ): Observable<JsonResult<LoginModel>>



    /**
     * 获取下级列表
     */
    @GET("api/v1/user/lowerLevelList")
    fun getUser_LowerLevelList(@Query("limit") limit: Int,
                               @Query("pages") pages: Int
    ): Observable<JsonResult<MyMembersModel>>

    /**
     * 修改登录密码
     * newLoginPsw
     * oldLoginPsw
     */
    @FormUrlEncoded
    @POST("api/v1/user/modifyPassword")
    fun getUser_ModifyPassword(@Field("newLoginPsw")newLoginPsw: String,
                      @Field("oldLoginPsw")oldLoginPsw: String
    ): Observable<JsonResult<Objects>>

    /**
     * Posts to the same modifyPassword path as getUser_ModifyPassword but with newPayPsw and
     * oldPayPsw fields. Both methods take (String, String), so they cannot be overloads and need
     * different names. The two requests differ only in their form field names, so whichever method
     * is called decides which password the request carries. getUser_SetPassword and
     * getUser_SetPassword2 are split the same way.
     */
    @FormUrlEncoded
    @POST("api/v1/user/modifyPassword")
    fun getUser_ModifyPassword2(@Field("newPayPsw")newPayPsw: String,
                               @Field("oldPayPsw")oldPayPsw: String
    ): Observable<JsonResult<Objects>>


    /**
     * 账号和第三方绑定
     * tokenVal
     * type
     */
    @FormUrlEncoded
    @POST("api/v1/user/oauth")
    fun getUser_Oauth(@Field("tokenVal") tokenVal: String,
                        @Field("type") type: String
    ): Observable<JsonResult<Objects>>
    /**
     * 账号和第三方绑定
     * tokenVal
     * type
     * openid
     */
    @FormUrlEncoded
    @POST("api/v1/user/oauth")
    fun getUser_Oauth(@Field("tokenVal") tokenVal: String,
                      @Field("type") type: String,
                      @Field("openid") openid: String
    ): Observable<JsonResult<Objects>>




    /**
     * 设置登录密码
     * loginPsw
     * smsCode
     */
    @FormUrlEncoded
    @POST("api/v1/user/setPassword")
    fun getUser_SetPassword(@Field("loginPsw") loginPsw: String,
                        @Field("smsCode") smsCode: String
    ): Observable<JsonResult<Objects>>


    /**
     * 设置支付密码
     * payPsw
     * smsCode
     */
    @FormUrlEncoded
    @POST("api/v1/user/setPassword")
    fun getUser_SetPassword2(@Field("payPsw") payPsw: String,
                            @Field("smsCode") smsCode: String
    ): Observable<JsonResult<Objects>>





    /**
     * 提现申请
     * accountType 账户：1:alipay  2:weixin
     * amount 提现金额：单位分
     */
    @FormUrlEncoded
    @POST("api/v1/user/withdraw")
    fun getUser_Withdraw(@Field("accountType") accountType: Int,
                         @Field("amount") amount: Int,
                         @Field("payPwd") payPwd: String
    ): Observable<JsonResult<Objects>>


    /**
     * 提现记录
     */
    @GET("api/v1/user/withdrawList")
    fun getUser_WithdrawList(@Query("limit") limit: Int,
                             @Query("pages") pages: Int
    ): Observable<JsonResult<WithdrawalsRecordModel>>



    /**
     * 微信获取access_token
     * appid
     * code
     * secret
     * grant_type
     */
    @FormUrlEncoded
    @POST("sns/oauth2/access_token")
    fun getWiXin_AccessToken(@Field("appid") appid: String,
                      @Field("code") code: String,
                      @Field("secret") secret: String,
                      @Field("grant_type") grant_type: String
    ): Observable<WeiXinModel2>


    /**
     * Kotlin allows a companion object inside an interface, so these values are read as
     * RetrofitService.BaseUrl and RetrofitService.WeiXinUrl without any instance. They sit next to
     * the endpoint declarations whose relative paths they resolve.
     */
    companion object {

        // Base for every api/v1 path in this interface. It is a const val, so Kotlin inlines the
        // string into each use site, and changing it means recompiling the code that reads it.
        // Retrofit requires a base URL that ends with a slash. Only then are relative paths such
        // as api/v1/goods/list appended after the last segment instead of replacing it.
        const val BaseUrl = " https://api.shop.example:8010/"
        // Host for getWiXin_AccessToken. That method's relative path sns/oauth2/access_token
        // reaches this host only through a Retrofit instance built with this URL; through one
        // built on BaseUrl, the same path would go to that host instead. That endpoint's response
        // is decoded straight into WeiXinModel2, with no JsonResult wrapper. This is a var, but
        // Retrofit parses and keeps the base URL when the instance is built. Reassigning it
        // afterwards therefore does not change where an existing instance sends requests.
        var WeiXinUrl = "https://api.weixin.qq.com/"
    }
}
