/*
 * Stand-in for the app's backend gateway (HTTP, JSON): routes every /gateway/... call of the app to
 * the in-memory Store. It is not the real gateway. Always HTTP 200 with {code, msg, data}.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers every request under the /gateway prefix. Static files are written out directly. Every
 * other path goes through route, which fills a JSON envelope of code, msg and data that is sent
 * with HTTP 200 even when the call fails. All data comes from the shared Store; this class only
 * parses parameters, filters, sorts, pages and shapes the JSON.
 */
class Gateway implements HttpHandler {

    /**
     * Fallback point used by lon() and lat() when a request gives no coordinate or one that does
     * not parse, so distances and nearest-first sorting always have an origin.
     */
    private static final double DEFAULT_LON = 113.413938, DEFAULT_LAT = 23.156322;

    private final Store store;
    /**
     * Resource bytes cached by file name and filled lazily by file(). A name with no resource is
     * stored as null, so later requests skip the classpath lookup.
     */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    Gateway(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // getPath() is the same for "/gateway/x" and for a proxy's "http://host/gateway/x"
            String path = ex.getRequestURI().getPath();
            // Everything up to and including the first "/gateway" is cut, so
            // "/gateway/static/a.png" becomes "/static/a.png" and
            // "/gateway/order-service/orderAction/getPage" becomes
            // "/order-service/orderAction/getPage".
            path = path.substring(path.indexOf("/gateway") + "/gateway".length());
            if (path.startsWith("/static/")) {
                serveStatic(ex, path.substring("/static/".length()));
                return;
            }
            // The true flag keeps insertion order, so code, msg and data serialize in that order.
            // The success defaults go in first; route only overwrites msg or adds data.
            JSONObject resp = new JSONObject(true);
            resp.put("code", 0);
            resp.put("msg", "成功");
            try {
                route(path, params(ex), ex.getRequestHeaders().getFirst("token"), base(ex), resp);
            } catch (Store.Fail f) {
                // A Fail replaces code and msg with its own. Any data the route had already put is
                // removed, so a failed reply carries only the Fail's own data, if it has any.
                resp.put("code", f.code);
                resp.put("msg", f.getMessage());
                resp.remove("data");
                if (f.data != null) {
                    resp.put("data", f.data);
                }
            } catch (RuntimeException e) {
                // Any other runtime error is logged and reported as Store.FAIL with a generic
                // message, so the client still gets a well-formed envelope.
                e.printStackTrace();
                resp.put("code", Store.FAIL);
                resp.put("msg", "服务器内部错误");
                resp.remove("data");
            }
            send(ex, 200, "application/json;charset=utf-8", JSON.toJSONString(resp).getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing in finally ends the exchange on every path, including static replies and an
            // IOException thrown while sending.
            ex.close();
        }
    }

    /**
     * Dispatches on the exact path left after the prefix. Each case reads its parameters through
     * str and num, calls the store, then either puts data or overwrites msg. An unknown path
     * throws a Fail, which handle turns into an error envelope.
     */
    private void route(String path, Map<String, String> p, String token, String base, JSONObject resp) {
        switch (path) {
            // ---- auth ----
            case "/sms-service/checkCodeAction/sendCheckCode":
                store.sendCheckCode(str(p, "phone"));
                resp.put("msg", "验证码已发送");
                return;
            case "/customer-auth-service/loginAction/login": {
                Long type = num(str(p, "loginType"));
                // An explicit numeric loginType wins. Otherwise the presence of checkCode picks 0
                // and its absence picks 1: phone plus checkCode gives 0, phone plus password gives
                // 1.
                int loginType = type != null ? type.intValue() : str(p, "checkCode") != null ? 0 : 1;
                resp.put("data", store.login(str(p, "phone"), str(p, "password"), str(p, "checkCode"), loginType));
                return;
            }
            case "/customer-auth-service/loginAction/register":
                resp.put("data", store.register(str(p, "phone"), str(p, "password"), str(p, "checkCode")));
                return;
            case "/customer-auth-service/loginAction/logout":
                store.logout(token);
                return;
            case "/customer-auth-service/customerAction/delete":
                store.deleteCustomer(token, str(p, "phone"));
                resp.put("msg", "注销账号成功");
                return;

            // ---- search, merchants, benefits ----
            case "/search-service/searchAction/searchPageForGuessLike":
                resp.put("data", guessLike(p, base));
                return;
            case "/search-service/searchAction/searchPageForMerchant":
            case "/merchant-service/merchantAction/searchPage":
                // Both paths share one builder; only the merchant-service path adds the extra
                // lowercase fields.
                resp.put("data", merchantPage(p, base, path.startsWith("/merchant-service")));
                return;
            case "/search-service/searchAction/searchPageForBenefitWithGroup":
                resp.put("data", benefitSearch(p, base));
                return;
            case "/search-service/searchAction/searchSuggestList":
            case "/merchant-service/merchantAction/searchSuggestList":
                resp.put("data", suggestions(p));
                return;
            case "/merchant-service/merchantAction/getDetail": {
                // num gives null for a missing or non-numeric id, and that null is passed to the
                // store as it is.
                Store.Merchant m = store.merchant(num(str(p, "id")));
                resp.put("data", merchantJson(m, base, lon(p), lat(p)));
                return;
            }
            case "/benefit-service/benefitAction/getPage":
                resp.put("data", benefitPage(p, base));
                return;
            case "/benefit-service/benefitAction/getDetail": {
                Store.Benefit b = store.benefit(num(str(p, "id")));
                JSONObject data = benefitJson(b, base);
                // Only the detail reply carries the property list; the list endpoints use
                // benefitJson alone.
                data.put("benefitPropNameValueList", b.props);
                resp.put("data", data);
                return;
            }
            case "/benefit-service/benefitAction/getList": {
                JSONArray data = new JSONArray();
                for (Store.Benefit b : topUpBenefits(p)) {
                    data.add(benefitJson(b, base));
                }
                resp.put("data", data);
                return;
            }
            case "/benefit-service/benefitAction/getListGroupByClassify3":
                resp.put("data", groupByClassify3(p, base));
                return;

            // ---- orders ----
            case "/order-service/orderAction/insert": {
                Store.Customer c = store.customer(token);
                // The id and count lists are read with p.get rather than str, then parsed by
                // numbers, which accepts "[3,4]", "3,4" or "3". Pairing ids with counts is left to
                // insertOrder.
                Store.Order o = store.insertOrder(c, num(str(p, "merchantId")), numbers(p.get("benefitIds")),
                        numbers(p.get("benefitCounts")), str(p, "attach"));
                JSONObject data = new JSONObject(true);
                data.put("orderNo", o.orderNo);
                data.put("id", o.id);
                data.put("totalFee", o.totalFee);
                data.put("totalFaceValue", o.totalFaceValue);
                data.put("merchantName", o.merchant.name);
                resp.put("data", data);
                return;
            }
            case "/order-service/orderAction/getPage": {
                Store.Customer c = store.customer(token);
                String s = str(p, "orderStatus");
                // absent, empty or the older "all" tab's 9 list every order but deleted ones
                Integer status = null;
                // Absent, empty or "9" leaves status null. Any other value must parse as a number,
                // or the request fails.
                if (s != null && !s.equals("9")) {
                    Long n = num(s);
                    if (n == null) {
                        throw new Store.Fail("订单状态参数错误");
                    }
                    status = n.intValue();
                }
                // The full list is fetched and then sliced, so totalCount counts every matching
                // order, not just this page.
                List<Store.Order> all = store.orders(c, status);
                JSONArray list = new JSONArray();
                int pageNo = pageNo(p), pageSize = pageSize(p);
                for (Store.Order o : slice(all, pageNo, pageSize)) {
                    list.add(orderJson(o, base));
                }
                resp.put("data", page(all.size(), pageNo, pageSize, list));
                return;
            }
            case "/order-service/orderAction/getDetail":
                resp.put("data", orderJson(store.order(store.customer(token), num(str(p, "id"))), base));
                return;
            case "/order-service/orderAction/refund":
                store.refund(store.customer(token), str(p, "orderNo"));
                resp.put("msg", "退款成功");
                return;
            case "/order-service/orderAction/delete":
                store.deleteOrder(store.customer(token), num(str(p, "id")));
                resp.put("msg", "删除成功");
                return;
            case "/order-service/orderAction/prePay":
                // The order is looked up by orderNo for this customer; prePay then rejects any
                // status other than TO_PAY.
                resp.put("data", prePay(store.order(store.customer(token), str(p, "orderNo")), str(p, "payType")));
                return;
            case "/order-service/consumeAction/checkIsConsumed":
                // An unconsumed order is reported as a Fail, so the code field alone tells
                // consumed (0) from not yet consumed.
                if (!store.isConsumed(str(p, "orderNo"))) {
                    throw new Store.Fail("订单未消费");
                }
                resp.put("msg", "订单已消费");
                return;
            case "/order-service/consumeAction/consume":
                store.consume(str(p, "orderNo"), str(p, "consumeCode"));
                resp.put("msg", "消费成功");
                return;

            // ---- messages ----
            case "/msg-service/msgAction/getPage": {
                List<Store.Msg> all = store.msgs(store.customer(token));
                JSONArray list = new JSONArray();
                int pageNo = pageNo(p), pageSize = pageSize(p);
                for (Store.Msg m : slice(all, pageNo, pageSize)) {
                    list.add(msgJson(m));
                }
                resp.put("data", page(all.size(), pageNo, pageSize, list));
                return;
            }
            case "/msg-service/msgAction/getDetail":
                resp.put("data", msgJson(store.msg(store.customer(token), num(str(p, "id")))));
                return;

            // ---- version ----
            case "/version-service/versionAction/checkUpdate": {
                // Index 0 is the version code, 1 the version name and 2 an optional URL. Without a
                // URL, one is built under this gateway's download path, which serveStatic answers
                // with a generated zip. For example, name "1.2" gives base +
                // "/gateway/static/download/scala-1.2.apk".
                Object[] v = store.latestVersion();
                String url = v[2] != null ? (String) v[2] : base + "/gateway/static/download/scala-" + v[1] + ".apk";
                // The query string is cut before taking the last path segment, so ".../x.apk?t=1"
                // gives fileName "x.apk".
                String file = url.split("\\?")[0];
                JSONObject data = new JSONObject(true);
                data.put("type", 1);
                data.put("versionCode", v[0]);
                data.put("versionName", v[1]);
                data.put("downloadUrl", url);
                data.put("fileName", file.substring(file.lastIndexOf('/') + 1));
                resp.put("data", data);
                return;
            }
            default:
                // An unknown path is still answered with HTTP 200, carrying the Fail's code and
                // message, never a 404.
                throw new Store.Fail("接口不存在: " + path);
        }
    }

    // ---- searches ----

    /** Benefits of every category but phone top-up, nearest merchant first. */
    private JSONObject guessLike(Map<String, String> p, String base) {
        // A null category and null keyword keep every benefit whose merchant is not a top-up
        // merchant.
        List<Store.Benefit> all = listedBenefits(null, null, lon(p), lat(p));
        int pageNo = pageNo(p), pageSize = pageSize(p);
        JSONArray list = new JSONArray();
        for (Store.Benefit b : slice(all, pageNo, pageSize)) {
            JSONObject row = benefitJson(b, base);
            row.put("classify1", row.get("biz")); // the older guess-like adapter reads the category here
            // Distance is measured from the request's point, or from the fallback point when none
            // is given.
            row.put("distance", Store.distance(store.merchants.get(b.merchantId), lon(p), lat(p)));
            list.add(row);
        }
        return page(all.size(), pageNo, pageSize, list);
    }

    /** Merchants of the category biz (newer) or matching keyword (older searchPage), nearest first. */
    private JSONObject merchantPage(Map<String, String> p, String base, boolean older) {
        final double lon = lon(p), lat = lat(p);
        Long biz = num(str(p, "biz"));
        String keyword = str(p, "keyword");
        List<Store.Merchant> all = new ArrayList<Store.Merchant>();
        for (Store.Merchant m : store.merchants.values()) {
            // Top-up merchants are never listed. The category and keyword narrow the list only
            // when present; the keyword matches a merchant's name or its address.
            if (m.biz != Store.TOP_UP_BIZ && (biz == null || m.biz == biz)
                    && (keyword == null || m.name.contains(keyword) || m.addressDetail.contains(keyword))) {
                all.add(m);
            }
        }
        // Sorting before slicing keeps pages consistent between requests, since ties on distance
        // fall back to id.
        Collections.sort(all, byDistance(lon, lat));
        int pageNo = pageNo(p), pageSize = pageSize(p);
        JSONArray list = new JSONArray();
        for (Store.Merchant m : slice(all, pageNo, pageSize)) {
            JSONObject row = merchantJson(m, base, lon, lat);
            if (older) {
                row.put("minfee", m.minFee);
                row.put("addressdetail", m.addressDetail);
                // the older list formats it "0.0" without a unit: kilometres
                row.put("distance", BigDecimal.valueOf(Store.distance(m, lon, lat)).movePointLeft(3).setScale(1, RoundingMode.HALF_UP));
            }
            list.add(row);
        }
        return page(all.size(), pageNo, pageSize, list);
    }

    /** Pages over matching benefits; a merchant header row goes before each merchant's first benefit in a page. */
    private JSONObject benefitSearch(Map<String, String> p, String base) {
        double lon = lon(p), lat = lat(p);
        List<Store.Benefit> all = listedBenefits(num(str(p, "biz")), str(p, "keyword"), lon, lat);
        int pageNo = pageNo(p), pageSize = pageSize(p);
        JSONArray list = new JSONArray();
        // Reset on every page, so a page that starts in the middle of a merchant's benefits opens
        // with that merchant's header again.
        long lastMerchant = -1;
        for (Store.Benefit b : slice(all, pageNo, pageSize)) {
            Store.Merchant m = store.merchants.get(b.merchantId);
            // A header row is added whenever the merchant differs from the previous row's
            // merchant.
            if (m.id != lastMerchant) {
                JSONObject head = new JSONObject(true);
                head.put("groupKey", true);
                head.put("merchantId", m.id);
                head.put("merchantName", m.name);
                head.put("merchantIcon", image(base, m.icon));
                head.put("merchantBiz", m.biz);
                head.put("addressDetail", m.addressDetail);
                head.put("distance", Store.distance(m, lon, lat));
                list.add(head);
                lastMerchant = m.id;
            }
            JSONObject row = new JSONObject(true);
            row.put("groupKey", false);
            row.put("benefitId", b.id);
            row.put("benefitName", b.name);
            row.put("benefitIcon", image(base, b.icon));
            row.put("faceValue", b.faceValue);
            row.put("cutDown", b.cutDown);
            row.put("merchantId", m.id);
            row.put("merchantName", m.name);
            row.put("merchantBiz", m.biz);
            row.put("distance", Store.distance(m, lon, lat));
            list.add(row);
        }
        // totalCount and totalPage count benefits only. A page's list holds up to pageSize
        // benefits plus their header rows.
        return page(all.size(), pageNo, pageSize, list);
    }

    /** Up to 10 distinct benefit and merchant names that contain the keyword as typed. */
    private JSONArray suggestions(Map<String, String> p) {
        Long biz = num(str(p, "biz"));
        String keyword = str(p, "keyword");
        // The LinkedHashSet drops duplicates and keeps first-seen order, so names come nearest
        // merchant first. Each benefit adds its own name and then its merchant's name.
        Set<String> names = new LinkedHashSet<String>();
        // The keyword is passed as null here and applied below, so it is tested against each
        // benefit name and merchant name on its own, as a case-sensitive contains.
        for (Store.Benefit b : listedBenefits(biz, null, lon(p), lat(p))) {
            names.add(b.name);
            names.add(store.merchants.get(b.merchantId).name);
        }
        JSONArray data = new JSONArray();
        for (String name : names) {
            // Once 10 names are collected the loop keeps running but adds nothing more.
            if (data.size() < 10 && (keyword == null || name.contains(keyword))) {
                data.add(name);
            }
        }
        return data;
    }

    /** One merchant's benefits (newer: merchantId + biz; older: merchantId + classify1). */
    private JSONObject benefitPage(Map<String, String> p, String base) {
        Long merchantId = num(str(p, "merchantId"));
        Long biz = num(str(p, "biz"));
        if (biz == null) {
            biz = num(str(p, "classify1"));
        }
        List<Store.Benefit> all = new ArrayList<Store.Benefit>();
        for (Store.Benefit b : store.benefits.values()) {
            Store.Merchant m = store.merchants.get(b.merchantId);
            // A classify2 of 100 or more marks these entries, and they are left out even when the
            // merchant matches.
            boolean entry = b.classify2 != null && b.classify2 >= 100; // top-up grid entries, not goods
            if (!entry && (merchantId == null || m.id == merchantId)
                    && (biz == null || m.biz == biz || (b.classify1 != null && b.classify1.longValue() == biz))) {
                all.add(b);
            }
        }
        int pageNo = pageNo(p), pageSize = pageSize(p);
        JSONArray list = new JSONArray();
        for (Store.Benefit b : slice(all, pageNo, pageSize)) {
            list.add(benefitJson(b, base));
        }
        return page(all.size(), pageNo, pageSize, list);
    }

    /** Top-up benefits by merchantBiz, classify1 (carrier) and classify2 (product type). */
    private List<Store.Benefit> topUpBenefits(Map<String, String> p) {
        // An absent filter matches everything. Unlike listedBenefits, top-up merchants are
        // included and nothing is sorted, so the order follows store.benefits.values().
        Long biz = num(str(p, "merchantBiz")), c1 = num(str(p, "classify1")), c2 = num(str(p, "classify2"));
        List<Store.Benefit> list = new ArrayList<Store.Benefit>();
        for (Store.Benefit b : store.benefits.values()) {
            Store.Merchant m = store.merchants.get(b.merchantId);
            if ((biz == null || m.biz == biz)
                    && (c1 == null || (b.classify1 != null && b.classify1.longValue() == c1))
                    && (c2 == null || (b.classify2 != null && b.classify2.longValue() == c2))) {
                list.add(b);
            }
        }
        return list;
    }

    private JSONArray groupByClassify3(Map<String, String> p, String base) {
        List<Store.Benefit> all = topUpBenefits(p);
        // classify3 is ordered with null counted as 0, and ties are broken by id, so each group's
        // rows sit together in a fixed order.
        Collections.sort(all, new Comparator<Store.Benefit>() {
            public int compare(Store.Benefit a, Store.Benefit b) {
                int c = Integer.compare(a.classify3 == null ? 0 : a.classify3, b.classify3 == null ? 0 : b.classify3);
                return c != 0 ? c : Long.compare(a.id, b.id);
            }
        });
        JSONArray data = new JSONArray();
        Integer group = null;
        for (Store.Benefit b : all) {
            // The first row always opens a group. After that, a header is added whenever classify3
            // differs from the current group, with null compared as its own value. For example,
            // classify3 values 1, 1, 2 give header 1, two rows, header 2, one row.
            if (data.isEmpty() || (b.classify3 == null ? group != null : !b.classify3.equals(group))) {
                JSONObject head = new JSONObject(true);
                head.put("groupKey", true);
                head.put("classify3", b.classify3);
                // A benefit without a group name is shown under the fixed fallback label.
                head.put("groupName", b.groupName == null ? "其他" : b.groupName);
                data.add(head);
                group = b.classify3;
            }
            JSONObject row = benefitJson(b, base);
            row.put("groupKey", false);
            data.add(row);
        }
        return data;
    }

    /** Goods of every category but phone top-up, filtered by merchant category and keyword, nearest first. */
    private List<Store.Benefit> listedBenefits(Long biz, String keyword, double lon, double lat) {
        List<Store.Benefit> list = new ArrayList<Store.Benefit>();
        // Filters the same way as merchantPage, except the keyword matches the benefit name or the
        // merchant name instead of the address.
        for (Store.Benefit b : store.benefits.values()) {
            Store.Merchant m = store.merchants.get(b.merchantId);
            if (m.biz != Store.TOP_UP_BIZ && (biz == null || m.biz == biz)
                    && (keyword == null || b.name.contains(keyword) || m.name.contains(keyword))) {
                list.add(b);
            }
        }
        final Comparator<Store.Merchant> near = byDistance(lon, lat);
        // Benefits are ordered by their merchant's distance and then by benefit id, which is a
        // total order, so repeated calls slice the same pages.
        Collections.sort(list, new Comparator<Store.Benefit>() {
            public int compare(Store.Benefit a, Store.Benefit b) {
                int c = near.compare(store.merchants.get(a.merchantId), store.merchants.get(b.merchantId));
                return c != 0 ? c : Long.compare(a.id, b.id);
            }
        });
        return list;
    }

    private static Comparator<Store.Merchant> byDistance(final double lon, final double lat) {
        return new Comparator<Store.Merchant>() {
            public int compare(Store.Merchant a, Store.Merchant b) {
                // Equal distances fall back to merchant id, so the sort is deterministic and
                // paging neither skips nor repeats a merchant.
                int c = Long.compare(Store.distance(a, lon, lat), Store.distance(b, lon, lat));
                return c != 0 ? c : Long.compare(a.id, b.id);
            }
        };
    }

    // ---- JSON shapes ----

    private JSONObject merchantJson(Store.Merchant m, String base, double lon, double lat) {
        JSONObject j = new JSONObject(true);
        j.put("id", m.id);
        j.put("biz", m.biz);
        j.put("name", m.name);
        j.put("icon", image(base, m.icon));
        j.put("minFee", m.minFee);
        j.put("addressDetail", m.addressDetail);
        j.put("phone", m.phone);
        j.put("lat", m.lat);
        j.put("lon", m.lon);
        // Distance is in the unit Store.distance returns; the older merchant rows overwrite it
        // with kilometres.
        j.put("distance", Store.distance(m, lon, lat));
        return j;
    }

    private JSONObject benefitJson(Store.Benefit b, String base) {
        Store.Merchant m = store.merchants.get(b.merchantId);
        JSONObject j = new JSONObject(true);
        j.put("id", b.id);
        j.put("merchantId", m.id);
        j.put("merchantName", m.name);
        j.put("biz", m.biz);
        j.put("name", b.name);
        j.put("benefitIcon", image(base, b.icon));
        j.put("faceValue", b.faceValue);
        j.put("cutDown", b.cutDown);
        j.put("stock", b.stock);
        j.put("simpleDesc", b.simpleDesc);
        // classify2 is written together with classify1, even when it is null. Top-up fields appear
        // only on benefits that have classify1 set.
        if (b.classify1 != null) {
            j.put("classify1", b.classify1);
            j.put("classify2", b.classify2);
        }
        if (b.classify3 != null) {
            j.put("classify3", b.classify3);
            j.put("groupName", b.groupName);
        }
        if (b.marketingUrl != null) {
            // The marketing URL is stored relative to the static folder and is prefixed with the
            // base the client used.
            j.put("marketingUrl", base + "/gateway/static/" + b.marketingUrl);
        }
        return j;
    }

    private JSONObject orderJson(Store.Order o, String base) {
        JSONObject j = new JSONObject(true);
        j.put("id", o.id);
        j.put("orderNo", o.orderNo);
        j.put("status", o.status);
        // A new formatter is made on each call, because SimpleDateFormat instances are not safe to
        // share between threads.
        j.put("createTime", new SimpleDateFormat(Store.DATE_PATTERN).format(o.createTime));
        j.put("merchantId", o.merchant.id);
        j.put("merchantName", o.merchant.name);
        j.put("merchantPhone", o.merchant.phone);
        j.put("merchantBiz", o.merchant.biz);
        j.put("addressDetail", o.merchant.addressDetail);
        j.put("totalFaceValue", o.totalFaceValue);
        j.put("totalFee", o.totalFee);
        j.put("consumeCode", o.consumeCode);
        j.put("attach", o.attach);
        JSONArray items = new JSONArray();
        // Each item carries its own name, icon and prices as stored on the order, rather than
        // being read again from the benefit.
        for (Store.Item item : o.items) {
            JSONObject i = new JSONObject(true);
            i.put("benefitId", item.benefitId);
            i.put("benefitName", item.benefitName);
            i.put("benefitIcon", image(base, item.benefitIcon));
            i.put("faceValue", item.faceValue);
            i.put("cutDown", item.cutDown);
            i.put("buyCount", item.buyCount);
            items.add(i);
        }
        j.put("orderExtendList", items);
        return j;
    }

    private static JSONObject msgJson(Store.Msg m) {
        JSONObject j = new JSONObject(true);
        j.put("id", m.id);
        j.put("type", m.type);
        j.put("merchantName", m.merchantName);
        j.put("msgTitle", m.title);
        j.put("msgContent", m.content);
        j.put("createTime", new SimpleDateFormat(Store.DATE_PATTERN).format(m.createTime));
        j.put("status", m.status);
        return j;
    }

    /** WeChat pay fields (payType 1) or the Alipay order string (payType 2) of an unpaid order. */
    private static Object prePay(Store.Order o, String payType) {
        if (o.status != Store.TO_PAY) {
            throw new Store.Fail("该订单当前不能支付");
        }
        // A random UUID without dashes gives 32 lowercase hex characters. It serves as the WeChat
        // nonce, and its first 16 characters go into the prepay id.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // An absent payType or "1" selects the WeChat fields. "2" selects the Alipay string.
        // Anything else fails below.
        if (payType == null || payType.equals("1")) {
            // "wx", then a 14-digit local time, then 16 nonce characters, for 32 characters in
            // all.
            String prepayId = "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + nonce.substring(0, 16);
            JSONObject data = new JSONObject(true);
            data.put("prepayId", prepayId);
            data.put("nonceStr", nonce);
            data.put("timestamp", timestamp);
            // The signature is the uppercase hex MD5 of the fields joined as key=value in key
            // order, with a key appended last.
            data.put("sign", md5("appid=YOUR_WX_APP_ID&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=YOUR_WX_PARTNER_ID&prepayid="
                    + prepayId + "&timestamp=" + timestamp + "&key=stub").toUpperCase());
            return data;
        }
        if (payType.equals("2")) {
            JSONObject biz = new JSONObject(true);
            biz.put("out_trade_no", o.orderNo);
            // toPlainString keeps the amount out of exponent form, so a BigDecimal like 1E+1 is
            // written as "10".
            biz.put("total_amount", o.totalFee.toPlainString());
            biz.put("subject", o.merchant.name);
            biz.put("product_code", "QUICK_MSECURITY_PAY");
            // biz_content and timestamp are URL-encoded before being joined. The signature is the
            // MD5 of the whole joined string and is appended as the last field.
            String order = "app_id=stub&biz_content=" + encode(biz.toJSONString()) + "&charset=utf-8&method=alipay.trade.app.pay"
                    + "&sign_type=RSA2&timestamp=" + encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) + "&version=1.0";
            return order + "&sign=" + md5(order);
        }
        throw new Store.Fail("不支持的支付方式");
    }

    private static JSONObject page(int totalCount, int pageNo, int pageSize, JSONArray list) {
        JSONObject j = new JSONObject(true);
        j.put("totalCount", totalCount);
        // Ceiling division: 25 items at size 10 gives 3 pages, and 0 items gives 0. pageSize()
        // never returns less than 1, so there is no division by zero.
        j.put("totalPage", (totalCount + pageSize - 1) / pageSize);
        j.put("pageNo", pageNo);
        j.put("pageSize", pageSize);
        j.put("list", list);
        return j;
    }

    private static <T> List<T> slice(List<T> all, int pageNo, int pageSize) {
        // The start is clamped to the list size, so a page past the end yields an empty view. With
        // 25 items and size 10, page 3 is 20 to 25 and page 4 is 25 to 25. The result is a subList
        // view of all, not a copy.
        int from = (int) Math.min((long) (pageNo - 1) * pageSize, all.size());
        return all.subList(from, Math.min(all.size(), from + pageSize));
    }

    private static String image(String base, String file) {
        // A null file name stays null instead of becoming a URL that ends in the static folder.
        return file == null ? null : base + "/gateway/static/" + file;
    }

    // ---- request ----

    /** Query parameters, then the JSON body's fields over them; values are form-decoded as UTF-8. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        // The raw query is split before decoding, so an encoded "&" or "=" inside a value does not
        // break the pair. A pair without "=" maps to "", which str treats as absent.
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        // Only a body starting with "{" is read as JSON; a form-encoded body is read but not used.
        if (body.startsWith("{")) {
            try {
                for (Map.Entry<String, Object> e : JSON.parseObject(body).entrySet()) {
                    // Null JSON values are skipped, so they never hide a query value of the same
                    // name. Arrays and objects become their JSON text, so [3,4] arrives as
                    // "[3,4]", which numbers() accepts.
                    if (e.getValue() != null) {
                        p.put(e.getKey(), e.getValue().toString());
                    }
                }
            } catch (RuntimeException e) {
                throw new Store.Fail("请求格式错误");
            }
        }
        return p;
    }

    /** A parameter's trimmed value; absent, empty and the literal "null" are null. */
    private static String str(Map<String, String> p, String name) {
        String v = p.get(name);
        v = v == null ? null : v.trim();
        // "undefined" is treated as absent too, the same as "null".
        return v == null || v.isEmpty() || v.equals("null") || v.equals("undefined") ? null : v;
    }

    private static Long num(String s) {
        try {
            // Non-numeric, decimal or out-of-range text gives null, so callers treat a bad number
            // like a missing one. For example, "1.5" gives null.
            return s == null ? null : Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "[3,4]", "3,4," or "3" as numbers. */
    private static List<Long> numbers(String s) {
        List<Long> list = new ArrayList<Long>();
        if (s == null) {
            return list;
        }
        // Brackets, quotes and whitespace are stripped before splitting, so "[\"3\", 4]" becomes
        // "3,4". Empty parts and "null" are skipped; any other non-number fails the whole request.
        for (String part : s.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            if (part.isEmpty() || part.equals("null")) {
                continue;
            }
            Long n = num(part);
            if (n == null) {
                throw new Store.Fail("参数错误: " + s);
            }
            list.add(n);
        }
        return list;
    }

    private static int pageNo(Map<String, String> p) {
        Long n = num(str(p, "pageNo"));
        // A missing, bad or below-1 value gives page 1, and values above 100000 are capped. The
        // cap keeps (pageNo - 1) * pageSize within int range in slice.
        return n == null || n < 1 ? 1 : (int) Math.min(n, 100000);
    }

    private static int pageSize(Map<String, String> p) {
        Long n = num(str(p, "pageSize"));
        // The default is 10 and the maximum 100, so pageSize=500 gives 100 and pageSize=0 gives
        // 10.
        return n == null || n < 1 ? 10 : (int) Math.min(n, 100);
    }

    private static double lon(Map<String, String> p) {
        return coordinate(str(p, "lon"), DEFAULT_LON);
    }

    private static double lat(Map<String, String> p) {
        return coordinate(str(p, "lat"), DEFAULT_LAT);
    }

    private static double coordinate(String s, double fallback) {
        try {
            return s == null ? fallback : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            // Unparseable text falls back to the default point rather than failing the request.
            return fallback;
        }
    }

    /** The base the client used (its Host header), so image and download URLs go the same way. */
    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        URI uri = ex.getRequestURI();
        // The Host header is preferred, then the authority of an absolute request URI, then
        // loopback with the server's local port. The scheme is always http.
        if (host == null || host.isEmpty()) {
            host = uri.getAuthority() != null ? uri.getAuthority() : "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    // ---- static files ----

    private void serveStatic(HttpExchange ex, String name) throws IOException {
        // None of the accepted patterns allow a slash in a png name or ".." in a path segment, so
        // png lookups stay directly under the /stubserver/ resource folder.
        if (name.matches("[A-Za-z0-9_-]+\\.png")) {
            byte[] png = file(name);
            // A png name with no matching resource falls through to the 404 below.
            if (png != null) {
                send(ex, 200, "image/png", png);
                return;
            }
        } else if (name.matches("download/[A-Za-z0-9._-]+\\.apk")) {
            // Any name matching the apk pattern gets a generated zip, whether or not checkUpdate
            // named it.
            send(ex, 200, "application/vnd.android.package-archive", placeholderApk(name));
            return;
        } else if (name.equals("service_protocol/service_protocol.html") || name.equals("private_auth/private_auth.html")
                || name.equals("activity/telecom_gift.html")) {
            String title = name.startsWith("service") ? "服务协议" : name.startsWith("private") ? "隐私政策" : "充值有礼";
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                    + "</h1><p>本页由测试用的替身网关提供，不是正式文本。</p></body></html>";
            send(ex, 200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A length of -1 sends the status with no body.
        ex.sendResponseHeaders(404, -1);
    }

    /**
     * synchronized guards the shared HashMap. containsKey is used instead of testing get() for
     * null, so a cached missing resource is not looked up again.
     */
    private synchronized byte[] file(String name) throws IOException {
        if (!files.containsKey(name)) {
            InputStream in = Gateway.class.getResourceAsStream("/stubserver/" + name);
            files.put(name, in == null ? null : readAll(in));
        }
        return files.get(name);
    }

    /** A small zip standing for the APK a checkUpdate names; it installs nothing. */
    private static byte[] placeholderApk(String name) throws IOException {
        // The zip is built in memory and holds one text entry naming the requested path.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("README.txt"));
        zip.write(("Placeholder for " + name + ", served by the stub gateway; not an installable APK.\n").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    // ---- helpers ----

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Headers, including the exact length, must be sent before getResponseBody is written. A
        // known length avoids chunked encoding.
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read() returns -1 at end of stream, then closes the input stream it was
        // given.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            // '+' decodes to a space. A malformed percent escape returns the raw text instead of
            // failing the request.
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, and Formatter prints a negative
            // Byte as unsigned, giving 32 characters in all.
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
