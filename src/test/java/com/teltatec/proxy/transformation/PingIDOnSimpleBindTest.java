/*
 * Starts the PingIDService HTTP server and a ProxyServer on port 13389 whose simple binds pass
 * through PingIDOnSimpleBind. The tests then bind over LDAP with a password joined to an OTP code
 * or "push", checking which binds get through and which diagnostic message a refused bind carries.
 * Extra proxies on other ports cover a two-character separator and configurations refused at
 * start. One test calls applyConfiguration directly, with a configuration whose every method
 * returns null.
 */
package com.teltatec.proxy.transformation;

import com.sun.net.httpserver.HttpServer;
import com.teltatec.stubs.PingIDService;
import com.teltatec.stubs.ProxyServer;
import com.unboundid.directory.sdk.proxy.config.ProxyTransformationConfig;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.args.ArgumentParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PingIDOnSimpleBindTest {
    /**
     * Expected whenever the PingID step refuses a bind, as opposed to the directory refusing the
     * password.
     */
    private static final String CONFIGURED_MESSAGE = "Invalid authentication request for PingID MFA";
    private static HttpServer pingid;
    private static ProxyServer proxy;

    @BeforeAll
    static void startStandIns() throws Exception {
        pingid = PingIDService.start("stubs/pingid.properties", "stubs/pingid-users.properties");
        // The shared proxy gets no --separator, and the tests below join password and code with a
        // comma.
        proxy = startProxy(13389);
    }

    @AfterAll
    static void stopStandIns() {
        proxy.shutDown();
        pingid.stop(0);
    }

    private static ProxyServer startProxy(int port, String... extensionArgs) {
        // Each proxy gets the directory LDIF, its own port and the PingID properties.
        // extensionArgs appends further extension options such as --separator.
        List<String> args = new ArrayList<String>(Arrays.asList("--ldif-file", "stubs/directory.ldif",
                "--port", String.valueOf(port), "--pingid-properties-file", "stubs/pingid.properties"));
        args.addAll(Arrays.asList(extensionArgs));
        ProxyServer server = new ProxyServer(System.out, System.err);
        // runTool returns after the listener has started, so tests can bind at once. A result
        // other than SUCCESS fails the test here.
        assertEquals(ResultCode.SUCCESS, server.runTool(args.toArray(new String[0])));
        return server;
    }

    private static void bind(int port, String user, String password) throws LDAPException {
        try (LDAPConnection connection = new LDAPConnection("localhost", port)) {
            connection.bind("uid=" + user + ",dc=example,dc=com", password);
        }
    }

    private static LDAPException bindFails(String user, String password) {
        // Binds on the shared proxy and returns the LDAPException that the bind must throw.
        return assertThrows(LDAPException.class, () -> bind(13389, user, password));
    }

    private static void assertConfiguredFailure(LDAPException e) {
        assertEquals(ResultCode.INVALID_CREDENTIALS, e.getResultCode());
        assertEquals(CONFIGURED_MESSAGE, e.getDiagnosticMessage());
    }

    @Test
    void totpCodeIsChecked() throws LDAPException {
        // 123456 passes and 000000 is refused by the PingID service, while alicepw is accepted by
        // the directory in both.
        bind(13389, "alice", "alicepw,123456");
        assertConfiguredFailure(bindFails("alice", "alicepw,000000"));
    }

    @Test
    void pushSucceedsForAnEnrolledMailOnly() throws LDAPException {
        bind(13389, "alice", "alicepw,push");
        // The same push for bob must end in the configured PingID failure, not a directory error.
        assertConfiguredFailure(bindFails("bob", "bobpw,push"));
    }

    @Test
    void wrongPasswordKeepsTheDirectoryResult() {
        LDAPException e = bindFails("alice", "wrong,123456");
        assertEquals(ResultCode.INVALID_CREDENTIALS, e.getResultCode());
        // The directory's own refusal comes through, with the same result code but a message other
        // than the configured one.
        assertNotEquals(CONFIGURED_MESSAGE, e.getDiagnosticMessage());
    }

    @Test
    void userWithoutMailFails() {
        // A separate fixed message applies when the entry yields no PingID user name.
        assertEquals("This user does not have a PingID user name set",
                bindFails("carol", "carolpw,123456").getDiagnosticMessage());
    }

    @Test
    void plainPasswordFails() {
        // alicepw alone is the right directory password, but with no separator and code it is
        // refused.
        assertConfiguredFailure(bindFails("alice", "alicepw"));
    }

    @Test
    void twoCharacterSeparator() throws LDAPException {
        // Uses its own port so the shared proxy keeps the default separator. The finally block
        // frees the port even if the bind throws.
        ProxyServer server = startProxy(13390, "--separator", "::");
        try {
            bind(13390, "alice", "alicepw::123456");
        } finally {
            server.shutDown();
        }
    }

    @Test
    void startRefusesAMissingPropertyOrAMalformedUrl(@TempDir Path dir) throws Exception {
        Path missingToken = Files.write(dir.resolve("missing.properties"),
                Arrays.asList("org_alias=a", "use_base64_key=a", "idp_url=http://localhost:1"));
        Path malformedUrl = Files.write(dir.resolve("malformed.properties"),
                Arrays.asList("org_alias=a", "token=t", "use_base64_key=a", "idp_url=localhost"));
        // Expected texts are matched as substrings of the tool's error output. "no protocol" is
        // the java.net.URL message for a URL without a scheme.
        assertTrue(refusal(missingToken).contains("token must be provided"));
        assertTrue(refusal(malformedUrl).contains("no protocol: localhost"));
    }

    private static String refusal(Path properties) {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // err captures the tool's error stream, where the refusal reasons are written.
        assertNotEquals(ResultCode.SUCCESS, new ProxyServer(System.out, err).runTool("--ldif-file",
                "stubs/directory.ldif", "--port", "13391", "--pingid-properties-file", properties.toString()));
        return err.toString();
    }

    @Test
    void applyConfigurationReportsAnUnreadableFile() throws Exception {
        PingIDOnSimpleBind extension = new PingIDOnSimpleBind();
        ArgumentParser parser = new ArgumentParser("test", "test");
        extension.defineConfigArguments(parser);
        parser.parse(new String[] { "--pingid-properties-file", "missing.properties" });
        // A dynamic proxy whose every method returns null serves as the configuration object.
        ProxyTransformationConfig config = (ProxyTransformationConfig) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { ProxyTransformationConfig.class }, (p, m, a) -> null);
        List<String> messages = new ArrayList<String>();

        assertEquals(ResultCode.OTHER, extension.applyConfiguration(config, parser, new ArrayList<String>(), messages));
        // The unreadable file is reported by its absolute path, resolved against the working
        // directory.
        assertEquals(Arrays.asList("Could not load " + new File("missing.properties").getAbsolutePath()), messages);
    }
}
