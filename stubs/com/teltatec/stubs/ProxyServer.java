/*
 * Stand-in for the directory proxy server that loads PingIDOnSimpleBind, a host program that is
 * not rebuilt here: an in-memory directory whose simple binds pass through the extension's
 * transformBindRequest and transformBindResult, as the proxy would pass them.
 */
package com.teltatec.stubs;

import com.teltatec.proxy.transformation.PingIDOnSimpleBind;
import com.unboundid.directory.sdk.common.types.InternalConnection;
import com.unboundid.directory.sdk.proxy.config.ProxyTransformationConfig;
import com.unboundid.directory.sdk.proxy.types.ProxyOperationContext;
import com.unboundid.directory.sdk.proxy.types.ProxyServerContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.CommandLineTool;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.FileArgument;
import com.unboundid.util.args.IntegerArgument;

import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class ProxyServer extends CommandLineTool {
    private final PingIDOnSimpleBind extension = new PingIDOnSimpleBind();
    private ArgumentParser parser;
    private FileArgument ldifFile;
    private IntegerArgument port;
    private InMemoryDirectoryServer directory;

    private final InternalConnection rootConnection = answer(InternalConnection.class,
            (p, method, args) -> method.invoke(directory, args));
    /**
     * Every method of this server context returns the same root connection, whatever was asked
     * for. In the directory proxy server, each method of the context returns its own kind of
     * value.
     */
    private final ProxyServerContext serverContext = answer(ProxyServerContext.class,
            (p, method, args) -> rootConnection);
    /**
     * Every call on this configuration returns the server context, so it holds no settings, unlike
     * the proxy's configuration objects.
     */
    private final ProxyTransformationConfig config = answer(ProxyTransformationConfig.class,
            (p, method, args) -> serverContext);

    public ProxyServer(OutputStream out, OutputStream err) {
        super(out, err);
    }

    public static void main(String[] args) {
        ResultCode resultCode = new ProxyServer(System.out, System.err).runTool(args);
        if (resultCode != ResultCode.SUCCESS) {
            System.exit(resultCode.intValue());
        }
    }

    @Override
    public String getToolName() {
        return "proxy-server-stand-in";
    }

    @Override
    public String getToolDescription() {
        return "Serves an LDIF file over LDAP, passing each simple bind through PingIDOnSimpleBind.";
    }

    @Override
    public void addToolArguments(ArgumentParser parser) throws ArgumentException {
        this.parser = parser;
        ldifFile = new FileArgument(null, "ldif-file", true, 1, "{file}", "The directory's entries", true, true,
                true, false);
        port = new IntegerArgument(null, "port", true, 1, "{port}", "The port to listen on, on loopback", 0, 65535);
        parser.addArgument(ldifFile);
        parser.addArgument(port);
        extension.defineConfigArguments(parser);
    }

    @Override
    public ResultCode doToolProcessing() {
        List<String> reasons = new ArrayList<String>();
        if (!extension.isConfigurationAcceptable(config, parser, reasons)) {
            err("The configuration is not acceptable: ", reasons);
            return ResultCode.PARAM_ERROR;
        }
        try (LDIFReader reader = new LDIFReader(ldifFile.getValue())) {
            extension.initializeProxyTransformation(serverContext, config, parser);
            InMemoryDirectoryServerConfig directoryConfig =
                    new InMemoryDirectoryServerConfig(reader.readEntry().getDN());
            directoryConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP",
                    InetAddress.getLoopbackAddress(), port.getValue(), null));
            directoryConfig.addInMemoryOperationInterceptor(new BindInterceptor());
            directory = new InMemoryDirectoryServer(directoryConfig);
            directory.importFromLDIF(true, ldifFile.getValue());
            directory.startListening();
            out("Listening on port ", directory.getListenPort());
            return ResultCode.SUCCESS;
        } catch (Exception e) {
            err(e.getMessage());
            return ResultCode.OTHER;
        }
    }

    public void shutDown() {
        directory.shutDown(true);
    }

    /** Passes each simple bind through the extension, with the attachments kept in the operation. */
    private class BindInterceptor extends InMemoryOperationInterceptor {
        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            request.setRequest((SimpleBindRequest) extension.transformBindRequest(context(request, null),
                    request.getRequest()));
        }

        @Override
        public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult result) {
            result.setResult(extension.transformBindResult(context(null, result), result.getRequest(),
                    result.getResult()));
        }
    }

    private ProxyOperationContext context(InMemoryInterceptedRequest request, InMemoryInterceptedResult result) {
        return answer(ProxyOperationContext.class, (p, method, args) -> {
            // Only setAttachment and getAttachment act as in the proxy. Every other method of this
            // operation context returns the server context, where the proxy's own operation
            // context gives each method its own value.
            switch (method.getName()) {
            case "setAttachment":
                return request.setProperty((String) args[0], args[1]);
            case "getAttachment":
                return result.getProperty((String) args[0]);
            default:
                return serverContext;
            }
        });
    }

    /** An implementation of a large interface that answers only the calls the extension makes. */
    private static <T> T answer(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }
}
