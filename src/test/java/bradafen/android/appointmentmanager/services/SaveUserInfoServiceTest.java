/*
 * Tests the service that stores a user id after registering the user over HTTPS. Calls are routed
 * to a local RegistrationServer by setting the JVM's https proxy properties and installing a
 * default SSL factory that trusts the server's certificate. After each test the proxy properties
 * are cleared and the original factory is restored, so later tests see the JVM defaults again. One
 * test expects the server's id 1001 to be stored. The other points the proxy at a port with no
 * listener and expects the id stored earlier to remain.
 */
package bradafen.android.appointmentmanager.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.models.AppConstants;
import registration.RegistrationServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveUserInfoServiceTest {

    private final SharedPreferences mPrefs = AppController.getInstance().getPrefsManager();
    /**
     * Captured when the test instance is built, before trust() replaces the default, so clearProxy
     * can put it back.
     */
    private final SSLSocketFactory mDefaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();

    @After
    public void clearProxy() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultTls);
    }

    /**
     * Trusts the stand-in's certificate, as a device would trust the real server's.
     */
    private static void trust(File trustStore) throws Exception {
        // The store is loaded with the server's password, and its certificates become the only
        // trust anchors. The key managers are null because no client certificate is sent.
        KeyStore certificates = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            certificates.load(in, RegistrationServer.STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(certificates);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trustManagers.getTrustManagers(), null);
        // The default is process-wide, so any HttpsURLConnection opened after this, including the
        // service's, uses it until clearProxy restores the original.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /**
     * Runs a registration through the proxy on this machine and returns the id stored when it ends.
     */
    private int register(int proxyPort) throws InterruptedException {
        // These JVM-wide properties send every HttpsURLConnection through the proxy at localhost
        // on the given port.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort));
        mPrefs.edit().putString(AppConstants.USER_FIRST_NAME, "Ann").putString(AppConstants.USER_LAST_NAME, "Lee").commit();
        // create() and then startCommand(0, 1) deliver one start with flags 0 and start id 1.
        Robolectric.buildService(SaveUserInfoService.class, new Intent()).create().startCommand(0, 1);
        // The loop polls for at most 400 × 50 ms = 20 s while the service's static running flag is
        // set. Each round idles the main looper so that work posted to the main thread runs. If
        // nothing was stored, the result is -1.
        for (int wait = 0; wait < 400 && SaveUserInfoService.mRunning; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mPrefs.getInt(AppConstants.USER_ID, -1);
    }

    @Test
    public void storesTheIdTheServerReturns() throws Exception {
        // Port 0 lets the system choose a free port, and start() returns the one actually bound.
        RegistrationServer server = new RegistrationServer(0);
        trust(server.trustStore());
        int port = server.start();
        try {
            assertEquals(1001, register(port));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedCallKeepsTheIdStoredBefore() throws Exception {
        mPrefs.edit().putInt(AppConstants.USER_ID, 1005).commit();
        int closedPort;
        // Binding a free port and closing it at once leaves nothing listening there, so the
        // service's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(1005, register(closedPort));
    }
}
