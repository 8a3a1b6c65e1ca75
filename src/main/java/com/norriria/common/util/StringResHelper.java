/*
 * Turns a hex code point string into a one-character string.
 */
package com.norriria.common.util;

public class StringResHelper {

    /**
     * 图标字体（fonts/BSTFont.ttf）中该码位的字符，如 "e021" -> U+E021
     */
    public static String getIcon(String hex) {
        // Non-hex input throws NumberFormatException, and the char cast keeps only the low 16
        // bits.
        return String.valueOf((char) Integer.parseInt(hex, 16));
    }
}
