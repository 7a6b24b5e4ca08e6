// Stand-in for the SDK maker's back end: the services behind the SDK's screens (net.zalvovan.UiView) — the popup
// server (marblePopUrl: promotion web views, their pages and images, the exit view's game banner), the notice count
// and notice pages, game info (gameInfoUrl /extend), reward items (achievementViewUrl) and reward apply
// (freeChargeUrl), the store-review reward (reviewInfoUrl), image upload (imageUploadServerUrl), and the small pages
// the SDK's web views load (coupon, cafe, free charge, customer support, review, terms, privacy policy, fan page).
// Part of Backend; the catalog of games below is this server's content, the rest of its state is kept in memory.
package net.zalvovan.backend;

import static net.zalvovan.backend.Backend.obj;
import static net.zalvovan.backend.Backend.page;
import static net.zalvovan.backend.Backend.png;
import static net.zalvovan.backend.Backend.reply;
import static net.zalvovan.backend.Backend.result;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.zalvovan.backend.Backend.Call;
import net.zalvovan.backend.Backend.Reply;

final class UiViewEndpoints {
    /** A game this server knows: its store package, its notices, popups and reward items. */
    private static final class Game {
        final String code;
        final String name;
        final String packageName;
        final List<String[]> notices = new ArrayList<>();
        /** Promotion web views: {seq, location, webViewTypeCd ("0" = image page), priority, todayEnableFlag, adKey}. */
        final List<String[]> webViews = new ArrayList<>();
        /** Reward code -> its title. */
        final Map<String, String> rewards = new LinkedHashMap<>();
        /** The game the exit view advertises, or null. */
        String exitGame;

        Game(String code, String name, String packageName) {
            this.code = code;
            this.name = name;
            this.packageName = packageName;
        }
    }

    private static final Map<String, Game> games = new LinkedHashMap<>();
    /** gameCode/playerId of every player rewarded for a store review. */
    private static final Set<String> reviewed = ConcurrentHashMap.newKeySet();
    /** gameCode/playerId -> how many times the reward apply was asked for. */
    private static final Map<String, Integer> applies = new ConcurrentHashMap<>();
    /** Upload id -> {content type, bytes}; ids are the upload order. */
    private static final Map<String, Object[]> uploads = new ConcurrentHashMap<>();

    static {
        Game heroes = game("mherosgb", "Heroes", "com.zalvovan.mherosgb");
        heroes.notices.add(new String[] {"1", "Server maintenance", "The servers are closed for an hour at 4:00."});
        heroes.notices.add(new String[] {"2", "Daily gift", "Log in every day and receive a gift."});
        heroes.webViews.add(new String[] {"1", "1", "0", "2", "Y", "0"});
        heroes.webViews.add(new String[] {"2", "2", "1", "1", "Y", "0"});
        heroes.webViews.add(new String[] {"3", "3", "1", "0", "Y", "301"});
        heroes.rewards.put("gem100", "100 gems");
        heroes.rewards.put("hero1", "A hero ticket");
        heroes.exitGame = "puzzlegb";
        game("puzzlegb", "Puzzle", "com.zalvovan.puzzlegb");
    }

    private UiViewEndpoints() {
    }

    private static Game game(String code, String name, String packageName) {
        Game game = new Game(code, name, packageName);
        games.put(code, game);
        return game;
    }

    static void register() {
        Backend.route("/marblePop", UiViewEndpoints::marblePop);
        Backend.route("/marblePop/*", UiViewEndpoints::marblePopFile);
        Backend.route("/webview/mobileNotice/*", UiViewEndpoints::mobileNotice);
        Backend.route("/notice/*", UiViewEndpoints::noticeList);
        Backend.route("/gameInfo/extend", UiViewEndpoints::extend);
        Backend.route("/achievementView/reward/item/webview", UiViewEndpoints::rewardItems);
        Backend.route("/achievementView/image/*", call -> image(call.path));
        Backend.route("/freeCharge/v1/reward/apply", UiViewEndpoints::rewardApply);
        Backend.route("/freeCharge/v1/freecharge", call -> page("Free charge", link("http://receiverewardok?action="
            + Backend.constant("freeChargeUrl") + "/v1/freecharge", "Watch and get 10 gems")
            + link("run://puzzlegb", "Play Puzzle")));
        Backend.route("/reviewInfo/v2/goodReview", UiViewEndpoints::goodReview);
        Backend.route("/review/reply/*", UiViewEndpoints::reviewPage);
        Backend.route("/coupon/coupon/events", call -> page("Coupons", link("couponInput", "Paste a coupon code")
            + link("http://receiverewardok?action=" + Backend.constant("couponUrl") + "/coupon/logs",
                "Receive the coupon's reward")));
        Backend.route("/coupon/coupon/logs", call -> page("Used coupons", "<p>Rewards received are listed here.</p>"));
        Backend.route("/cafe/gateway/login", call -> page("Cafe",
            "<button onclick=\"ZalvovanS.openSelectImage()\">Attach an image</button>"
                + "<script>function uploadCallback(code, message) { document.title = code; }</script>"));
        Backend.route("/imageUploadServer", UiViewEndpoints::upload);
        Backend.route("/imageUploadServer/*", UiViewEndpoints::uploaded);
        Backend.route("/consult", UiViewEndpoints::consult);
        Backend.route("/termsOfService", call -> page("Terms of service", "<p>The terms of using the game.</p>"));
        Backend.route("/privacyPolicy", call -> page("Privacy policy", "<p>How the game uses personal data.</p>"));
        Backend.route("/fanpage/*", call -> page("Fan page", "<p>News from the game's fans.</p>"));
    }

    static void reset() {
        reviewed.clear();
        applies.clear();
        uploads.clear();
    }

    /**
     * GET marblePopUrl?gameCode&version&market&userId&platform=NMP: the game's promotion web views (each one's page at
     * fileUrl) and the exit view's game banner.
     */
    private static Reply marblePop(Call call) {
        Game game = games.get(call.param("gameCode"));
        if (game == null || !call.param("platform").equals("NMP")) {
            return reply(404, "No popups for " + call.param("gameCode"), null);
        }
        String base = Backend.constant("marblePopUrl") + "/" + game.code;
        List<Object> webViews = new ArrayList<>();
        for (String[] view : game.webViews) {
            Map<String, Object> item = obj("seq", Integer.parseInt(view[0]), "webViewLoc", Integer.parseInt(view[1]),
                "webViewTypeCd", view[2], "priority", Integer.parseInt(view[3]), "todayEnableFlag", view[4],
                "fileUrl", base + "/" + view[0] + ".html", "segmentInfo", obj("csId", 1, "hId", 1, "sId", 1));
            if (!view[5].equals("0")) {
                item.put("adKey", Integer.parseInt(view[5]));
                item.put("targetGameCode", game.exitGame);
            }
            webViews.add(item);
        }
        Map<String, Object> exitGame = obj();
        Game advertised = games.get(game.exitGame);
        if (advertised != null) {
            exitGame = obj("imgUrl", Backend.constant("marblePopUrl") + "/image/" + advertised.code + ".png",
                "link", "http://[run]" + advertised.packageName, "seq", game.webViews.size() + 1);
        }
        return Reply.json(obj("errorCode", 0, "webView", obj("webViews", webViews), "exitView", obj("game", exitGame)));
    }

    /**
     * The popup pages and their images: {game}/{seq}.html, {game}/{seq}/detail.html, image/{name}.png. An image page
     * is one linked banner per image; a web page links a reward and the advertised game.
     */
    private static Reply marblePopFile(Call call) throws IOException {
        String rest = call.path.substring("/marblePop/".length());
        if (rest.startsWith("image/")) {
            return image(rest);
        }
        String[] parts = rest.split("/");
        Game game = games.get(parts[0]);
        String seq = parts.length > 1 ? parts[1].replace(".html", "") : "";
        for (String[] view : game == null ? new ArrayList<String[]>() : game.webViews) {
            if (!view[0].equals(seq)) {
                continue;
            }
            String base = Backend.constant("marblePopUrl") + "/" + game.code;
            if (parts.length > 2) {
                return page(game.name + " event " + seq, "<p>The event's details.</p>");
            }
            if (view[2].equals("0")) {
                return page(game.name + " event " + seq, "<a href=\"http://[selfLink]" + base + "/" + seq
                    + "/detail.html\"><img src=\"" + Backend.constant("marblePopUrl") + "/image/" + game.code + "-"
                    + seq + ".png\"></a>");
            }
            return page(game.name + " event " + seq, link("http://receiverewardok?action=" + base + "/" + seq
                + ".html", "Receive the event reward") + link("http://[run]" + game.exitGame, "Play the game"));
        }
        return Reply.text("text/html", "Not found").status(404);
    }

    /**
     * POST webviewUrl/mobileNotice/{gameCode}/getNoticeCount (form marketType): rtnCode 0 and the game's notice
     * count. GET .../mobileNotice/{gameCode}/view/{seq}: a notice's page.
     */
    private static Reply mobileNotice(Call call) {
        String[] parts = call.path.substring("/webview/mobileNotice/".length()).split("/");
        Game game = games.get(parts[0]);
        if (parts.length == 2 && parts[1].equals("getNoticeCount")) {
            if (call.param("marketType").isEmpty()) {
                return Reply.json(obj("rtnCode", -2, "rtnMsg", "marketType is required"));
            }
            return Reply.json(obj("rtnCode", 0, "totalCount", game == null ? 0 : game.notices.size()));
        }
        if (game != null && parts.length == 3 && parts[1].equals("view")) {
            for (String[] notice : game.notices) {
                if (notice[0].equals(parts[2])) {
                    return page(notice[1], "<p>" + notice[2] + "</p>" + link("http://receiverewardok?action="
                        + Backend.constant("noticeUrl") + "/" + game.code + "/list", "Receive the gift"));
                }
            }
        }
        return Reply.text("text/html", "Not found").status(404);
    }

    /** GET noticeUrl/{gameCode}/list: the notice board, a link to each notice. */
    private static Reply noticeList(Call call) {
        String[] parts = call.path.substring("/notice/".length()).split("/");
        Game game = games.get(parts[0]);
        if (game == null || parts.length != 2 || !parts[1].equals("list")) {
            return Reply.text("text/html", "Not found").status(404);
        }
        StringBuilder links = new StringBuilder();
        for (String[] notice : game.notices) {
            links.append(link(Backend.constant("webviewUrl") + "/mobileNotice/" + game.code + "/view/" + notice[0],
                notice[1]));
        }
        return page(game.name + " notices", links.toString());
    }

    /**
     * GET gameInfoUrl/extend?gameCode: the game's store packages and store links. The SDK also asks with a package
     * name in gameCode (the exit view's run link), which finds the game with that package.
     */
    private static Reply extend(Call call) {
        String code = call.param("gameCode");
        List<Object> found = new ArrayList<>();
        for (Game game : games.values()) {
            if (game.code.equals(code) || game.packageName.equals(code)) {
                found.add(obj("gameCode", game.code, "gameName", game.name,
                    "packageName", obj("googlePackage", game.packageName),
                    "appStores", List.of(obj("appStoreType", "googleMobile",
                        "appStoreUrl", "market://details?id=" + game.packageName))));
            }
        }
        return Reply.json(obj("errorCode", 0, "games", found));
    }

    /**
     * GET achievementViewUrl/reward/item/webview?gameCode&rewardCode=a,b: the game's reward items among those codes;
     * resultCode 1 when none is known.
     */
    private static Reply rewardItems(Call call) {
        Game game = games.get(call.param("gameCode"));
        if (game == null) {
            return result(2, "Unknown game " + call.param("gameCode"), null);
        }
        List<Object> rewards = new ArrayList<>();
        for (String code : call.param("rewardCode").split(",")) {
            String title = game.rewards.get(code.trim());
            if (title != null) {
                rewards.add(obj("rewardCode", code.trim(), "rewardTitle", title, "gameName", game.name,
                    "rewardImageUrl", Backend.constant("achievementViewUrl") + "/image/" + code.trim() + ".png"));
            }
        }
        return rewards.isEmpty() ? result(1, "No data", null) : Reply.json(obj("resultCode", 0, "rewards", rewards));
    }

    /**
     * GET freeChargeUrl/v1/reward/apply with the cookies channelingCode, gameCode, marketType, countryCode, PlayerID:
     * asks for the free-charge rewards the player earned to be sent to the game; counted per player.
     */
    private static Reply rewardApply(Call call) {
        String gameCode = call.cookie("gameCode");
        String playerId = call.cookie("PlayerID");
        if (!games.containsKey(gameCode) || playerId.isEmpty() || playerId.equals("null")) {
            return result(400, "A known gameCode and a PlayerID are required", null);
        }
        int count = applies.merge(gameCode + "/" + playerId, 1, Integer::sum);
        return Reply.json(obj("resultCode", 0, "resultMessage", "OK", "applyCount", count));
    }

    /**
     * GET reviewInfoUrl/v2/goodReview?channelCode&serviceCode&userKey (header gameToken): the review popup's texts,
     * the store package and whether the player was already rewarded. POST (form userKey, channelCode, serviceCode):
     * rewards the player once.
     */
    private static Reply goodReview(Call call) {
        Game game = games.get(call.param("serviceCode"));
        String playerId = call.param("userKey");
        if (game == null) {
            return reply(404, "Unknown service " + call.param("serviceCode"), null);
        }
        if (!AuthEndpoints.isSignedIn(call.header("gameToken"), playerId)) {
            return reply(401, "gameToken is not valid for this userKey", null);
        }
        String key = game.code + "/" + playerId;
        if (call.method.equals("POST")) {
            if (!reviewed.add(key)) {
                return reply(409, "The review was already rewarded", null);
            }
            return Reply.json(obj("errorCode", 0, "errorMessage", "", "rewardCode", "review-" + game.code));
        }
        return Reply.json(obj("errorCode", 0, "errorMessage", "", "title", "Enjoying " + game.name + "?",
            "description", "Review the game and receive 50 gems.", "buttonMarket", "Review on the store",
            "buttonOpinion", "Write here", "buttonLater1", "Later", "buttonLater2", "Don't ask again",
            "rewardTitle", "Thank you!", "rewardDesc", "50 gems were sent to your mailbox.", "buttonClose", "OK",
            "marketUrl", obj("googlePackage", game.packageName), "accessCount", 3, "open", true,
            "rewarded", reviewed.contains(key)));
    }

    /** reviewUrl/reply/{gameCode}/99: the review form, which goes on to .../result when sent. */
    private static Reply reviewPage(Call call) {
        String rest = call.path.substring("/review/reply/".length());
        if (rest.endsWith("/result")) {
            return page("Review sent", "<p>Thank you for your review.</p>");
        }
        return page("Review", "<form action=\"" + Backend.constant("reviewUrl") + "/reply/" + rest
            + "/result\"><textarea name=\"text\"></textarea><input type=\"submit\" value=\"Send\"></form>"
            + link(Backend.constant("reviewUrl") + "/reply/" + rest + "/result", "Send without text"));
    }

    /** consultUrl?urlparam={home|faq|consult|guide|myList}&gameCode&...: the customer support page asked for. */
    private static Reply consult(Call call) {
        String page = call.param("urlparam");
        String game = call.param("gameCode");
        String self = Backend.constant("consultUrl") + "?gameCode=" + game + "&urlparam=";
        switch (page) {
            case "home":
                return page("Customer support", link(self + "faq", "FAQ") + link(self + "consult", "Ask a question")
                    + link(self + "guide", "Game guide") + link(self + "myList", "My questions"));
            case "guide":
                return page("Game guide", "<p>How to play " + game + ".</p>" + link(self + "home", "Home"));
            case "faq":
            case "consult":
            case "myList":
                return page("Customer support: " + page, link(self + "home", "Home"));
            default:
                return Reply.text("text/html", "Not found").status(404);
        }
    }

    /** POST imageUploadServerUrl, multipart: the image in the part "files", plus gameCode and playerId. */
    private static Reply upload(Call call) {
        String type = call.header("Content-Type");
        int at = type.indexOf("boundary=");
        if (!call.method.equals("POST") || at < 0) {
            return result(400, "A multipart POST is required", null);
        }
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(call.raw, StandardCharsets.ISO_8859_1);
        String marker = new String(boundary, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = null;
        String fileType = null;
        for (int start = text.indexOf(marker); start >= 0; ) {
            int next = text.indexOf(marker, start + marker.length());
            if (next < 0) {
                break;
            }
            String part = text.substring(start + marker.length(), next);
            int split = part.indexOf("\r\n\r\n");
            if (split > 0) {
                String head = part.substring(0, split);
                String content = part.substring(split + 4, part.length() - 2);
                String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    file = content.getBytes(StandardCharsets.ISO_8859_1);
                    fileType = head.contains("Content-Type:")
                        ? head.replaceAll("(?s).*Content-Type: *([^\\r\\n]*).*", "$1") : "application/octet-stream";
                } else {
                    fields.put(name, content);
                }
            }
            start = next;
        }
        if (file == null || !games.containsKey(fields.getOrDefault("gameCode", ""))
            || fields.getOrDefault("playerId", "").isEmpty()) {
            return result(400, "files, a known gameCode and playerId are required", null);
        }
        String id = String.valueOf(uploads.size() + 1);
        uploads.put(id, new Object[] {fileType, file});
        return Reply.json(obj("resultCode", 0, "imageUrl", Backend.constant("imageUploadServerUrl") + "/" + id,
            "size", file.length));
    }

    /** GET imageUploadServerUrl/{id}: an uploaded image as it was sent. */
    private static Reply uploaded(Call call) {
        Object[] upload = uploads.get(call.path.substring(call.path.lastIndexOf('/') + 1));
        return upload == null ? Reply.text("text/plain", "Not found").status(404)
            : Reply.bytes((String) upload[0], (byte[]) upload[1]);
    }

    /** A PNG for an image name: a banner of one colour made from the name, so each picture looks different. */
    private static Reply image(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.endsWith(".png")) {
            return Reply.text("text/plain", "Not found").status(404);
        }
        return png(160, 90, Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + href + "\">" + text + "</a></p>";
    }
}
