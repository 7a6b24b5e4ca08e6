package com.zalvovan.uiview;

import static com.zalvovan.SignedInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.SignedInSession;
import com.zalvovan.termsofservice.R;
import com.zalvovan.uiview.tos.TosDataManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.zalvovan.Configuration;
import net.zalvovan.Session;
import net.zalvovan.backend.Backend;
import net.zalvovan.backend.TermsEndpoints;
import net.zalvovan.impl.SessionImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {
    /** What a TermsListener heard: "opened", "closed <code>" with the map, "failed <code>". */
    private static class Terms implements TermsListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final AtomicReference<Map<String, Boolean>> agreementMap = new AtomicReference<>();

        @Override
        public void onOpened() {
            events.add("opened");
        }

        @Override
        public void onClosed(int resultCode, String resultMessage, Map<String, Boolean> map) {
            agreementMap.set(map);
            events.add("closed " + resultCode);
        }

        @Override
        public void onFailed(int resultCode, String resultMessage, Object resultData) {
            events.add("failed " + resultCode + " " + resultMessage);
        }

        /** Waits for the event, which must then be the last one heard. */
        void await(String event) {
            SignedInSession.await(() -> events.contains(event));
            assertEquals(event, events.get(events.size() - 1));
        }
    }

    private static Map<String, Boolean> map(Object... codesAndAgreed) {
        Map<String, Boolean> map = new HashMap<>();
        for (int i = 0; i < codesAndAgreed.length; i += 2) {
            map.put((String) codesAndAgreed[i], (Boolean) codesAndAgreed[i + 1]);
        }
        return map;
    }

    @Test
    public void theGamesTermsAreAgreedPostedAndNotShownOnTheNextStart() throws Exception {
        SignedInSession.start();
        String gameCode = Configuration.getGameCode();
        String playerId = SessionImpl.getInstance().getPlayerID();
        TermsEndpoints.putTerms(gameCode, "service_ko", true);
        TermsEndpoints.putTerms(gameCode, "game_news_and_offers_ko", false);

        Terms terms = new Terms();
        TermsOfService.show(terms);
        terms.await("opened");
        Dialog dialog = Pages.dialog();
        Button confirm = dialog.findViewById(R.id.nm_tos_confirm);
        assertFalse(confirm.isEnabled());
        dialog.getWindow().getDecorView().findViewWithTag("service_ko").performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        terms.await("closed 0");
        Map<String, Boolean> agreed = map("service_ko", true, "game_news_and_offers_ko", false);
        assertEquals(agreed, terms.agreementMap.get());
        await(() -> TermsEndpoints.agreements(gameCode, playerId).equals(agreed));

        SignedInSession.restart(null); // the game starts again, the same player signed in (no channel sign-in listener)
        Terms again = new Terms();
        TermsOfService.show(again);
        again.await("closed " + TermsListener.RESULT_ALREADY_AGREED);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void oneTermsIsShownByItsCodeAndItsAgreementPosted() throws Exception {
        SignedInSession.start();
        String gameCode = Configuration.getGameCode();
        TermsEndpoints.putTerms(gameCode, "location_info_ko", true);

        Terms terms = new Terms();
        TermsOfService.show("location_info_ko", terms);
        terms.await("opened");
        Dialog dialog = Pages.dialog();
        assertEquals(Backend.baseUrl() + "/termsPage/location_info_ko", Pages.loadedUrl(dialog));
        dialog.findViewById(R.id.nm_tos_single_agree).performClick();

        terms.await("closed 0");
        assertEquals(map("location_info_ko", true), terms.agreementMap.get());
        await(() -> Boolean.TRUE.equals(TermsEndpoints.agreements(gameCode,
                SessionImpl.getInstance().getPlayerID()).get("location_info_ko")));
    }

    private static final class States implements TermsOfServiceEventListener {
        final List<TermsOfServiceState> states = new CopyOnWriteArrayList<>();

        @Override
        public void onEvent(TermsOfServiceState state) {
            states.add(state);
        }
    }

    @Test
    public void theCoppaEmailPageKeepsTheStatusItReports() throws Exception {
        Activity activity = SignedInSession.start();
        String playerId = SessionImpl.getInstance().getPlayerID();
        assertEquals(0, TosDataManager.getCoppaStatus(activity, playerId));

        States events = new States();
        TermsOfService.show(TermsOfService.COPPA, events);
        await(() -> events.states.contains(TermsOfServiceState.OPENED));
        Dialog dialog = Pages.dialog();
        assertTrue(Pages.loadedUrl(dialog).startsWith(Backend.baseUrl() + "/termsCoppaWeb?"));
        assertTrue(Pages.loadedUrl(dialog).contains("playerId=" + playerId));
        Context context = dialog.getContext();
        assertEquals(context.getString(R.string.nm_tos_age_1),
                ((TextView) dialog.findViewById(R.id.nm_tos_cpp_title)).getText().toString());
        View back = dialog.findViewById(R.id.nm_tos_floating_back);
        assertEquals(View.VISIBLE, back.getVisibility());

        assertTrue(Pages.navigate(dialog, "zalvovans://nmwebview/coppa?status=2"));
        assertEquals(2, TosDataManager.getCoppaStatus(activity, playerId));
        assertEquals(View.GONE, back.getVisibility());
        assertTrue(Pages.navigate(dialog, "zalvovans://nmwebview/close"));
        await(() -> events.states.contains(TermsOfServiceState.CLOSED));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theBuyLimitPageSetsTheLevelGetBuyLimitLevelGives() throws Exception {
        SignedInSession.start();

        States events = new States();
        TermsOfService.show(TermsOfService.BUY_LIMIT, events);
        await(() -> events.states.contains(TermsOfServiceState.OPENED));
        Dialog dialog = Pages.dialog();
        assertTrue(Pages.loadedUrl(dialog).startsWith(Backend.baseUrl() + "/termsBuyLimitWeb?"));
        assertTrue(Pages.navigate(dialog, "zalvovans://nmwebview/buylimit?level=3"));
        dialog.onBackPressed();
        await(() -> events.states.contains(TermsOfServiceState.CLOSED));

        AtomicInteger level = new AtomicInteger(-1);
        TermsOfService.getBuyLimitLevel(level::set);
        await(() -> level.get() != -1);
        assertEquals(3, level.get());
    }

    @Test
    public void initialPushFlagsAreKeptUntilSignInChangingOnlyTheGivenSettings() throws Exception {
        Activity activity = SignedInSession.start();
        // A new player (the session reset, as the COPPA flow does) is not signed in yet.
        Session.getInstance().resetSession();

        TermsOfService.setInitialPushAllow(false, null, true);
        assertEquals(1000011, activity.getSharedPreferences("marblePush.ko_Kr.real", 0).getInt("pushAllowFlag", -1));
        TermsOfService.setInitialPushAllow(true, false, null);
        assertEquals(1000101, activity.getSharedPreferences("marblePush.ko_Kr.real", 0).getInt("pushAllowFlag", -1));
    }
}
