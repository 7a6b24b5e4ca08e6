/*
 * Checks that the COSDK channel turns each payment result into a broadcast limited to the app's
 * package. The test connects the channel and registers a non-exported receiver for the purchase
 * action. It then triggers a paid and an unpaid result and reads the extras of both intents in the
 * order they arrived.
 */
package net.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.cosdk.api.COSDKApi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Tencent COSDK channel (net.zalvovan.impl.COImpl). */
@RunWith(RobolectricTestRunner.class)
public class COImplTest {
    @Rule
    public final SessionRule rule = new SessionRule();

    @Test
    public void purchaseResultIsRelayedAsALocalBroadcast() {
        Channels.connect(rule, Channel.CO);
        List<Intent> purchases = new ArrayList<>();
        // Registered after connecting, so only the broadcasts from the two payments below are
        // collected.
        rule.activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                purchases.add(intent);
            }
        }, new IntentFilter("net.zalvovan.m.billing.raven.cn.cosdk.ACTION_PURCHASED"), Context.RECEIVER_NOT_EXPORTED);

        COSDKApi.finishPayment("order-7", true);
        COSDKApi.finishPayment("order-8", false);
        // Waits until both broadcasts arrive; they are expected in call order, paid first.
        rule.until(() -> purchases.size() == 2);

        Intent paid = purchases.get(0);
        assertEquals(rule.activity.getPackageName(), paid.getPackage());
        // Each default is the opposite of the expected value, so a missing extra fails: false for
        // the paid flag, true for the unpaid one and 0 for the error code.
        assertTrue(paid.getBooleanExtra("eFlag", false));
        assertEquals("order-7", paid.getStringExtra("pay_order"));
        // appid is not passed to finishPayment, so the channel adds it itself.
        assertEquals("mherosgb.cosdk.id", paid.getStringExtra("appid"));
        Intent unpaid = purchases.get(1);
        assertFalse(unpaid.getBooleanExtra("eFlag", true));
        assertEquals("order-8", unpaid.getStringExtra("pay_order"));
        assertEquals(-1, unpaid.getIntExtra("error_code", 0));
    }
}
