/*
 * Stand-in for the app's backend (the gateway's data): an in-memory store for the stub gateway and
 * push server. It is not the real backend. The catalogue comes from /stubserver/catalogue.json.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

    // response codes
    static final int FAIL = -1;
    static final int UNAVAILABLE = -4;
    static final int NO_LOGIN = 10001;

    // order status codes, shared with the app's OrderStatus
    public static final int DELETED = -1;        // 已删除
    public static final int TO_PAY = 0;          // 待支付
    public static final int TO_CONSUME = 1;      // 待消费
    public static final int TO_REVIEW = 2;       // 待评价 (older)
    public static final int SETTLED = 3;         // 已结算 (older)
    public static final int CANCELLED = 4;       // 交易取消
    public static final int REFUNDING = 5;       // 退款中
    public static final int REFUNDED = 6;        // 退款成功
    public static final int DONE = 8;            // 交易完成
    public static final int REVIEWED = 9;        // 已评价
    public static final int TOPPING_UP = 10;     // 充值中
    public static final int TOPPED_UP = 11;      // 充值成功

    static final int TOP_UP_BIZ = 62;            // 手机充值
    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final long CHECK_CODE_MILLIS = 10 * 60 * 1000L;

    /** A business failure: the gateway answers it as {code, msg, data}. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Object data;

        Fail(int code, String msg, Object data) {
            super(msg, null, false, false);
            this.code = code;
            this.data = data;
        }

        Fail(String msg) {
            this(FAIL, msg, null);
        }
    }

    static class Merchant {
        long id;
        int biz;
        String name, addressDetail, phone, icon;
        BigDecimal lat, lon, minFee;
    }

    static class Benefit {
        long id, merchantId;
        String name, simpleDesc, icon, groupName, marketingUrl;
        BigDecimal faceValue, cutDown;
        int stock;
        Integer classify1, classify2, classify3;
        JSONArray props = new JSONArray();
    }

    static class Customer {
        long id;
        String phone, password, realName;
    }

    static class Item {
        long benefitId;
        String benefitName, benefitIcon;
        BigDecimal faceValue, cutDown;
        int buyCount;
    }

    static class Order {
        long id;
        String orderNo, phone, consumeCode, attach;
        Merchant merchant;
        BigDecimal totalFaceValue, totalFee;
        Date createTime;
        int status;
        List<Item> items = new ArrayList<Item>();
    }

    static class Msg {
        long id;
        String phone, merchantName, title, content, type;
        Date createTime;
        int status;
        boolean pushed;
    }

    private final SecureRandom random = new SecureRandom();
    final Map<Long, Merchant> merchants = new LinkedHashMap<Long, Merchant>();
    final Map<Long, Benefit> benefits = new LinkedHashMap<Long, Benefit>();
    private final Map<String, Customer> customers = new HashMap<String, Customer>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String[]> checkCodes = new HashMap<String, String[]>(); // phone -> {code, sentAt, used}
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final List<Msg> msgs = new ArrayList<Msg>();
    private long nextCustomerId = 1, nextOrderId = 1, nextMsgId = 1;
    private int latestVersionCode = 9;
    private String latestVersionName = "8.0.9", latestVersionUrl;
    private volatile PushServer push;

    Store() {
        loadCatalogue();
    }

    void setPush(PushServer push) {
        this.push = push;
    }

    // ---- test hooks ----

    /** The last SMS code made for phone, or null. */
    public synchronized String lastCheckCode(String phone) {
        String[] c = checkCodes.get(phone);
        return c == null ? null : c[0];
    }

    /** The newest order of the customer with this phone, or null. */
    public synchronized String lastOrderNo(String phone) {
        String last = null;
        for (Order o : orders.values()) {
            if (o.phone.equals(phone)) {
                last = o.orderNo;
            }
        }
        return last;
    }

    /** The order's status, or null for an unknown order. */
    public synchronized Integer orderStatus(String orderNo) {
        Order o = orders.get(orderNo);
        return o == null ? null : o.status;
    }

    /** The order's consume code (set once the order is 待消费), or null. */
    public synchronized String consumeCode(String orderNo) {
        Order o = orders.get(orderNo);
        return o == null ? null : o.consumeCode;
    }

    /** Puts an order into another status. Moving to 待消费 is a payment: a consume code and a message. */
    public void setOrderStatus(String orderNo, int status) {
        Msg m;
        synchronized (this) {
            Order o = orders.get(orderNo);
            if (o == null) {
                throw new IllegalArgumentException("no order " + orderNo);
            }
            o.status = status;
            if (status != TO_CONSUME || o.consumeCode != null) {
                return;
            }
            o.consumeCode = digits(8);
            m = newMsg(o.phone, o.merchant.name, "支付成功",
                    "订单" + o.orderNo + "已支付" + plain(o.totalFee) + "元，请到店出示消费码。");
        }
        deliver(m);
    }

    /** Stores a message for the customer with this phone and pushes it; returns its id. */
    public long addMessage(String phone, String title, String content) {
        Msg m;
        synchronized (this) {
            m = newMsg(phone, "", title, content);
            m.type = "系统消息";
        }
        deliver(m);
        return m.id;
    }

    /** The version checkUpdate offers; url null means the gateway's own download URL. */
    public synchronized void setLatestVersion(int code, String name, String url) {
        latestVersionCode = code;
        latestVersionName = name;
        latestVersionUrl = url;
    }

    // ---- customers ----

    synchronized String sendCheckCode(String phone) {
        checkPhone(phone);
        String code = digits(6);
        checkCodes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis()), ""});
        System.out.println("[stub sms] verification code for " + phone + ": " + code);
        return code;
    }

    synchronized JSONObject register(String phone, String password, String checkCode) {
        checkPhone(phone);
        if (customers.containsKey(phone)) {
            throw new Fail("该手机号已注册，请直接登录");
        }
        if (password == null) {
            throw new Fail("请输入密码");
        }
        useCheckCode(phone, checkCode);
        Customer c = new Customer();
        c.id = nextCustomerId++;
        c.phone = phone;
        c.password = password;
        c.realName = "用户" + phone.substring(phone.length() - 4);
        customers.put(phone, c);
        return session(c);
    }

    synchronized JSONObject login(String phone, String password, String checkCode, int loginType) {
        Customer c = phone == null ? null : customers.get(phone);
        if (loginType == 0) {
            if (c == null) {
                throw new Fail("该手机号未注册");
            }
            useCheckCode(phone, checkCode);
        } else if (c == null || password == null || !password.equals(c.password)) {
            throw new Fail("手机号或密码错误");
        }
        return session(c);
    }

    synchronized Customer customer(String token) {
        String phone = token == null ? null : tokens.get(token);
        Customer c = phone == null ? null : customers.get(phone);
        if (c == null) {
            throw new Fail(NO_LOGIN, "请先登录", null);
        }
        return c;
    }

    synchronized void logout(String token) {
        customer(token);
        tokens.remove(token);
    }

    synchronized void deleteCustomer(String token, String phone) {
        Customer c = customer(token);
        if (phone != null && !phone.equals(c.phone)) {
            throw new Fail("只能注销当前登录的账号");
        }
        customers.remove(c.phone);
        tokens.values().removeIf(p -> p.equals(c.phone));
        orders.values().removeIf(o -> o.phone.equals(c.phone));
        msgs.removeIf(m -> m.phone.equals(c.phone));
        checkCodes.remove(c.phone);
    }

    private JSONObject session(Customer c) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, c.phone);
        JSONObject customer = new JSONObject(true);
        customer.put("id", c.id);
        customer.put("phone", c.phone);
        customer.put("realName", c.realName);
        JSONObject data = new JSONObject(true);
        data.put("token", token);
        data.put("customer", customer);
        return data;
    }

    private void useCheckCode(String phone, String checkCode) {
        String[] c = checkCodes.get(phone);
        if (c == null || checkCode == null || !c[0].equals(checkCode) || !c[2].isEmpty()
                || System.currentTimeMillis() - Long.parseLong(c[1]) > CHECK_CODE_MILLIS) {
            throw new Fail("验证码错误或已失效");
        }
        c[2] = "used";
    }

    private static void checkPhone(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new Fail("请输入正确的手机号");
        }
    }

    // ---- catalogue ----

    synchronized Merchant merchant(Long id) {
        Merchant m = id == null ? null : merchants.get(id);
        if (m == null) {
            throw new Fail("商户不存在");
        }
        return m;
    }

    synchronized Benefit benefit(Long id) {
        Benefit b = id == null ? null : benefits.get(id);
        if (b == null) {
            throw new Fail("商品不存在");
        }
        return b;
    }

    synchronized int stock(long benefitId) {
        return benefits.get(benefitId).stock;
    }

    static long distance(Merchant m, double lon, double lat) {
        double r = 6371000, p1 = Math.toRadians(lat), p2 = Math.toRadians(m.lat.doubleValue());
        double dp = p2 - p1, dl = Math.toRadians(m.lon.doubleValue() - lon);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return Math.round(2 * r * Math.asin(Math.min(1, Math.sqrt(a))));
    }

    // ---- orders ----

    /** Builds an order of ids x counts for the customer; -4 lists benefits short of stock. */
    Order insertOrder(Customer c, Long merchantId, List<Long> ids, List<Long> counts, String attach) {
        Order o;
        Msg m;
        synchronized (this) {
            if (ids.isEmpty()) {
                throw new Fail("请选择商品");
            }
            Map<Long, Integer> wanted = new LinkedHashMap<Long, Integer>();
            for (int i = 0; i < ids.size(); i++) {
                long count = i < counts.size() ? counts.get(i) : 1;
                if (count < 1 || count > 999) {
                    throw new Fail("购买数量错误");
                }
                Integer before = wanted.get(ids.get(i));
                wanted.put(ids.get(i), (before == null ? 0 : before) + (int) count);
            }
            Merchant merchant = null;
            JSONArray unavailable = new JSONArray();
            for (Map.Entry<Long, Integer> e : wanted.entrySet()) {
                Benefit b = benefit(e.getKey());
                Merchant bm = merchants.get(b.merchantId);
                if (merchant != null && merchant != bm) {
                    throw new Fail("一个订单只能包含同一商户的商品");
                }
                merchant = bm;
                if (b.stock < e.getValue()) {
                    JSONObject n = new JSONObject();
                    n.put("name", b.name);
                    unavailable.add(n);
                }
            }
            if (!unavailable.isEmpty()) {
                throw new Fail(UNAVAILABLE, "部分商品库存不足", unavailable);
            }
            if (merchantId != null && merchantId != merchant.id) {
                System.out.println("[stub gateway] insert: merchantId " + merchantId + " ignored, benefits belong to " + merchant.id);
            }
            o = new Order();
            o.id = nextOrderId++;
            o.orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", o.id % 10000);
            o.phone = c.phone;
            o.merchant = merchant;
            o.attach = attach;
            o.createTime = new Date();
            o.status = TO_PAY;
            o.totalFaceValue = money(0);
            o.totalFee = money(0);
            for (Map.Entry<Long, Integer> e : wanted.entrySet()) {
                Benefit b = benefits.get(e.getKey());
                b.stock -= e.getValue();
                Item item = new Item();
                item.benefitId = b.id;
                item.benefitName = b.name;
                item.benefitIcon = b.icon;
                item.faceValue = b.faceValue;
                item.cutDown = b.cutDown;
                item.buyCount = e.getValue();
                o.items.add(item);
                BigDecimal n = BigDecimal.valueOf(item.buyCount);
                o.totalFaceValue = o.totalFaceValue.add(b.faceValue.multiply(n));
                o.totalFee = o.totalFee.add(b.faceValue.subtract(b.cutDown).multiply(n));
            }
            orders.put(o.orderNo, o);
            m = newMsg(c.phone, merchant.name, "下单成功",
                    "订单" + o.orderNo + "已提交，应付" + plain(o.totalFee) + "元，请尽快支付。");
        }
        deliver(m);
        return o;
    }

    /** The customer's orders, newest first; status null means all but deleted ones. */
    synchronized List<Order> orders(Customer c, Integer status) {
        List<Order> list = new ArrayList<Order>();
        for (Order o : orders.values()) {
            if (o.phone.equals(c.phone) && (status == null ? o.status != DELETED : o.status == status)) {
                list.add(0, o);
            }
        }
        return list;
    }

    synchronized Order order(Customer c, String orderNo) {
        Order o = orderNo == null ? null : orders.get(orderNo);
        if (o == null || !o.phone.equals(c.phone) || o.status == DELETED) {
            throw new Fail("订单不存在");
        }
        return o;
    }

    synchronized Order order(Customer c, Long id) {
        for (Order o : orders.values()) {
            if (id != null && o.id == id) {
                return order(c, o.orderNo);
            }
        }
        throw new Fail("订单不存在");
    }

    /** Refund of a 待消费 order: no payment provider exists, so it goes through 退款中 to 退款成功. */
    Order refund(Customer c, String orderNo) {
        Order o;
        Msg m;
        synchronized (this) {
            o = order(c, orderNo);
            if (o.status != TO_CONSUME) {
                throw new Fail("该订单当前不能退款");
            }
            o.status = REFUNDING;
            restock(o);
            o.status = REFUNDED;
            m = newMsg(c.phone, o.merchant.name, "退款成功",
                    "订单" + o.orderNo + "已退款" + plain(o.totalFee) + "元。");
        }
        deliver(m);
        return o;
    }

    synchronized void deleteOrder(Customer c, Long id) {
        Order o = order(c, id);
        if (o.status == TO_CONSUME || o.status == REFUNDING || o.status == TOPPING_UP) {
            throw new Fail("订单正在进行中，不能删除");
        }
        if (o.status == TO_PAY) {
            restock(o);
        }
        o.status = DELETED;
    }

    private void restock(Order o) {
        for (Item item : o.items) {
            benefits.get(item.benefitId).stock += item.buyCount;
        }
    }

    /** The scan of the QR code: a 待消费 order with the right code becomes 交易完成. */
    void consume(String orderNo, String consumeCode) {
        Msg m;
        synchronized (this) {
            Order o = orderNo == null ? null : orders.get(orderNo);
            if (o == null || o.status == DELETED) {
                throw new Fail("订单不存在");
            }
            if (o.status != TO_CONSUME) {
                throw new Fail("该订单不是待消费状态");
            }
            if (consumeCode == null || !consumeCode.equals(o.consumeCode)) {
                throw new Fail("消费码错误");
            }
            o.status = DONE;
            m = newMsg(o.phone, o.merchant.name, "消费成功",
                    "订单" + o.orderNo + "已消费，欢迎再次光临。");
        }
        deliver(m);
    }

    synchronized boolean isConsumed(String orderNo) {
        Order o = orderNo == null ? null : orders.get(orderNo);
        if (o == null) {
            throw new Fail("订单不存在");
        }
        return o.status == DONE || o.status == REVIEWED || o.status == SETTLED || o.status == TO_REVIEW;
    }

    // ---- messages ----

    private Msg newMsg(String phone, String merchantName, String title, String content) {
        Msg m = new Msg();
        m.id = nextMsgId++;
        m.phone = phone;
        m.merchantName = merchantName;
        m.title = title;
        m.content = content;
        m.type = "订单消息";
        m.createTime = new Date();
        msgs.add(m);
        return m;
    }

    private void deliver(Msg m) {
        PushServer p = push;
        if (p != null) {
            p.deliver(m);
        }
    }

    synchronized List<Msg> msgs(Customer c) {
        List<Msg> list = new ArrayList<Msg>();
        for (Msg m : msgs) {
            if (m.phone.equals(c.phone)) {
                list.add(0, m);
            }
        }
        return list;
    }

    /** Reading a message's detail marks it read. */
    synchronized Msg msg(Customer c, Long id) {
        for (Msg m : msgs) {
            if (id != null && m.id == id && m.phone.equals(c.phone)) {
                m.status = 1;
                return m;
            }
        }
        throw new Fail("消息不存在");
    }

    synchronized List<Msg> unpushed(String phone) {
        List<Msg> list = new ArrayList<Msg>();
        for (Msg m : msgs) {
            if (m.phone.equals(phone) && !m.pushed) {
                list.add(m);
            }
        }
        return list;
    }

    synchronized void markPushed(Msg m) {
        m.pushed = true;
    }

    // ---- version ----

    /** {code, name, url-or-null} */
    synchronized Object[] latestVersion() {
        return new Object[]{latestVersionCode, latestVersionName, latestVersionUrl};
    }

    // ---- helpers ----

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    static BigDecimal money(Object v) {
        return new BigDecimal(String.valueOf(v)).setScale(2, RoundingMode.HALF_UP);
    }

    static String plain(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }

    private void loadCatalogue() {
        JSONObject root;
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/catalogue.json")) {
            if (in == null) {
                throw new IllegalStateException("/stubserver/catalogue.json is not on the classpath");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            root = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Object o : root.getJSONArray("merchants")) {
            JSONObject j = (JSONObject) o;
            Merchant m = new Merchant();
            m.id = j.getLongValue("id");
            m.biz = j.getIntValue("biz");
            m.name = j.getString("name");
            m.addressDetail = j.getString("addressDetail");
            m.phone = j.getString("phone");
            m.icon = j.getString("icon");
            m.lat = new BigDecimal(j.getString("lat"));
            m.lon = new BigDecimal(j.getString("lon"));
            m.minFee = money(j.get("minFee"));
            merchants.put(m.id, m);
        }
        for (Object o : root.getJSONArray("benefits")) {
            JSONObject j = (JSONObject) o;
            Benefit b = new Benefit();
            b.id = j.getLongValue("id");
            b.merchantId = j.getLongValue("merchantId");
            b.name = j.getString("name");
            b.simpleDesc = j.getString("simpleDesc");
            b.icon = j.getString("icon");
            b.faceValue = money(j.get("faceValue"));
            b.cutDown = money(j.get("cutDown"));
            b.stock = j.getIntValue("stock");
            b.classify1 = j.getInteger("classify1");
            b.classify2 = j.getInteger("classify2");
            b.classify3 = j.getInteger("classify3");
            b.groupName = j.getString("groupName");
            b.marketingUrl = j.getString("marketingUrl");
            JSONArray props = j.getJSONArray("props");
            for (int i = 0; props != null && i < props.size(); i++) {
                JSONObject prop = new JSONObject(true);
                prop.put("propName", props.getJSONArray(i).getString(0));
                prop.put("propValue", props.getJSONArray(i).getString(1));
                b.props.add(prop);
            }
            if (!merchants.containsKey(b.merchantId)) {
                throw new IllegalStateException("benefit " + b.id + " names unknown merchant " + b.merchantId);
            }
            benefits.put(b.id, b);
        }
    }
}
