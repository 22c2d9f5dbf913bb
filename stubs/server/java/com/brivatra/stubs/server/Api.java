// Stand-in for the app's server: the api/v1 endpoints of RetrofitService, each computed from the request and the state.
package com.brivatra.stubs.server;

import com.brivatra.stubs.server.Data.Address;
import com.brivatra.stubs.server.Data.Area;
import com.brivatra.stubs.server.Data.Banner;
import com.brivatra.stubs.server.Data.Bill;
import com.brivatra.stubs.server.Data.CartLine;
import com.brivatra.stubs.server.Data.Collect;
import com.brivatra.stubs.server.Data.Comment;
import com.brivatra.stubs.server.Data.Goods;
import com.brivatra.stubs.server.Data.Item;
import com.brivatra.stubs.server.Data.Message;
import com.brivatra.stubs.server.Data.Nav;
import com.brivatra.stubs.server.Data.Order;
import com.brivatra.stubs.server.Data.Proxy;
import com.brivatra.stubs.server.Data.ProxyCard;
import com.brivatra.stubs.server.Data.Reason;
import com.brivatra.stubs.server.Data.Refund;
import com.brivatra.stubs.server.Data.Search;
import com.brivatra.stubs.server.Data.Shop;
import com.brivatra.stubs.server.Data.Trace;
import com.brivatra.stubs.server.Data.User;
import com.brivatra.stubs.server.Data.Version;
import com.brivatra.stubs.server.Data.VipCard;
import com.brivatra.stubs.server.Data.Withdrawal;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The reply codes: 200 success; 10010002 no or unknown token (the app sends it in the header
 * "token"; the screens then go to login); 10010003 the token was ended by a login of the same
 * account on another device; 10010001 wrong account, password or SMS code; 10020001 a request the
 * state refuses (message says why); 100020 no app version to offer; 99990000 server fault.
 */
final class Api {

    static final int SUCCESS = 200;
    static final int WRONG_CREDENTIALS = 10010001;
    static final int TOKEN_EXPIRED = 10010002;
    static final int LOGGED_OUT = 10010003;
    static final int REFUSED = 10020001;
    static final int NO_VERSION = 100020;
    static final int SERVER_ERROR = 99990000;

    /** A request answered with an error code and message. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A path the api does not have. */
    static final class NotFound extends RuntimeException {
        NotFound(String path) {
            super(path);
        }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final long SMS_LIFETIME_MS = 5 * 60 * 1000;

    private final Data d;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private int serial;

    private static final class Session {
        int userId;
        String deviceId;
        boolean kicked;
    }

    private static final class Sms {
        String code;
        long issuedAt;
    }

    /** A payment waiting for WeChat or Alipay to report it paid. */
    static final class Payment {
        String tradeNo;
        String prepayId;
        int userId;
        String kind;
        String channel;
        long amount;
        List<Integer> orderIds = new ArrayList<>();
        int vipId;
        int proxyCardId;
        String provinceCode;
        String cityCode;
        String countryCode;
        boolean done;
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Sms> smsCodes = new HashMap<>();
    private final Map<String, Long> uploadTokens = new HashMap<>();
    private final Map<String, String> wxTokens = new HashMap<>();
    private final Set<String> usedWxCodes = new HashSet<>();
    private final Map<Integer, Set<Integer>> deletedMessages = new HashMap<>();
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private String lastPaymentNo;

    Api(Data data, String base) {
        this.d = data;
        this.base = base;
    }

    // ------------------------------------------------------------------ dispatch

    Object call(String path, Map<String, String> p, String token) {
        switch (path) {
            case "area/listByLevel": return areaTree(d.areas, integer(p, "level", 2));
            case "auth/forgot": return authForgot(p);
            case "auth/getHeadImg": return headImg(p);
            case "auth/login": return login(p);
            case "auth/logout": return logout(token);
            case "banner/areaList": return zones();
            case "banner/list": return list(d.banners, b -> true, this::banner);
            case "banner/categoryList": return list(d.navs, n -> n.parentId == 0, this::nav);
            case "banner/categoryListByParentId": {
                int parentId = integer(p, "parentId", 0);
                return list(d.navs, n -> n.parentId == parentId, this::nav);
            }
            case "goods/categoryList": return sorts(p);
            case "goods/list": return goodsList(p, token);
            case "goods/getInfoById": return goodsInfo(p, token);
            case "goods/shopInfo": return shop(existing(d.shop(integer(p, "producerId", 0)), "店铺不存在"));
            case "goods/getCommentsByProductId": return comments(p);
            case "goods/cartList": return cartList(auth(token), p);
            case "goods/joinCart": return joinCart(auth(token), p);
            case "goods/updateCart": return updateCart(auth(token), p);
            case "goods/removeCart": return removeCart(auth(token), p);
            case "goods/collect": return collect(auth(token), p);
            case "goods/collects": return collects(auth(token), p);
            case "goods/delCollect": return delCollect(auth(token), p);
            case "goods/assess": return assess(auth(token), p);
            case "msg/list": return messages(optionalUser(token), p);
            case "msg/delMsgById": return deleteMessage(auth(token), p);
            case "order/logisticsList": return list(d.logistics, l -> true, l -> o("code", l.code, "name", l.name));
            case "order/refundReasonList": return list(d.refundReasons, r -> true, r -> o("id", r.id, "content", r.content));
            case "order/createOrder": return createOrder(auth(token), p);
            case "order/orderPageList": return orderPage(auth(token), p);
            case "order/orderInfo": return order(ownOrder(auth(token), integer(p, "orderId", 0)));
            case "order/cancel": return cancelOrder(auth(token), p);
            case "order/confirmReceipt": return confirmReceipt(auth(token), p);
            case "order/queryLogistics": return logisticsTrace(auth(token), p);
            case "order/refundApply": return refundApply(auth(token), p);
            case "order/cancelRefund": return cancelRefund(auth(token), p);
            case "order/orderRefundPageList": return refundPage(auth(token), p);
            case "pay/payOrder": return payOrder(auth(token), p);
            case "pay/buyVip": return buyVip(auth(token), p);
            case "pay/buyProxy": return buyProxy(auth(token), p);
            case "proxy/proxyCardList": return list(d.proxyCards, c -> true, this::proxyCard);
            case "proxy/proxyList": {
                User me = auth(token);
                return list(d.proxies, x -> x.userId == me.id, this::proxy);
            }
            case "proxy/proxyAreaList": {
                int level = integer(p, "level", 0);
                return list(d.proxies, x -> x.level == level, this::proxy);
            }
            case "search/late": return searches(auth(token));
            case "search/clear": return clearSearches(auth(token));
            case "sms/send": return sendSms(p);
            case "upload/upToken": auth(token); return uploadToken();
            case "user/getUserInfo": return loginModel(auth(token), token);
            case "user/editUserInfo": return editUserInfo(auth(token), p);
            case "user/aliOauthInfoStr": return aliAuthInfo(auth(token));
            case "user/oauth": return oauth(auth(token), p);
            case "user/defaultAddress": return defaultAddress(optionalUser(token));
            case "user/addressList": return addressPage(auth(token), p);
            case "user/addAddress": return addAddress(auth(token), p);
            case "user/editAddress": return editAddress(auth(token), p);
            case "user/wallet": return wallet(auth(token));
            case "user/param": auth(token); return d.params;
            case "user/billPageList": return billPage(auth(token), p);
            case "user/withdraw": return withdraw(auth(token), p);
            case "user/withdrawList": return withdrawPage(auth(token), p);
            case "user/lowerLevelList": return members(auth(token), p);
            case "user/vipCardList": return vipCards(optionalUser(token));
            case "user/forgot": return userForgot(auth(token), p);
            case "user/setPassword": return setPassword(auth(token), p);
            case "user/modifyPassword": return modifyPassword(auth(token), p);
            case "version/newVersion": return newVersion(p);
            default: throw new NotFound(path);
        }
    }

    // ------------------------------------------------------------------ accounts

    private Object sendSms(Map<String, String> p) {
        String phone = text(p, "phone");
        String type = text(p, "type");
        if (!phone.matches("1\\d{10}")) {
            throw new Fail(REFUSED, "手机号格式不正确");
        }
        if (!"LOGIN".equals(type) && !"REGISTER".equals(type) && d.userByPhone(phone) == null) {
            throw new Fail(REFUSED, "该手机号未注册");
        }
        Sms sms = new Sms();
        sms.code = String.format("%06d", random.nextInt(1_000_000));
        sms.issuedAt = System.currentTimeMillis();
        smsCodes.put(phone, sms);
        // The code is only printed to standard output and kept for lastSmsCode; unlike an SMS
        // gateway, no text message reaches the phone.
        System.out.println("[server stand-in] SMS code for " + phone + " (" + type + "): " + sms.code);
        return null;
    }

    String lastSmsCode(String phone) {
        Sms sms = smsCodes.get(phone);
        return sms == null ? null : sms.code;
    }

    /** Checks and uses up the last code sent to the phone. */
    private void useSms(String phone, String code) {
        Sms sms = smsCodes.get(phone);
        if (sms == null || !sms.code.equals(code) || System.currentTimeMillis() - sms.issuedAt > SMS_LIFETIME_MS) {
            throw new Fail(WRONG_CREDENTIALS, "验证码错误或已过期");
        }
        smsCodes.remove(phone);
    }

    private Object login(Map<String, String> p) {
        String phone = text(p, "userName");
        String password = text(p, "password");
        String smsCode = text(p, "smsCode");
        User user = d.userByPhone(phone);
        if (!smsCode.isEmpty()) {
            useSms(phone, smsCode);
            if (user == null) {
                user = register(phone);
            }
        } else {
            if (user == null) {
                throw new Fail(WRONG_CREDENTIALS, "该账号不存在");
            }
            if (user.loginPsw == null) {
                throw new Fail(WRONG_CREDENTIALS, "未设置登录密码，请使用验证码登录");
            }
            if (!user.loginPsw.equals(password)) {
                throw new Fail(WRONG_CREDENTIALS, "密码错误");
            }
        }
        String deviceId = text(p, "deviceId");
        for (Map.Entry<String, Session> e : new ArrayList<>(sessions.entrySet())) {
            if (e.getValue().userId == user.id) {
                if (e.getValue().deviceId.equals(deviceId)) {
                    sessions.remove(e.getKey());
                } else {
                    e.getValue().kicked = true;
                }
            }
        }
        Session session = new Session();
        session.userId = user.id;
        session.deviceId = deviceId;
        String token = hex(16);
        sessions.put(token, session);
        return loginModel(user, token);
    }

    private User register(String phone) {
        User u = new User();
        u.id = d.users.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        u.phone = phone;
        u.nickname = "用户" + phone.substring(7);
        u.userName = phone;
        u.headImgUrl = "img/head/" + u.id + ".png";
        u.parentPhone = "";
        d.users.add(u);
        return u;
    }

    private Object logout(String token) {
        auth(token);
        sessions.remove(token);
        return null;
    }

    private User auth(String token) {
        Session session = token == null || token.isEmpty() ? null : sessions.get(token);
        if (session == null) {
            throw new Fail(TOKEN_EXPIRED, "登录失效，请重新登录");
        }
        if (session.kicked) {
            throw new Fail(LOGGED_OUT, "您的账号已在其他设备登录");
        }
        return d.user(session.userId);
    }

    private User optionalUser(String token) {
        Session session = token == null ? null : sessions.get(token);
        return session == null || session.kicked ? null : d.user(session.userId);
    }

    private Object headImg(Map<String, String> p) {
        User u = d.userByPhone(text(p, "phone"));
        return u == null ? "" : url(u.headImgUrl);
    }

    private Object authForgot(Map<String, String> p) {
        String phone = text(p, "phone");
        User u = existing(d.userByPhone(phone), "该手机号未注册");
        String password = loginPassword(text(p, "password"));
        useSms(phone, text(p, "smsCode"));
        u.loginPsw = password;
        return null;
    }

    private Object userForgot(User me, Map<String, String> p) {
        String login = text(p, "loginPsw");
        String pay = text(p, "payPsw");
        if (login.isEmpty() && pay.isEmpty()) {
            throw new Fail(REFUSED, "请输入新密码");
        }
        if (!login.isEmpty()) {
            loginPassword(login);
        }
        if (!pay.isEmpty()) {
            payPassword(pay);
        }
        useSms(me.phone, text(p, "smsCode"));
        if (!login.isEmpty()) {
            me.loginPsw = login;
        }
        if (!pay.isEmpty()) {
            me.payPsw = pay;
        }
        return null;
    }

    private Object setPassword(User me, Map<String, String> p) {
        return userForgot(me, p);
    }

    private Object modifyPassword(User me, Map<String, String> p) {
        if (p.containsKey("newLoginPsw")) {
            String fresh = loginPassword(text(p, "newLoginPsw"));
            if (me.loginPsw == null || !me.loginPsw.equals(text(p, "oldLoginPsw"))) {
                throw new Fail(WRONG_CREDENTIALS, "原密码错误");
            }
            me.loginPsw = fresh;
        } else {
            String fresh = payPassword(text(p, "newPayPsw"));
            if (me.payPsw == null || !me.payPsw.equals(text(p, "oldPayPsw"))) {
                throw new Fail(WRONG_CREDENTIALS, "原支付密码错误");
            }
            me.payPsw = fresh;
        }
        return null;
    }

    private static String loginPassword(String password) {
        if (password.length() < 6 || password.length() > 16) {
            throw new Fail(REFUSED, "密码必须由6-16位数字或字母组成");
        }
        return password;
    }

    private static String payPassword(String password) {
        if (!password.matches("\\d{6}")) {
            throw new Fail(REFUSED, "支付密码必须由6位纯数字组成");
        }
        return password;
    }

    private static void checkPayPassword(User me, String given) {
        if (me.payPsw == null) {
            throw new Fail(REFUSED, "请先设置支付密码");
        }
        if (!me.payPsw.equals(given)) {
            throw new Fail(WRONG_CREDENTIALS, "支付密码错误");
        }
    }

    private Object editUserInfo(User me, Map<String, String> p) {
        if (p.containsKey("nickname")) {
            String nickname = text(p, "nickname").trim();
            if (nickname.isEmpty()) {
                throw new Fail(REFUSED, "昵称不能为空");
            }
            me.nickname = nickname;
        }
        if (p.containsKey("headImgUrl")) {
            me.headImgUrl = text(p, "headImgUrl");
        }
        if (p.containsKey("provinceCode")) {
            me.provinceCode = text(p, "provinceCode");
            me.provinceName = text(p, "provinceName");
            me.cityCode = text(p, "cityCode");
            me.cityName = text(p, "cityName");
            me.countryCode = text(p, "countryCode");
            me.countryName = text(p, "countryName");
        }
        return null;
    }

    /** Binds WeChat (access_token with its openid) or Alipay (auth code); without them, unbinds. */
    private Object oauth(User me, Map<String, String> p) {
        String type = text(p, "type").toUpperCase(Locale.ROOT);
        String tokenVal = text(p, "tokenVal");
        String openid = text(p, "openid");
        if (type.equals("WX") || type.equals("WEIXIN") || type.equals("WECHAT") || type.equals("2")) {
            if (openid.isEmpty() || tokenVal.isEmpty()) {
                me.bindWxAccount = null;
                me.wxOpenid = null;
                return null;
            }
            if (!openid.equals(wxTokens.get(tokenVal))) {
                throw new Fail(REFUSED, "微信授权失败");
            }
            for (User other : d.users) {
                if (other != me && openid.equals(other.wxOpenid)) {
                    throw new Fail(REFUSED, "该微信已绑定其他账号");
                }
            }
            me.wxOpenid = openid;
            me.bindWxAccount = "微信用户" + openid.substring(openid.length() - 6);
        } else if (type.equals("ALIPAY") || type.equals("ALI") || type.equals("ZFB") || type.equals("1")) {
            if (tokenVal.isEmpty()) {
                me.bindAliAccount = null;
                return null;
            }
            // Alipay would turn the auth code into an Alipay user through its token exchange; here
            // any non-empty tokenVal binds, and the bound account shown is the user's own masked
            // phone.
            me.bindAliAccount = me.phone.substring(0, 3) + "****" + me.phone.substring(7);
        } else {
            throw new Fail(REFUSED, "不支持的授权类型");
        }
        return null;
    }

    private Object aliAuthInfo(User me) {
        // The sign value is random hex, not an RSA2 signature over the other parameters as
        // Alipay's auth string carries, and app_id and pid are fixed values.
        return "apiname=com.alipay.account.auth&app_id=2021000000000001&app_name=mc&auth_type=AUTHACCOUNT"
                + "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=2088000000000001"
                + "&product_id=APP_FAST_LOGIN&scope=kuaijie&sign_type=RSA2&target_id=" + me.id + "-" + hex(8)
                + "&sign=" + hex(32);
    }

    /** WeChat's sns/oauth2/access_token: each code is good once and names one WeChat user. */
    Map<String, Object> wxAccessToken(Map<String, String> p) {
        String code = text(p, "code");
        if (!"authorization_code".equals(text(p, "grant_type"))) {
            return o("errcode", 40002, "errmsg", "invalid grant_type");
        }
        // Any non-empty code is taken the first time it is seen. WeChat accepts only codes it
        // issued and lets them lapse after a short time. Here a code never lapses.
        if (code.isEmpty() || !usedWxCodes.add(code)) {
            return o("errcode", 40029, "errmsg", "invalid code");
        }
        // The openid is a hash of appid and code, so two codes for the same person give two
        // openids. WeChat gives one person the same openid for every code under one appid.
        String openid = "o" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(sha1((text(p, "appid") + ":" + code).getBytes(StandardCharsets.UTF_8))).substring(0, 27);
        // The access token stays valid in wxTokens for the server's whole run. WeChat's token
        // stops working once expires_in (7200 seconds) has passed.
        String accessToken = hex(24);
        wxTokens.put(accessToken, openid);
        // WeChat's unionid ties one person across the apps of an open-platform account and comes
        // only when the app is bound to one; here it is just the openid re-prefixed, so it changes
        // with every code too.
        return o("access_token", accessToken, "expires_in", 7200, "refresh_token", hex(24),
                "openid", openid, "scope", "snsapi_userinfo", "unionid", "u" + openid.substring(1));
    }

    // ------------------------------------------------------------------ uploads

    private Object uploadToken() {
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String policy = Base64.getUrlEncoder().encodeToString(
                ("{\"scope\":\"" + d.qiniuBucket + "\",\"deadline\":" + deadline + "}").getBytes(StandardCharsets.UTF_8));
        // Qiniu signs the encoded policy with HMAC-SHA1 under the account's secret key. Here it is
        // a plain SHA-1 with a fixed access key, and the token passes only because
        // validUploadToken finds it in uploadTokens.
        String token = "stand-in-ak:" + Base64.getUrlEncoder().encodeToString(sha1(policy.getBytes(StandardCharsets.UTF_8)))
                + ":" + policy;
        uploadTokens.put(token, deadline);
        return token;
    }

    boolean validUploadToken(String token) {
        Long deadline = uploadTokens.get(token);
        return deadline != null && deadline >= System.currentTimeMillis() / 1000;
    }

    /** Qiniu's etag of a file under 4 MB: 0x16 and the SHA-1 of the bytes, url-safe Base64. */
    static String etag(byte[] bytes) {
        // Files of 4 MB or more get the same 0x16 form here. Qiniu tags them 0x96 and hashes the
        // SHA-1s of their 4 MB blocks instead.
        byte[] sum = sha1(bytes);
        byte[] tagged = new byte[sum.length + 1];
        tagged[0] = 0x16;
        System.arraycopy(sum, 0, tagged, 1, sum.length);
        return Base64.getUrlEncoder().encodeToString(tagged);
    }

    // ------------------------------------------------------------------ catalogue

    private Object zones() {
        return list(d.navs, n -> n.parentId == d.regionalNavId,
                n -> o("id", n.id, "name", n.name, "areaCode", n.areaCode, "iconUrl", url(n.iconUrl), "children", null));
    }

    private List<Object> areaTree(List<Area> list, int depth) {
        if (list == null) {
            return null;
        }
        List<Object> out = new ArrayList<>();
        for (Area a : list) {
            out.add(o("areaCode", a.areaCode, "name", a.name, "children", depth > 0 ? areaTree(a.children, depth - 1) : null));
        }
        return out;
    }

    private Object sorts(Map<String, String> p) {
        boolean byType = p.containsKey("productType");
        int type = integer(p, "productType", 0);
        boolean traced = integer(p, "isTrace", 0) == 1;
        return list(d.sorts, s -> (!byType && !traced) || d.goods.stream().anyMatch(g -> onSale(g)
                && g.categoryId == s.id && (!byType || g.type == type) && (!traced || g.isTrace == 1)),
                s -> o("id", s.id, "name", s.name));
    }

    private static boolean onSale(Goods g) {
        return g.status == 1 && g.auditStatus == 0;
    }

    /** Every filter the app sends narrows the list; "0" area codes and id 0 mean no filter. */
    private Object goodsList(Map<String, String> p, String token) {
        String name = text(p, "name").trim();
        Predicate<Goods> filter = Api::onSale;
        if (p.containsKey("productType")) {
            int type = integer(p, "productType", 0);
            filter = filter.and(g -> g.type == type);
        }
        int categoryId = integer(p, "categoryId", 0);
        if (categoryId > 0) {
            filter = filter.and(g -> g.categoryId == categoryId);
        }
        int navId = integer(p, "navId", 0);
        if (navId > 0) {
            filter = filter.and(g -> g.navId == navId);
        }
        int producerId = integer(p, "producerId", 0);
        if (producerId > 0) {
            filter = filter.and(g -> g.producerId == producerId);
        }
        if (integer(p, "isTrace", 0) == 1) {
            filter = filter.and(g -> g.isTrace == 1);
        }
        if (!name.isEmpty()) {
            String lower = name.toLowerCase(Locale.ROOT);
            filter = filter.and(g -> g.name.toLowerCase(Locale.ROOT).contains(lower));
        }
        for (String level : new String[]{"provinceCode", "cityCode", "countryCode"}) {
            String code = text(p, level);
            if (!code.isEmpty() && !code.equals("0")) {
                filter = filter.and(g -> code.equals(level.equals("provinceCode") ? g.provinceCode
                        : level.equals("cityCode") ? g.cityCode : g.countryCode));
            }
        }
        User me = optionalUser(token);
        if (me != null && !name.isEmpty() && integer(p, "pages", 1) <= 1) {
            remember(me, name);
        }
        Predicate<Goods> chosen = filter;
        return page(d.goods.stream().filter(chosen).collect(Collectors.toList()), p, g -> goods(g, me));
    }

    private Object goodsInfo(Map<String, String> p, String token) {
        Goods g = existing(d.goods(integer(p, "id", 0)), "商品不存在");
        return goods(g, optionalUser(token));
    }

    private Object comments(Map<String, String> p) {
        int productId = integer(p, "productId", 0);
        String type = text(p, "type");
        Predicate<Comment> filter = c -> c.productId == productId;
        switch (type) {
            case "HASPIC": filter = filter.and(c -> c.picUrls != null && !c.picUrls.isEmpty()); break;
            case "FIVESTAR": filter = filter.and(c -> c.star == 5); break;
            case "FOURSTAR": filter = filter.and(c -> c.star == 4); break;
            case "THREESTAR": filter = filter.and(c -> c.star == 3); break;
            case "TWOSTAR": filter = filter.and(c -> c.star == 2); break;
            case "ONESTAR": filter = filter.and(c -> c.star == 1); break;
            default: break;
        }
        List<Comment> found = d.comments.stream().filter(filter)
                .sorted(Comparator.comparing((Comment c) -> c.createTime).reversed()).collect(Collectors.toList());
        return page(found, p, this::comment);
    }

    private Object assess(User me, Map<String, String> p) {
        Order order = ownOrder(me, integer(p, "orderId", 0));
        int productId = integer(p, "productId", 0);
        int star = integer(p, "star", 0);
        if (!"WAIT_COMMENT".equals(order.orderStatus)) {
            throw new Fail(REFUSED, "该订单不能评价");
        }
        Item item = order.items.stream().filter(i -> i.productId == productId).findFirst()
                .orElseThrow(() -> new Fail(REFUSED, "订单中没有该商品"));
        if (item.commentStatus != 0) {
            throw new Fail(REFUSED, "该商品已评价");
        }
        if (star < 1 || star > 5) {
            throw new Fail(REFUSED, "请选择星级");
        }
        Comment c = new Comment();
        c.id = d.comments.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        c.productId = productId;
        c.orderId = order.id;
        c.userId = me.id;
        c.nickname = me.nickname;
        c.headImgUrl = me.headImgUrl;
        c.content = text(p, "content");
        c.picUrls = text(p, "pics");
        c.star = star;
        c.createTime = now();
        d.comments.add(c);
        item.commentStatus = 1;
        if (order.items.stream().allMatch(i -> i.commentStatus == 1)) {
            order.orderStatus = "DONE";
        }
        return null;
    }

    private void remember(User me, String keyWord) {
        d.searches.removeIf(s -> s.userId == me.id && s.keyWord.equals(keyWord));
        Search s = new Search();
        s.userId = me.id;
        s.keyWord = keyWord;
        d.searches.add(0, s);
    }

    private Object searches(User me) {
        return list(d.searches, s -> s.userId == me.id, s -> o("keyWord", s.keyWord));
    }

    private Object clearSearches(User me) {
        d.searches.removeIf(s -> s.userId == me.id);
        return new ArrayList<>();
    }

    // ------------------------------------------------------------------ cart and collections

    private Object cartList(User me, Map<String, String> p) {
        boolean byType = p.containsKey("type");
        int type = integer(p, "type", 0);
        Map<Integer, List<CartLine>> byShop = new LinkedHashMap<>();
        d.cart.stream().filter(c -> c.userId == me.id)
                .sorted(Comparator.comparingInt((CartLine c) -> c.id).reversed())
                .filter(c -> !byType || d.goods(c.productId).type == type)
                .forEach(c -> byShop.computeIfAbsent(d.goods(c.productId).producerId, k -> new ArrayList<>()).add(c));
        List<Map.Entry<Integer, List<CartLine>>> groups = new ArrayList<>(byShop.entrySet());
        return page(groups, p, e -> o("producerId", e.getKey(), "shop", shop(d.shop(e.getKey())),
                "goodsDtoList", e.getValue().stream().map(c -> cartLine(me, c)).collect(Collectors.toList())));
    }

    private Map<String, Object> cartLine(User me, CartLine c) {
        Goods g = d.goods(c.productId);
        return o("id", c.id, "productId", g.id, "name", g.name, "quantity", c.quantity,
                "deducXbNum", g.deducXbNum, "rmbUnitPrice", g.unitPrice - g.deducXbNum, "unitPrice", g.unitPrice,
                "status", g.status, "auditStatus", g.auditStatus, "showPicUrls", urls(g.showPicUrls),
                "traceQrcodeUrl", url(g.traceQrcodeUrl), "collectStatus", collectOf(me, g.id) == null ? 0 : 1);
    }

    private Object joinCart(User me, Map<String, String> p) {
        Goods g = existing(d.goods(integer(p, "productId", 0)), "商品不存在");
        int quantity = integer(p, "quantity", 1);
        if (!onSale(g)) {
            throw new Fail(REFUSED, "商品已下架");
        }
        if (quantity < 1) {
            throw new Fail(REFUSED, "数量不能小于1");
        }
        CartLine line = d.cart.stream().filter(c -> c.userId == me.id && c.productId == g.id).findFirst().orElse(null);
        if (line == null) {
            line = new CartLine();
            line.id = d.cart.stream().mapToInt(c -> c.id).max().orElse(0) + 1;
            line.userId = me.id;
            line.productId = g.id;
            d.cart.add(line);
        }
        line.quantity += quantity;
        return null;
    }

    private Object updateCart(User me, Map<String, String> p) {
        int cartId = integer(p, "cartId", 0);
        int quantity = integer(p, "quantity", 0);
        CartLine line = existing(d.cart.stream().filter(c -> c.userId == me.id && c.id == cartId).findFirst()
                .orElse(null), "购物车中没有该商品");
        if (quantity < 1) {
            throw new Fail(REFUSED, "数量不能小于1");
        }
        line.quantity = quantity;
        return null;
    }

    private Object removeCart(User me, Map<String, String> p) {
        Set<Integer> ids = new HashSet<>(ids(text(p, "cartIds")));
        if (!d.cart.removeIf(c -> c.userId == me.id && ids.contains(c.id))) {
            throw new Fail(REFUSED, "购物车中没有这些商品");
        }
        return null;
    }

    private Collect collectOf(User me, int productId) {
        if (me == null) {
            return null;
        }
        return d.collects.stream().filter(c -> c.userId == me.id && c.productId == productId).findFirst().orElse(null);
    }

    private Object collect(User me, Map<String, String> p) {
        List<Integer> ids = ids(text(p, "productIds"));
        if (ids.isEmpty()) {
            throw new Fail(REFUSED, "请选择商品");
        }
        for (int id : ids) {
            existing(d.goods(id), "商品不存在");
        }
        for (int id : ids) {
            if (collectOf(me, id) == null) {
                Collect c = new Collect();
                c.id = d.collects.stream().mapToInt(x -> x.id).max().orElse(1000) + 1;
                c.userId = me.id;
                c.productId = id;
                c.createTime = now();
                d.collects.add(c);
            }
        }
        return null;
    }

    private Object collects(User me, Map<String, String> p) {
        int type = integer(p, "type", 0);
        List<Collect> mine = d.collects.stream()
                .filter(c -> c.userId == me.id && d.goods(c.productId).type == type)
                .sorted(Comparator.comparingInt((Collect c) -> c.id).reversed()).collect(Collectors.toList());
        return page(mine, p, c -> {
            Goods g = d.goods(c.productId);
            return o("id", g.id, "collectId", c.id, "name", g.name, "showPicUrls", urls(g.showPicUrls),
                    "unitPrice", g.unitPrice, "auditStatus", g.auditStatus);
        });
    }

    private Object delCollect(User me, Map<String, String> p) {
        int id = integer(p, "collectId", 0);
        if (!d.collects.removeIf(c -> c.userId == me.id && c.id == id)) {
            throw new Fail(REFUSED, "收藏不存在");
        }
        return null;
    }

    // ------------------------------------------------------------------ messages

    private List<Message> visibleMessages(User me) {
        Set<Integer> deleted = me == null ? Set.of() : deletedMessages.getOrDefault(me.id, Set.of());
        return d.messages.stream()
                .filter(m -> m.userId == null || (me != null && m.userId == me.id))
                .filter(m -> !deleted.contains(m.id))
                .sorted(Comparator.comparing((Message m) -> m.createTime).reversed())
                .collect(Collectors.toList());
    }

    private Object messages(User me, Map<String, String> p) {
        return page(visibleMessages(me), p,
                m -> o("id", m.id, "title", m.title, "content", m.content, "createTime", m.createTime));
    }

    /** msgId 0 deletes every message the user sees. */
    private Object deleteMessage(User me, Map<String, String> p) {
        int msgId = integer(p, "msgId", 0);
        List<Message> visible = visibleMessages(me);
        Set<Integer> deleted = deletedMessages.computeIfAbsent(me.id, k -> new HashSet<>());
        if (msgId == 0) {
            visible.forEach(m -> deleted.add(m.id));
        } else if (visible.stream().anyMatch(m -> m.id == msgId)) {
            deleted.add(msgId);
        } else {
            throw new Fail(REFUSED, "消息不存在");
        }
        return null;
    }

    // ------------------------------------------------------------------ orders

    private Order ownOrder(User me, int orderId) {
        Order order = d.order(orderId);
        if (order == null || order.userId != me.id) {
            throw new Fail(REFUSED, "订单不存在");
        }
        return order;
    }

    /**
     * json holds the lines, each an object with productId and quantity, and cartId when the line
     * comes from the cart (or the cart's own goodsDtoList entries, whose id is the cart id). One
     * order is made per shop and kind of goods; the reply is their ids joined by commas.
     */
    private Object createOrder(User me, Map<String, String> p) {
        Address address = d.address(integer(p, "addressId", 0));
        if (address == null || address.userId != me.id) {
            throw new Fail(REFUSED, "请选择收货地址");
        }
        int dk = integer(p, "dk", 0);
        List<int[]> lines = new ArrayList<>();
        try {
            readLines(JsonParser.parseString(text(p, "json")), false, lines);
        } catch (RuntimeException e) {
            throw new Fail(REFUSED, "商品信息有误");
        }
        if (lines.isEmpty()) {
            throw new Fail(REFUSED, "请选择商品");
        }
        Map<String, Order> made = new LinkedHashMap<>();
        List<Integer> usedCartIds = new ArrayList<>();
        for (int[] line : lines) {
            Goods g = existing(d.goods(line[0]), "商品不存在");
            if (!onSale(g)) {
                throw new Fail(REFUSED, g.name + " 已下架");
            }
            if (line[1] < 1) {
                throw new Fail(REFUSED, "数量不能小于1");
            }
            if (line[2] > 0) {
                usedCartIds.add(line[2]);
            }
            Order order = made.computeIfAbsent(g.producerId + "/" + g.type, k -> {
                Order o = new Order();
                o.userId = me.id;
                o.producerId = g.producerId;
                o.orderStatus = "WAIT_PAY";
                o.createTime = now();
                o.dk = dk;
                o.addressId = address.id;
                o.address = address.copy();
                return o;
            });
            Item item = new Item();
            item.productId = g.id;
            item.quantity = line[1];
            Data.fillItem(item, g, dk);
            order.items.add(item);
        }
        int nextOrder = d.orders.stream().mapToInt(o -> o.id).max().orElse(0) + 1;
        int nextItem = d.orders.stream().flatMap(o -> o.items.stream()).mapToInt(i -> i.id).max().orElse(0) + 1;
        List<String> ids = new ArrayList<>();
        for (Order order : made.values()) {
            order.id = nextOrder++;
            order.orderSn = serial("SO");
            for (Item item : order.items) {
                item.id = nextItem++;
            }
            d.orders.add(order);
            ids.add(String.valueOf(order.id));
        }
        d.cart.removeIf(c -> c.userId == me.id && usedCartIds.contains(c.id));
        return String.join(",", ids);
    }

    private static void readLines(JsonElement e, boolean cartList, List<int[]> out) {
        if (e.isJsonArray()) {
            for (JsonElement inner : e.getAsJsonArray()) {
                readLines(inner, cartList, out);
            }
        } else if (e.isJsonObject()) {
            JsonObject obj = e.getAsJsonObject();
            if (obj.has("productId")) {
                int cartId = obj.has("cartId") ? obj.get("cartId").getAsInt()
                        : cartList && obj.has("id") ? obj.get("id").getAsInt() : 0;
                out.add(new int[]{obj.get("productId").getAsInt(),
                        obj.has("quantity") ? obj.get("quantity").getAsInt() : 1, cartId});
            } else {
                for (Map.Entry<String, JsonElement> field : obj.entrySet()) {
                    readLines(field.getValue(), field.getKey().equals("goodsDtoList"), out);
                }
            }
        }
    }

    private Object orderPage(User me, Map<String, String> p) {
        String status = text(p, "orderStatus");
        List<Order> mine = d.orders.stream()
                .filter(o -> o.userId == me.id && (status.isEmpty() || status.equals("ALL") || status.equals(o.orderStatus)))
                .sorted(Comparator.comparingInt((Order o) -> o.id).reversed()).collect(Collectors.toList());
        return page(mine, p, this::order);
    }

    private Object cancelOrder(User me, Map<String, String> p) {
        Order order = ownOrder(me, integer(p, "orderId", 0));
        if (!"WAIT_PAY".equals(order.orderStatus)) {
            throw new Fail(REFUSED, "只能取消待付款的订单");
        }
        order.orderStatus = "CANCEL";
        return null;
    }

    /** Receiving the goods pays the goods' rake back into the user's income. */
    private Object confirmReceipt(User me, Map<String, String> p) {
        Order order = ownOrder(me, integer(p, "orderId", 0));
        if (!"WAIT_CONFIRM_SHIP".equals(order.orderStatus)) {
            throw new Fail(REFUSED, "该订单不能确认收货");
        }
        if (me.payPsw != null && !me.payPsw.equals(text(p, "payPwd"))) {
            throw new Fail(WRONG_CREDENTIALS, "支付密码错误");
        }
        order.orderStatus = "WAIT_COMMENT";
        order.recevingTime = now();
        long rakeBack = order.items.stream().mapToLong(i -> d.goods(i.productId).rakeBackAmount * i.quantity).sum();
        if (rakeBack > 0) {
            me.incomeBanlance += rakeBack;
            d.addBill(me.id, "INCOME", 4, rakeBack, order.orderSn, now());
        }
        return null;
    }

    private Object logisticsTrace(User me, Map<String, String> p) {
        Order order = ownOrder(me, integer(p, "orderId", 0));
        if (order.logisticsNum == null || order.logisticsNum.isEmpty()) {
            throw new Fail(REFUSED, "暂无物流信息");
        }
        List<Object> newestFirst = new ArrayList<>();
        for (int i = order.trace.size() - 1; i >= 0; i--) {
            Trace t = order.trace.get(i);
            newestFirst.add(o("time", t.time, "context", t.context));
        }
        return o("data", newestFirst);
    }

    /** The seller's act: the order goes out with its tracking number. */
    void ship(int orderId, String logisticsCode, String logisticsNum) {
        Order order = d.order(orderId);
        if (order == null || !"WAIT_SEND_SHIP".equals(order.orderStatus)) {
            throw new IllegalStateException("order " + orderId + " is not waiting to ship");
        }
        Data.Logistics company = d.logistics.stream().filter(l -> l.code.equals(logisticsCode)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no logistics company " + logisticsCode));
        order.orderStatus = "WAIT_CONFIRM_SHIP";
        order.sendTime = now();
        order.logisticsCode = company.code;
        order.logisticsName = company.name;
        order.logisticsNum = logisticsNum;
        Trace t = new Trace();
        t.time = order.sendTime;
        t.context = "【" + d.shop(order.producerId).shopName + "】商家已发货，" + company.name + " 已揽收";
        order.trace.add(t);
    }

    // ------------------------------------------------------------------ refunds

    private Object refundApply(User me, Map<String, String> p) {
        int itemId = integer(p, "orderItemId", 0);
        Order order = d.orders.stream().filter(o -> o.userId == me.id && o.items.stream().anyMatch(i -> i.id == itemId))
                .findFirst().orElseThrow(() -> new Fail(REFUSED, "订单不存在"));
        if (order.payTime == null || "CANCEL".equals(order.orderStatus)) {
            throw new Fail(REFUSED, "该订单不能申请售后");
        }
        if (d.refunds.stream().anyMatch(r -> r.itemId == itemId && (r.status == 0 || r.status == 1))) {
            throw new Fail(REFUSED, "该商品已申请售后");
        }
        Reason reason = existing(d.refundReasons.stream().filter(r -> r.id == integer(p, "reasonId", 0))
                .findFirst().orElse(null), "请选择退款原因");
        int type = integer(p, "type", 0);
        if (type == 1 && text(p, "logisticsNum").isEmpty()) {
            throw new Fail(REFUSED, "请填写退货物流单号");
        }
        Refund r = new Refund();
        r.id = d.refunds.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        r.userId = me.id;
        r.orderId = order.id;
        r.itemId = itemId;
        r.type = type;
        r.reasonId = reason.id;
        String remark = text(p, "reason").trim();
        r.refundReason = remark.isEmpty() ? reason.content : reason.content + "（" + remark + "）";
        r.picUrls = text(p, "pics");
        r.applyTime = now();
        r.orderRefundSn = serial("RF");
        r.logisticsCode = text(p, "logisticsCode");
        r.logisticsName = text(p, "logisticsName");
        r.logisticsNum = text(p, "logisticsNum");
        d.refunds.add(r);
        return null;
    }

    private Object cancelRefund(User me, Map<String, String> p) {
        int id = integer(p, "orderRefundId", 0);
        Refund r = existing(d.refunds.stream().filter(x -> x.id == id && x.userId == me.id).findFirst().orElse(null),
                "退款申请不存在");
        if (r.status != 0) {
            throw new Fail(REFUSED, "该退款申请已处理");
        }
        r.status = 4;
        return null;
    }

    private Object refundPage(User me, Map<String, String> p) {
        List<Refund> mine = d.refunds.stream().filter(r -> r.userId == me.id)
                .sorted(Comparator.comparingInt((Refund r) -> r.id).reversed()).collect(Collectors.toList());
        return page(mine, p, this::refund);
    }

    /** The seller's act: takes a product off the shelf. */
    void delist(int productId) {
        d.goods(productId).status = 0;
    }

    /** The seller's act: agreeing pays the line back to the balance and 熊掌 it was paid from. */
    void auditRefund(int refundId, boolean agree) {
        Refund r = d.refunds.stream().filter(x -> x.id == refundId).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no refund " + refundId));
        if (r.status != 0) {
            throw new IllegalStateException("refund " + refundId + " is already settled");
        }
        r.auditingTime = now();
        if (agree) {
            Order order = d.order(r.orderId);
            Item item = itemOf(r);
            User u = d.user(r.userId);
            r.status = 1;
            r.auditingStatus = 1;
            r.auditingRemark = "商家同意退款";
            if (item.paymentFee > 0) {
                u.banlance += item.paymentFee;
                d.addBill(u.id, "CASH", 2, item.paymentFee, order.orderSn, now());
            }
            if (item.paymentXbFee > 0) {
                u.xbBanlance += item.paymentXbFee;
                d.addBill(u.id, "XB", 2, item.paymentXbFee, order.orderSn, now());
            }
        } else {
            r.status = 2;
            r.auditingStatus = 2;
            r.auditingRemark = "商家拒绝退款";
        }
    }

    private Item itemOf(Refund r) {
        return d.order(r.orderId).items.stream().filter(i -> i.id == r.itemId).findFirst().orElseThrow();
    }

    // ------------------------------------------------------------------ payments

    /**
     * CASH pays the orders' cash part from the balance and their 熊掌 part from 熊掌, with the pay
     * password; XB pays 熊掌-only orders; WX and ALIPAY start a payment that completePayment ends.
     */
    private Object payOrder(User me, Map<String, String> p) {
        String channel = text(p, "channel");
        List<Order> orders = new ArrayList<>();
        for (int id : ids(text(p, "orderIds"))) {
            Order order = ownOrder(me, id);
            if (!"WAIT_PAY".equals(order.orderStatus)) {
                throw new Fail(REFUSED, "订单状态已改变，请刷新");
            }
            orders.add(order);
        }
        if (orders.isEmpty()) {
            throw new Fail(REFUSED, "请选择订单");
        }
        long rmb = orders.stream().mapToLong(Order::totalRmbFee).sum();
        long xb = orders.stream().mapToLong(Order::totalXbFee).sum();
        switch (channel) {
            case "CASH":
            case "XB":
                if (channel.equals("CASH") || p.containsKey("payPwd")) {
                    checkPayPassword(me, text(p, "payPwd"));
                }
                if (channel.equals("XB") && rmb > 0) {
                    throw new Fail(REFUSED, "请选择其他支付方式");
                }
                if (me.banlance < rmb) {
                    throw new Fail(REFUSED, "余额不足");
                }
                if (me.xbBanlance < xb) {
                    throw new Fail(REFUSED, "熊掌不足");
                }
                for (Order order : orders) {
                    me.banlance -= order.totalRmbFee();
                    me.xbBanlance -= order.totalXbFee();
                    paid(order, channel);
                    if (order.totalRmbFee() > 0) {
                        d.addBill(me.id, "CASH", 1, order.totalRmbFee(), order.orderSn, order.payTime);
                    }
                    if (order.totalXbFee() > 0) {
                        d.addBill(me.id, "XB", 1, order.totalXbFee(), order.orderSn, order.payTime);
                    }
                }
                return orders.stream().map(o -> String.valueOf(o.id)).collect(Collectors.joining(","));
            case "WX":
            case "ALIPAY": {
                if (rmb == 0) {
                    throw new Fail(REFUSED, "请使用熊掌支付");
                }
                if (me.xbBanlance < xb) {
                    throw new Fail(REFUSED, "熊掌不足");
                }
                Payment payment = payment(me, "ORDER", channel, rmb);
                orders.forEach(o -> payment.orderIds.add(o.id));
                return payReply(payment, "商品订单");
            }
            default:
                throw new Fail(REFUSED, "不支持的支付方式");
        }
    }

    private void paid(Order order, String channel) {
        order.orderStatus = "WAIT_SEND_SHIP";
        order.payTime = now();
        order.payChannel = channel;
    }

    private Object buyVip(User me, Map<String, String> p) {
        int vipId = integer(p, "vipId", 0);
        VipCard card = existing(d.vipCards.stream().filter(c -> c.id == vipId).findFirst().orElse(null), "会员卡不存在");
        VipCard held = d.vipCards.stream().filter(c -> c.id == me.vipId).findFirst().orElse(null);
        if (held != null && held.amount >= card.amount) {
            throw new Fail(REFUSED, "您已是" + held.name);
        }
        Payment payment = payment(me, "VIP", channel(p), card.amount);
        payment.vipId = card.id;
        return payReply(payment, card.name);
    }

    private Object buyProxy(User me, Map<String, String> p) {
        int cardId = integer(p, "proxyId", 0);
        ProxyCard card = existing(d.proxyCards.stream().filter(c -> c.id == cardId).findFirst().orElse(null), "代理卡不存在");
        String[] codes = {text(p, "provinceCode"), text(p, "cityCode"), text(p, "countryCode")};
        for (int level = 0; level <= card.level; level++) {
            if (d.area(codes[level]) == null) {
                throw new Fail(REFUSED, "请选择代理地区");
            }
        }
        if (proxyTaken(card.level, codes[card.level])) {
            throw new Fail(REFUSED, "此地区已有代理");
        }
        Payment payment = payment(me, "PROXY", channel(p), card.amount);
        payment.proxyCardId = card.id;
        payment.provinceCode = codes[0];
        payment.cityCode = card.level >= 1 ? codes[1] : "";
        payment.countryCode = card.level >= 2 ? codes[2] : "";
        return payReply(payment, card.name);
    }

    private boolean proxyTaken(int level, String code) {
        return d.proxies.stream().anyMatch(x -> x.level == level
                && code.equals(level == 0 ? x.provinceCode : level == 1 ? x.cityCode : x.countryCode));
    }

    private static String channel(Map<String, String> p) {
        String channel = text(p, "channel");
        if (!channel.equals("WX") && !channel.equals("ALIPAY")) {
            throw new Fail(REFUSED, "不支持的支付方式");
        }
        return channel;
    }

    private Payment payment(User me, String kind, String channel, long amount) {
        Payment payment = new Payment();
        payment.tradeNo = serial("PAY");
        // WeChat Pay's unified order hands out the prepay id. Here it is only "wx" followed by the
        // trade number, made without asking WeChat.
        payment.prepayId = "wx" + payment.tradeNo;
        payment.userId = me.id;
        payment.kind = kind;
        payment.channel = channel;
        payment.amount = amount;
        payments.put(payment.tradeNo, payment);
        lastPaymentNo = payment.tradeNo;
        return payment;
    }

    /** WeChat gets the parameters its SDK pays with; Alipay the order string its SDK takes. */
    private Object payReply(Payment payment, String subject) {
        if (payment.channel.equals("WX")) {
            String nonce = hex(16);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // WeChat Pay appends &key= and the merchant's API key to this string before taking the
            // MD5. No key is appended here, and partnerid is a fixed value.
            String signed = "appid=" + d.wxAppId + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1900000109"
                    + "&prepayid=" + payment.prepayId + "&timestamp=" + timestamp;
            return o("appid", d.wxAppId, "partnerid", "1900000109", "prepayid", payment.prepayId,
                    "package", "Sign=WXPay", "noncestr", nonce, "timestamp", timestamp,
                    "sign", hexOf(md5(signed.getBytes(StandardCharsets.UTF_8))).toUpperCase(Locale.ROOT));
        }
        String content = "{\"out_trade_no\":\"" + payment.tradeNo + "\",\"total_amount\":\""
                + money(payment.amount) + "\",\"subject\":\"" + subject + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}";
        // The trailing sign is random hex rather than the RSA2 signature Alipay checks, and app_id
        // is a fixed value.
        return "app_id=2021000000000001&biz_content=" + URLEncoder.encode(content, StandardCharsets.UTF_8)
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                + URLEncoder.encode(now(), StandardCharsets.UTF_8) + "&version=1.0&sign=" + hex(32);
    }

    String lastPaymentNo() {
        return lastPaymentNo;
    }

    /** What WeChat or Alipay reports once the user paid: the orders, card or agency take effect. */
    boolean completePayment(String tradeNoOrPrepayId) {
        Payment payment = payments.values().stream()
                .filter(x -> x.tradeNo.equals(tradeNoOrPrepayId) || x.prepayId.equals(tradeNoOrPrepayId))
                .findFirst().orElse(null);
        if (payment == null || payment.done) {
            return false;
        }
        User u = d.user(payment.userId);
        switch (payment.kind) {
            case "ORDER": {
                List<Order> orders = payment.orderIds.stream().map(d::order)
                        .filter(o -> "WAIT_PAY".equals(o.orderStatus)).collect(Collectors.toList());
                long xb = orders.stream().mapToLong(Order::totalXbFee).sum();
                if (orders.isEmpty() || u.xbBanlance < xb) {
                    return false;
                }
                for (Order order : orders) {
                    u.xbBanlance -= order.totalXbFee();
                    paid(order, payment.channel);
                    if (order.totalXbFee() > 0) {
                        d.addBill(u.id, "XB", 1, order.totalXbFee(), order.orderSn, order.payTime);
                    }
                }
                break;
            }
            case "VIP":
                u.vipId = payment.vipId;
                break;
            case "PROXY": {
                ProxyCard card = d.proxyCards.stream().filter(c -> c.id == payment.proxyCardId).findFirst().orElseThrow();
                if (proxyTaken(card.level, card.level == 0 ? payment.provinceCode
                        : card.level == 1 ? payment.cityCode : payment.countryCode)) {
                    return false;
                }
                Proxy x = new Proxy();
                x.id = d.proxies.stream().mapToInt(y -> y.id).max().orElse(0) + 1;
                x.userId = u.id;
                x.level = card.level;
                x.provinceCode = payment.provinceCode;
                x.cityCode = payment.cityCode;
                x.countryCode = payment.countryCode;
                d.proxies.add(x);
                break;
            }
            default:
                return false;
        }
        payment.done = true;
        return true;
    }

    // ------------------------------------------------------------------ addresses

    private Object addressPage(User me, Map<String, String> p) {
        List<Address> mine = d.addresses.stream().filter(a -> a.userId == me.id)
                .sorted(Comparator.comparingInt((Address a) -> -a.isDefault).thenComparing(a -> -a.id))
                .collect(Collectors.toList());
        return page(mine, p, this::address);
    }

    private Object defaultAddress(User me) {
        if (me == null) {
            return null;
        }
        return d.addresses.stream().filter(a -> a.userId == me.id)
                .min(Comparator.comparingInt((Address a) -> -a.isDefault).thenComparing(a -> -a.id))
                .map(this::address).orElse(null);
    }

    private Object addAddress(User me, Map<String, String> p) {
        Address a = new Address();
        a.id = d.addresses.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        a.userId = me.id;
        fillAddress(a, p);
        if (a.receiverName.isEmpty() || !a.receiverPhone.matches("1\\d{10}") || a.receiverAddress.isEmpty()
                || a.provinceCode.isEmpty()) {
            throw new Fail(REFUSED, "请填写完整的收货信息");
        }
        boolean first = d.addresses.stream().noneMatch(x -> x.userId == me.id);
        if (integer(p, "isDefault", 0) == 1 || first) {
            d.addresses.stream().filter(x -> x.userId == me.id).forEach(x -> x.isDefault = 0);
            a.isDefault = 1;
        }
        d.addresses.add(a);
        return null;
    }

    /** isDel 1 deletes; otherwise the fields sent non-empty replace the stored ones. */
    private Object editAddress(User me, Map<String, String> p) {
        Address a = d.address(integer(p, "id", 0));
        if (a == null || a.userId != me.id) {
            throw new Fail(REFUSED, "地址不存在");
        }
        if (integer(p, "isDel", 0) == 1) {
            d.addresses.remove(a);
            if (a.isDefault == 1) {
                d.addresses.stream().filter(x -> x.userId == me.id).max(Comparator.comparingInt(x -> x.id))
                        .ifPresent(x -> x.isDefault = 1);
            }
            return null;
        }
        Address changed = a.copy();
        fillAddress(changed, p);
        if (!changed.receiverPhone.isEmpty() && !changed.receiverPhone.matches("1\\d{10}")) {
            throw new Fail(REFUSED, "请填写正确的手机号");
        }
        fillAddress(a, p);
        if (integer(p, "isDefault", 0) == 1) {
            d.addresses.stream().filter(x -> x.userId == me.id).forEach(x -> x.isDefault = 0);
            a.isDefault = 1;
        } else {
            a.isDefault = 0;
        }
        return null;
    }

    private static void fillAddress(Address a, Map<String, String> p) {
        a.receiverName = pick(p, "receiverName", a.receiverName);
        a.receiverPhone = pick(p, "receiverPhone", a.receiverPhone);
        a.receiverAddress = pick(p, "receiverAddress", a.receiverAddress);
        a.provinceCode = pick(p, "provinceCode", a.provinceCode);
        a.provinceName = pick(p, "provinceName", a.provinceName);
        a.cityCode = pick(p, "cityCode", a.cityCode);
        a.cityName = pick(p, "cityName", a.cityName);
        a.countryCode = pick(p, "countryCode", a.countryCode);
        a.countryName = pick(p, "countryName", a.countryName);
    }

    private static String pick(Map<String, String> p, String key, String old) {
        String value = text(p, key).trim();
        return value.isEmpty() ? (old == null ? "" : old) : value;
    }

    // ------------------------------------------------------------------ wallet

    private long withdrawnToday(User me) {
        String today = LocalDate.now().toString();
        return d.withdrawals.stream().filter(w -> w.userId == me.id && w.status != 2 && w.createTime.startsWith(today))
                .mapToLong(w -> w.amount).sum();
    }

    private long todayCanWithdraw(User me) {
        return Math.max(0, Math.min(me.incomeBanlance, d.params.maxWithdrawAmount - withdrawnToday(me)));
    }

    private Object wallet(User me) {
        String yesterday = LocalDate.now().minusDays(1).toString();
        long yesterdayIncome = d.bills.stream().filter(b -> b.userId == me.id && b.billType.equals("INCOME")
                && b.type >= 2 && b.type <= 5 && b.dateTime.startsWith(yesterday)).mapToLong(b -> b.amount).sum();
        return o("banlance", me.banlance, "xbBanlance", me.xbBanlance, "incomeBanlance", me.incomeBanlance,
                "bindWxAccount", me.bindWxAccount, "bindAliAccount", me.bindAliAccount,
                "yesterdayIncome", yesterdayIncome, "minWithdrawAmount", d.params.minWithdrawAmount,
                "maxWithdrawAmount", d.params.maxWithdrawAmount, "todayCanWithdrawAmount", todayCanWithdraw(me),
                "channelRate", d.params.channelRate, "taxRate", d.params.taxRate, "serviceRate", d.params.serviceRate);
    }

    /** billType CASH (余额), XB (熊掌) or INCOME (收益); income and expend sum all its bills. */
    private Object billPage(User me, Map<String, String> p) {
        String billType = text(p, "billType");
        List<Bill> mine = d.bills.stream().filter(b -> b.userId == me.id && b.billType.equals(billType))
                .sorted(Comparator.comparing((Bill b) -> b.dateTime).thenComparingInt(b -> b.id).reversed())
                .collect(Collectors.toList());
        Map<String, Object> page = page(mine, p, b -> o("amount", b.amount, "dateTime", b.dateTime.substring(0, 16),
                "year", b.dateTime.substring(0, 4), "orderSn", b.orderSn, "type", b.type));
        long balance = billType.equals("XB") ? me.xbBanlance : billType.equals("INCOME") ? me.incomeBanlance : me.banlance;
        page.put("balance", money(balance));
        page.put("income", mine.stream().filter(b -> b.type >= 2 && b.type <= 5).mapToLong(b -> b.amount).sum());
        page.put("expend", mine.stream().filter(b -> b.type == 1 || b.type == 6).mapToLong(b -> b.amount).sum());
        return page;
    }

    /** accountType 2 微信, 1 支付宝 (the record's type: 0 微信, 1 支付宝); the amount in hundredths leaves the income balance. */
    private Object withdraw(User me, Map<String, String> p) {
        int accountType = integer(p, "accountType", 1);
        long amount = integer(p, "amount", 0);
        checkPayPassword(me, text(p, "payPwd"));
        String account = accountType == 2 ? me.bindWxAccount : me.bindAliAccount;
        if (account == null) {
            throw new Fail(REFUSED, accountType == 2 ? "请先绑定微信" : "请先绑定支付宝");
        }
        if (amount < d.params.minWithdrawAmount) {
            throw new Fail(REFUSED, "每次最小可提现" + money(d.params.minWithdrawAmount) + "元");
        }
        if (amount > todayCanWithdraw(me)) {
            throw new Fail(REFUSED, "超出今日可提现额度");
        }
        me.incomeBanlance -= amount;
        Withdrawal w = new Withdrawal();
        w.id = d.withdrawals.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        w.userId = me.id;
        w.type = accountType == 2 ? 0 : 1;
        w.account = account;
        w.amount = amount;
        w.withdrawSn = serial("TX");
        w.createTime = now();
        d.withdrawals.add(w);
        d.addBill(me.id, "INCOME", 6, amount, w.withdrawSn, w.createTime);
        return null;
    }

    private Object withdrawPage(User me, Map<String, String> p) {
        List<Withdrawal> mine = d.withdrawals.stream().filter(w -> w.userId == me.id)
                .sorted(Comparator.comparing((Withdrawal w) -> w.createTime).reversed()).collect(Collectors.toList());
        return page(mine, p, w -> o("type", w.type, "account", w.account, "status", w.status, "amount", w.amount,
                "withdrawSn", w.withdrawSn, "createTime", w.createTime));
    }

    private Object members(User me, Map<String, String> p) {
        List<User> below = d.users.stream().filter(u -> me.phone.equals(u.parentPhone)).collect(Collectors.toList());
        return page(below, p, u -> o("headImgUrl", url(u.headImgUrl), "nickname", u.nickname, "phone", u.phone));
    }

    private Object vipCards(User me) {
        return list(d.vipCards, c -> true, c -> o("id", c.id, "name", c.name, "description", c.description,
                "picUrl", url(c.picUrl), "amount", c.amount, "hasBuy", me != null && me.vipId == c.id ? 1 : 0));
    }

    private Object newVersion(Map<String, String> p) {
        int appType = integer(p, "appType", 0);
        Version v = d.versions.stream().filter(x -> x.appType == appType)
                .max(Comparator.comparing((Version x) -> x.versionNum, Api::compareVersions))
                .orElseThrow(() -> new Fail(NO_VERSION, "已是最新版本"));
        return o("versionNum", v.versionNum, "isForce", v.isForce, "isNotify", v.isNotify, "appUrl", url(v.apk),
                "appType", v.appType, "instructions", v.instructions);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /** The version whose APK is served under this path, or null. */
    Version versionWithApk(String path) {
        return d.versions.stream().filter(v -> v.apk.equals(path)).findFirst().orElse(null);
    }

    Banner bannerWithPage(String path) {
        return d.banners.stream().filter(b -> path.equals(b.link)).findFirst().orElse(null);
    }

    // ------------------------------------------------------------------ views

    Map<String, Object> loginModel(User u, String token) {
        VipCard vip = d.vipCards.stream().filter(c -> c.id == u.vipId).findFirst().orElse(null);
        User parent = u.parentPhone == null || u.parentPhone.isEmpty() ? null : d.userByPhone(u.parentPhone);
        return o("token", token, "bindAli", u.bindAliAccount == null ? 0 : 1, "bindWx", u.bindWxAccount == null ? 0 : 1,
                "isSetLoginPsw", u.loginPsw == null ? 0 : 1, "isSetPayPsw", u.payPsw == null ? 0 : 1,
                "incomeBanlance", u.incomeBanlance, "banlance", u.banlance, "headImgUrl", url(u.headImgUrl),
                "nickname", u.nickname, "userName", nz(u.userName), "phone", u.phone,
                "parentNickname", parent == null ? "" : parent.nickname, "parentPhone", nz(u.parentPhone),
                "spreadQrcodeUrl", url("img/qrcode/" + u.id + ".png"), "qinNiuDomain", base + "qiniu",
                "xbBanlance", u.xbBanlance, "collectNum", d.collects.stream().filter(c -> c.userId == u.id).count(),
                "provinceCode", nz(u.provinceCode), "provinceName", nz(u.provinceName),
                "cityCode", nz(u.cityCode), "cityName", nz(u.cityName),
                "countryCode", nz(u.countryCode), "countryName", nz(u.countryName),
                "vipId", u.vipId, "vipName", vip == null ? "" : vip.name, "vipPicUrl", vip == null ? "" : url(vip.picUrl));
    }

    private Map<String, Object> banner(Banner b) {
        return o("title", b.title, "picUrl", url(b.picUrl), "link", url(b.link));
    }

    private Map<String, Object> nav(Nav n) {
        return o("id", n.id, "name", n.name, "iconUrl", url(n.iconUrl));
    }

    private Map<String, Object> shop(Shop s) {
        return o("id", s.id, "shopName", s.shopName, "shopIntroduce", s.shopIntroduce, "shopLogoUrl", url(s.shopLogoUrl),
                "shopLicenseNum", s.shopLicenseNum, "custoPhone", s.custoPhone, "chargeName", s.chargeName);
    }

    /** collectStatus is "1" when the user has not collected the goods, else the collection's id. */
    private Map<String, Object> goods(Goods g, User me) {
        Collect c = collectOf(me, g.id);
        Comment latest = d.comments.stream().filter(x -> x.productId == g.id)
                .max(Comparator.comparing((Comment x) -> x.createTime)).orElse(null);
        return o("id", g.id, "name", g.name, "productDetails", nz(g.productDetails), "status", g.status,
                "showPicUrls", urls(g.showPicUrls), "unitPrice", g.unitPrice, "rmbUnitPrice", g.unitPrice - g.deducXbNum,
                "type", g.type, "deducXbNum", g.deducXbNum, "categoryId", g.categoryId, "auditStatus", g.auditStatus,
                "rakeBackAmount", g.rakeBackAmount, "shop", shop(d.shop(g.producerId)),
                "collectStatus", c == null ? "1" : String.valueOf(c.id),
                "goodsComment", latest == null ? null : comment(latest), "traceQrcodeUrl", url(g.traceQrcodeUrl));
    }

    private Map<String, Object> comment(Comment c) {
        return o("id", c.id, "nickname", c.nickname, "headImgUrl", url(c.headImgUrl), "picUrls", urls(c.picUrls),
                "content", nz(c.content), "createTime", c.createTime, "star", c.star);
    }

    private Map<String, Object> address(Address a) {
        return o("id", a.id, "receiverName", a.receiverName, "receiverPhone", a.receiverPhone,
                "provinceCode", a.provinceCode, "provinceName", a.provinceName, "cityCode", a.cityCode,
                "cityName", a.cityName, "countryCode", a.countryCode, "countryName", a.countryName,
                "receiverAddress", a.receiverAddress, "isDefault", a.isDefault);
    }

    private Refund refundOf(Item item) {
        return d.refunds.stream().filter(r -> r.itemId == item.id).max(Comparator.comparingInt(r -> r.id)).orElse(null);
    }

    /** The product's shelf state as the screens read it: 0 on sale, 1 off the shelf. */
    private static int offShelf(Goods g) {
        return g.status == 1 ? 0 : 1;
    }

    /**
     * The after-sale fields of a line follow its latest refund: afterSaleStatus 0 审核中, 1 退款成功,
     * 2 退款失败, 3 退款关闭, -1 none. status and auditStatus are the product's own shelf state.
     */
    private Map<String, Object> item(Item i) {
        Refund r = refundOf(i);
        int afterSale = -1;
        String auditing = "0";
        if (r != null) {
            if (r.status == 0) {
                afterSale = 0;
                auditing = String.valueOf(r.auditingStatus);
            } else if (r.status == 1) {
                afterSale = 1;
                auditing = "1";
            } else if (r.status == 2) {
                afterSale = 2;
                auditing = "2";
            } else {
                afterSale = 3;
            }
        }
        Goods g = d.goods(i.productId);
        return o("id", i.id, "type", i.type, "productId", i.productId, "productName", i.productName,
                "productImg", urls(i.productImg), "quantity", i.quantity, "status", offShelf(g), "deducXbNum", i.deducXbNum,
                "unitPrice", i.unitPrice, "paymentXbFee", i.paymentXbFee, "paymentFee", i.paymentFee,
                "afterSaleStatus", afterSale, "auditStatus", g.auditStatus, "auditingStatus", auditing,
                "commentStatus", i.commentStatus);
    }

    private Map<String, Object> order(Order o) {
        return o("id", o.id, "orderNum", o.orderSn, "orderType", o.items.isEmpty() ? 0 : o.items.get(0).type,
                "orderSn", o.orderSn, "orderStatus", o.orderStatus, "createTime", o.createTime,
                "payTime", nz(o.payTime), "sendTime", nz(o.sendTime), "recevingTime", nz(o.recevingTime),
                "totalFee", o.totalFee(), "totalRmbFee", o.totalRmbFee(), "totalXbFee", o.totalXbFee(),
                "afterSale", o.items.stream().anyMatch(i -> refundOf(i) != null), "addressId", o.addressId,
                "logisticsNum", nz(o.logisticsNum), "producerId", o.producerId, "shop", shop(d.shop(o.producerId)),
                "shippingAddress", address(o.address),
                "orderItems", o.items.stream().map(this::item).collect(Collectors.toList()));
    }

    private Map<String, Object> refund(Refund r) {
        Order order = d.order(r.orderId);
        Item item = itemOf(r);
        Goods g = d.goods(item.productId);
        return o("id", r.id, "amount", item.type == 0 ? item.paymentFee : item.paymentXbFee,
                "applyTime", r.applyTime, "auditStatus", g.auditStatus, "auditingRemark", nz(r.auditingRemark),
                "status", r.status, "auditingStatus", r.auditingStatus, "auditingTime", nz(r.auditingTime),
                "logisticsNum", nz(r.logisticsNum), "orderNum", order.orderSn, "orderRefundSn", r.orderRefundSn,
                "picUrls", urls(r.picUrls), "producerId", order.producerId, "productId", item.productId,
                "productImg", urls(item.productImg), "productName", item.productName, "productType", item.type,
                "quantity", item.quantity, "refundReason", r.refundReason, "shopStatus", offShelf(g), "type", r.type,
                "unitPrice", item.unitPrice, "xbQuantity", item.paymentXbFee, "shop", shop(d.shop(order.producerId)));
    }

    private Map<String, Object> proxy(Proxy x) {
        User u = d.user(x.userId);
        return o("headImgUrl", url(u.headImgUrl), "level", x.level,
                "provinceCode", nz(x.provinceCode), "provinceName", areaName(x.provinceCode),
                "cityCode", nz(x.cityCode), "cityName", areaName(x.cityCode),
                "countryCode", nz(x.countryCode), "countryName", areaName(x.countryCode),
                "incomeBalance", x.incomeBalance);
    }

    private Map<String, Object> proxyCard(ProxyCard c) {
        return o("id", c.id, "name", c.name, "type", c.type, "level", c.level, "amount", c.amount);
    }

    private String areaName(String code) {
        Area a = d.area(code);
        return a == null ? "" : a.name;
    }

    // ------------------------------------------------------------------ helpers

    /** One page: limit rows (20 if not sent) of page "pages", counted from 1 (0 is read as 1). */
    private <T> Map<String, Object> page(List<T> all, Map<String, String> p, Function<T, Object> view) {
        int limit = Math.max(1, integer(p, "limit", 20));
        int current = Math.max(1, integer(p, "pages", 1));
        List<Object> records = all.stream().skip((long) (current - 1) * limit).limit(limit).map(view)
                .collect(Collectors.toList());
        return o("records", records, "total", all.size(), "size", limit, "current", current,
                "pages", (all.size() + limit - 1) / limit, "isSearchCount", true);
    }

    private static <T> List<Object> list(List<T> all, Predicate<T> filter, Function<T, Object> view) {
        return all.stream().filter(filter).map(view).collect(Collectors.toList());
    }

    static Map<String, Object> o(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static <T> T existing(T value, String message) {
        if (value == null) {
            throw new Fail(REFUSED, message);
        }
        return value;
    }

    static String text(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static int integer(Map<String, String> p, String key, int fallback) {
        String value = text(p, key).trim();
        if (value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Fail(REFUSED, "参数错误：" + key);
        }
    }

    private static List<Integer> ids(String joined) {
        List<Integer> out = new ArrayList<>();
        for (String part : joined.split(",")) {
            if (!part.trim().isEmpty()) {
                try {
                    out.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException e) {
                    throw new Fail(REFUSED, "参数错误");
                }
            }
        }
        return out;
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }

    /** Paths of the seed and of uploads become addresses on this server; full URLs stay. */
    String url(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return nz(path);
        }
        return base + path;
    }

    String urls(String paths) {
        if (paths == null || paths.isEmpty()) {
            return "";
        }
        List<String> out = new ArrayList<>();
        for (String path : paths.split(",")) {
            out.add(url(path.trim()));
        }
        return String.join(",", out);
    }

    private static String money(long hundredths) {
        return String.format("%d.%02d", hundredths / 100, Math.abs(hundredths % 100));
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private String serial(String prefix) {
        serial++;
        return prefix + LocalDateTime.now().format(STAMP) + String.format("%04d", serial % 10000);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hexOf(b);
    }

    private static String hexOf(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static byte[] sha1(byte[] bytes) {
        return digest("SHA-1", bytes);
    }

    private static byte[] md5(byte[] bytes) {
        return digest("MD5", bytes);
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
