/*
 * Shows a payment page or a service-agreement page in a WebView, chosen by the fragment's tag when
 * its view is built. initView picks the title and font, builds a toolbar-plus-WebView layout, then
 * dispatchMode either loads the agreement page or posts a create-order request and renders the
 * returned HTML. The page talks back through the methods exposed as the "app" JavaScript object;
 * getOrderId stores the order id that the trade query uses. Dismissing in payment mode triggers
 * the trade query, whose result goes to the shared static listener. getInstance stores the params
 * and listener in static fields, so each call replaces those of the previous one.
 */
package com.norriria.common.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norriria.common.event.MessageEvent;
import com.norriria.common.request.RequestParams;
import com.norriria.common.bus.EventRegistry;
import com.norriria.common.api.ApiClient;
import com.norriria.common.api.CommonParams;
import com.norriria.common.utils.AppUtils;
import com.norriria.common.util.DisplayUtil;
import com.norriria.common.util.PrefsUtil;
import com.norriria.common.util.ResourceUtils;
import com.norriria.common.util.StringResHelper;
import com.norriria.common.model.RetModel;
import com.norriria.common.tools.fragment.BaseDialogFragment;
import com.norriria.common.tools.widget.BSTToolbar;
import com.norriria.listener.OnPayResultListener;
import com.norriria.model.PayParams;
import com.norriria.pay.impl.AppTacheImpl;
import com.reyun.tracking.sdk.Tracking;
import com.ss.android.common.lib.EventUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 支付对话类
 */

public class PayFragment extends BaseDialogFragment {
    /**
     * Single shared instance handed out by getInstance; it is created only once and then reused.
     */
    private static PayFragment instance;
    private LinearLayout container;
    private WebView webView;
    /**
     * Static, so it is overwritten by every getInstance call; queryTradeStatus reports to
     * whichever listener was set last.
     */
    private static OnPayResultListener payResultListener;
    /**
     * The fragment tag as read in initView; onDismiss compares it to "PAY" to decide whether to
     * query the trade.
     */
    private String mode;//current mode
    private static PayParams payParams;
    private Typeface font;
    private String title = null;
    /**
     * Set only by the page through getOrderId; it stays null until the page calls it.
     */
    private String orderId;
    private String errorMessage = null;

    public PayFragment() {
        //必须为空构造器
    }

    @Override
    protected XmlResourceParser getLayoutXml() {
        return ResourceUtils.getLayout("temp_fragment");
    }

    @Override
    protected void initView(View view) {
        // The tag passed when the fragment was shown selects the mode: "PAY" gives the payment
        // title, any other tag gives the agreement title.
        mode = getTag();
        if ("PAY".equals(mode)) {
            this.title = "支付";

        } else {
            this.title = "服务协议";
        }
        // The font and title must be ready before initViews, because initToolbar reads both when
        // it builds the toolbar.
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BSTFont.ttf");
        initViews((ViewGroup) view);
        try {
            dispatchMode(mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 单例创建
     */
    public static PayFragment getInstance(PayParams params, OnPayResultListener resultListener) {
        // Only the first call constructs the fragment; later calls return the same object with new
        // params and listener.
        if (instance == null) {
            instance = new PayFragment();

        }
        payResultListener = resultListener;
        payParams = params;
        return instance;
    }

    private void dispatchMode(String mode) throws JSONException {
        this.mode = mode;
        // Only the tags "ARGEE" and "PAY" load content; any other tag leaves the WebView empty
        // while still showing the agreement title.
        switch (mode) {
            case "ARGEE"://服务协议页
                setupAgreement();
                break;
            case "PAY"://支付页
                setupPayWebView();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化webview
     *
     * @param decorView
     */
    private void initViews(ViewGroup decorView) {
        // The container has to exist before initToolbar runs, since the toolbar adds itself to it.
        // Because it is added first, the toolbar sits above the WebView.
        this.container = new LinearLayout(getActivity());
        this.container.setBackgroundColor(Color.WHITE);
        this.container.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.container.setOrientation(LinearLayout.VERTICAL);

        //标题栏
        initToolbar();
        //WebView
        this.webView = new WebView(getActivity());
        // Height is the screen height minus two status-bar heights, and the bottom margin is one
        // more status-bar height. For example, a 1920 px screen with a 72 px status bar gives a
        // 1776 px WebView with a 72 px margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                DisplayUtil.getScreenWidth(context),
                DisplayUtil.getScreenHeight(context) - DisplayUtil.getStatusBarHeight(context) * 2);
        layoutParams.bottomMargin = DisplayUtil.getStatusBarHeight(context);
        this.webView.setLayoutParams(layoutParams);
        this.container.addView(webView);
        decorView.addView(container);

    }

    /**
     * 初始化BSTToolbar
     */
    private void initToolbar() {
        BSTToolbar toolbar = new BSTToolbar(context);
        toolbar.setFont(this.font);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitleText(title);
        toolbar.setTitleTextSize(18f);
        toolbar.setLeftTextColor(Color.WHITE);
        toolbar.setLeftText(StringResHelper.getIcon("e021"));
        toolbar.setLeftTextSize(30f);
        RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                DisplayUtil.dp2px(context, 55f));

        toolbar.setLayoutParams(toolbarLayoutParams);
        this.container.addView(toolbar);

        // The left button closes the fragment. In payment mode this also starts the trade query
        // through onDismiss.
        toolbar.setOnBSTToolbarClickListener(new BSTToolbar.ToolbarClickListener() {
            @Override
            public void onLeftClick() {
                dismiss();
            }

            @Override
            public void onRightClick() {

            }
        });
    }

    /**
     * 设置协议
     */
    private void setupAgreement() {
        // Same settings as the payment page plus built-in zoom controls. No JavaScript bridge and
        // no custom client are installed here.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        loadContractUrl();
    }

    /**
     * 配置支付WebView
     */
    @SuppressLint("JavascriptInterface")
    private void setupPayWebView() throws JSONException {
        //设置js调用
        webView.addJavascriptInterface(this, "app");
        // Registering this fragment under "app" exposes the @JavascriptInterface methods below to
        // the loaded page.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The client must be set before the order HTML is loaded so that page loads show progress
        // and wallet links are intercepted.
        webView.setWebViewClient(new PayWebViewClient());
        //创建订单
        createOrder();
    }

    /**
     * 加载地址
     */
    private void loadContractUrl() {
        webView.loadUrl("http://page.paysite.example/readme/contract.html");
    }

    private void createOrder() throws JSONException {

        // Without params set through getInstance, no order is requested and the WebView stays
        // blank.
        if (payParams != null) {
            RequestParams requestParams = new RequestParams();
            // The request body extends the common parameters with the stored account, password and
            // token, fixed type, price, currency and amount values, and the merchant order id sent
            // as both cpOrderId and orderId.
            JSONObject object = CommonParams.build(context);
            String account = PrefsUtil.getString(context, "account");
            object.put("type", 0);
            object.put("account", account);
            object.put("password", PrefsUtil.getString(context, "password"));
            object.put("token", PrefsUtil.getString(context, "token"));
            object.put("cpOrderId", payParams.getCpOrderId());
            object.put("price", 1);
            object.put("currency", "分");
            object.put("amount", 1);
            object.put("orderId", payParams.getCpOrderId());
            object.put("itemId", payParams.getItemId());
            requestParams.setBody(object.toString());
            Log.d("BST_SDK_LOG", "account===" + account);
            Log.d("BST_SDK_LOG", "orderId==" + payParams.getCpOrderId() + "+item=" + payParams.getItemId());
            ApiClient.getInstance().post("https://203.0.113.24:7001//gamesdk-pay/createOrder", requestParams)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<RetModel>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A network or transport failure only shows a toast; the listener is
                            // not told.
                            showShortToast(e.getMessage());
                        }

                        @Override
                        public void onNext(RetModel retModel) {
                            handleResult(retModel);
                        }

                        public void handleResult(RetModel retModel) {
                            if (retModel.isSuccess()) {
                                // Uses the orderId field as it stands when the response arrives.
                                Tracking.setPaymentStart(orderId, null, null, 1);
                                // On success the response message is itself the payment page HTML,
                                // loaded with an empty base URL.
                                webView.loadDataWithBaseURL("", retModel.getMessage(), "text/html", "utf-8", null);
                            } else {
                                showShortToast(retModel.getMessage());
                            }
                        }
                    });
        }

    }


    class PayWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgress();
        }

        /**
         * A null URL returns false so the WebView handles it. Other URLs are either passed to an
         * external app or reloaded here with a Referer header.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                Log.d(getClass().getName(), url);
                Map<String, String> extraHeaders = new HashMap<>();
                try {
                    //微信、支付宝交给外部应用处理
                    if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                        return true;
                    }
                    extraHeaders.put("Referer", "http://weixin.paysite.example");
                } catch (Exception e) {
                    return false;
                }
                // Returning true after loading the URL with the extra header stops the WebView
                // from also loading it without the header.
                view.loadUrl(url, extraHeaders);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only payment mode queries the result. Every dismissal, by the toolbar or by the page's
        // quitBack, reports to the listener once the query finishes.
        if (mode.equals("PAY")) {
            queryTradeStatus();
        }
    }

    /**
     * 没有对话框时以普通Fragment方式显示
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This must happen before super.onActivityCreated, which decides from showsDialog whether
        // to place the view in a dialog. With no dialog, the view stays in the host layout like a
        // plain fragment.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * 查询交易状态
     * 成功:回调 onPaySuccess
     * 失败:回调 onPayFailure
     */
    private void queryTradeStatus() {
        RequestParams requestParams = new RequestParams();
        // Sends the id the page supplied through getOrderId; if the page never called it, the
        // value is null.
        requestParams.put("orderId", orderId);
        ApiClient.getInstance()
                .post("https://203.0.113.24:7001/gamesdk-pay/tradeQuery", requestParams).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On transport failure the user sees a toast and the listener gets
                        // onPayFailure with the same message.
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        payResultListener.onPayFailure(e.getMessage());
                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        handleResult(retModel);
                    }

                    public void handleResult(RetModel model) {
                        try {
                            // The message field carries a JSON string. A missing "success" key
                            // counts as 0, meaning failure.
                            JSONObject jsonObject = new JSONObject(model.getMessage());
                            Log.d("BST_SDK_LOG", "TEA_AGENT-Purchase-rep==" + jsonObject.toString());
                            model.setSuccess(jsonObject.optInt("success", 0) == 1);
                            if (model.isSuccess()) {
                                // A missing payMethodCode, price or msg throws JSONException,
                                // which is only logged, so no listener method is called in that
                                // case.
                                String payMethodCode = jsonObject.getString("payMethodCode");
                                // Price arrives in hundredths. For example, 650 becomes 6.5, which
                                // is reported as 6.5 CNY and rounded by Math.round to 7 for the
                                // purchase event.
                                float price = jsonObject.getInt("price") / 100f;
                                Tracking.setPayment(orderId, payMethodCode, "CNY", price);
                                Log.d("BST_SDK_LOG", "TEA_AGENT-Purchase==true");
                                EventUtils.setPurchase(null, null, null, 1, null, null, true, Math.round(price));
                                payResultListener.onPaySuccess();
                                // After success, the stored "fid" value is passed along with the
                                // context to fetch further pay information.
                                AppTacheImpl.getPayInfo(context, PrefsUtil.getString(context, "fid"));
                            } else {
                                // The failure-side price reporting is wrapped on its own, so a
                                // missing price still lets the failure message reach the listener.
                                try {
                                    float price = jsonObject.getInt("price") / 100f;
                                    Log.d("BST_SDK_LOG", "TEA_AGENT-Purchase==false");
                                    EventUtils.setPurchase(null, null, null, 1, null, null, false, Math.round(price));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                errorMessage = jsonObject.getString("msg");

                                payResultListener.onPayFailure(errorMessage);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });


    }

    /**
     * 退出
     */
    @JavascriptInterface
    public void quitBack() {
        // Called from the page; it dismisses the fragment like the toolbar button, which starts
        // the trade query in payment mode.
        Log.d("BST_SDK_LOG", "quitBack");
        dismiss();
    }

    @JavascriptInterface
    public void getOrderId(String counterOrderId) {
        // The page must call this before the fragment is dismissed, or the trade query carries no
        // order id.
        orderId = counterOrderId;
    }

    /**
     * 全局事件监听
     *
     * @param event
     */
    @Override
    public void onEvent(MessageEvent event) {

    }

    /**
     * 检测app是否安装
     *
     * @param action 服务标识
     * @return true/false
     */
    @JavascriptInterface
    public boolean isInstallApp(String action) {
        Log.d("BST_SDK_LOG", "isInstallApp");
        // Lets the page check whether an app is present, for example before offering a wallet
        // link.
        return AppUtils.isAppInstalled(context, action);
    }

    /***
     * 显示提示消息
     *
     * @param message
     */
    @Override
    @JavascriptInterface
    public void showMessage(final String message) {
        Log.d(getClass().getName(), message);
        // The alert is built only inside the EventRegistry.delay(500) callback, not at the moment
        // the page calls this. The dialog has an OK button and cannot be cancelled with back.
        EventRegistry.delay(500, new EventRegistry.DelayCallback() {
            @Override
            public void doNext(long l) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(android.R.string.dialog_alert_title);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        builder.create().dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        });
    }


    @Override
    public void onDestroyView() {
        // The WebView is destroyed before the base class tears down the view hierarchy.
        releaseWebView();
        super.onDestroyView();
    }


    /**
     * 释放WebView资源
     */
    public void releaseWebView() {
        // The field is not cleared, so a later call destroys the same WebView again.
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //清除子FragmentManager引用
        try {
            // Uses reflection to set the platform Fragment's private child-manager field to null
            // after detaching. If the field does not exist or cannot be written, the exception is
            // rethrown as a RuntimeException.
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
