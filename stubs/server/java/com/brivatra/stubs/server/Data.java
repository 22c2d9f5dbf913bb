// Stand-in for the app's server: the shop's data, read from seed.json and changed by the requests.
package com.brivatra.stubs.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything the server knows. Field names follow seed.json; money is in hundredths (分), times
 * are "yyyy-MM-dd HH:mm:ss", pictures are paths below the server's address.
 */
final class Data {

    String about;
    String wxAppId;
    String qiniuBucket;
    /** The home menu entry whose children are the 地域特色 zones. */
    int regionalNavId;
    Params params;
    List<User> users = new ArrayList<>();
    List<Shop> shops = new ArrayList<>();
    List<Sort> sorts = new ArrayList<>();
    List<Nav> navs = new ArrayList<>();
    List<Goods> goods = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Banner> banners = new ArrayList<>();
    List<Message> messages = new ArrayList<>();
    List<Area> areas = new ArrayList<>();
    List<Logistics> logistics = new ArrayList<>();
    List<VipCard> vipCards = new ArrayList<>();
    List<ProxyCard> proxyCards = new ArrayList<>();
    List<Proxy> proxies = new ArrayList<>();
    List<Reason> refundReasons = new ArrayList<>();
    List<Address> addresses = new ArrayList<>();
    List<Order> orders = new ArrayList<>();
    List<Refund> refunds = new ArrayList<>();
    List<Bill> bills = new ArrayList<>();
    List<Withdrawal> withdrawals = new ArrayList<>();
    List<CartLine> cart = new ArrayList<>();
    List<Collect> collects = new ArrayList<>();
    List<Search> searches = new ArrayList<>();
    List<Version> versions = new ArrayList<>();

    static final class Params {
        long minWithdrawAmount;
        long maxWithdrawAmount;
        float channelRate;
        float taxRate;
        float serviceRate;
    }

    static final class User {
        int id;
        String phone;
        String loginPsw;
        String payPsw;
        String nickname;
        String userName;
        String headImgUrl;
        long banlance;
        long xbBanlance;
        long incomeBanlance;
        String bindAliAccount;
        String bindWxAccount;
        String wxOpenid;
        int vipId;
        String parentPhone;
        String provinceCode;
        String provinceName;
        String cityCode;
        String cityName;
        String countryCode;
        String countryName;
    }

    static final class Shop {
        int id;
        String shopName;
        String shopIntroduce;
        String shopLogoUrl;
        String shopLicenseNum;
        String custoPhone;
        String chargeName;
    }

    static final class Sort {
        int id;
        String name;
    }

    static final class Nav {
        int id;
        int parentId;
        String name;
        String iconUrl;
        long areaCode;
    }

    static final class Goods {
        int id;
        String name;
        /** 0 现金商品, 1 熊掌商品 */
        int type;
        int categoryId;
        int navId;
        int isTrace;
        int producerId;
        long unitPrice;
        long deducXbNum;
        long rakeBackAmount;
        String showPicUrls;
        String productDetails;
        /** 1 上架 */
        int status;
        /** 0 正常, other 已下架 */
        int auditStatus;
        String provinceCode;
        String cityCode;
        String countryCode;
        String traceQrcodeUrl;
    }

    static final class Comment {
        int id;
        int productId;
        int orderId;
        int userId;
        String nickname;
        String headImgUrl;
        String content;
        String picUrls;
        int star;
        String createTime;
    }

    static final class Banner {
        int id;
        String title;
        String picUrl;
        String link;
    }

    static final class Message {
        int id;
        /** null: to every user */
        Integer userId;
        String title;
        String content;
        String createTime;
    }

    static final class Area {
        long areaCode;
        String name;
        List<Area> children;
    }

    static final class Logistics {
        String code;
        String name;
    }

    static final class VipCard {
        int id;
        String name;
        String description;
        String picUrl;
        long amount;
    }

    static final class ProxyCard {
        int id;
        String name;
        /** 0:普通代理 1:钻石代理 2:创业代理 */
        int type;
        /** area level it covers: 0 province, 1 city, 2 county */
        int level;
        long amount;
    }

    static final class Proxy {
        int id;
        int userId;
        int level;
        String provinceCode;
        String cityCode;
        String countryCode;
        long incomeBalance;
    }

    static final class Reason {
        int id;
        String content;
    }

    static final class Address {
        int id;
        int userId;
        String receiverName;
        String receiverPhone;
        String provinceCode;
        String provinceName;
        String cityCode;
        String cityName;
        String countryCode;
        String countryName;
        String receiverAddress;
        int isDefault;

        Address copy() {
            Address a = new Address();
            a.id = id;
            a.userId = userId;
            a.receiverName = receiverName;
            a.receiverPhone = receiverPhone;
            a.provinceCode = provinceCode;
            a.provinceName = provinceName;
            a.cityCode = cityCode;
            a.cityName = cityName;
            a.countryCode = countryCode;
            a.countryName = countryName;
            a.receiverAddress = receiverAddress;
            a.isDefault = isDefault;
            return a;
        }
    }

    static final class Trace {
        String time;
        String context;
    }

    static final class Item {
        int id;
        int productId;
        int quantity;
        int commentStatus;
        String productName;
        String productImg;
        int type;
        long unitPrice;
        long deducXbNum;
        long paymentFee;
        long paymentXbFee;
    }

    static final class Order {
        int id;
        int userId;
        int producerId;
        String orderStatus;
        String orderSn;
        String createTime;
        String payTime;
        String sendTime;
        String recevingTime;
        String payChannel;
        int dk;
        int addressId;
        Address address;
        String logisticsCode;
        String logisticsName;
        String logisticsNum;
        List<Trace> trace = new ArrayList<>();
        List<Item> items = new ArrayList<>();

        long totalFee() {
            return items.stream().mapToLong(i -> i.unitPrice * i.quantity).sum();
        }

        long totalRmbFee() {
            return items.stream().mapToLong(i -> i.paymentFee).sum();
        }

        long totalXbFee() {
            return items.stream().mapToLong(i -> i.paymentXbFee).sum();
        }
    }

    static final class Refund {
        int id;
        int userId;
        int orderId;
        int itemId;
        /** 0 仅退款, 1 退货退款 */
        int type;
        int reasonId;
        String refundReason;
        String picUrls;
        String applyTime;
        String auditingTime;
        String auditingRemark;
        String orderRefundSn;
        String logisticsCode;
        String logisticsName;
        String logisticsNum;
        /** 0 处理中, 1 退款成功, 2 退款失败, 4 用户撤销 */
        int status;
        /** while status is 0: 0 待审核, 1 审核通过, 2 退款失败 */
        int auditingStatus;
    }

    static final class Bill {
        int id;
        int userId;
        /** CASH, XB or INCOME */
        String billType;
        /** 1 订单消费, 2 订单退款, 3 红包, 4 返佣, 5 分佣, 6 提现 */
        int type;
        long amount;
        String orderSn;
        String dateTime;
    }

    static final class Withdrawal {
        int id;
        int userId;
        /** 0 微信, 1 支付宝 */
        int type;
        String account;
        /** 0 审核中, 1 成功, 2 失败 */
        int status;
        long amount;
        String withdrawSn;
        String createTime;
    }

    static final class CartLine {
        int id;
        int userId;
        int productId;
        int quantity;
    }

    static final class Collect {
        int id;
        int userId;
        int productId;
        String createTime;
    }

    static final class Search {
        int userId;
        String keyWord;
    }

    static final class Version {
        int appType;
        String versionNum;
        int isForce;
        int isNotify;
        String instructions;
        String apk;
    }

    /**
     * Reads seed.json: from the class path, else from the file named by the system property
     * stub.seed, else from stubs/server/seed.json below the working directory.
     */
    static Data load() {
        try (InputStream in = open()) {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            Data data = new Gson().fromJson(reader, Data.class);
            data.complete();
            return data;
        } catch (IOException e) {
            throw new IllegalStateException("seed.json can't be read", e);
        }
    }

    private static InputStream open() throws IOException {
        InputStream in = Data.class.getResourceAsStream("/seed.json");
        if (in != null) {
            return in;
        }
        String named = System.getProperty("stub.seed");
        Path path = named != null ? Paths.get(named) : Paths.get("stubs", "server", "seed.json");
        return Files.newInputStream(path);
    }

    /**
     * Fills what the seed leaves to be worked out: the order lines' goods, prices and addresses,
     * and the wallet bills of the orders already paid from the balance.
     */
    private void complete() {
        for (Order order : orders) {
            for (Item item : order.items) {
                fillItem(item, goods(item.productId), order.dk);
            }
            if (order.address == null) {
                order.address = address(order.addressId).copy();
            }
            if (order.payTime != null && ("CASH".equals(order.payChannel) || "XB".equals(order.payChannel))) {
                if (order.totalRmbFee() > 0) {
                    addBill(order.userId, "CASH", 1, order.totalRmbFee(), order.orderSn, order.payTime);
                }
                if (order.totalXbFee() > 0) {
                    addBill(order.userId, "XB", 1, order.totalXbFee(), order.orderSn, order.payTime);
                }
            }
        }
    }

    /** Prices an order line: 熊掌 goods are paid in 熊掌; with dk 1 cash goods use their 熊掌 deduction. */
    static void fillItem(Item item, Goods g, int dk) {
        item.productName = g.name;
        item.productImg = g.showPicUrls;
        item.type = g.type;
        item.unitPrice = g.unitPrice;
        if (g.type == 1) {
            item.deducXbNum = 0;
            item.paymentXbFee = g.unitPrice * item.quantity;
            item.paymentFee = 0;
        } else if (dk == 1) {
            item.deducXbNum = g.deducXbNum;
            item.paymentXbFee = g.deducXbNum * item.quantity;
            item.paymentFee = (g.unitPrice - g.deducXbNum) * item.quantity;
        } else {
            item.deducXbNum = 0;
            item.paymentXbFee = 0;
            item.paymentFee = g.unitPrice * item.quantity;
        }
    }

    Bill addBill(int userId, String billType, int type, long amount, String orderSn, String time) {
        Bill bill = new Bill();
        bill.id = bills.stream().mapToInt(b -> b.id).max().orElse(0) + 1;
        bill.userId = userId;
        bill.billType = billType;
        bill.type = type;
        bill.amount = amount;
        bill.orderSn = orderSn;
        bill.dateTime = time;
        bills.add(bill);
        return bill;
    }

    User user(int id) {
        return users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    User userByPhone(String phone) {
        return users.stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null);
    }

    Goods goods(int id) {
        return goods.stream().filter(g -> g.id == id).findFirst().orElse(null);
    }

    Shop shop(int id) {
        return shops.stream().filter(s -> s.id == id).findFirst().orElse(null);
    }

    Address address(int id) {
        return addresses.stream().filter(a -> a.id == id).findFirst().orElse(null);
    }

    Order order(int id) {
        return orders.stream().filter(o -> o.id == id).findFirst().orElse(null);
    }

    /** The area with this code at any level, or null. */
    Area area(String code) {
        return find(areas, code);
    }

    private static Area find(List<Area> list, String code) {
        if (list == null || code == null) {
            return null;
        }
        for (Area a : list) {
            if (String.valueOf(a.areaCode).equals(code)) {
                return a;
            }
            Area inner = find(a.children, code);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
