/*
 * A title bar built in code, with a left text view meant for the icon font set through setFont and
 * a centered title. The setters pass text and style through to one of the two views. Only taps on
 * the left view are handled, and they go to the listener's onLeftClick if one is set.
 */
package com.norriria.common.tools.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 标题栏：左侧图标文字（图标字体），居中标题，橙色底
 */
public class BSTToolbar extends RelativeLayout {
    private final TextView leftView;
    private final TextView titleView;
    private ToolbarClickListener listener;

    public interface ToolbarClickListener {
        void onLeftClick();

        void onRightClick();
    }

    public BSTToolbar(Context context) {
        super(context);
        setBackgroundColor(0xFFFF8400);
        // Converts 12 dp to pixels, truncated; for example, density 2.0 gives 24 px on each side
        // of the left view.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        leftView = new TextView(context);
        leftView.setPadding(padding, 0, padding, 0);
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        leftView.setGravity(android.view.Gravity.CENTER);
        // The left view is added first, so it is child 0; ExampleRun relies on that index to close
        // the cashier.
        addView(leftView, leftParams);
        titleView = new TextView(context);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleView, titleParams);
        // The listener is read at click time, so it can be set or replaced after construction, and
        // with none set a tap does nothing. Nothing in this class calls onRightClick.
        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLeftClick();
                }
            }
        });
    }

    public void setFont(Typeface typeface) {
        leftView.setTypeface(typeface);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * The size is in scaled pixels, TextView.setTextSize's default unit.
     */
    public void setTitleTextSize(float size) {
        titleView.setTextSize(size);
    }

    public void setLeftText(String text) {
        leftView.setText(text);
    }

    public void setLeftTextColor(int color) {
        leftView.setTextColor(color);
    }

    public void setLeftTextSize(float size) {
        leftView.setTextSize(size);
    }

    public void setOnBSTToolbarClickListener(ToolbarClickListener listener) {
        this.listener = listener;
    }
}
