package io.v.nutz.util;

import cn.hutool.core.convert.Convert;
import org.nutz.lang.Strings;

public class MoneyUtil {

    /**
     * @return the amount in Chinese upper-case RMB, "" when there is none
     */
    public static String toRMBUpper(String money) {
        if (Strings.isBlank(money)) {
            return "";
        }
        return Convert.digitToChinese(Double.parseDouble(money.trim()));
    }
}
