/*
 * Shows a focusable popup below an anchor view that lists ActionItem rows, each with a title and
 * an optional glyph icon drawn from an asset font. Callers add items with addAction, set listeners
 * and colours, then call showAtAnchor. The list adapter is rebuilt there, but only when items were
 * added since the last show. A row tap closes the popup and reports the item and its index, while
 * a tap on a row's icon reports just the item. Each dismissal, including the one a row tap
 * triggers, posts a "turnSelect" message on the shared EventBus.
 */
package com.norriria.common.tools.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norriria.common.bus.EventBus;
import com.norriria.common.event.MessageEvent;
import com.norriria.common.model.ActionItem;
import com.norriria.common.utils.BitmapUtils;
import com.norriria.common.util.DisplayUtil;
import com.norriria.common.util.StringResHelper;
import com.norriria.common.util.ResourceUtils;

import java.util.ArrayList;

/**
 * @功能描述 框弹
 */
public class ActionPopupWindow extends PopupWindow {
    private Context context;

    private ListView listView;

    private OnActionItemClickListener itemClickListener;
    private OnActionIconClickListener iconClickListener;

    protected final int itemSpacing = 10;
    /**
     * Filled from the anchor's screen position on each show; only its bottom edge feeds the
     * popup's vertical offset.
     */
    private Rect anchorRect = new Rect();
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Reused buffer for getLocationOnScreen, holding the anchor's x then y.
     */
    private final int[] anchorLocation = new int[2];
    private int gravity = Gravity.NO_GRAVITY;

    private ArrayList<ActionItem> actionItems = new ArrayList<>();
    /**
     * Set by addAction and cleared by refreshAdapter, so items added after a show appear only at
     * the next showAtAnchor.
     */
    private boolean needsRebuild;
    /**
     * Zero means unset: the adapter swaps it for white on first use, so a caller cannot choose
     * colour value 0 itself.
     */
    private int textColor = 0;
    /**
     * 字化字体
     */
    private Typeface iconTypeface;

    /**
     * w and h size both the popup and its root layout; the list fills that root and scrolls when
     * the rows overflow it.
     */
    public ActionPopupWindow(Context context, int w, int h) {
        this.context = context;
        iconTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/BSTFont.ttf");
        //初始化部分属性
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        screenWidth = DisplayUtil.getScreenWidth(this.context);
        screenHeight = DisplayUtil.getScreenHeight(this.context);
        setWidth(w);
        setHeight(h);
        setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));

        //设置contentView
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(w, h);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setLayoutParams(rootParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(context);
        //设置分割线
        Bitmap b = BitmapUtils.toRoundCorner(createColorBitmap(Color.GRAY), 5);
        // The divider is a 120 by 8 gray bitmap with rounded corners, built once per popup.
        listView.setDivider(new BitmapDrawable(b));
        listView.setScrollingCacheEnabled(false);
        ViewGroup.LayoutParams listParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(listParams);
        linearLayout.addView(listView);

        setContentView(linearLayout);
        //设置item点击监听
        setupItemClickListener();
    }

    /**
     * 生成一个 120x8 的纯色 bitmap
     */
    public static Bitmap createColorBitmap(int color) {
        // Each call allocates a new ARGB_8888 bitmap that belongs to the caller.
        Bitmap bitmap = Bitmap.createBitmap(120, 8,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return bitmap;
    }

    /**
     * Posting after super.dismiss means handlers of the "turnSelect" message run once the popup is
     * already closed.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        EventBus.getInstance().post(new MessageEvent("turnSelect"));
    }

    /***
     * item点击回调
     */
    private void setupItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Dismissing first means the "turnSelect" message is posted before the item
                // listener runs; position indexes actionItems directly since the list has no
                // header rows.
                dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(actionItems.get(position), position);
                }
            }
        });
    }

    /**
     * 显示样式
     *
     * @param anchor    anchor
     * @param relOffset 偏差
     */
    public void showAtAnchor(View anchor, int relOffset) {
        anchor.getLocationOnScreen(anchorLocation);
        anchorRect.set(anchorLocation[0], anchorLocation[1], anchorLocation[0]
                + anchor.getWidth(), anchorLocation[1] + anchor.getHeight());

        // Without this the list would keep the adapter from the previous show, or have none on the
        // first show.
        if (needsRebuild) {
            refreshAdapter();
        }
        // With NO_GRAVITY the x and y are screen offsets, so the popup's left edge lines up with
        // the anchor's and its top sits relOffset below it. For example, an anchor at (40, 300)
        // that is 50 high, with relOffset 10, places the popup at (40, 360).
        showAtLocation(anchor, gravity, anchorLocation[0], anchorRect.bottom + relOffset);
    }

    public void setTextColor(int color) {
        // Takes effect on rows bound after this call; rows already on screen keep their colour
        // until they are redrawn.
        textColor = color;
    }

    /***
     * 重建列表适配器
     */
    private void refreshAdapter() {
        needsRebuild = false;
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return actionItems.size();
            }

            @Override
            public Object getItem(int position) {
                return actionItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView,
                                ViewGroup parent) {
                // Rows are recycled, so every property below is reset on each call rather than
                // only when the view is inflated.
                if (convertView == null)
                    convertView = LayoutInflater.from(context)
                            .inflate(ResourceUtils.getLayoutId("item_listview_popup"), null);

                TextView tvItem = (TextView) convertView.findViewById(ResourceUtils.getId("tv_itpop"));
                TextView tvIcon = (TextView) convertView.findViewById(ResourceUtils.getId("iv_itpop"));

                //设置属性
                if (textColor == 0) {
                    textColor = context.getResources().getColor(android.R.color.white);
                }
                tvItem.setTextColor(textColor);
                tvItem.setTextSize(14);
                tvItem.setGravity(Gravity.START);
                tvItem.setPadding(0, 10, 0, 10);
                tvIcon.setPadding(20, 15, 20, 10);
                tvItem.setSingleLine(true);

                //设置标签文字
                final ActionItem actionItem = actionItems.get(position);
                tvItem.setText(actionItem.mTitle);
                // An id of 0 hides the icon; any other id shows the icon view in black with the
                // asset font.
                if (actionItem.mResourcesId == 0) {
                    tvIcon.setVisibility(View.GONE);
                } else {
                    //设置图标
                    tvIcon.setTypeface(iconTypeface);
                    tvIcon.setTextSize(18);
                    // Only id 9 maps to a glyph, looked up by the "e009" key; every other nonzero
                    // id shows an empty but visible, clickable icon.
                    if (actionItem.mResourcesId == 9) {
                        tvIcon.setText(StringResHelper.getIcon("e009"));
                    } else {
                        tvIcon.setText("");
                    }
                    tvIcon.setTextColor(Color.BLACK);
                    tvIcon.setVisibility(View.VISIBLE);
                    // A fresh listener is attached on each bind so that a recycled row reports the
                    // item it now shows, not the one it was inflated for.
                    tvIcon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (iconClickListener != null) {
                                iconClickListener.onIconClick(actionItem);
                            }
                        }
                    });
                }
                return convertView;
            }
        });
    }


    /**
     * 添加一项
     */
    public void addAction(ActionItem action) {
        // Null items are ignored and do not force a rebuild; duplicates are kept as separate rows.
        if (action != null) {
            actionItems.add(action);
            needsRebuild = true;
        }
    }

    /***
     * 监听点击事件
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    /***
     * 监听点击事件
     */
    public void setOnActionIconClickListener(OnActionIconClickListener listener) {
        iconClickListener = listener;
    }

    /**
     * 点击监听
     */
    public interface OnActionItemClickListener {
        /**
         * pos is the row index, which equals the item's index in insertion order.
         */
        void onItemClick(ActionItem item, int pos);
    }

    /**
     * 图标点击监听
     */
    public interface OnActionIconClickListener {
        /**
         * Fires only for rows whose item has a nonzero id, since other rows hide the icon view.
         */
        void onIconClick(ActionItem item);
    }

}
