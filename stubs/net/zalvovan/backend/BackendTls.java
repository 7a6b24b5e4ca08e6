// Stand-in for the SDK maker's back end: the TLS side of Backend. The key pair and its self-signed certificate (for
// 127.0.0.1 and localhost) are made with the JDK's keytool on first use and kept in the temp directory, so every run
// on this machine, and a trust store set up earlier in the same JVM, sees the same certificate.
package net.zalvovan.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class BackendTls {
    public static final char[] PASSWORD = "changeit".toCharArray();
    private static final File DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "zalvovan-backend");
    private static final File KEY_STORE = new File(DIRECTORY, "tls-key.jks");
    private static final File TRUST_STORE = new File(DIRECTORY, "tls-trust.jks");
    private static SSLContext server;
    private static KeyStore keys;

    private BackendTls() {
    }

    /** The server side, from the JVM's first TLS provider (Conscrypt under Robolectric, whose SunJSSE won't start). */
    static synchronized SSLContext serverContext() throws Exception {
        if (server == null) {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), PASSWORD);
            server = SSLContext.getInstance("TLS");
            // Explicit trust managers: null would make the provider build (and keep) its default ones now, before
            // trustInJvm could point them at this certificate.
            server.init(keys.getKeyManagers(), trustManagers(), null);
        }
        return server;
    }

    /** A key store holding only the server's certificate, as a trusted entry. */
    public static KeyStore trustStore() throws Exception {
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("backend", certificate());
        return trust;
    }

    /** A client TLS context that trusts the server's certificate (and nothing else). */
    public static SSLContext clientContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers(), null);
        return context;
    }

    private static TrustManager[] trustManagers() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore());
        return trust.getTrustManagers();
    }

    /** A JKS file (password PASSWORD) with the certificate, for -Djavax.net.ssl.trustStore. */
    public static synchronized String trustStorePath() throws Exception {
        KeyStore trust = trustStore();
        File made = File.createTempFile("tls-trust", ".jks", DIRECTORY);
        try (OutputStream out = new FileOutputStream(made)) {
            trust.store(out, PASSWORD);
        }
        Files.move(made.toPath(), TRUST_STORE.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
        return TRUST_STORE.getPath();
    }

    /**
     * Makes this JVM trust the server: the javax.net.ssl.trustStore properties (which the default trust manager reads,
     * so also clients that make their own TLS context, as OkHttp 2 does), the default SSLContext and
     * HttpsURLConnection's default. Backend.start calls it; it must run before the JVM's first TLS connection, as
     * those defaults are kept once made.
     */
    public static void trustInJvm() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        SSLContext context = clientContext();
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static Certificate certificate() throws Exception {
        return keyStore().getCertificate("backend");
    }

    private static synchronized KeyStore keyStore() throws Exception {
        if (keys == null) {
            if (!KEY_STORE.isFile()) {
                generate();
            }
            KeyStore loaded = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                loaded.load(in, PASSWORD);
            }
            keys = loaded;
        }
        return keys;
    }

    private static void generate() throws Exception {
        DIRECTORY.mkdirs();
        File made = File.createTempFile("tls-key", ".jks", DIRECTORY);
        made.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1,DNS:localhost",
            "-storetype", "JKS", "-keystore", made.getPath(), "-storepass", new String(PASSWORD),
            "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        try {
            Files.move(made.toPath(), KEY_STORE.toPath());
        } catch (FileAlreadyExistsException e) {
            made.delete(); // another run made it first; use that one
        }
    }
}
