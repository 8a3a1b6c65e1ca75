/*
 * Checks ApiClient's POST path against a local JDK HttpServer that records each request and
 * answers with a status the test chooses. The norriria.server system property points the client at
 * that server: the posted URL names another host, yet the request arrives with its path kept
 * verbatim, double slash included. The handler writes what it saw into seen and answers "answer
 * <status>", so each check compares one request and one response as plain strings.
 */
package com.norriria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norriria.common.api.ApiClient;
import com.norriria.common.model.RetModel;
import com.norriria.common.request.RequestParams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

/** One POST: JSON body or form fields, the server setting, and what each status gives. */
public class ApiClientTest {
    private HttpServer server;
    private String seen;
    /**
     * This is the status the handler answers with. JUnit makes a new instance for each test, so
     * every test starts at 200.
     */
    private int status = 200;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from getAddress() for the
        // property below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Reads the body to its end before answering; seen then holds the URI, the
                // Content-Type and the body decoded as UTF-8.
                for (int b; (b = in.read()) != -1; ) {
                    body.write(b);
                }
                seen = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                        + " " + body.toString("UTF-8");
                byte[] answer = ("answer " + status).getBytes("UTF-8");
                // The length passed matches the bytes written, so the response goes out with a
                // fixed Content-Length.
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("norriria.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private RetModel post(RequestParams params) {
        // toBlocking().first() waits for the single result, so each post returns only after the
        // server has answered.
        return ApiClient.getInstance().post("http://203.0.113.10:7001//gamesdk-pay/getPayInfo", params).toBlocking().first();
    }

    @Test
    public void aBodyGoesAsJsonElseFieldsGoAsAForm() {
        RequestParams json = new RequestParams();
        json.setBody("{\"account\":\"张三\"}");
        RetModel ret = post(json);
        assertTrue(ret.isSuccess());
        assertEquals("answer 200", ret.getMessage());
        // A body set with setBody is sent as application/json, with its UTF-8 text unchanged.
        assertEquals("//gamesdk-pay/getPayInfo application/json; charset=utf-8 {\"account\":\"张三\"}", seen);

        RequestParams form = new RequestParams();
        form.put("type", 0);
        form.put("phone", "138 0013&8000");
        post(form);
        // Without a body, the fields go as a form in the order they were put. The space becomes +
        // and & becomes %26, so it cannot split the value.
        assertEquals("//gamesdk-pay/getPayInfo application/x-www-form-urlencoded; charset=utf-8 type=0&phone=138+0013%268000", seen);
    }

    @Test
    public void otherStatusesFailWithTheBodyAndIoFailuresError() {
        status = 403;
        RetModel ret = post(new RequestParams());
        // A non-200 status is not thrown: the RetModel is marked unsuccessful and still carries
        // the response body as its message.
        assertFalse(ret.isSuccess());
        assertEquals("answer 403", ret.getMessage());

        // With the server stopped the connection fails, and the blocking call rethrows it as a
        // RuntimeException whose cause is the IOException.
        server.stop(0);
        try {
            post(new RequestParams());
            fail("no error for a closed server");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof java.io.IOException);
        }
    }
}
