/*
 * Callbacks for a benefit count being raised or lowered, or a model being added, each passing the
 * benefit's id and price.
 */
package com.callatra.scala.interfaces;

import java.math.BigDecimal;
import java.util.Map;

public interface CallBack {

    void notifyAddCount(String benefitId, BigDecimal benefitPrice);

    void notifyAddModel(String benefitId, BigDecimal benefitPrice, Map<String, Object> benefitModel);

    void notifyDeleteCount(String benefitId, BigDecimal benefitPrice);
}
