/*
 * Scales an amount down by 10000 and keeps it at scale 2.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值工具类
 */
public class NumberHelper {

    private static final BigDecimal TEN_THOUSAND = new BigDecimal(10000);

    /**
     * 金额换算为万元，保留两位小数，四舍五入
     */
    public static BigDecimal getBigDecimalDivideTenthousand(BigDecimal amount) {
        // Example: 12345 divided by 10000 gives 1.2345, which rounds half-up to 1.23, while 15000
        // gives 1.50. A null amount throws.
        return amount.divide(TEN_THOUSAND, 2, RoundingMode.HALF_UP);
    }
}
