/*
 * A shared singleton that turns an address and RequestParams into one blocking HTTP POST, wrapped
 * lazily in an Observable. execute rewrites the address when the norriria.server property is set
 * and chooses a JSON or form body. It then sends the body, reads the whole reply, and folds the
 * status code and reply text into a RetModel.
 */
package com.norriria.common.api;

import com.norriria.common.model.RetModel;
import com.norriria.common.request.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * 一次 HTTP POST：有请求体时以 JSON 发送，否则以表单发送。
 * 系统属性 norriria.server（如 http://127.0.0.1:8080）替换每个地址的协议、主机和端口。
 */
public class ApiClient {
    private static final ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Nothing is sent until something subscribes, and each subscription sends a new request. The
     * request runs on the subscribing thread because no scheduler is set here, and IOExceptions
     * reach the subscriber's onError.
     */
    public Observable<RetModel> post(final String url, final RequestParams params) {
        return Observable.fromCallable(new Callable<RetModel>() {
            @Override
            public RetModel call() throws Exception {
                return execute(url, params);
            }
        });
    }

    private RetModel execute(String url, RequestParams params) throws IOException {
        String server = System.getProperty("norriria.server");
        if (server != null && !server.isEmpty()) {
            // Keeps everything from the first '/' after "://" onward; for example, an address with
            // path /api/login becomes the property value plus /api/login. The address must have
            // that slash, or substring receives -1 and throws.
            url = server + url.substring(url.indexOf('/', url.indexOf("://") + 3));
        }
        String body = params.getBody();
        String contentType = "application/json; charset=utf-8";
        // A non-null body, even an empty one, is sent as JSON and the fields are ignored.
        if (body == null) {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> field : params.getFields().entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Fields go out in insertion order, with each key and value URL-encoded as UTF-8;
                // for example, a=1 and b="x y" give a=1&b=x+y. A null value becomes the text null.
                form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
            }
            body = form.toString();
            contentType = "application/x-www-form-urlencoded; charset=utf-8";
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Codes of 400 and up are read from the error stream; when that stream is null the
            // message is empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            RetModel retModel = new RetModel();
            // Only 2xx counts as success, so a 3xx reply also gives false. The body text becomes
            // the message either way.
            retModel.setSuccess(code >= 200 && code < 300);
            retModel.setMessage(bytes.toString("UTF-8"));
            return retModel;
        } finally {
            // Runs even when writing or reading throws.
            connection.disconnect();
        }
    }
}
