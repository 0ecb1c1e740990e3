/*
 * Tests under the request layer. One points Urls.BASE_URL at a local HTTP server and records the
 * token header of each request. The other logs in, drops the in-memory user, checks what is read
 * back from storage, then exits the login and checks that nothing comes back.
 */
package com.norravia.thd.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norravia.thd.App;
import com.norravia.thd.AppBase;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.Urls;
import com.norravia.thd.http.info.LoginInfo;
import com.norravia.thd.util.UserLoginUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Issue 2 item 7: the rules under every request and the kept login. */
public class HttpRuleTest extends AppBase {

    /** A request through HttpHelper.getApi() carries ventour-token with App.token, and none while there is no token. */
    @Test
    public void requestsCarryTheToken() throws Exception {
        // The server's handler runs on its own thread, so the recorded headers go into a
        // synchronized list.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestHeaders().getFirst("ventour-token"));
            byte[] body = "{\"code\":200,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Urls.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            for (String token : new String[]{null, "", "t-1"}) {
                App.token = token;
                // blockingFirst waits for the reply, so each header is recorded before the next
                // token is set.
                assertEquals(200, HttpHelper.getApi().getAppUpdate().blockingFirst().code);
            }
            // Both null and the empty token send no header at all, so getFirst records null for
            // them; only "t-1" appears.
            assertEquals(Arrays.asList(null, null, "t-1"), seen);
        } finally {
            server.stop(0);
        }
    }

    /** UserLoginUtil keeps the login for a later start (App reloads it) and forgets it on exit. */
    @Test
    public void loginIsKeptAndCleared() {
        login(USER, PASSWORD);
        // Clearing the in-memory copy makes the next getUserInfo load the stored login instead.
        App.setUserInfoNull();
        LoginInfo kept = App.getUserInfo();
        assertEquals(App.token, kept.token);
        assertEquals("G001", kept.groupCode);
        assertTrue(kept.appConfig.homeShowLock);
        // After exitLogin and another memory clear, getUserInfo finds nothing stored and returns
        // null.
        UserLoginUtil.exitLogin();
        App.setUserInfoNull();
        assertNull(App.getUserInfo());
    }
}
