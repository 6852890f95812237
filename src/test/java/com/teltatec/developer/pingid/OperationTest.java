/*
 * Runs Operation against the local PingIDService HTTP server, started once for the class from the
 * stubs properties files, and checks each outcome through getWasSuccessful and getErrorMsg. The
 * cases are an OTP checked within the session its online call opened, a push for a user in the
 * users file and one outside it, and a request signed with a different key.
 */
package com.teltatec.developer.pingid;

import com.sun.net.httpserver.HttpServer;
import com.teltatec.stubs.PingIDService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OperationTest {
    private static final Application APPLICATION = new Application("ldap");
    private static HttpServer service;
    /**
     * Read from the same properties file the service loads, so org alias, token, key and URL match
     * what the service checks.
     */
    private static Properties settings = new Properties();

    @BeforeAll
    static void startService() throws Exception {
        service = PingIDService.start("stubs/pingid.properties", "stubs/pingid-users.properties");
        try (InputStream in = new FileInputStream("stubs/pingid.properties")) {
            settings.load(in);
        }
    }

    @AfterAll
    static void stopService() {
        service.stop(0);
    }

    private static Operation operation(String key, String user) {
        // Built through the copy constructor, which carries over only these four settings. The key
        // is passed in separately so one test can sign with a different key.
        Operation operation = new Operation(new Operation(settings.getProperty("org_alias"),
                settings.getProperty("token"), key, settings.getProperty("idp_url")));
        operation.setTargetUser(user);
        return operation;
    }

    @Test
    void otpIsCheckedOfflineWithinTheOnlineSession() {
        Operation operation = operation(settings.getProperty("use_base64_key"), "alice@example.com");
        operation.AuthenticateOnline(APPLICATION, "OTP");
        assertTrue(operation.getWasSuccessful());
        operation.AuthenticateOffline("123456");
        assertTrue(operation.getWasSuccessful());

        // A second online call opens a fresh session, and the offline check in it with another
        // code must fail with the service's "Invalid OTP" message.
        operation.AuthenticateOnline(APPLICATION, "OTP");
        operation.AuthenticateOffline("654321");
        assertFalse(operation.getWasSuccessful());
        assertEquals("Invalid OTP", operation.getErrorMsg());
    }

    @Test
    void pushIsApprovedForAKnownUserOnly() {
        Operation known = operation(settings.getProperty("use_base64_key"), "alice@example.com");
        known.AuthenticateOnline(APPLICATION, "CONFIRM");
        assertTrue(known.getWasSuccessful());

        Operation unknown = operation(settings.getProperty("use_base64_key"), "bob@example.com");
        unknown.AuthenticateOnline(APPLICATION, "CONFIRM");
        assertFalse(unknown.getWasSuccessful());
        assertEquals("Unknown user bob@example.com", unknown.getErrorMsg());
    }

    @Test
    void requestSignedWithAnotherKeyIsRefused() {
        // Signed with a key other than the one in the properties file, so the service's signature
        // check fails and the call does not succeed.
        Operation operation = operation("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", "alice@example.com");
        operation.AuthenticateOnline(APPLICATION, "OTP");
        assertFalse(operation.getWasSuccessful());
    }
}
