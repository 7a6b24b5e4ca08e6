package net.zalvovan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.zalvovan.mherosgb.SRNativeActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * The game's activity creates the session, which then asks the GMC2 server that
     * res/xml/nmconfiguration.xml names (127.0.0.1:18080) for the SDK's constants.
     */
    @Test
    public void createSessionAsksTheConfiguredGmc2ServerForTheConstants() throws Exception {
        try (ServerSocket server = new ServerSocket(18080, 8, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            Activity activity = Robolectric.buildActivity(SRNativeActivity.class).setup().get();
            // The permissions the manifest asks for are granted, as installing the app does.
            shadowOf(activity.getApplication()).grantPermissions(activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

            assertTrue(Session.createSession(activity));

            try (Socket socket = server.accept()) {
                String requestLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
                assertTrue(requestLine, requestLine.startsWith("GET /v2/commonCs/getKey?"));
                assertTrue(requestLine, requestLine.contains("gameCode=mherosgb"));
                assertTrue(requestLine, requestLine.contains("zone=real"));
                // No constants are served here (the back end's stand-in does that).
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".getBytes("UTF-8"));
            }
        }
    }
}
