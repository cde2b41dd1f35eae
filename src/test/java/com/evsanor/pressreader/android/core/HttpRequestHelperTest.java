/*
 * Each test gets a fresh local HTTP server on a free loopback port; it records every request body
 * and answers with whatever mAnswer holds at that moment. Each test sets mAnswer, sends
 * HttpRequestHelper requests to url() and then checks the request that went out and the thrown
 * ResponseException, listener values, response node or collected commands. Afterwards the server
 * is stopped and the static command list is cleared, because commands from every request pile up
 * in that one list.
 */
package com.evsanor.pressreader.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.sax.EndTextElementListener;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.XmlNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The delivery queue's answer handling: one answer served from a local HTTP server per request.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {

    private HttpServer mServer;
    /**
     * Written by the test thread but read by the server's handler thread; the handler throws a
     * NullPointerException if a test sends before setting it.
     */
    private volatile String mAnswer;
    /**
     * Request bodies in arrival order, appended on the server's thread under the list's own lock.
     */
    private final List<String> mRequests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        RuntimeEnvironment.getApplication(); // as in the program, the app exists before HttpRequestHelper is reached
        // Port 0 lets the system pick a free port; url() reads back the one actually bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/dq", exchange -> {
            synchronized (mRequests) {
                // The body is recorded before any answer is sent, so it is already in the list
                // when sendRequest returns.
                mRequests.add(FileUtil.readStream(exchange.getRequestBody()).toString());
            }
            byte[] body = mAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The length is the UTF-8 byte count, not the character count, so an answer with
            // non-ASCII text is framed correctly.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
        // Without this, the commands collected in one test would still be counted by the next.
        HttpRequestHelper.getCommands().clear();
    }

    private String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/dq";
    }

    /** An answer with an error code throws the ResponseException callers switch on, in both parse modes. */
    @Test
    public void errorCodeInAnswerBecomesResponseException() throws Exception {
        mAnswer = "<?xml version='1.0' encoding='UTF-8'?><nd version='1.0'><response id='0'>"
                + "<error-code>401</error-code><error-message>Invalid user name or password.</error-message></response></nd>";

        // The same answer is parsed once in each mode, and both must throw the same code and
        // message.
        for (boolean useXmlNode : new boolean[] {false, true}) {
            HttpRequestHelper request = new HttpRequestHelper("authorize", false, useXmlNode).setAppendAuthInfo(false);
            try {
                request.sendRequest(null, url());
                fail("no exception, xml node mode " + useXmlNode);
            } catch (HttpRequestHelper.ResponseException e) {
                assertEquals(HttpResponseCodes.InvalidUserNamePassword, e.getResponseErrorCode());
                assertEquals("Invalid user name or password.", e.getMessage());
            }
        }
        // One request per parse mode; the first body must carry the request element built from the
        // type given to the constructor.
        assertEquals(2, mRequests.size());
        assertTrue(mRequests.get(0), mRequests.get(0).contains("<request id='0' type='authorize'>"));

        // a caller that handles errors itself gets no exception
        new HttpRequestHelper("authorize", true).setAppendAuthInfo(false).sendRequest(null, url());
    }

    /** The client's values go out as they are, a percent sign in one too (e.g. an encoded push id). */
    @Test
    public void clientValueWithPercentSignIsSent() throws Exception {
        mAnswer = "<?xml version='1.0' encoding='UTF-8'?><nd version='1.0'><response id='0'><error-code>0</error-code></response></nd>";
        // The literal percent sequence must reach the request body unchanged, with no further
        // encoding or decoding.
        GApp.sInstance.getUserSettings().setPushId("token%2F1");

        new HttpRequestHelper("get-config").setAppendAuthInfo(false).sendRequest(null, url());
        assertTrue(mRequests.get(0), mRequests.get(0).contains("<device-token>token%2F1</device-token>"));
    }

    /** An answer without error reaches the caller's listeners (or response node) and its commands are collected. */
    @Test
    public void answerWithoutErrorReachesTheCaller() throws Exception {
        mAnswer = "<?xml version='1.0' encoding='UTF-8'?><nd version='1.0'><command name='Alert'><data>Hello</data></command>"
                + "<response id='0'><error-code>0</error-code><bf>0aff</bf></response></nd>";

        HttpRequestHelper request = new HttpRequestHelper("get-bloom-filter").setAppendAuthInfo(false);
        final List<String> values = new ArrayList<>();
        // The listener must be attached before sendRequest, since the answer is parsed during that
        // call.
        request.getResponseElement().getChild("bf").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                values.add(body);
            }
        });
        request.sendRequest(null, url());
        assertEquals(1, values.size());
        assertEquals("0aff", values.get(0));
        // The command element sits outside the response, yet it still lands in the static command
        // list.
        assertEquals(1, HttpRequestHelper.getCommands().size());
        assertEquals(HttpRequestHelper.NDCommand.Type.Alert, HttpRequestHelper.getCommands().get(0).Name);
        assertEquals("Hello", HttpRequestHelper.getCommands().get(0).Data);

        // The same answer again, parsed in XmlNode mode; its Alert command is added to the list,
        // which is not cleared between the two requests, giving 2.
        HttpRequestHelper nodeRequest = new HttpRequestHelper("get-bloom-filter", false, true).setAppendAuthInfo(false);
        nodeRequest.sendRequest(null, url());
        XmlNode response = nodeRequest.getResponseNode();
        assertEquals("0aff", response.getChildValue("bf"));
        // A child missing from the response reads as null.
        assertNull(response.getChildValue("error-message"));
        assertEquals(2, HttpRequestHelper.getCommands().size());
    }
}
