/*
 * Holds a title, content text and an int id in public mutable fields, all set by the constructor.
 */
package com.norriria.common.model;

/**
 * 弹框中的一项
 */
public class ActionItem {
    public CharSequence mTitle;
    public CharSequence mContent;
    public int mResourcesId;

    public ActionItem(CharSequence title, CharSequence content, int resourcesId) {
        this.mTitle = title;
        this.mContent = content;
        this.mResourcesId = resourcesId;
    }
}
