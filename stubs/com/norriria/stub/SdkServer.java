/*
 * Stand-in for the SDK's game-account and payment server, which can't be had here (sign-in and billing services
 * are not rebuilt). A JDK HttpServer on 127.0.0.1 (a free port) keeping accounts, codes, tokens, orders and
 * records in memory and answering each path from what it is sent. Point the SDK at it with the system property
 * norriria.server set to what start() returns. No HTTP path pays an order: an order stays unpaid unless a
 * test's own call to markPaid() pays it. SMS codes are "sent" by logging them; smsCode() reads the last one.
 */
package com.norriria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class SdkServer {

    private static class Account {
        String account, password, phone = "", fid, token, deviceId;
    }

    private static class Order {
        String orderId, account, itemId, payMethodCode;
        int price;
        boolean paid;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String[]> smsBySerial = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<JSONObject> records = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 100001;
    private HttpServer server;

    /**
     * @return the address to put in the system property norriria.server
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last SMS code sent to that phone, as the phone would show it. */
    public synchronized String smsCode(String phone) {
        return lastSms.get(phone);
    }

    /** Billing is not rebuilt: only this call pays an order. */
    public synchronized void markPaid(String orderId, String payMethodCode) {
        orders.get(orderId).paid = true;
        orders.get(orderId).payMethodCode = payMethodCode;
    }

    public synchronized List<JSONObject> records() {
        return new ArrayList<>(records);
    }

    private void answer(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        String body = bytes.toString("UTF-8");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // a path may start with "//", which URI would read as a host: take the request line as it came
        String path = exchange.getRequestURI().toString().replaceAll("^/+", "/").replaceAll("\\?.*", "");
        int status = 200;
        String type = "application/json; charset=utf-8";
        String text;
        try {
            JSONObject request = contentType != null && contentType.startsWith("application/json")
                    ? new JSONObject(body) : form(body);
            Object result;
            synchronized (this) {
                result = handle(path, request);
            }
            if (result instanceof Integer) {
                status = (Integer) result;
                // createOrder's refusal is the plain message: PayFragment toasts that body as it is
                type = status == 403 ? "text/plain; charset=utf-8" : type;
                text = status == 403 ? "登录已失效" : reply(0, "接口不存在").toString();
            } else if (result instanceof String) {
                type = "text/html; charset=utf-8";
                text = (String) result;
            } else {
                text = result.toString();
            }
        } catch (JSONException e) {
            status = 400;
            text = "{\"success\":0,\"msg\":\"参数错误\"}";
        }
        byte[] out = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static JSONObject form(String body) throws IOException, JSONException {
        JSONObject fields = new JSONObject();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static JSONObject reply(int success, String msg) throws JSONException {
        return new JSONObject().put("success", success).put("msg", msg);
    }

    /** @return a JSONObject, an HTML page (String), or an HTTP error status (Integer) */
    private Object handle(String path, JSONObject req) throws JSONException {
        Account account = find(req.optString("account"));
        int type = req.optInt("type", -1);
        switch (path) {
            case "/gamesdk-verify/getVerificationCode": {
                String serialNo = UUID.randomUUID().toString();
                if (type == 1) {
                    return reply(1, "获取成功").put("serialNo", serialNo).put("verificationCode", digits(4));
                }
                String phone = req.optString("phone");
                if (!phone.matches("1[3-9]\\d{9}")) {
                    return reply(0, "手机号码错误");
                }
                String code = digits(6);
                smsBySerial.put(serialNo, new String[]{phone, code});
                lastSms.put(phone, code);
                System.out.println("[SdkServer] SMS to " + phone + ": " + code);
                return reply(1, "验证码已发送").put("serialNo", serialNo);
            }
            case "/gamesdk-register/playerRegister": {
                Account created = new Account();
                if (type == 1) {
                    String phone = req.optString("phone");
                    if (!smsMatches(req, phone)) {
                        return reply(0, "验证码错误");
                    }
                    if (find(phone) != null) {
                        return reply(0, "该手机号已注册");
                    }
                    created.phone = phone;
                    created.password = req.optString("password");
                } else if (type == 0) {
                    created.password = letters(8);
                } else {
                    return reply(0, "注册类型错误");
                }
                created.fid = String.valueOf(nextId++);
                created.account = "nr" + created.fid;
                created.token = UUID.randomUUID().toString();
                created.deviceId = req.optString("deviceId");
                accounts.put(created.account, created);
                return reply(1, "注册成功").put("account", created.account).put("password", created.password)
                        .put("token", created.token).put("fid", created.fid);
            }
            case "/gamesdk-login/playerLogin": {
                if (account == null || !account.password.equals(req.optString("password"))) {
                    return reply(0, "帐号或密码错误");
                }
                account.token = UUID.randomUUID().toString();
                return reply(1, "登录成功").put("fid", account.fid).put("account", account.account).put("token", account.token);
            }
            case "/gamesdk-login/playerLogout": {
                if (account == null || !tokenMatches(account, req)) {
                    return reply(0, "登录已失效");
                }
                account.token = null;
                return reply(1, "登出成功");
            }
            case "/gamesdk-account/getPlayerInfo": {
                if (account == null) {
                    return reply(0, "帐号不存在");
                }
                return reply(1, "查询成功").put("account", new JSONObject().put("account", account.account)
                        .put("phone", account.phone).put("fid", account.fid));
            }
            case "/gamesdk-account/getPlayerAccountByDeviceId": {
                JSONArray list = new JSONArray();
                for (Account a : accounts.values()) {
                    if (a.deviceId.equals(req.optString("deviceId"))) {
                        list.put(new JSONObject().put("account", a.account).put("phone", a.phone)
                                .put("token", a.token == null ? "" : a.token).put("fid", a.fid));
                    }
                }
                return reply(1, "查询成功").put("accounts", list);
            }
            case "/gamesdk-account/updatePassword": {
                if (account == null) {
                    return reply(0, "帐号不存在");
                }
                if (type == 0 && !smsMatches(req, account.phone)) {
                    return reply(0, "验证码错误");
                }
                if (type == 1 && !account.password.equals(req.optString("oldPwd"))) {
                    return reply(0, "原密码错误");
                }
                if (type != 0 && type != 1) {
                    return reply(0, "类型错误");
                }
                account.password = req.optString("password");
                account.token = UUID.randomUUID().toString();
                return reply(1, "密码修改成功").put("password", account.password).put("token", account.token);
            }
            case "/gamesdk-account/accountBind": {
                String phone = req.optString("phone");
                if (account == null || !account.password.equals(req.optString("password"))) {
                    return reply(0, "密码错误");
                }
                if (!smsMatches(req, phone)) {
                    return reply(0, "验证码错误");
                }
                if (type == 0) {
                    if (find(phone) != null) {
                        return reply(0, "该手机号已绑定其他帐号");
                    }
                    account.phone = phone;
                    return reply(1, "绑定成功");
                }
                if (!phone.equals(account.phone)) {
                    return reply(0, "该手机号未绑定此帐号");
                }
                account.phone = "";
                return reply(1, "解绑成功");
            }
            case "/gamesdk-pay/createOrder": {
                if (account == null || !tokenMatches(account, req)) {
                    return 403;
                }
                Order order = new Order();
                order.orderId = "NO" + (nextId++);
                order.account = account.account;
                order.itemId = req.optString("itemId");
                order.price = req.optInt("price") * Math.max(1, req.optInt("amount"));
                orders.put(order.orderId, order);
                String item = order.itemId.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;");
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>收银台</title></head><body>"
                        + "<h3>商品：" + item + "</h3><p>价格：" + String.format("%.2f", order.price / 100f) + " 元</p>"
                        + "<button onclick=\"app.quitBack()\">关闭</button>"
                        + "<script>app.getOrderId('" + order.orderId + "');</script></body></html>";
            }
            case "/gamesdk-pay/tradeQuery": {
                Order order = orders.get(req.optString("orderId"));
                if (order == null) {
                    return reply(0, "订单不存在");
                }
                if (!order.paid) {
                    return reply(0, "订单未支付").put("price", order.price);
                }
                return reply(1, "支付成功").put("payMethodCode", order.payMethodCode).put("price", order.price);
            }
            case "/gamesdk-pay/getPayInfo": {
                JSONArray list = new JSONArray();
                for (Order order : orders.values()) {
                    if (account != null && order.account.equals(account.account)) {
                        list.put(new JSONObject().put("orderId", order.orderId).put("itemId", order.itemId)
                                .put("price", order.price).put("paid", order.paid));
                    }
                }
                return reply(1, "查询成功").put("orders", list);
            }
            case "/gamesdk-data-record/addData": {
                if (type != 1 && type != 12 && type != 13 && type != 14) {
                    return reply(0, "上报类型错误");
                }
                records.add(req);
                return reply(1, "上报成功");
            }
            default:
                return 404;
        }
    }

    /** An account named by its account or by its bound phone. */
    private Account find(String name) {
        for (Account a : accounts.values()) {
            if (!name.isEmpty() && (name.equals(a.account) || name.equals(a.phone))) {
                return a;
            }
        }
        return null;
    }

    private static boolean tokenMatches(Account account, JSONObject req) {
        return account.token != null && account.token.equals(req.optString("token"));
    }

    /** serialNo and verificationCode name an SMS code sent to that phone; a code serves once. */
    private boolean smsMatches(JSONObject req, String phone) {
        String[] sent = smsBySerial.get(req.optString("serialNo"));
        if (sent == null || !sent[0].equals(phone) || !sent[1].equals(req.optString("verificationCode"))) {
            return false;
        }
        smsBySerial.remove(req.optString("serialNo"));
        return true;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private String letters(int n) {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
