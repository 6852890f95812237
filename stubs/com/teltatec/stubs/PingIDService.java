/*
 * Stand-in for the PingID cloud service, a sign-in service that is not rebuilt here: it answers
 * the two calls that Operation makes, for the users and OTP codes of a properties file, and
 * approves every push.
 */
package com.teltatec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.jose4j.json.JsonUtil;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PingIDService implements HttpHandler {
    private final Properties settings;
    private final Properties users;
    private final HmacKey key;
    /** Open sessions: session id to user name. */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    private PingIDService(Properties settings, Properties users) {
        this.settings = settings;
        this.users = users;
        this.key = new HmacKey(Base64.getDecoder().decode(settings.getProperty("use_base64_key")));
    }

    /** Arguments: the PingID properties file and the users file. */
    public static void main(String[] args) throws IOException {
        System.out.println("PingID stand-in listening on port " + start(args[0], args[1]).getAddress().getPort());
    }

    public static HttpServer start(String propertiesFile, String usersFile) throws IOException {
        Properties settings = load(propertiesFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                new URL(settings.getProperty("idp_url")).getPort()), 0);
        server.createContext("/rest/4/", new PingIDService(settings, load(usersFile)));
        server.start();
        return server;
    }

    private static Properties load(String file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JsonWebSignature answer = new JsonWebSignature();
            answer.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
            answer.setPayload(JsonUtil.toJson(Collections.singletonMap("responseBody", answer(exchange))));
            answer.setKey(key);
            byte[] body = answer.getCompactSerialization().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (JoseException e) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> answer(HttpExchange exchange) throws JoseException {
        JsonWebSignature request = new JsonWebSignature();
        try (Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8")) {
            request.setCompactSerialization(in.useDelimiter("\\A").next());
        }
        request.setKey(key);
        if (!request.verifySignature() || !settings.getProperty("org_alias").equals(request.getHeader("org_alias"))
                || !settings.getProperty("token").equals(request.getHeader("token"))) {
            return responseBody(401, "Invalid request signature, org_alias or token");
        }
        Map<String, Object> reqBody = (Map<String, Object>) JsonUtil.parseJson(request.getPayload()).get("reqBody");
        String user = (String) reqBody.get("userName");
        if (exchange.getRequestURI().getPath().endsWith("/authonline/do")) {
            // Any known user gets success at once here, where PingID would wait for the user to
            // approve the push on the device.
            if (!users.containsKey(user)) {
                return responseBody(404, "Unknown user " + user);
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, user);
            Map<String, Object> body = responseBody(200, "ok");
            body.put("sessionId", sessionId);
            return body;
        }
        if (user != null && user.equals(sessions.remove(String.valueOf(reqBody.get("sessionId"))))
                && users.getProperty(user).equals(reqBody.get("otp"))) {
            return responseBody(200, "ok");
        }
        return responseBody(403, "Invalid OTP");
    }

    private static Map<String, Object> responseBody(int errorId, String errorMsg) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("errorId", errorId);
        body.put("errorMsg", errorMsg);
        return body;
    }
}
