/*
 * Opens each UiView screen in a session signed in before every test and drives it the way a user
 * would: it clicks views found by resource name, follows links read from the served HTML through
 * the web view's client, and pastes or picks input. A single ShowViewListener records each
 * callback in heard, and open and await poll that list through rule.until, so each assertion on
 * heard checks both which events came and their order. Dialogs come from ShadowDialog, web view
 * loads from the shadow's last loaded URL, and server side effects from Backend.calls.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvovan.backend.Backend;
import net.zalvovan.uiview.FileUploader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each screen of net.zalvovan.UiView, opened from the game's start with a signed-in session. */
@RunWith(RobolectricTestRunner.class)
public class UiViewTest {
    @Rule
    public final SessionRule rule = new SessionRule();
    private Activity activity;
    /**
     * Copy-on-write, so the test can read the list while callbacks append to it from whichever
     * thread delivers them.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Each callback appends its own word, so a test can assert an exact sequence such as opened,
     * rewarded, closed.
     */
    private final UiView.ShowViewListener listener = new UiView.ShowViewListener() {
        public void onOpened() { heard.add("opened"); }
        public void onClosed() { heard.add("closed"); }
        public void onFailed() { heard.add("failed"); }
        public void onRewarded() { heard.add("rewarded"); }
    };

    @Before
    public void start() throws Exception {
        // Every screen here needs a signed-in player. The activity is kept for finding views and
        // resources.
        rule.signIn();
        activity = rule.activity;
    }

    @Test
    public void noticeViewOpensAtTheIntroAfterTheNoticeCountAndInGame() throws Exception {
        // The intro location loads the game's notice list.
        Dialog dialog = open(() -> UiView.showNoticeView(UiView.LOC_NOTICE_INTRO, listener));
        WebView webView = dialog.findViewById(id("marblepop_noticeview_webview"));
        String list = shadowOf(webView).getLastLoadedUrl();
        assertEquals(Backend.constant("noticeUrl") + "/mherosgb/list", list);
        // The reward link is found on a notice page linked from the list, but only the reward link
        // is followed. The client handles it and reports onRewarded.
        follow(webView, link(link(list, Backend.constant("webviewUrl") + "/mobileNotice/"), "http://receiverewardok"));
        // Handling the reward link leaves the web view on the list.
        assertEquals(list, shadowOf(webView).getLastLoadedUrl());
        dialog.findViewById(id("marblepop_noticeview_close")).performClick();
        rule.until(() -> heard.size() == 4); // the close button and the dialog's dismiss listener each tell it
        assertEquals(Arrays.asList("opened", "rewarded", "closed", "closed"), heard);
        // Opening at the intro location also asked the server for the notice count.
        assertTrue(Backend.calls().toString().contains("POST /webview/mobileNotice/mherosgb/getNoticeCount"));

        heard.clear();
        Dialog inGame = open(() -> UiView.showNoticeView(UiView.LOC_NOTICE_INGAME, listener));
        // calls made while it is open are each refused and open nothing
        UiView.showNoticeView(UiView.LOC_NOTICE_INGAME, listener);
        UiView.showNoticeView(UiView.LOC_NOTICE_INGAME, listener);
        rule.until(() -> heard.size() == 3);
        // Each refused call reports failed, and the first dialog stays the latest one.
        assertEquals(Arrays.asList("opened", "failed", "failed"), heard);
        assertSame(inGame, ShadowDialog.getLatestDialog());
        // Back closes the in-game view, and closed is again reported twice.
        inGame.onBackPressed();
        rule.until(() -> heard.size() == 5);
        assertEquals(Arrays.asList("opened", "failed", "failed", "closed", "closed"), heard);
    }

    @Test
    public void promotionViewsOfLocationsOneToThreeShowUntilNotWantedToday() throws Exception {
        // Waits until the promotion page and its image have been downloaded to the files directory
        // before any view is opened.
        rule.until(() -> new File(activity.getFilesDir(), "1.html").exists()
                && new File(activity.getFilesDir(), "mherosgb-1.png").exists());
        for (int location = 1; location <= 3; location++) {
            heard.clear();
            // Copied into a final variable so the lambda can capture it.
            final int at = location;
            Dialog dialog = open(() -> UiView.showPromotionView(at, listener));
            if (location == 3) { // calls made while it is open are each refused and open nothing
                UiView.showPromotionView(at, listener);
                UiView.showPromotionView(at, listener);
                rule.until(() -> heard.size() == 3);
                assertEquals(Arrays.asList("opened", "failed", "failed"), heard);
                assertSame(dialog, ShadowDialog.getLatestDialog());
                // Drops the refusals so the list matches the same expected sequence as location 1.
                heard.removeAll(Arrays.asList("failed"));
            }
            WebView link = dialog.findViewById(id("nm_promotion_link_webview"));
            // Location 1 shows images, while locations 2 and 3 show a web page.
            if (location == 1) {
                // an image page: its banner opens its link in the view's own web view
                LinearLayout images = dialog.findViewById(id("nm_promotion_imageview_layout"));
                images.getChildAt(0).performClick();
                // The banner click loads the detail page into the view's link web view.
                assertEquals(Backend.constant("marblePopUrl") + "/mherosgb/1/detail.html",
                        shadowOf(link).getLastLoadedUrl());
            } else {
                // The page's web view is taken by position, as the fifth child of the frame
                // layout.
                WebView page = (WebView) ((ViewGroup) dialog.findViewById(id("nm_promotion_framelayout"))).getChildAt(4);
                String url = shadowOf(page).getLastLoadedUrl();
                // Location 2 follows the reward link, and location 3 follows the game link that
                // later starts the store.
                follow(page, link(url, location == 2 ? "http://receiverewardok" : "http://[run]"));
            }
            ((CheckBox) dialog.findViewById(id("nm_promotion_checkbox"))).setChecked(true);
            dialog.findViewById(id("nm_promotion_closebutton")).performClick();
            await("closed");
            UiView.showPromotionView(location, listener);
            await("failed");
            // Only location 2 hears a reward.
            assertEquals(location == 2 ? Arrays.asList("opened", "rewarded", "closed", "failed")
                    : Arrays.asList("opened", "closed", "failed"), heard);
        }
        // the cross-promotion's game link counted the click and sent the player to the store
        rule.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The store intent uses the market scheme.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        rule.until(() -> Backend.calls().toString().contains("/attribution/ver1/app/click"));
    }

    @Test
    public void exitViewShowsTheGameBannerMoreGamesAndExits() throws Exception {
        // Waits for the promoted game's banner image to be stored before the view is opened.
        rule.until(() -> new File(activity.getFilesDir(), "puzzlegb.png").exists());
        List<String> closed = new ArrayList<>();
        // The exit view takes a Runnable that is run on exit and recorded in closed.
        UiView.showExitView(null, () -> closed.add("closed"));
        rule.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog exit = ShadowDialog.getLatestDialog();
        ImageView banner = exit.findViewById(id("marblepop_exitview_gamebutton"));
        // The banner is set only once its bitmap has loaded, and the bitmap's width is 160.
        rule.until(() -> banner.getDrawable() instanceof BitmapDrawable);
        assertEquals(160, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        banner.performClick();
        rule.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The banner opens the store page of the promoted game.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.zalvovan.puzzlegb"));

        // More games opens the free charge page in a new dialog, which is dismissed before going
        // back to the exit view.
        exit.findViewById(id("marblepop_exitview_moregamebutton")).performClick();
        rule.until(() -> ShadowDialog.getLatestDialog() != exit);
        Dialog moreGames = ShadowDialog.getLatestDialog();
        WebView webView = moreGames.findViewById(id("nm_freecharge_view_webview"));
        assertEquals(Backend.constant("freeChargeUrl") + "/v1/freecharge", shadowOf(webView).getLastLoadedUrl());
        moreGames.dismiss();

        // The exit button runs the callback exactly once and dismisses the view.
        exit.findViewById(id("marblepop_exitview_exitbutton")).performClick();
        assertEquals(Arrays.asList("closed"), closed);
        assertFalse(exit.isShowing());
    }

    @Test
    public void couponViewPastesACodeAndReportsTheReward() throws Exception {
        Dialog dialog = open(() -> UiView.showCouponView(listener));
        WebView webView = dialog.findViewById(id("nm_coupon_view_webview"));
        String events = shadowOf(webView).getLastLoadedUrl();
        assertEquals(Backend.constant("couponUrl") + "/coupon/events", events);
        // The reward link reports onRewarded and moves the web view to the coupon logs.
        follow(webView, link(events, "http://receiverewardok"));
        assertEquals(Backend.constant("couponUrl") + "/coupon/logs", shadowOf(webView).getLastLoadedUrl());
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("coupon", "SPRING-2026"));
        // The couponInput link makes the view pass the clipboard text to the page's inputApply
        // script.
        follow(webView, link(events, "couponInput"));
        assertEquals("javascript:inputApply('SPRING-2026')", shadowOf(webView).getLastLoadedUrl());
        dialog.findViewById(id("nm_coupon_view_close")).performClick();
        await("closed");
        assertEquals(Arrays.asList("opened", "rewarded", "closed"), heard);
    }

    @Test
    public void cafeViewUploadsAnImageThePagePicks() throws Exception {
        Dialog dialog = open(() -> UiView.showCafeView("cafe1", listener));
        WebView webView = dialog.findViewById(id("nm_cafe_view_webview"));
        assertEquals(Backend.constant("cafeUrl") + "/gateway/login", shadowOf(webView).getLastLoadedUrl());
        // the page's button calls ZalvovanS.openSelectImage(); the game's activity hands the picked image to the session
        ((FileUploader) shadowOf(webView).getJavascriptInterface("ZalvovanS")).openSelectImage();
        // Opening the selector starts a chooser for a result, and its request code is what
        // onActivityResult must get back.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        File image = new File(activity.getCacheDir(), "shot.png");
        // Real PNG bytes from the backend, so the uploaded file can be compared byte for byte.
        byte[] png = fetch(Backend.constant("achievementViewUrl") + "/image/gem100.png");
        Files.write(image.toPath(), png);
        // The result goes to the session, not to the view, and that is how the picked image
        // reaches the uploader.
        Session.getInstance().onActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        // On success, the page's callback gets "0" as its first argument.
        rule.until(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:uploadCallback(\"0\""));
        String reply = shadowOf(webView).getLastLoadedUrl();
        // The text between the outer parentheses is wrapped in brackets and parsed as a JSON
        // array. The second element is a JSON string holding imageUrl.
        String json = new JSONArray("[" + reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')')) + "]")
                .getString(1);
        // The image served at the returned URL has the same bytes as the uploaded one.
        assertTrue(Arrays.equals(png, fetch(new JSONObject(json).getString("imageUrl"))));
        dialog.findViewById(id("nm_cafe_view_close")).performClick();
        await("closed");
    }

    @Test
    public void freeChargeViewReportsTheRewardItsPageGives() throws Exception {
        Dialog dialog = open(() -> UiView.showFreeChargeView(listener));
        WebView webView = dialog.findViewById(id("nm_freecharge_view_webview"));
        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals(Backend.constant("freeChargeUrl") + "/v1/freecharge", page);
        // The page's reward link is handled by the view's client and reports onRewarded before the
        // close.
        follow(webView, link(page, "http://receiverewardok"));
        dialog.findViewById(id("nm_freecharge_view_close")).performClick();
        await("closed");
        assertEquals(Arrays.asList("opened", "rewarded", "closed"), heard);
    }

    @Test
    public void customerSupportOpensAtHomeAndGoesToTheGuide() throws Exception {
        Dialog dialog = open(() -> UiView.showCustomerSupportView(UiView.CustomerSupportPage.Home, listener));
        WebView webView = dialog.findViewById(id("nm_customersupport_webview"));
        String home = shadowOf(webView).getLastLoadedUrl();
        // The home URL carries urlparam=home and the game code, with further parameters after
        // them.
        assertTrue(home, home.startsWith(Backend.constant("consultUrl") + "?urlparam=home&gameCode=mherosgb&"));
        String guide = link(home, Backend.constant("consultUrl") + "?gameCode=mherosgb&urlparam=guide");
        // The client lets the guide link through, so the web view loads it itself.
        follow(webView, guide);
        assertEquals(guide, shadowOf(webView).getLastLoadedUrl());
        assertTrue(new String(fetch(guide), StandardCharsets.UTF_8).contains("Game guide"));
        dialog.findViewById(id("nm_customersupport_close")).performClick();
        await("closed");
    }

    @Test
    public void gameReviewAsksThenTakesTheOpinionAndRewardsIt() throws Exception {
        // Registers an activity for the store intent of this game's package, so the package
        // manager resolves that intent during the review.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalvovan.mherosgb")), store);
        Dialog ask = open(() -> UiView.showGameReviewView(listener));
        assertEquals("Enjoying Heroes?", ((TextView) ask.findViewById(id("dialog_title"))).getText().toString());
        // Choosing to give an opinion opens a second dialog with the review form in a web view.
        ask.findViewById(id("dialog_opinion")).performClick();
        Dialog review = ShadowDialog.getLatestDialog();
        WebView webView = review.findViewById(id("nm_customersupport_webview"));
        String form = shadowOf(webView).getLastLoadedUrl();
        assertEquals(Backend.constant("reviewUrl") + "/reply/mherosgb/99", form);
        // The form's result link rewards the player and then leads to a confirmation dialog.
        follow(webView, link(form, form + "/result"));
        await("rewarded");
        // Waits for a dialog newer than the review dialog to be showing.
        rule.until(() -> ShadowDialog.getLatestDialog() != review && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(id("dialog_confirm")).performClick();
        await("closed");
        assertEquals(Arrays.asList("opened", "rewarded", "closed"), heard);
        // The reward was recorded with a POST to goodReview.
        assertTrue(Backend.calls().toString().contains("POST /reviewInfo/v2/goodReview"));
    }

    @Test
    public void quickMenuShowsItsItemsEachOpeningItsViewAndHides() throws Exception {
        // Takes the menu type, four numbers, the cafe ID, the fan page address and a further
        // string, all passed through as given.
        UiView.QuickMenuOptions options = new UiView.QuickMenuOptions(UiView.QuickMenutype.RIGHT_TO_LEFT, 60, 60, 90, 50,
                "cafe1", Backend.baseUrl() + "/fanpage/heroes", "1234");
        UiView.showQuickMenuView(options, listener);
        await("opened");
        List<ImageButton> buttons = new ArrayList<>();
        // The menu adds its buttons under the activity's content view, so every ImageButton below
        // it is gathered.
        collect(activity.findViewById(android.R.id.content), buttons);
        ImageButton home = null;
        List<String> opened = new ArrayList<>();
        for (ImageButton button : buttons) {
            // Buttons are told apart by the drawable resource they were created from.
            if (shadowOf(button.getDrawable()).getCreatedFromResId() == drawable("nm_quickmenu_logo_home_drawable")) {
                home = button;
            }
        }
        assertNotNull(home);
        // The home button is clicked before any item button.
        home.performClick();
        // Items are tried in this order, which fixes the order of the names in opened.
        for (String item : new String[] {"moregames", "notice", "helpdesk", "cafe", "fanpage"}) {
            for (ImageButton button : buttons) {
                if (shadowOf(button.getDrawable()).getCreatedFromResId() == drawable("nm_quickmenu_" + item)) {
                    Dialog before = ShadowDialog.getLatestDialog();
                    button.performClick();
                    // Waits for the click to produce a new dialog, then records its class name and
                    // closes it with back.
                    rule.until(() -> ShadowDialog.getLatestDialog() != before);
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    opened.add(dialog.getClass().getSimpleName());
                    dialog.onBackPressed();
                }
            }
        }
        assertEquals(Arrays.asList("FreeChargeDialog", "NoticeDialog", "CustomerSupportDialog", "CafeDialog",
                "FanpageDialog"), opened);
        // Hiding reports closed and removes every button from the content view.
        UiView.hideQuickMenuView();
        await("closed");
        List<ImageButton> left = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), left);
        assertEquals(0, left.size());
    }

    @Test
    public void rewardViewsShowEachRewardAndTheDataRequestListsThem() throws Exception {
        List<UiView.RewardViewData> data = new ArrayList<>();
        List<Result> results = new ArrayList<>();
        // The unknown code gets no entry while the call still succeeds, so two of the three codes
        // come back, in request order.
        UiView.reqeustRewardViewData(Arrays.asList("gem100", "unknown", "hero1"), (result, list) -> {
            results.add(result);
            data.addAll(list);
        });
        rule.until(() -> !results.isEmpty());
        assertTrue(results.toString(), results.get(0).isSuccess());
        assertEquals(2, data.size());
        assertEquals("100 gems", data.get(0).getRewardDescription());
        assertEquals("Heroes", data.get(1).getGameName());

        // Two rewards give two dialogs, and the latest one shown is for hero1.
        UiView.showRewardView(Arrays.asList("gem100", "hero1"), listener);
        await("opened");
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("A hero ticket", ((TextView) second.findViewById(id("nm_achievement_reward_description")))
                .getText().toString());
        ImageView item = second.findViewById(id("nm_achievement_reward_item"));
        // Waits for the reward image to load.
        rule.until(() -> item.getDrawable() instanceof BitmapDrawable);
        second.findViewById(id("nm_achievement_reward_ok")).performClick();
        // The second-to-last shown dialog is the gem100 one. Confirming both dialogs yields a
        // single closed.
        ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2)
                .findViewById(id("nm_achievement_reward_ok")).performClick();
        await("closed");
        // Both dialogs together report one opened and one closed.
        assertEquals(Arrays.asList("opened", "closed"), heard);
    }

    @Test
    public void termsOfServiceDialogIsShownOncePerPlayer() throws Exception {
        Dialog dialog = open(() -> UiView.showTermsOfServiceView(listener));
        assertEquals(Backend.constant("termsOfServiceURL"),
                shadowOf((WebView) dialog.findViewById(id("nm_tos_terms_webview"))).getLastLoadedUrl());
        assertEquals(Backend.constant("privacyPolicyURL"),
                shadowOf((WebView) dialog.findViewById(id("nm_tos_personal_webview"))).getLastLoadedUrl());
        // Agreeing to both terms closes the view and shows a toast that starts with the game code.
        dialog.findViewById(id("nm_tos_terms_button_layout")).performClick();
        dialog.findViewById(id("nm_tos_personal_button_layout")).performClick();
        await("closed");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[ mherosgb ]"));
        // A second call for the same player opens nothing and only reports closed.
        UiView.showTermsOfServiceView(listener);
        rule.until(() -> heard.size() == 3);
        assertEquals(Arrays.asList("opened", "closed", "closed"), heard);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    /** Makes the call, waits for the listener to hear onOpened and gives the dialog it opened. */
    private Dialog open(Runnable call) throws Exception {
        call.run();
        await("opened");
        // Waits until the latest dialog is showing, not just until onOpened is heard, before
        // handing it out.
        rule.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void await(String event) throws Exception {
        rule.until(() -> heard.contains(event));
    }

    /**
     * Resource IDs are looked up by name in the app's package, and an unknown name gives 0.
     */
    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private int drawable(String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    /**
     * Walks the view tree depth first and collects every ImageButton without descending into the
     * buttons themselves.
     */
    private static void collect(View view, List<ImageButton> buttons) {
        if (view instanceof ImageButton) {
            buttons.add((ImageButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    /**
     * Reads the whole response body at the URL.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The first link on a page the stand-in serves whose address starts with the prefix. */
    private static String link(String page, String prefix) throws Exception {
        String html = new String(fetch(page), StandardCharsets.UTF_8);
        // The prefix is quoted so characters such as dots and question marks match literally, and
        // the match runs up to the closing quote of the href.
        Matcher href = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(html);
        assertTrue(prefix + " in " + html, href.find());
        return href.group(1);
    }

    /** What a web view does when the page's link is tapped: its client handles it, or the view loads it. */
    private static void follow(WebView webView, String url) {
        // When the client returns true it has taken the link, and nothing is loaded.
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
    }
}
