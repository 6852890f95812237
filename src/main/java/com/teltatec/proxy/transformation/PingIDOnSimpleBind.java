/*
 * Adds PingID multi-factor checks to LDAP simple binds by letting the client append a separator
 * plus a TOTP code or a push marker to the password. The directory only ever sees the part before
 * the last separator. The full password travels from transformBindRequest to transformBindResult
 * as an attachment on the operation context. After the directory accepts the bind, a root
 * connection reads the PingID user name from the entry, and PingID is asked to confirm before the
 * success is returned. applyConfiguration fills the fields both bind hooks read, building a
 * template Operation from the properties file, so it has to run before any bind is transformed;
 * initializeProxyTransformation calls it and turns a failure into an LDAPException.
 */
package com.teltatec.proxy.transformation;

import com.teltatec.developer.pingid.Application;
import com.teltatec.developer.pingid.Operation;
import com.unboundid.directory.sdk.proxy.api.ProxyTransformation;
import com.unboundid.directory.sdk.proxy.config.ProxyTransformationConfig;
import com.unboundid.directory.sdk.proxy.types.ProxyOperationContext;
import com.unboundid.directory.sdk.proxy.types.ProxyServerContext;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.AttributeNameArgumentValueValidator;
import com.unboundid.util.args.BooleanValueArgument;
import com.unboundid.util.args.FileArgument;
import com.unboundid.util.args.IntegerArgument;
import com.unboundid.util.args.StringArgument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class PingIDOnSimpleBind extends ProxyTransformation
{
    /*
     * Integration settings
     */
    private static final String ARG_TOTP_LENGTH = "totp-length";
    private static final String ARG_TOTP_LAST = "totp-is-last";
    private static final String ARG_TOTP_ENABLED = "totp-enabled";
    private static final String ARG_PUSH_ENABLED = "push-enabled";
    private static final String ARG_SEPARATOR = "separator";

    /*
     * Defaults
     */
    public static final String ARG_SEPARATOR_DEFAULT = ",";
    /**
     * Stored as the numeric value of INVALID_CREDENTIALS so it can serve as an IntegerArgument
     * default; applyConfiguration maps it back through ResultCode.valueOf.
     */
    private static final Integer ARG_RESULT_CODE_DEFAULT = ResultCode.INVALID_CREDENTIALS.intValue();
    private static final String ARG_RESULT_CODE = "result-code";
    private static final String ARG_RESULT_MESSAGE_DEFAULT = "Invalid authentication request for PingID MFA";
    private static final String ARG_RESULT_MESSAGE = "result-message";
    public static final int ARG_TOTP_LENGTH_DEFAULT = 6;

    /*
     * Push settings
     */
    private static final String ARG_PUSH_MARKER_DEFAULT = "push";
    private static final String ARG_PUSH_MARKER = "push-marker";
    public static final String ARG_PINGID_PROPERTIES_FILE = "pingid-properties-file";
    /**
     * Default entry attribute whose value is sent to PingID as the target user name.
     */
    public static final String ARG_USER_ATTRIBUTE_DEFAULT = "mail";
    private static final String ARG_USERNAME_ATTRIBUTE = "pingid-username-attribute";

    /* 
     * PingID properties
     */
    public static final String PROP_ORG_ALIAS = "org_alias";
    public static final String PROP_TOKEN = "token";
    public static final String PROP_BASE64_KEY = "use_base64_key";
    public static final String PROP_IDP_URL = "idp_url";

    /*
     * Application settings and auth types
     */
    private static final String ARG_APPLICATION_NAME_DEFAULT = "ldap";
    private static final String ARG_APPLICATION_NAME = "app-name";
    /**
     * The four accepted auth-type values; the chosen one is passed to AuthenticateOnline only on
     * the push path.
     */
    public static final String ARG_AUTH_TYPE_CONFIRM = "CONFIRM";
    public static final String ARG_AUTH_TYPE_PERMISSIVE = "FINGERPRINT_PERMISSIVE";
    public static final String ARG_AUTH_TYPE_RESTRICTIVE = "FINGERPRINT_RESTRICTIVE";
    public static final String ARG_AUTH_TYPE_HARD = "FINGERPRINT_HARD_RESTRICTIVE";
    private static final String ARG_AUTH_TYPE = "auth-type";

    /**
     * Attachment key under which transformBindRequest saves the full password so
     * transformBindResult can read it for the same operation.
     */
    private static final String ATTACHMENT_PROVIDED_PASSWORD = "providedPassword";

    private Integer totpLength;
    private Boolean totpIsSuffix;
    private Boolean totpEnabled;
    private String separator;
    private Boolean pushEnabled;
    private ResultCode resultCode;
    private String message;
    private String pushMarker;
    private File propertiesFile;
    private String pingidUsernameAttribute;
    /**
     * Template built from the properties file; each bind constructs a new Operation from it and
     * sets the target user on that new object, not on the template.
     */
    private Operation pingidOperation;
    private String authType;

    private Application application;
    /**
     * Assigned in applyConfiguration from the configuration's server context.
     */
    private ProxyServerContext serverContext;

    @Override
    public String getExtensionName()
    {
        return "PingIDOnSimpleBind";
    }

    @Override
    public String[] getExtensionDescription()
    {
        return new String[] { "Provides a mechanism to intercept a simple BIND and use PingID for MFA" };
    }

    @Override
    public void toString(final StringBuilder stringBuilder)
    {
    }

    /**
     * Only the properties-file argument is required; every other argument falls back to the
     * default shown in its help text, and each accepts at most one value.
     */
    public void defineConfigArguments(ArgumentParser parser) throws ArgumentException
    {
        // PingID settings
        parser.addArgument(new IntegerArgument(null, ARG_TOTP_LENGTH, false, 1, "{length}",
                "TOTP code length(Default: 6)", ARG_TOTP_LENGTH_DEFAULT));
        parser.addArgument(new BooleanValueArgument(null, ARG_TOTP_LAST, false, "{boolean}",
                "Indicates that the TOTP code should be appended after the password", Boolean.TRUE));
        parser.addArgument(new BooleanValueArgument(null, ARG_TOTP_ENABLED, false, "{boolean}",
                "Indicates that PingID TOTP code is enabled", Boolean.TRUE));
        parser.addArgument(new BooleanValueArgument(null, ARG_PUSH_ENABLED, false, "{boolean}",
                "Indicates that the PingID push is enabled", Boolean.TRUE));
        // Default ","; the client puts it between the bind password and the TOTP code or push
        // marker, and the last occurrence marks the split point.
        parser.addArgument(new StringArgument(null, ARG_SEPARATOR, false, 1, "{separator}",
                "The separator between the password to use for simple BIND authentication and the PingID marker"
                        + "(Default: " + ARG_SEPARATOR_DEFAULT + ")",
                ARG_SEPARATOR_DEFAULT));

        // Fine tuning;
        parser.addArgument(new IntegerArgument(null, ARG_RESULT_CODE, false, 1, "{code}",
                "The result code to return to the client upon failure (Default: " + ARG_RESULT_CODE_DEFAULT + ")",
                ARG_RESULT_CODE_DEFAULT));
        parser.addArgument(
                new StringArgument(null, ARG_RESULT_MESSAGE, false, 1, "{message}",
                        "The result message to return to the client upon failure (Default: "
                                + ARG_RESULT_MESSAGE_DEFAULT + ")",
                        ARG_RESULT_MESSAGE_DEFAULT));

        // Push notification settings
        parser.addArgument(new StringArgument(null, ARG_PUSH_MARKER, false, 1, "{push-marker}",
                "The marker to use to indicate to the plugin to initiate a push notification (Default: "
                        + ARG_PUSH_MARKER_DEFAULT + ")",
                ARG_PUSH_MARKER_DEFAULT));
        // Read by both isConfigurationAcceptable and applyConfiguration; no default exists, so
        // configuration without it is refused by the parser.
        parser.addArgument(new FileArgument(null, ARG_PINGID_PROPERTIES_FILE, true, 1, "{file}",
                "Path to the properties files containing the PingID connection settings"));
        parser.addArgument(new StringArgument(null, ARG_APPLICATION_NAME, false, 1, "{app-name}",
                "The application name (Default: " + ARG_APPLICATION_NAME_DEFAULT + ")",
                ARG_APPLICATION_NAME_DEFAULT));
        // The allowed-value set makes the parser reject anything other than the four auth types,
        // with CONFIRM used when none is given.
        parser.addArgument(
                new StringArgument(null, ARG_AUTH_TYPE, false, 1, "{auth-type}",
                        "The type of online authentication (Default:" + ARG_AUTH_TYPE_CONFIRM + ")",
                        new HashSet<String>(Arrays.asList(ARG_AUTH_TYPE_CONFIRM, ARG_AUTH_TYPE_PERMISSIVE,
                                ARG_AUTH_TYPE_RESTRICTIVE, ARG_AUTH_TYPE_HARD)), ARG_AUTH_TYPE_CONFIRM));

        StringArgument argUsernameAttribute = new StringArgument(null, ARG_USERNAME_ATTRIBUTE, false, 1,
                "{attribute}",
                "The attribute to lookup in the user entry after successful simple BIND to get the PingID user name"
                        + " (Default:" + ARG_USER_ATTRIBUTE_DEFAULT + ")",
                ARG_USER_ATTRIBUTE_DEFAULT);
        // Rejects values that are not syntactically valid attribute names before they reach the
        // entry lookup.
        argUsernameAttribute.addValueValidator(new AttributeNameArgumentValueValidator());
        parser.addArgument(argUsernameAttribute);
    }

    @Override
    public ResultCode applyConfiguration(ProxyTransformationConfig config, ArgumentParser parser,
            final List<String> adminActionsRequired, final List<String> messages)
    {

        this.serverContext = config.getServerContext();
        this.totpLength = parser.getIntegerArgument(ARG_TOTP_LENGTH).getValue();
        this.totpIsSuffix = parser.getBooleanValueArgument(ARG_TOTP_LAST).getValue();
        this.totpEnabled = parser.getBooleanValueArgument(ARG_TOTP_ENABLED).getValue();
        this.pushEnabled = parser.getBooleanValueArgument(ARG_PUSH_ENABLED).getValue();
        this.separator = parser.getStringArgument(ARG_SEPARATOR).getValue();
        // Converts the configured integer into a ResultCode, e.g. the default 49 becomes
        // INVALID_CREDENTIALS.
        this.resultCode = ResultCode.valueOf(parser.getIntegerArgument(ARG_RESULT_CODE).getValue());
        this.message = parser.getStringArgument(ARG_RESULT_MESSAGE).getValue();
        this.pushMarker = parser.getStringArgument(ARG_PUSH_MARKER).getValue();
        this.propertiesFile = parser.getFileArgument(ARG_PINGID_PROPERTIES_FILE).getValue();
        this.pingidUsernameAttribute = parser.getStringArgument(ARG_USERNAME_ATTRIBUTE).getValue();
        // The configured name (default "ldap") is the only caller-supplied value; the alias comes
        // from the Application constructor.
        this.application = new Application(parser.getStringArgument(ARG_APPLICATION_NAME).getValue());
        this.authType = parser.getStringArgument(ARG_AUTH_TYPE).getValue();

        // Retrieve properties from the provided file
        Properties properties = new Properties();
        // The stream is opened and closed by try-with-resources; any read failure skips Operation
        // creation entirely.
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            properties.load(in);
            String orgAlias = properties.getProperty(PROP_ORG_ALIAS);
            String token = properties.getProperty(PROP_TOKEN);
            String key = properties.getProperty(PROP_BASE64_KEY);
            String url = properties.getProperty(PROP_IDP_URL);

            // A key missing from the file reaches Operation as null because getProperty returns
            // null; absence is reported only by isConfigurationAcceptable.
            pingidOperation = new Operation(orgAlias, token, key, url);
        } catch (IOException e) {
            // Returning OTHER with this message makes initializeProxyTransformation throw, so the
            // transformation does not start with an unset pingidOperation.
            messages.add("Could not load " + propertiesFile.getPath());
            return ResultCode.OTHER;
        }

        return ResultCode.SUCCESS;
    }

    /**
     * Loads the configuration once at startup; without this call every field used by the bind
     * hooks would still be null.
     */
    @Override
    public void initializeProxyTransformation(final ProxyServerContext serverContext,
            final ProxyTransformationConfig config, final ArgumentParser parser) throws LDAPException
    {
        // If we need to do initial processing based on the
        // configuration, that should be done here.
        super.initializeProxyTransformation(serverContext, config, parser);
        List<String> messages = new ArrayList<String>();
        // Admin actions are collected into a throwaway list; only the messages are kept and joined
        // with spaces into the exception text.
        ResultCode applyResult = applyConfiguration(config, parser, new ArrayList<String>(), messages);
        if (!ResultCode.SUCCESS.equals(applyResult))
            throw new LDAPException(applyResult, String.join(" ", messages));
    }

    @Override
    public boolean isConfigurationAcceptable(final ProxyTransformationConfig config,
            final ArgumentParser parser, List<String> unacceptableReasons)
    {
        // Verify that all of the properties specified in the config file are present
        if (unacceptableReasons == null)
            unacceptableReasons = new ArrayList<String>(5);
        // Records the starting size so only reasons added by this call decide the result, since
        // the caller's list may already hold entries.
        int initialSize = unacceptableReasons.size();

        // Also assigns the propertiesFile field as a side effect of validation.
        this.propertiesFile = parser.getFileArgument(ARG_PINGID_PROPERTIES_FILE).getValue();
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(this.propertiesFile)) {
            properties.load(in);
            for (String propertyName : new String[] { PROP_ORG_ALIAS, PROP_TOKEN, PROP_BASE64_KEY, PROP_IDP_URL }) {
                String propertyValue = properties.getProperty(propertyName);
                // A key that is present but empty counts the same as a missing key.
                if (propertyValue == null || propertyValue.isEmpty()) {
                    unacceptableReasons.add(propertyName +
                            " must be provided and was not empty or absent from the provided properties file");
                }
            }

            String url = properties.getProperty(PROP_IDP_URL);
            // Parsed only to validate the IdP address; a malformed value adds the exception
            // message as a reason.
            new URL(url);
        } catch (MalformedURLException mue) {
            // MalformedURLException is a subclass of IOException, so it must be caught before the
            // broader IOException clause to be reached at all.
            unacceptableReasons.add(mue.getMessage());
        } catch (IOException ioe) {
            unacceptableReasons.add(ioe.getMessage());
        }

        // Fails when this call added at least one reason, for example one missing key plus one
        // unreadable URL adds two.
        if (unacceptableReasons.size() > initialSize)
            return false;
        return true;
    }

    @Override
    public BindRequest transformBindRequest(final ProxyOperationContext operationContext,
            final BindRequest bindRequest) throws LDAPException
    {
        // SASL and other bind types pass through untouched, so MFA applies to simple binds only.
        if (bindRequest instanceof SimpleBindRequest) {
            SimpleBindRequest simpleBindRequest = (SimpleBindRequest) bindRequest;
            String providedPassword = simpleBindRequest.getPassword().stringValue();

            // Splits at the last separator, so with "," the password "secret,123456" is forwarded
            // as "secret", and "a,b,push" as "a,b"; a password without the separator is forwarded
            // unchanged and no attachment is set.
            if (providedPassword != null && !providedPassword.isEmpty()
                    && providedPassword.contains(separator)) {
                // PingID MFA is being invoked
                String simplePassword = providedPassword.substring(0, providedPassword.lastIndexOf(this.separator));

                // Temporarily store the password for later validation
                operationContext.setAttachment(ATTACHMENT_PROVIDED_PASSWORD, providedPassword);

                // Keeps the original bind DN and controls and changes only the password the
                // directory checks.
                return new SimpleBindRequest(simpleBindRequest.getBindDN(), simplePassword,
                        simpleBindRequest.getControls());
            }
        }

        return bindRequest;
    }

    @Override
    public BindResult transformBindResult(final ProxyOperationContext operationContext,
            final BindRequest bindRequest, final BindResult bindResult)
    {
        // Failed binds are returned as they are, so PingID is contacted only after the directory
        // has accepted the stripped password.
        if (!ResultCode.SUCCESS.equals(bindResult.getResultCode())) {
            return bindResult;
        }

        // Runs for every successful simple bind, including ones whose password had no separator;
        // the root connection fetches only the configured attribute of the bind DN's entry.
        try {
            // Retrieve the PingID user name for this user
            String pingidUsername = operationContext.getServerContext()
                    .getClientRootConnection(true).getEntry(((SimpleBindRequest) bindRequest).getBindDN(),
                            pingidUsernameAttribute)
                    .getAttributeValue(pingidUsernameAttribute);

            // If this is not set, this user is not configured for PingID
            if (pingidUsername == null || pingidUsername.isEmpty()) {
                // A missing or empty attribute always fails with INVALID_CREDENTIALS and a fixed
                // text, not the configured code and message.
                return new BindResult(new LDAPException(ResultCode.INVALID_CREDENTIALS,
                        "This user does not have a PingID user name set"));
            }

            // Begin authentication
            Operation operation = new Operation(pingidOperation);
            operation.setTargetUser(pingidUsername);
            // Absent when the password carried no separator
            String providedPassword = (String) operationContext.getAttachment(ATTACHMENT_PROVIDED_PASSWORD);

            // For every request that contains the separator, we have to send it to PingID for
            // processing
            if (totpEnabled && providedPassword != null &&
                    // Long enough to hold the separator and the TOTP code
                    providedPassword.length() > this.totpLength + separator.length() &&
                    // Ends with the separator and a TOTP code
                    providedPassword.matches(".*" + separator + "\\d{" + totpLength + "}$")) {
                // The preceding checks require at least one character before the separator: with
                // "," and length 6, ",123456" has length 7, which is not greater than 7, while
                // "secret,123456" (13) matches and yields the code "123456".
                String code = providedPassword.substring(providedPassword.lastIndexOf(separator) + separator.length());
                // The online OTP step runs first, and the code is submitted offline only when that
                // step reports success.
                operation.AuthenticateOnline(this.application, "OTP");
                if (operation.getWasSuccessful()) {
                    operation.AuthenticateOffline(code);
                }
            } else if (pushEnabled && providedPassword != null
                    && providedPassword.length() > this.pushMarker.length() + separator.length() &&
                    providedPassword.endsWith(separator + pushMarker)) {
                // Tried only when the TOTP branch did not match; e.g. "secret,push" has length 11,
                // above 4 + 1, and ends with ",push", so a push is sent using the configured auth
                // type.
                operation.AuthenticateOnline(application, this.authType);
            }

            // On success the directory's original result is returned; any other outcome, including
            // a bind where neither branch ran, is judged by the operation's success flag.
            if (operation.getWasSuccessful())
                return bindResult;

            // Failures use the configured result code and message.
            return new BindResult(new LDAPException(resultCode, message));
        } catch (LDAPException e) {
            // A failed entry lookup is turned directly into the bind result, keeping that
            // exception's result code and message.
            return new BindResult(e);
        }
    }
}
