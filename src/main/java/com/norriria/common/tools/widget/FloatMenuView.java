/*
 * A vertical list built once from FloatMenuItems, where each row holds an icon in the icon font,
 * the title and an optional count. A row tap reports the item's position and title to the
 * listener. The view never removes itself; FloatMenu's wrapper listener does that.
 */
package com.norriria.common.tools.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 浮标展开后的菜单，每个 FloatMenuItem 一行
 */
public class FloatMenuView extends LinearLayout {

    public interface FloatMenuItemListener {
        void onItemClick(int position, String itemText);

        void dismiss();
    }

    /**
     * Package-private, so only code in this package, such as FloatMenu, builds it. The list is
     * read once, so later changes to it do not show.
     */
    FloatMenuView(Context context, List<FloatMenuItem> items, Drawable background, Typeface iconFont,
                  int countColor, boolean showCount, final FloatMenuItemListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackground(background);
        // Converts 10 dp to pixels for row padding and for the gaps between icon, title and count.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            // Copied into final locals so each click listener keeps its own row's index and item;
            // for example, the third row reports position 2.
            final int position = i;
            final FloatMenuItem item = items.get(i);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            TextView icon = new TextView(context);
            icon.setTypeface(iconFont);
            icon.setTextColor(item.iconColor);
            icon.setText(item.icon);
            icon.setPadding(0, 0, padding, 0);
            row.addView(icon);
            TextView title = new TextView(context);
            title.setTextColor(item.titleColor);
            title.setText(item.title);
            row.addView(title);
            if (showCount) {
                TextView count = new TextView(context);
                count.setTextColor(countColor);
                count.setText(item.count);
                count.setPadding(padding, 0, 0, 0);
                row.addView(count);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, item.title);
                }
            });
            addView(row);
        }
    }
}
