/*
 * Turns each PingID call into a JSON payload of reqHeader and reqBody and signs it as a compact
 * JWS with HMAC-SHA256 under the decoded base64 key. It posts that to idpUrl plus an endpoint
 * path, then verifies the signed answer with the same key. Both public authentication methods go
 * through call, which clears and then sets wasSuccessful and errorMsg, so the getters reflect only
 * the latest call. setTargetUser must come first, and AuthenticateOffline reuses the spAlias and
 * sessionId that a successful AuthenticateOnline stored.
 */
package com.teltatec.developer.pingid;

import org.jose4j.json.JsonUtil;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * One PingID authentication for one user: an online call, then for an OTP the offline check of the
 * code within the session that the online call opened. Requests and answers are JWS signed with
 * the organisation's key.
 */
public class Operation {
    private final String orgAlias;
    private final String token;
    private final String useBase64Key;
    /**
     * Base64 text of the HMAC key, decoded on each call. Text that does not decode ends that call
     * with an error message instead of an exception.
     */
    private final String idpUrl;

    private String targetUser;
    private String spAlias;
    /**
     * Updated only by a successful AuthenticateOnline. After a failed one it stays null or keeps
     * the older session, and AuthenticateOffline then sends that value.
     */
    private String sessionId;
    private boolean wasSuccessful;
    private String errorMsg;

    public Operation(String orgAlias, String token, String useBase64Key, String idpUrl) {
        this.orgAlias = orgAlias;
        this.token = token;
        this.useBase64Key = useBase64Key;
        this.idpUrl = idpUrl;
    }

    /**
     * Copies the connection settings only; the user, session and outcome start fresh.
     */
    public Operation(Operation other) {
        this(other.orgAlias, other.token, other.useBase64Key, other.idpUrl);
    }

    public void setTargetUser(String targetUser) {
        this.targetUser = targetUser;
    }

    public boolean getWasSuccessful() {
        return this.wasSuccessful;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * Starts an authentication of the given type: "OTP" opens a session for AuthenticateOffline,
     * any other type is a push to the user's device.
     */
    public void AuthenticateOnline(Application application, String authType) {
        this.spAlias = application.getSpAlias();
        Map<String, Object> formParameters = new LinkedHashMap<String, Object>();
        formParameters.put("sp_name", application.getName());
        formParameters.put("sp_logo", application.getLogoUrl());
        Map<String, Object> reqBody = new LinkedHashMap<String, Object>();
        reqBody.put("spAlias", this.spAlias);
        reqBody.put("userName", this.targetUser);
        reqBody.put("authType", authType);
        reqBody.put("formParameters", formParameters);

        // call returns null on every failure, so the body is read only once wasSuccessful is true.
        Map<String, Object> responseBody = call("/rest/4/authonline/do", reqBody);
        if (this.wasSuccessful) {
            this.sessionId = (String) responseBody.get("sessionId");
        }
    }

    public void AuthenticateOffline(String otp) {
        Map<String, Object> reqBody = new LinkedHashMap<String, Object>();
        reqBody.put("spAlias", this.spAlias);
        reqBody.put("userName", this.targetUser);
        reqBody.put("otp", otp);
        reqBody.put("sessionId", this.sessionId);
        call("/rest/4/authoffline/do", reqBody);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String path, Map<String, Object> reqBody) {
        // Cleared first so that an early return or a caught exception below leaves this call
        // failed, with only its own message.
        this.wasSuccessful = false;
        this.errorMsg = null;
        Map<String, Object> reqHeader = new LinkedHashMap<String, Object>();
        reqHeader.put("locale", "en");
        reqHeader.put("orgAlias", this.orgAlias);
        reqHeader.put("secretKey", this.token);
        // Local time of this machine with milliseconds and no zone. A new SimpleDateFormat is made
        // per call, as that class is not thread-safe.
        reqHeader.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        reqHeader.put("version", "4.9");
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("reqHeader", reqHeader);
        payload.put("reqBody", reqBody);

        try {
            HmacKey key = new HmacKey(Base64.getDecoder().decode(this.useBase64Key));
            JsonWebSignature request = new JsonWebSignature();
            request.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
            // The org alias and token also go into the protected JWS header, besides the reqHeader
            // inside the payload.
            request.setHeader("org_alias", this.orgAlias);
            request.setHeader("token", this.token);
            request.setPayload(JsonUtil.toJson(payload));
            request.setKey(key);

            HttpURLConnection connection = (HttpURLConnection) new URL(this.idpUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getCompactSerialization().getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200 fails the call with no body. The errorId inside the answer is
            // only looked at after HTTP 200.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.errorMsg = "PingID answered HTTP status " + connection.getResponseCode();
                return null;
            }

            JsonWebSignature answer = new JsonWebSignature();
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \A delimiter makes next() return the whole stream as one token, the compact
                // JWS text.
                answer.setCompactSerialization(in.useDelimiter("\\A").next());
            }
            // An answer that does not verify under the request's own key is dropped before its
            // payload is parsed.
            answer.setKey(key);
            if (!answer.verifySignature()) {
                this.errorMsg = "The signature of PingID's answer does not verify";
                return null;
            }
            Map<String, Object> responseBody =
                    (Map<String, Object>) JsonUtil.parseJson(answer.getPayload()).get("responseBody");
            // Taken from the answer even when errorId is 200, so errorMsg need not be null after a
            // success.
            this.errorMsg = (String) responseBody.get("errorMsg");
            // String.valueOf accepts errorId parsed as a number (200 gives "200") or sent as text.
            // A missing errorId gives "null" and counts as failure.
            this.wasSuccessful = "200".equals(String.valueOf(responseBody.get("errorId")));
            return responseBody;
        } catch (IOException | JoseException | IllegalArgumentException e) {
            this.errorMsg = "PingID call failed: " + e.getMessage();
            return null;
        }
    }
}
