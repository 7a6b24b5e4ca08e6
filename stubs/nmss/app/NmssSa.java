// Stand-in for the app-security library's NmssSa (nmss.app): the app's tamper and cheat protection. It
// guards nothing: run(serverId) starts it for a security server id, and the cert value for a list of
// cert numbers is then the SHA-256 (hex) of that server id, the app's package and the list ("" before
// it has run). The integrity check finds no falsification and reports nothing; the listener given at
// init is not kept. Pause, resume and touch points change nothing.
package nmss.app;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NmssSa {
    public interface Listener {
    }

    private static final NmssSa instance = new NmssSa();

    private volatile String packageName = "";
    private volatile String serverId;

    private NmssSa() {
    }

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, Listener listener) {
        this.packageName = activity.getPackageName();
    }

    public void run(String serverId) {
        this.serverId = serverId;
    }

    public String getCertValue(String certNoList) {
        if (serverId == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((serverId + "|" + packageName + "|" + certNoList).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public void detectApkIntgError(boolean issueDeviceToken, boolean isStart) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void GetPoint(float x, float y) {
    }
}
