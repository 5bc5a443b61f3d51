/*
 * Sends HTTP requests through a new Apache HttpClient built for each call, with all clients
 * sharing one static SSL context. The static initializer builds that context first and then
 * installs a trust manager on it, so the order of the two calls matters. Callers pass a request
 * and an optional RequestConfig, and a null config falls back to the default timeouts below. Each
 * client accepts any server certificate and host name, turns off retries and keep-alive, and never
 * reuses a connection.
 */
package com.fendenex.environet.evo.hardware.data;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.hardware.svc.HardwareException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientFactory {

    /**
     * The socket timeout is in milliseconds and is applied as SO_TIMEOUT on every socket. The
     * session timeout is in seconds, as SSLSessionContext.setSessionTimeout expects, so cached
     * sessions expire after 30 s.
     */
    public static final int SSL_SOCKET_TIMEOUT = 30000;
    public static final int SSL_SESSION_TIMEOUT = 30;

    /**
     * These are in milliseconds: 60 s to read, and 30 s each to connect and to lease a connection
     * from the pool.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = 60000;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = 30000;

    /**
     * Stays null if building the context fails and no default is found, in which case
     * setTrustManager's init call throws and its catch logs the error.
     */
    private static SSLContext sslcontext = null;

    static {
        // setTrustManager calls init on the context that setSSLContext assigns, so it must run
        // second.
        setSSLContext();
        setTrustManager();
    }

    public static CloseableHttpResponse executeHttpRequest(HttpRequestBase requestBase) throws Exception {
        // A null config makes createCloseableHttpClient apply the default timeouts.
        return executeHttpRequest(requestBase, null);
    }

    public static CloseableHttpResponse executeHttpRequest(HttpRequestBase requestBase, RequestConfig requestConfig) throws Exception {
        // The caller owns the returned response, and closing it releases the client's single
        // connection.
        CloseableHttpResponse response = createCloseableHttpClient(requestConfig).execute(requestBase);
        return response;
    }

    private static CloseableHttpClient createCloseableHttpClient(RequestConfig requestConfig) throws Exception {
        if (requestConfig == null) {
            requestConfig = RequestConfig.custom().setSocketTimeout(HttpClientFactory.DEFAULT_SOCKET_TIMEOUT)
                .setConnectTimeout(HttpClientFactory.DEFAULT_CONNECTION_TIMEOUT)
                .setConnectionRequestTimeout(HttpClientFactory.DEFAULT_CONNECTION_REQUEST_TIMEOUT).build();
        }
        // Keep-alive is off at the socket level as well, matching the no-reuse strategy below.
        SocketConfig socketConfig = SocketConfig.custom().setSoKeepAlive(false).setSoTimeout(SSL_SOCKET_TIMEOUT).build();
        // Each request has a client of its own that is never used again, so its connection is closed
        // once the response is released instead of being kept alive in the client's pool.
        return HttpClients.custom().setSslcontext(sslcontext).setHostnameVerifier(new AllowAllHosts())
                .setDefaultRequestConfig(requestConfig).setDefaultSocketConfig(socketConfig).disableAutomaticRetries()
                .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build();
    }

    /**
     * Initializes the SSL context with a trust manager that accepts all certificates.
     */
    private static void setTrustManager() {
        try {
            X509TrustManager tm = new X509TrustAllManager();
            X509TrustManager[] tma = { tm };
            // A null key manager array means no client certificate is presented, and the new trust
            // manager performs no checks on the server chain.
            sslcontext.init(null, tma, new SecureRandom());
        } catch (Exception e) {
            String name = e.getClass().getName();
            // Appending an empty string turns a null message into the text "null".
            String msg = String.format("%s exception encountered while installing ssl trust manager:  %s", name, e.getMessage() + "");
            EvoLogger.severe(msg, e);
        }
    }

    private static void setSSLContext() {
        try {
            sslcontext = SSLContexts.custom()
                    .loadTrustMaterial(null, new TrustStrategy() {
                        @Override
                        public boolean isTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                            return true;
                        }
                    }).useProtocol("TLSv1").useProtocol("TLSv1.1").useProtocol("TLSv1.2").build();

            // A provider may have no client session context, and sessions then keep the provider's
            // own timeout.
            SSLSessionContext clientSessionContext = sslcontext.getClientSessionContext();

            if (clientSessionContext == null) {
                EvoLogger.severe("Cannot set ssl session timeout: client session context is not available.");
            } else {
                 clientSessionContext.setSessionTimeout(SSL_SESSION_TIMEOUT);
            }

        } catch (Exception e) {
            String name = e.getClass().getName();
            String msg = String.format("%s exception encountered while creating ssl context:  %s", name, e.getMessage() + "");
            EvoLogger.warning(msg, e);
            // can't create a context  to configure the client with see if we have a default context
            if (sslcontext == null) {
                try {
                    sslcontext = SSLContext.getDefault();
                } catch (NoSuchAlgorithmException e1) {
                    // When thrown from the static initializer, this reaches callers as an
                    // ExceptionInInitializerError, and the class cannot be used.
                    throw new HardwareException("Error getting SSL Context: " + e1.getMessage(), e1);
                }
            }
        }
    }

    /**
     * Every check returns without throwing, so any chain is accepted, and no accepted issuers are
     * reported.
     */
    private static class X509TrustAllManager implements X509TrustManager {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
            // no-op
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
            // no-op
        }

    };

    /**
     * The boolean check returns true and the void checks never throw, so every host name passes.
     */
    @SuppressWarnings("deprecation")
    private static class AllowAllHosts implements X509HostnameVerifier {

        @Override
        public boolean verify(String host, SSLSession sess) {
            return true;
        }

        @Override
        public void verify(String host, SSLSocket ssl) throws IOException {
            // nothing implemented here
        }

        @Override
        public void verify(String host, X509Certificate cert) throws SSLException {
            // nothing implemented here
        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            // nothing implemented here
        }
    }

}
