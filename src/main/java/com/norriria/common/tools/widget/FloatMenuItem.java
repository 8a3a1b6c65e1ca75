/*
 * Immutable row data for FloatMenuView: a title, its color, an icon color, icon-font glyph text,
 * and a count string shown only when showCount is on.
 */
package com.norriria.common.tools.widget;

/**
 * 浮标菜单的一行：标题、标题颜色、图标颜色、图标字符、数量
 */
public class FloatMenuItem {
    final String title;
    final int titleColor;
    final int iconColor;
    final String icon;
    final String count;

    public FloatMenuItem(String title, int titleColor, int iconColor, String icon, String count) {
        this.title = title;
        this.titleColor = titleColor;
        this.iconColor = iconColor;
        this.icon = icon;
        this.count = count;
    }
}
