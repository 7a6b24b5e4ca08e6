/*
 * Checks the configuration a session reads at startup against expected values, then its setters,
 * and then the content provider used for QA. Each test gets its session through SessionRule. The
 * first test also fetches the GMC2 constants again through SessionNetwork and compares one of them
 * with the backend's. The configuration stays alive for the whole process, so the @After method
 * puts the zone, market, log flag and timeout back to the values the first test expects, and a
 * later test starts from them.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import java.util.Locale;
import java.util.Map;

import net.zalvovan.backend.Backend;
import net.zalvovan.impl.SessionNetwork;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Configuration: what res/xml/nmconfiguration.xml and the GMC2 constants give, its setters, and the QA provider. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    /**
     * Authority of the QA content provider. Every path is appended to this string and sent as an
     * insert, and the returned Uri carries the answer.
     */
    private static final Uri PROVIDER = Uri.parse("content://com.zalvovan.mherosgb.ZalvovanContentProvider");

    @Rule
    public final SessionRule rule = new SessionRule();

    /** The configuration outlives a test (it is read once per process): the XML's values come back. */
    @After
    public void restore() {
        Configuration.setZone("real");
        Configuration.setMarket("google");
        Configuration.setUseLog(true);
        // 15 is the timeout the first test reads back, both after startup and after trying to set
        // 0.
        Configuration.setHttpTimeOutSec(15);
    }

    @Test
    public void valuesFromTheXmlAndTheConstants() {
        // Set before createSession so the session picks this constant up; getLocalizedLevel is
        // checked against it below.
        Backend.setConstant("localizedLevel", "2");
        // Saved here because setLanguage changes the JVM default locale, which the finally block
        // puts back.
        Locale locale = Locale.getDefault();
        rule.createSession();
        assertEquals("mherosgb", Configuration.getGameCode());
        assertEquals("real", Configuration.getZone());
        assertEquals("google", Configuration.getMarket());
        assertTrue(Configuration.getUseLog());
        assertTrue(Configuration.getUsePush());
        assertFalse(Configuration.getUseFixedPlayerID());
        assertEquals(Backend.gmc2Url(), Configuration.getGMC2Url());
        assertEquals(15, Configuration.getHttpTimeOutSec());
        assertEquals("2", Configuration.getLocalizedLevel());
        assertEquals("3.9.2", Configuration.getSDKVersion());
        assertEquals("3.9", Configuration.getMajorVersion());
        // fetched again without the saved constants, the server finds them unchanged: the saved ones come back
        Object[] again = SessionRule.await(done -> SessionNetwork.getGMC2(rule.activity, "mherosgb", "real",
                (result, constants) -> done.call(result, constants), false));
        SessionRule.assertSuccess(again);
        assertEquals(Backend.constant("noticeUrl"), ((Map<?, ?>) again[1]).get("noticeUrl"));

        // The setter normalises the market name, so the upper-case input comes back as tStore.
        Configuration.setMarket("TSTORE");
        assertEquals("tStore", Configuration.getMarket());
        // Zero is not taken as a timeout, and the earlier 15 stays in place.
        Configuration.setHttpTimeOutSec(0);
        assertEquals(15, Configuration.getHttpTimeOutSec());
        try {
            Configuration.setLanguage(Configuration.Language.JAPANESE);
            assertEquals(Configuration.Language.JAPANESE, Configuration.getLanguage());
            // Choosing a language also moves the default locale to Japan.
            assertEquals(Locale.JAPAN, Locale.getDefault());
        } finally {
            Locale.setDefault(locale);
        }
        // With a zone the session does not accept, the next createSession reports failure instead
        // of starting.
        Configuration.setZone("qa");
        assertFalse("a zone outside dev, beta, alpha and real", Session.createSession(rule.activity));
    }

    /**
     * The QA content provider reports the SDK version and the configuration, sets a custom zone, log and trace log
     * that the next createSession applies, and reads and resets the trace log.
     */
    @Test
    public void contentProviderPaths() {
        String versions = get("/sdkVersion/get");
        assertTrue(versions, versions.contains("netmarbles:3.9.2\ngameCode:mherosgb\npackageName:com.zalvovan.mherosgb"
                + "\nversionCode:232639\nversionName:9.9.1"));
        // Stores a custom zone and log flags. Insert answers with plain Success here, not Base64.
        assertEquals("Success", insert("/configuration/set?zone=dev&useLog=true&useTraceLog=true"));
        String configuration = get("/configuration/get");
        // Before createSession runs, the active configuration still says real, and the custom
        // values appear only after the custom configuration marker line.
        assertTrue(configuration, configuration.contains("gameCode=mherosgb\nzone=real"));
        assertTrue(configuration, configuration.endsWith("at custom configuration\n\nzone=dev\nuseLog=true\nuseTraceLog=true"));

        // createSession is what applies the custom values, so the zone reads dev only from here
        // on.
        rule.createSession();
        assertEquals("dev", Configuration.getZone());
        assertTrue(get("/traceLog/get").contains("check zone [ConfigurationImpl.checkConfiguration()"));
        assertEquals("Success", insert("/traceLog/reset"));
        // After the reset, the earlier checkConfiguration entry is gone from the trace log.
        assertFalse(get("/traceLog/get").contains("[ConfigurationImpl.checkConfiguration()"));

        assertEquals("Success", insert("/configuration/reset"));
        assertFalse(get("/configuration/get").contains("custom configuration"));
    }

    /**
     * Sends the path as an insert with no values and returns the provider's reply Uri as text, for
     * example Success.
     */
    private String insert(String path) {
        return rule.activity.getContentResolver().insert(Uri.parse(PROVIDER + path), null).toString();
    }

    /**
     * For the get paths the reply text is Base64, so it is decoded with the default flags into the
     * plain report.
     */
    private String get(String path) {
        return new String(Base64.decode(insert(path), Base64.DEFAULT));
    }
}
