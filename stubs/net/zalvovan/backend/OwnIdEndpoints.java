// Stand-in for the SDK maker's back end: the own-ID channel's servers - the web login page (loginUrl), the
// persistent-token sign-in (applicationSignUrl), the profile server (profileUrl) and the community server
// (communityUrl), whose replies are hex AES/CBC text under the GMC2 "security" key and IV. Part of Backend.
package net.zalvovan.backend;

import static net.zalvovan.backend.Backend.obj;
import static net.zalvovan.backend.Backend.reply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.backend.Backend.Call;
import net.zalvovan.backend.Backend.Reply;

final class OwnIdEndpoints {
    private static final class Account {
        final String cn;
        final String loginId;
        String nickname;
        final Set<String> buddies = new LinkedHashSet<>();
        final Set<String> games = new LinkedHashSet<>();

        Account(String cn, String loginId) {
            this.cn = cn;
            this.loginId = loginId;
        }

        Map<String, Object> profile() {
            return obj("cn", cn, "nickname", nickname, "introduceText", "", "profileImage", "",
                "profileThumbnailImage", "");
        }
    }

    /** Login id -> account, and cn (the account number, the channel's user id) -> account. */
    private static final Map<String, Account> byLoginId = new HashMap<>();
    private static final Map<String, Account> byCn = new HashMap<>();
    /** PublicToken / PersistentToken -> cn. */
    private static final Map<String, String> publicTokens = new HashMap<>();
    private static final Map<String, String> persistentTokens = new HashMap<>();

    private OwnIdEndpoints() {
    }

    static void register() {
        Backend.route("/login/login", OwnIdEndpoints::login);
        Backend.route("/login/catchLogin", call -> Reply.text("text/html; charset=utf-8",
            "<html><head><title>Signed in</title></head><body>Signed in.</body></html>"));
        Backend.route("/applicationSign", OwnIdEndpoints::applicationSign);
        Backend.route("/profile/v2-2/access/*", OwnIdEndpoints::access);
        Backend.route("/profile/v2-2/profiles", OwnIdEndpoints::profiles);
        Backend.route("/community/v2-3/buddies", OwnIdEndpoints::buddies);
    }

    static synchronized void reset() {
        byLoginId.clear();
        byCn.clear();
        publicTokens.clear();
        persistentTokens.clear();
    }

    /** The cn a PublicToken belongs to, or null. */
    static synchronized String accountOf(String publicToken) {
        return publicTokens.get(publicToken);
    }

    /**
     * GET {loginUrl}/login?locale&gameCode&trackingId&encryptedDeviceKey&nmDeviceKey shows the form; POSTing its id
     * (and nickname) signs in, making the account on first use, sets the cookies the SDK's LoginActivity reads
     * (UserNumber = cn, PublicToken, PersistentToken) and sends the page to {loginUrl}/catchLogin.
     */
    private static synchronized Reply login(Call call) {
        String loginId = call.param("id").trim();
        if (!call.method.equals("POST") || loginId.isEmpty()) {
            return Reply.text("text/html; charset=utf-8", "<html><head><title>Sign in</title></head><body>"
                + "<form method=\"post\" action=\"login\"><input name=\"id\" placeholder=\"id\"/>"
                + "<input name=\"nickname\" placeholder=\"nickname\"/><button type=\"submit\">Sign in</button>"
                + "</form></body></html>");
        }
        Account account = byLoginId.get(loginId);
        if (account == null) {
            account = new Account(String.valueOf(100000001 + byLoginId.size()), loginId);
            account.nickname = loginId;
            byLoginId.put(loginId, account);
            byCn.put(account.cn, account);
        }
        if (!call.param("nickname").trim().isEmpty()) {
            account.nickname = call.param("nickname").trim();
        }
        String publicToken = Backend.randomHex(16);
        String persistentToken = Backend.randomHex(16);
        publicTokens.put(publicToken, account.cn);
        persistentTokens.put(persistentToken, account.cn);
        return Reply.text("text/html; charset=utf-8", "").status(302)
            .header("Location", Backend.constant("loginUrl") + "/catchLogin")
            .header("Set-Cookie", "UserNumber=" + account.cn + "; Path=/")
            .header("Set-Cookie", "PublicToken=" + publicToken + "; Path=/")
            .header("Set-Cookie", "PersistentToken=" + persistentToken + "; Path=/");
    }

    /** POST persistentSignToken, gameCode, locale, isPersisted: a new PublicToken for the account of that token. */
    private static synchronized Reply applicationSign(Call call) {
        String persistentToken = call.param("persistentSignToken");
        Account account = byCn.get(persistentTokens.get(persistentToken));
        if (account == null) {
            return Reply.json(obj("response", obj("errorCode", 1001, "errorMessage", "Unknown persistentSignToken")));
        }
        String publicToken = Backend.randomHex(16);
        publicTokens.put(publicToken, account.cn);
        return Reply.json(obj("response", obj("errorCode", 0, "errorMessage", "",
            "cookies", obj("PublicToken", publicToken, "SecureToken", obj("$", Backend.randomHex(16))),
            "clients", obj("cn", account.cn, "DisplayCn", account.loginId, "MobileVerification", false,
                "PersistentSignToken", persistentToken))));
    }

    /** PUT {profileUrl}/v2-2/access/{gameCode} with the PublicToken cookie: the account has used the game. */
    private static synchronized Reply access(Call call) {
        Account account = signedIn(call);
        if (account == null) {
            return notSignedIn();
        }
        account.games.add(call.path.substring(call.path.lastIndexOf('/') + 1));
        return Reply.json(obj("result", "OK"));
    }

    /** GET {profileUrl}/v2-2/profiles?cn=hex(AES(cn)) with the PublicToken cookie: {"profiles":[...]}, encrypted. */
    private static synchronized Reply profiles(Call call) throws Exception {
        Account account = signedIn(call);
        if (account == null) {
            return notSignedIn();
        }
        String cn;
        try {
            cn = new String(aes(Cipher.DECRYPT_MODE, Backend.unhex(call.param("cn"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return reply(400, "cn is not encrypted with the security key", null)
                .status(400);
        }
        List<Object> profiles = new ArrayList<>();
        if (byCn.containsKey(cn)) {
            profiles.add(byCn.get(cn).profile());
        }
        return encrypted(obj("profiles", profiles));
    }

    /**
     * GET {communityUrl}/v2-3/buddies with the PublicToken cookie: {"buddies":[...]}, encrypted. POST cn=... makes
     * that account and the signed-in one buddies of each other (how a run or test gives an account friends).
     */
    private static synchronized Reply buddies(Call call) throws Exception {
        Account account = signedIn(call);
        if (account == null) {
            return notSignedIn();
        }
        if (call.method.equals("POST")) {
            Account other = byCn.get(call.param("cn"));
            if (other == null || other == account) {
                return reply(404, "No other account " + call.param("cn"), null)
                    .status(404);
            }
            account.buddies.add(other.cn);
            other.buddies.add(account.cn);
            return Reply.json(obj("errorCode", 0, "buddies", account.buddies));
        }
        List<Object> buddies = new ArrayList<>();
        for (String cn : account.buddies) {
            buddies.add(byCn.get(cn).profile());
        }
        return encrypted(obj("buddies", buddies));
    }

    private static Account signedIn(Call call) {
        return byCn.get(publicTokens.get(call.cookie("PublicToken")));
    }

    private static Reply notSignedIn() {
        return reply(401, "No valid PublicToken cookie", null).status(401);
    }

    private static Reply encrypted(Object json) throws Exception {
        return Reply.text("text/plain; charset=utf-8",
            Backend.hex(aes(Cipher.ENCRYPT_MODE, Backend.json(json).getBytes(StandardCharsets.UTF_8))));
    }

    /** AES/CBC with PKCS#7 padding (named PKCS5Padding on the JDK) under the security key and IV. */
    private static byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Backend.unhex(Backend.SECURITY_KEY), "AES"),
            new IvParameterSpec(Backend.unhex(Backend.SECURITY_IV)));
        return cipher.doFinal(data);
    }
}
