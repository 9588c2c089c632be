/*
 * find() succeeds on any one character in the range, so "密码abcdef" gives true.
 */
package com.oblalio.core.utils;

import java.util.regex.Pattern;

public class StringUtil {
    /**
     * 是否包含中文字符
     */
    public static boolean isContainsZH(String str) {
        return Pattern.compile("[\\u4e00-\\u9fa5]").matcher(str).find();
    }
}
