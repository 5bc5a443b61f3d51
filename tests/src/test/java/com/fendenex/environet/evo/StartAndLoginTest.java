/*
 * Checks session handling at the REST root over HTTP, each test with a fresh client so no session
 * carries over. Requests without a login are refused with 403, except the system status, and a
 * wrong password gives 401. Logging out ends the session. The cached query filter is created only
 * from a body that carries a filterString.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The jobs of the program's start: logging in and out, the system status and a cached
 * query filter.
 */
class StartAndLoginTest {

    @Test
    void loginCurrentUserAndLogout() throws Exception {
        Program.Client client = Program.get().client();
        // A new client has no session cookie yet.
        assertEquals(403, client.get("/users").statusCode(), "no session");
        // The failed login leaves the client without a session.
        assertEquals(401, client.login("admin", "wrong").statusCode());

        assertEquals(204, client.login("admin", "admin").statusCode());
        HttpResponse<String> currentUser = client.get("/authentication");
        assertEquals(200, currentUser.statusCode());
        assertTrue(currentUser.body().contains("\"userName\":\"admin\""), currentUser.body());
        assertEquals(200, client.get("/users").statusCode());
        // a request that a resource does not take keeps its client-error status
        assertEquals(405, client.send("DELETE", "/system-status", null, null).statusCode());

        // Logging out is a DELETE on the same resource that logs in.
        assertEquals(204, client.send("DELETE", "/authentication", null, null).statusCode());
        assertEquals(403, client.get("/users").statusCode(), "logged out");
    }

    @Test
    void systemStatusWithoutLogin() throws Exception {
        // No login is made on this client.
        HttpResponse<String> status = Program.get().client().get("/system-status");
        assertEquals(200, status.statusCode());
        assertTrue(status.body().contains("\"systemState\""), status.body());
    }

    @Test
    void cachedQueryFilter() throws Exception {
        Program.Client client = Program.get().client();
        client.login("admin", "admin");
        HttpResponse<String> created = client.send("POST", "/cached-query-filter", "application/json",
                "{\"filterString\":\"name eq 'a'\"}");
        assertEquals(200, created.statusCode(), created.body());
        assertTrue(created.body().contains("\"keepAlive\":"), created.body());
        // A body without a filterString is refused with 409.
        assertEquals(409, client.send("POST", "/cached-query-filter", "application/json", "{\"keepAlive\":5}").statusCode());
    }
}
