/*
 * matches needs the whole string: "13800138000" passes, while the 10-digit "1380013800" and
 * "2380013800" fail.
 */
package com.oblalio.core.utils;

public class ValidatorUtil {

    /**
     * 11位、以1开头的手机号
     */
    public static boolean validatePhoneNum(String phone) {
        return phone.matches("1\\d{10}");
    }
}
