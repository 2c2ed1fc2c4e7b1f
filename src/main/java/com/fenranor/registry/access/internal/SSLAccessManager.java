/*
 * Builds the socket factories an HTTP connection manager uses for the service registry. From
 * configuration properties and two environment variables it decides whether to trust every server,
 * trust a configured truststore file, or leave trust to the platform default, and whether to
 * present a client keystore. The static from method checks the files and packs paths and passwords
 * into the nested config holders. The private constructor then feeds them to one
 * SSLContextBuilder, picks a hostname verifier, and fixes a registry mapping "https" to the TLS
 * factory and "http" to plain sockets. Every failure surfaces as an unchecked exception during
 * construction.
 */
package com.fenranor.registry.access.internal;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;

/**
 * Responsible for managing/configuring SSL client side authentication for
 * SSL server side authentication based on the service API endpoint
 *
 */
public class SSLAccessManager {

    /**
     * Set once by the constructor and never replaced, so getSocketFactoryRegistry hands out this
     * same instance on every call.
     */
    private Registry<ConnectionSocketFactory> socketFactoryRegistry;

    // when set, servers are trusted without truststore validation
    @Deprecated
    private static boolean isIgnoreTruststore() {
        final String ignoreTrustStore = System.getenv("CFX_IGNORE_TRUSTSTORE_REGISTRY_HTTPS_ACCESS");
        // An unset or blank variable counts as false; otherwise the trimmed text is parsed, so
        // "TRUE " gives true while "yes" or "1" gives false.
        if (ignoreTrustStore != null && !ignoreTrustStore.trim().isEmpty()) {
            return Boolean.parseBoolean(ignoreTrustStore.trim());
        }
        return false;
    }



    /**
     * Create and initialize the <code>SSLAccessManager</code>
     *
     * @param configProperties Properties containing configuration.
     */
    public static SSLAccessManager from(Properties configProperties) {
        // Stays null when no truststore location is configured, which makes addTrustStore load
        // nothing and leaves the built context with the platform's default trust.
        TrustStoreConfig trustStoreConfig;
        // should we use a truststore to validate the server, or trust all servers?
        if (isIgnoreTruststore() || useTrustAllTrustStore()) {
            // Either environment switch is enough on its own, and the truststore properties are
            // then not read at all, even if they are set.
            trustStoreConfig = TrustStoreConfig.createTrustAllServersConfig();
        } else {
            // look for truststore
            final String truststoreFilePath = configProperties.getProperty("cfx.ssl.truststore.location");
            // A null location and an empty one are treated alike and both mean no truststore file.
            if (Strings.isNullOrEmpty(truststoreFilePath)) {
                // we will let the client resolve the endpoint against the default underlying
                // truststore
                trustStoreConfig = null;
            } else {
                // Checked up front so that a missing path or a directory fails with a message
                // naming the path, before any store is opened.
                if (!Files.isRegularFile(Paths.get(truststoreFilePath))) {
                    throw new RuntimeException("Truststore file " + truststoreFilePath +
                            " is either missing or isn't a regular file");
                }
                // The password may be absent; addTrustStore then hands the loader null rather than
                // an empty array.
                final String trustStorePassword = configProperties.getProperty("cfx.ssl.truststore.password");
                trustStoreConfig = new TrustStoreConfig(truststoreFilePath, trustStorePassword);
            }
        }

        KeyStoreConfig keyStoreConfig;
        // Only a value that parses as true after trimming enables client authentication; an absent
        // property or any other text leaves the keystore unloaded, even if its location is
        // configured.
        final String clientCertsEnabledConfig = configProperties.getProperty("service.registry.enable.client.auth");
        // a keystore for client authentication is only loaded when explicitly enabled
        if (clientCertsEnabledConfig != null && Boolean.parseBoolean(clientCertsEnabledConfig.trim())) {
            final String keystoreFilePath = configProperties.getProperty("cfx.ssl.keystore.location");
            if (!Files.isRegularFile(Paths.get(keystoreFilePath))) {
                throw new RuntimeException("Keystore file " + keystoreFilePath + " is either missing or isn't a regular file");
            }
            final String ksClientPassword = configProperties.getProperty("cfx.ssl.keystore.password");
            keyStoreConfig = new KeyStoreConfig(keystoreFilePath, ksClientPassword);
        } else {
            keyStoreConfig = null;
        }
        return new SSLAccessManager(keyStoreConfig, trustStoreConfig);
    }

    /**
     * All material is added to the one builder before build is called, and each stage wraps its
     * checked exceptions in a RuntimeException whose message names the stage that failed.
     */
    private SSLAccessManager(final KeyStoreConfig keyStoreConfig, final TrustStoreConfig trustStoreConfig) {
        // configure the SSL context with the provided key and trust store
        final SSLContextBuilder sslContextBuilder = SSLContexts.custom();
        try {
            this.addKeyStore(keyStoreConfig, sslContextBuilder);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            throw new RuntimeException("Failed to add keystore to sslcontext", e);
        }
        SSLContext sslContext;
        try {
            this.addTrustStore(trustStoreConfig, sslContextBuilder);
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            throw new RuntimeException("Failed to add truststore to sslcontext", e);
        }
        try {
            sslContext = sslContextBuilder.build();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to create sslcontext", e);
        }
        HostnameVerifier hostnameVerifier;
        // The accept-all verifier is paired only with the trust-all config; a file truststore or
        // the platform default both keep the standard verifier, which matches the requested host
        // against the server certificate.
        if (trustStoreConfig != null && trustStoreConfig.trustAllServers) {
            hostnameVerifier = new HostnameVerifier() {
                // all servers are trusted, so every hostname is accepted as well
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
        } else {
            hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
        }
        SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

        // Keyed by URI scheme: a request to an https URI gets the TLS factory built on the context
        // above, while http URIs use unencrypted sockets.
        this.socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().
                register("https", socketFactory).
                register("http", PlainConnectionSocketFactory.INSTANCE).build();
    }

    private void addKeyStore(final KeyStoreConfig keyStoreConfig, final SSLContextBuilder sslContextBuilder) throws
            UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        if (keyStoreConfig == null) { // no keystore provided in configuration, we dont need to load anything
            return;
        }
        // from has already rejected empty paths through its regular-file check, so this matters
        // only for configs built some other way.
        if (Strings.isNullOrEmpty(keyStoreConfig.keyStorePath)) {
            throw new IllegalArgumentException("KeyStore path cannot be null or empty string");
        }
        final char[] storePassword = keyStoreConfig.keyStorePassword != null ? keyStoreConfig.keyStorePassword.toCharArray() : null;
        // the key is read with the store's password, as keytool gives a key the store's password
        sslContextBuilder.loadKeyMaterial(new File(keyStoreConfig.keyStorePath), storePassword, storePassword);
    }

    private void addTrustStore(final TrustStoreConfig trustStoreConfig, final SSLContextBuilder sslContextBuilder) throws
            NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        if (trustStoreConfig == null) { // no truststore provided in configuration, we dont need to load anything
            return;
        }
        // Trust-all is handled before any path check; that config carries no path, so returning
        // here avoids the empty-path exception below.
        if (trustStoreConfig.trustAllServers) {
            // Accepts any certificate chain and any auth type without inspecting them.
            TrustStrategy trustAllServersStrategy = new TrustStrategy() {
                public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    return true;
                }
            };
            sslContextBuilder.loadTrustMaterial(trustAllServersStrategy);
            return;
        }
        if (Strings.isNullOrEmpty(trustStoreConfig.trustStorePath)) {
            throw new IllegalArgumentException("TrustStore path cannot be null or empty string");
        }
        final char[] storePassword = trustStoreConfig.trustStorePassword != null ? trustStoreConfig.trustStorePassword.toCharArray() : null;
        // Only trust material comes from this file: the certificates used to verify the server,
        // not an identity for the client.
        sslContextBuilder.loadTrustMaterial(new File(trustStoreConfig.trustStorePath), storePassword);
    }

    /**
     * Returns a {@link Registry} containing {@link ConnectionSocketFactory} for the supported protocols
     */
    public Registry<ConnectionSocketFactory> getSocketFactoryRegistry() {
        return this.socketFactoryRegistry;
    }

    /**
     * Holds information about Keystore
     */
    static final class KeyStoreConfig {
        private final String keyStorePath;
        private final String keyStorePassword;
        private final String keystoreProviderType;

        /**
         * Defaults the store type to "jks".
         */
        public KeyStoreConfig(final String keyStorePath, final String keystorePassword) {
            this(keyStorePath, keystorePassword, "jks");
        }

        public KeyStoreConfig(final String keyStorePath, final String keystorePassword, final String keyStoreProviderType) {
            this.keyStorePath = keyStorePath;
            this.keyStorePassword = keystorePassword;
            // A null or empty type falls back to "jks", so this field is never null.
            this.keystoreProviderType = Strings.isNullOrEmpty(keyStoreProviderType) ? "jks" : keyStoreProviderType;
        }

    }

    /**
     * Holds information about TrustStore
     */
    static final class TrustStoreConfig {
        private final String trustStorePath;
        private final String trustStorePassword;
        private final String keyStoreProviderType;
        private final boolean trustAllServers;

        /**
         * Reachable only through createTrustAllServersConfig; path, password and type stay null
         * because addTrustStore returns before reading them when trustAllServers is set.
         */
        private TrustStoreConfig() {
            this.keyStoreProviderType = null;
            this.trustStorePassword = null;
            this.trustStorePath = null;
            this.trustAllServers = true;
        }

        public TrustStoreConfig(final String trustStorePath, final String trustStorePassword) {
            this(trustStorePath, trustStorePassword,"jks");
        }

        public TrustStoreConfig(final String trustStorePath, final String trustStorePassword, final String keyStoreProviderType) {
            this.trustStorePath = trustStorePath;
            this.trustStorePassword = trustStorePassword;
            this.keyStoreProviderType = Strings.isNullOrEmpty(keyStoreProviderType) ? "jks" : keyStoreProviderType;
            // A config built from a path never trusts all servers.
            this.trustAllServers = false;
        }

        public static TrustStoreConfig createTrustAllServersConfig() {
            return new TrustStoreConfig();
        }
    }

    private static boolean useTrustAllTrustStore() {
        // Unlike isIgnoreTruststore, a blank value is not screened out first, but parseBoolean of
        // blank text is false, so only text reading "true" in any case, after trimming, turns
        // trust-all on.
        String macawSSLUseTrustAll = System.getenv("MACAW_SSL_USE_TRUSTALL_TRUSTSTORE");
        if (macawSSLUseTrustAll == null) {
            return false;
        }

        return Boolean.parseBoolean(macawSSLUseTrustAll.trim());
    }
}
