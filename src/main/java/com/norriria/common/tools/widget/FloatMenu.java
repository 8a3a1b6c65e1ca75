/*
 * Places a floating logo over an Activity's content view and toggles a FloatMenuView beside it on
 * each logo tap. FloatMenuBuilder collects the options, and create builds the menu, which attaches
 * the logo at once. Logo and menu share one side, left or right, and are vertically centered; the
 * menu is inset by the logo's size so it sits next to the logo. An item click goes to the caller's
 * listener and then closes the menu, which also calls the listener's dismiss.
 */
package com.norriria.common.tools.widget;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * 游戏界面上的浮标：点按展开菜单，点菜单项回调并收起
 */
public class FloatMenu {
    private final ViewGroup content;
    private final ImageView logoView;
    private final FloatMenuView menuView;
    private final FrameLayout.LayoutParams logoParams;
    private final FrameLayout.LayoutParams menuParams;

    private FloatMenu(FloatMenuBuilder builder, final FloatMenuView.FloatMenuItemListener listener) {
        Activity activity = builder.activity;
        content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Converts 48 dp to pixels; for example, density 3.0 gives 144 px. The value is both the
        // logo's size and the menu's margin.
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        // location: 0 左侧，其他右侧
        int side = builder.location == 0 ? Gravity.LEFT : Gravity.RIGHT;
        // menuColor is a resource id resolved here, so the builder must be given a valid one. The
        // color fills the logo circle and the menu's count text.
        int color = activity.getResources().getColor(builder.menuColor);
        logoView = new ImageView(activity);
        logoView.setImageDrawable(builder.logo);
        if (builder.drawCircleBackground) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            logoView.setBackground(circle);
        }
        // Combining the side with CENTER_VERTICAL puts the logo at the middle of the chosen edge.
        logoParams = new FrameLayout.LayoutParams(size, size, side | Gravity.CENTER_VERTICAL);
        menuParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, side | Gravity.CENTER_VERTICAL);
        // Both margins are set, but only the one on the gravity side takes effect, which keeps the
        // menu one logo width from the edge.
        menuParams.leftMargin = menuParams.rightMargin = size;
        // The font is loaded from assets for each FloatMenu, so fonts/BSTFont.ttf must be
        // packaged; FloatMenuView uses it for the item icons.
        Typeface iconFont = Typeface.createFromAsset(activity.getAssets(), "fonts/BSTFont.ttf");
        menuView = new FloatMenuView(activity, builder.items, builder.background, iconFont, color, builder.showCount,
                new FloatMenuView.FloatMenuItemListener() {
                    @Override
                    public void onItemClick(int position, String itemText) {
                        // The caller sees the click before the menu closes, and the dismiss below
                        // then calls the caller's dismiss as well.
                        listener.onItemClick(position, itemText);
                        dismiss();
                    }

                    @Override
                    public void dismiss() {
                        content.removeView(menuView);
                        listener.dismiss();
                    }
                });
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether the menu is open is read from its parent, so no separate flag can get
                // out of step with the view tree.
                if (menuView.getParent() == null) {
                    content.addView(menuView, menuParams);
                } else {
                    content.removeView(menuView);
                }
            }
        });
        // The logo appears as soon as the menu is created. show does nothing while the logo is
        // already attached.
        show();
    }

    public void show() {
        if (logoView.getParent() == null) {
            content.addView(logoView, logoParams);
        }
    }

    /**
     * Removes both views but keeps them, so show can add the logo back later.
     */
    public void destroy() {
        content.removeView(menuView);
        content.removeView(logoView);
    }

    /**
     * Fields start at Java defaults: location 0 means the left side, menuColor 0 is not a usable
     * resource id, and a null items list fails when the menu view is built.
     */
    public static class FloatMenuBuilder {
        private Activity activity;
        private Drawable background;
        private Drawable logo;
        private boolean drawCircleBackground;
        private int menuColor;
        private List<FloatMenuItem> items;
        private int location;
        private boolean showCount;

        public FloatMenuBuilder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public FloatMenuBuilder background(Drawable background) {
            this.background = background;
            return this;
        }

        public FloatMenuBuilder logo(Drawable logo) {
            this.logo = logo;
            return this;
        }

        public FloatMenuBuilder drawCircleBackground(boolean draw) {
            this.drawCircleBackground = draw;
            return this;
        }

        /**
         * @param colorRes 颜色资源 id
         */
        public FloatMenuBuilder menuColor(int colorRes) {
            this.menuColor = colorRes;
            return this;
        }

        public FloatMenuBuilder items(List<FloatMenuItem> items) {
            this.items = items;
            return this;
        }

        public FloatMenuBuilder location(int location) {
            this.location = location;
            return this;
        }

        public FloatMenuBuilder showCount(boolean showCount) {
            this.showCount = showCount;
            return this;
        }

        /**
         * Each call builds a new FloatMenu with new views and attaches one more logo.
         */
        public FloatMenu create(FloatMenuView.FloatMenuItemListener listener) {
            return new FloatMenu(this, listener);
        }
    }
}
