/*
 * Turns a numeric string into uppercase Chinese RMB wording through Hutool.
 */
package io.v.nutz.util;

import cn.hutool.core.convert.Convert;
import org.nutz.lang.Strings;

public class MoneyUtil {

    // 金额转人民币大写，空时返回 ""
    public static String toRMBUpper(String money) {
        if (Strings.isBlank(money)) {
            return "";
        }
        // Spaces around the number are trimmed before parsing; text that is not a number makes
        // parseDouble throw.
        return Convert.digitToChinese(Double.parseDouble(money.trim()));
    }
}
