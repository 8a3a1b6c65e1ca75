/*
 * Checks and masks 11-digit phone numbers.
 */
package com.norriria.common.util;

public class AccountUtil {

    /**
     * 11 位大陆手机号
     */
    public static boolean isPhoneNumber(String phone) {
        // The whole string must match 1, then 3 to 9, then nine digits; for example, 13812345678
        // passes and 12812345678 fails.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /**
     * 138****5678
     */
    public static String maskPhone(String phone) {
        // Throws on null or on fewer than four characters; meant for input that has passed
        // isPhoneNumber.
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
