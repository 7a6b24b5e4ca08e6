// Stand-in for the SDK maker's back end: the terms servers (the terms of service of a game, each player's agreements),
// the adult-verification (ECA) status server, the forum server, and the web pages these show: a terms page, the
// adult-verification page, the COPPA e-mail page, the buy-limit page, the forum's pages. Part of Backend; state in
// memory. The terms of a game and its forums are what the operator sets up; a test hands them in (putTerms,
// putForum, putGuildForum). The pages' forms record what the player does and send the page to the SDK's deep link.
package net.zalvovan.backend;

import static net.zalvovan.backend.Backend.map;
import static net.zalvovan.backend.Backend.obj;
import static net.zalvovan.backend.Backend.page;
import static net.zalvovan.backend.Backend.parse;
import static net.zalvovan.backend.Backend.result;
import static net.zalvovan.backend.Backend.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.backend.Backend.Call;
import net.zalvovan.backend.Backend.Reply;

public final class TermsEndpoints {
    /** The constants keys these endpoints add to the GMC2 reply. */
    static final String[] CONSTANTS = {"termsUrl", "agreementUrl", "termsKwsUrl", "termsKwsWebUrl", "useEca",
        "termsKwsCountryList", "termsCoppaWebUrl", "termsBuyLimitWebUrl", "forumWebViewUrl", "forumApiUrl",
        "webViewStrokeColor"};
    /** The SDK's deep links for its pages (com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil). */
    static final String DEEP_LINK = "zalvovans://nmwebview/";

    /** gameCode -> termsCode -> required. */
    private static final Map<String, Map<String, Boolean>> terms = new LinkedHashMap<>();
    /** gameCode/playerId -> termsCode -> agreed. */
    private static final Map<String, Map<String, Boolean>> agreements = new HashMap<>();
    /** playerId -> adult verification status (VERIFIED, UNVERIFIED, NOT_REQUIRED). */
    private static final Map<String, String> adultVerifications = new HashMap<>();
    private static final Map<String, String> officialCafes = new HashMap<>();
    private static final Map<String, List<String>> guildForums = new HashMap<>();

    private TermsEndpoints() {
    }

    static void register() {
        Backend.route("/terms/game/*", TermsEndpoints::terms);
        Backend.route("/agreement/agreement/multiple", TermsEndpoints::agreements);
        Backend.route("/kws/player/*", TermsEndpoints::adultVerification);
        Backend.route("/termsPage/*", call -> page("Terms " + last(call.path), ""));
        Backend.route("/termsKwsWeb", call -> page("Adult verification",
            form("/termsKwsWeb/verify", call, "", "Verify")));
        Backend.route("/termsKwsWeb/verify", TermsEndpoints::verify);
        Backend.route("/termsCoppaWeb", call -> page("Parent's e-mail",
            form("/termsCoppaWeb/email", call, "<input name=\"email\">", "Send")));
        Backend.route("/termsCoppaWeb/email", TermsEndpoints::coppaEmail);
        Backend.route("/termsBuyLimitWeb", call -> page("Monthly purchase limit",
            form("/termsBuyLimitWeb/set", call, "<input name=\"level\">", "Set")));
        Backend.route("/termsBuyLimitWeb/set", call -> redirect(DEEP_LINK + "buylimit?level=" + call.param("level")));
        Backend.route("/forumWebView/*", call -> page("Forum " + last(call.path), ""));
        Backend.route("/forumApi/cafe", TermsEndpoints::cafe);
        Backend.route("/forumApi/guild", TermsEndpoints::guild);
    }

    static synchronized void reset() {
        terms.clear();
        agreements.clear();
        adultVerifications.clear();
        officialCafes.clear();
        guildForums.clear();
    }

    /** This server's values for the constants whose value is not its URL for the key; null for the others. */
    static String constant(String key) {
        switch (key) {
            case "termsKwsUrl":
                return Backend.baseUrl() + "/kws/player/{playerId}/adultVerification";
            case "useEca":
                return "true";
            case "termsKwsCountryList":
                return "KR";
            case "webViewStrokeColor":
                return "#3366cc";
            default:
                return null;
        }
    }

    /** A terms of service of the game; its page is this server's /termsPage/{termsCode}. */
    public static synchronized void putTerms(String gameCode, String termsCode, boolean required) {
        terms.computeIfAbsent(gameCode, k -> new LinkedHashMap<>()).put(termsCode, required);
    }

    /** The official forum (cafe) of the game. */
    public static synchronized void putForum(String gameCode, String cafeId) {
        officialCafes.put(gameCode, cafeId);
    }

    /** A guild of the game that has a forum. */
    public static synchronized void putGuildForum(String gameCode, String guildId) {
        guildForums.computeIfAbsent(gameCode, k -> new ArrayList<>()).add(guildId);
    }

    /** The agreements the server holds for a player of the game. */
    public static synchronized Map<String, Boolean> agreements(String gameCode, String playerId) {
        return new LinkedHashMap<>(agreements.getOrDefault(gameCode + "/" + playerId, Map.of()));
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A form posting the page's own query (player, game, token) and the inputs to action. */
    private static String form(String action, Call call, String inputs, String button) {
        StringBuilder fields = new StringBuilder();
        for (String key : new String[] {"gameCode", "playerId", "accessToken"}) {
            fields.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                .append(call.param(key).replace("\"", "")).append("\">");
        }
        return "<form method=\"post\" action=\"" + action + "\">" + fields + inputs + "<button>" + button
            + "</button></form>";
    }

    private static Reply redirect(String location) {
        return Reply.text("text/html", "").status(302).header("Location", location);
    }

    private static Map<String, Object> termsData(String termsCode, boolean required) {
        return obj("termsCode", termsCode, "isRequired", required, "url", Backend.baseUrl() + "/termsPage/" + termsCode);
    }

    /**
     * GET /terms/game/{gameCode}/terms[/{termsCode}]?country&locale: resultCode 0 with the terms (a list, or the one
     * asked for), -1 when the game has none (or not that one).
     */
    private static synchronized Reply terms(Call call) {
        String[] parts = call.path.split("/");
        if (parts.length < 5 || !parts[4].equals("terms")) {
            return result(404, "No endpoint " + call.path, null).status(404);
        }
        Map<String, Boolean> gameTerms = terms.getOrDefault(parts[3], Map.of());
        if (parts.length > 5) {
            Boolean required = gameTerms.get(parts[5]);
            return required == null ? result(-1, "terms is empty", null)
                : result(0, "Success", termsData(parts[5], required));
        }
        if (gameTerms.isEmpty()) {
            return result(-1, "terms is empty", null);
        }
        List<Object> list = new ArrayList<>();
        gameTerms.forEach((termsCode, required) -> list.add(termsData(termsCode, required)));
        return result(0, "Success", obj("termsList", list));
    }

    /**
     * GET ?playerId&gameCode: resultCode 0 with agreementList [{type, agreementFlag Y|N}], 30001 when the player has
     * none. POST JSON {playerId, gameCode, agreementList}: kept, resultCode 0.
     */
    private static synchronized Reply agreements(Call call) {
        if (call.method.equals("POST")) {
            Map<?, ?> body = map(parse(call.body));
            String playerId = body == null ? "" : text(body.get("playerId"));
            if (playerId.isEmpty()) {
                return result(400, "playerId is required", null);
            }
            Map<String, Boolean> held = agreements.computeIfAbsent(text(body.get("gameCode")) + "/" + playerId,
                k -> new LinkedHashMap<>());
            Object list = body.get("agreementList");
            for (Object item : list instanceof List ? (List<?>) list : List.of()) {
                Map<?, ?> agreement = map(item);
                if (agreement != null) {
                    held.put(text(agreement.get("type")), "Y".equals(agreement.get("agreementFlag")));
                }
            }
            return result(0, "Success", null);
        }
        Map<String, Boolean> held = agreements.get(call.param("gameCode") + "/" + call.param("playerId"));
        if (held == null || held.isEmpty()) {
            return result(30001, "No agreement", obj("agreementList", List.of()));
        }
        List<Object> list = new ArrayList<>();
        held.forEach((type, agreed) -> list.add(obj("type", type, "agreementFlag", agreed ? "Y" : "N")));
        return result(0, "Success", obj("agreementList", list));
    }

    /**
     * GET /kws/player/{playerId}/adultVerification with headers gameCode, accessToken: resultCode 200 with
     * resultData.adultVerification {isNeeded, status}; a player is UNVERIFIED until the page verifies them.
     */
    private static synchronized Reply adultVerification(Call call) {
        String playerId = call.path.split("/")[3];
        if (!AuthEndpoints.isSignedIn(call.header("accessToken"), playerId)) {
            return result(401, "accessToken is not valid for this playerId", null);
        }
        String status = adultVerifications.getOrDefault(playerId, "UNVERIFIED");
        return result(200, "Success",
            obj("adultVerification", obj("isNeeded", status.equals("UNVERIFIED"), "status", status)));
    }

    /** The adult-verification page's form: the player is verified, and the page reports it. */
    private static synchronized Reply verify(Call call) {
        if (!AuthEndpoints.isSignedIn(call.param("accessToken"), call.param("playerId"))) {
            return page("Adult verification", "Not signed in");
        }
        adultVerifications.put(call.param("playerId"), "VERIFIED");
        return redirect(DEEP_LINK + "av?ExecutionType=AV_AUTH_COMPLETE&isNeeded=false&status=VERIFIED");
    }

    /** The COPPA e-mail page's form: with the parent's e-mail posted, the page reports status 1. */
    private static Reply coppaEmail(Call call) {
        if (call.param("email").isEmpty()) {
            return page("Parent's e-mail", "No e-mail given");
        }
        return redirect(DEEP_LINK + "coppa?status=1");
    }

    /** GET ?gameCode: resultCode 0 with resultData.cafeId, 404 when the game has no forum. */
    private static synchronized Reply cafe(Call call) {
        String cafeId = officialCafes.get(call.param("gameCode"));
        return cafeId == null ? result(404, "No forum for " + call.param("gameCode"), null)
            : result(0, "Success", obj("cafeId", cafeId));
    }

    /** GET ?gameCode&guildId: resultCode 0 with resultData.exist. */
    private static synchronized Reply guild(Call call) {
        boolean exist = guildForums.getOrDefault(call.param("gameCode"), List.of()).contains(call.param("guildId"));
        return result(0, "Success", obj("exist", exist));
    }
}
