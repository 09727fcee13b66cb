/*
 * Keeps two per-merchant caches in static ConcurrentHashMaps: a list of row maps for display, and
 * a map from strings to integers. The two are set, read and removed separately. A lookup for an
 * unknown merchant returns null, and a null id or value passed to a setter throws
 * NullPointerException. OrderHandler removes both entries for a merchant after a successful order.
 */
package com.callatra.scala.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {

    private static Map<String, List<Map<String, Object>>> shopCarListForShow = new ConcurrentHashMap<>();

    private static Map<String, Map<String, Integer>> shopCarBenefitIndex = new ConcurrentHashMap<>();

    public static List<Map<String, Object>> getShopCarListForShow(String merchantId) {
        return shopCarListForShow.get(merchantId);
    }

    public static Map<String, Integer> getShopCarBenefitIndex(String merchantId) {
        return shopCarBenefitIndex.get(merchantId);
    }

    public static void setShopCarListForShow(String merchantId, List<Map<String, Object>> shopCarListForShow) {
        CacheHelper.shopCarListForShow.put(merchantId, shopCarListForShow);
    }
    public static void setShopCarBenefitIndex(String merchantId, Map<String, Integer> shopCarBenefitIndex) {
        CacheHelper.shopCarBenefitIndex.put(merchantId, shopCarBenefitIndex);
    }

    public static void removeListCache(String merchantId) {
        CacheHelper.shopCarListForShow.remove(merchantId);
    }

    public static void removeIntCache(String merchantId) {
        CacheHelper.shopCarBenefitIndex.remove(merchantId);
    }
}
