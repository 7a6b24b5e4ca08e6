/*
 * Drives the session through its sign-in paths on Robolectric and checks both the session's
 * getters and the calls the backend received. SessionRule supplies the activity and a signed-in
 * session. Its await blocks until the callback fires and hands back the callback's arguments, with
 * the Result first and any payload after it. The first test checks the order of backend paths
 * during start-up. The others sign in through the rule and then exercise identity, world, reset,
 * one-time codes and cipher keys.
 */
package net.zalvovan;

import static net.zalvovan.SessionRule.assertSuccess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.backend.Backend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    /**
     * The game's activity creates the session and signs in as a guest at once: the sign-in waits in the queue
     * until the GMC2 constants (from the gmc2Url nmconfiguration.xml names) give the auth server, which then
     * registers the device's player.
     */
    @Test
    public void guestSignInQueuedWhileTheSessionInitializes() {
        // There is no wait between createSession and signIn, so the sign-in is issued while the
        // session is still starting.
        assertTrue(Session.createSession(rule.activity));
        Object[] signIn = rule.await(done -> Session.getInstance().signIn(done::call));

        assertSuccess(signIn);
        List<String> paths = Backend.calls().stream().map(call -> call.path).collect(Collectors.toList());
        // Both indexes are first occurrences. If the sign-in is absent, its index of -1 can never
        // be the greater one. If GMC2 is absent, the get on the next line fails with index -1.
        assertTrue(paths.toString(), paths.indexOf("/auth/signin") > paths.indexOf(Backend.GMC2_PATH));
        Backend.Call gmc2 = Backend.calls().get(paths.indexOf(Backend.GMC2_PATH));
        assertEquals("mherosgb", gmc2.param("gameCode"));
        assertEquals("real", gmc2.param("zone"));
        Session session = Session.getInstance();
        // The playerId sent with /auth/signin must be the ID the session reports afterwards.
        assertEquals(session.getPlayerID(), Backend.calls().get(paths.indexOf("/auth/signin")).param("playerId"));
        assertNotNull(session.getGameToken());
    }

    /** The identity the sign-in gives, the world the game sets and removes, and a reset to a new player. */
    @Test
    public void identityWorldAndReset() {
        // This must come before rule.signIn so that the sign-in's answer already carries JP, which
        // the three country getters and the region all echo.
        Backend.setCountry("JP");
        Session session = rule.signIn();
        String playerID = session.getPlayerID();
        assertEquals("JP", session.getCountryCode());
        assertEquals("JP", session.getJoinedCountryCode());
        assertEquals("JP", session.getRegion());
        assertEquals("127.0.0.1", session.getIPAddress());
        // No Facebook account was connected, so that channel has no ID.
        assertNull(session.getChannelID(Channel.Facebook));

        session.setWorld("Asia01");
        // setWorld lower-cases the name, so "Asia01" is reported as "asia01".
        assertEquals("asia01", session.getWorld());
        // Waits for a log line with the lower-cased WorldId before the world is removed.
        rule.until(log -> log.contains("\"WorldId\":\"asia01\""));
        session.removeWorld();
        assertNull(session.getWorld());

        // A reset gives a new player ID at once and clears the token and region until the next
        // sign-in.
        session.resetSession();
        assertNotEquals(playerID, session.getPlayerID());
        assertNull(session.getGameToken());
        assertNull(session.getRegion());
        Object[] signIn = rule.await(done -> session.signIn(done::call));
        assertEquals(0, ((Result) signIn[0]).getCode());
        // reduce((first, last) -> last) keeps the final /auth/signin call, the one from this
        // second sign-in; the first call would still carry the old player.
        assertEquals(session.getPlayerID(), Backend.calls().stream().filter(call -> call.path.equals("/auth/signin"))
                .reduce((first, last) -> last).get().param("playerId"));
    }

    /**
     * A code issued for one player lets another device (here the same app after resetSession: a new player and
     * device key) read whose it is and take that player; a wrong code is answered with the SDK's error.
     */
    @Test
    public void otpCopiesThePlayerToAnotherDevice() {
        Session session = rule.signIn();
        String owner = session.getPlayerID();
        // issued[1] is the code as a String, which the next steps pass to the other lookups.
        Object[] issued = rule.await(done -> session.issueOTP(done::call));
        assertSuccess(issued);
        String otp = (String) issued[1];

        // Reset plus sign-in acts as a second device, with a different player from owner.
        session.resetSession();
        rule.await(done -> session.signIn(done::call));
        assertNotEquals(owner, session.getPlayerID());
        Object[] info = rule.await(done -> session.requestOTPInfo(otp, done::call));
        assertSuccess(info);
        assertEquals(owner, ((Session.OTPInfo) info[1]).getPlayerID());
        // A made-up code must be answered with 393217 instead of success. The real code is tried
        // only after this.
        Object[] wrong = rule.await(done -> session.copyPlayerIDWithOTP("WRONG234", done::call));
        assertEquals(393217, ((Result) wrong[0]).getCode());

        Object[] copy = rule.await(done -> session.copyPlayerIDWithOTP(otp, done::call));
        assertSuccess(copy);
        // A successful copy switches the session to the owner at once, before any new sign-in.
        assertEquals(owner, session.getPlayerID());
        // Signing in again after the copy keeps the owner, so the copied identity survives a fresh
        // sign-in.
        Object[] signIn = rule.await(done -> session.signIn(done::call));
        assertSuccess(signIn);
        assertEquals(owner, session.getPlayerID());
    }

    /**
     * The cipher keys the sign-in hands out encrypt and decrypt as RC4 and as AES/CBC with PKCS#7 padding (served on
     * the test JVM by the Conscrypt and Bouncy Castle providers Robolectric installs).
     */
    @Test
    public void cipherKeysFromSignIn() throws Exception {
        Session session = rule.signIn();
        Cipher rc4 = session.getCipherData(CipherType.RC4_40);
        String rc4Text = rc4.encrypt("mherosgb");
        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("ARCFOUR");
        // The RC4 key string is used as its UTF-8 bytes, while the AES key and IV below are
        // decoded from hex.
        jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(rc4.getSecretKey().getBytes("UTF-8"), "ARCFOUR"));
        // encrypt returns the ciphertext as lowercase hex, so it is compared with hex() of the
        // JDK's bytes.
        assertEquals(hex(jdk.doFinal("mherosgb".getBytes("UTF-8"))), rc4Text);
        assertEquals("mherosgb", rc4.decrypt(rc4Text));

        Cipher aes = session.getCipherData(CipherType.AES_128_CBC);
        String aesText = aes.encrypt("mherosgb");
        // In JDK naming, PKCS5Padding is the PKCS#7 padding applied to AES's 16-byte blocks.
        jdk = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex(aes.getSecretKey()), "AES"),
                new IvParameterSpec(unhex(aes.getAESInitialVector())));
        assertEquals(hex(jdk.doFinal("mherosgb".getBytes("UTF-8"))), aesText);
        assertEquals("mherosgb", aes.decrypt(aesText));
    }

    /**
     * Writes two lowercase hex digits per byte. The & 0xff makes a byte of -1 print as "ff"
     * instead of a sign-extended value.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    /**
     * Expects an even-length hex string, since integer division drops an odd last character: "abc"
     * gives the single byte 0xab. Each pair is parsed base 16 and narrowed, so "ff" becomes 255
     * and then (byte) -1. A non-hex pair throws NumberFormatException.
     */
    private static byte[] unhex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
