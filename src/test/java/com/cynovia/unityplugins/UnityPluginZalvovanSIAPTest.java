/*
 * Tests the store plugin's product list, anti-fraud check and purchase flow. IAP's test hooks set
 * the SKUs and mark a transaction paid, and every answer comes back as a Unity message holding
 * JSON.
 */
package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static com.cynovia.Game.message;
import static org.junit.Assert.assertEquals;

import com.cynovia.Game;

import java.util.Arrays;
import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginZalvovanSIAPTest {

    @Test
    public void productsOfTheStore() throws Exception {
        Game.start();
        // SKUs are set after start but before RequestSkuList; products return in the same order,
        // so index 1 is gem_550.
        IAP.setSkus(Arrays.asList(new IAPSku("gem_100", "USD", "0.99", "$0.99"), new IAPSku("gem_550", "USD", "4.99", "$4.99")));
        call("UnityPluginZalvovanSIAP.RequestSkuList", "");

        JSONArray products = new JSONArray(message("OnGetProducts"));
        assertEquals(2, products.length());
        JSONObject gems = products.getJSONObject(1);
        assertEquals("gem_550", gems.getString("itemid"));
        assertEquals("USD", gems.getString("localcurrency"));
        assertEquals("4.99", gems.getString("price"));
        assertEquals("$4.99", gems.getString("formattedPrice"));
    }

    @Test
    public void antiFraudCheck() throws Exception {
        Game.start();
        call("UnityPluginZalvovanSIAP.AntiFraud", "");
        assertEquals("normal", message("OnAntiFraud"));
    }

    /**
     * A purchase answers unpaid; once the test pays it, the game gets it, it remains until consumed, and a second
     * consume of it fails.
     */
    @Test
    public void purchaseIsUnpaidUntilPaidThenRemainsUntilConsumed() throws Exception {
        Game.start();
        call("UnityPluginZalvovanSIAP.Purchase", "gem_100", "{\"desc\":\"100 gems\"}");
        // An unpaid purchase answers OnPurchaseFailed with error 1 and the transaction id that
        // markPaid needs.
        JSONObject unpaid = new JSONObject(message("OnPurchaseFailed"));
        long transactionId = unpaid.getLong("transactionId");
        assertEquals(1, unpaid.getInt("error"));

        IAP.markPaid(transactionId);
        // OnPurchase holds an array; the desc given to Purchase comes back on the paid
        // transaction.
        JSONObject paid = new JSONArray(message("OnPurchase")).getJSONObject(0);
        assertEquals(transactionId, paid.getLong("transactionId"));
        assertEquals("100 gems", paid.getString("desc"));
        // Cleared so that only the remaining-transactions answers are counted.
        Game.clearMessages();
        call("UnityPluginZalvovanSIAP.GetRemainTransactions");
        // Two messages are expected: an array holding the paid transaction, then an empty one.
        List<String> remain = Game.messages("OnGetRemainTransactions");
        assertEquals(2, remain.size());
        assertEquals(transactionId, new JSONArray(remain.get(0)).getJSONObject(0).getLong("transactionId"));
        assertEquals("", remain.get(1));

        // Consume takes the ids as a JSON array in a string; the answer reports the id as a
        // string.
        call("UnityPluginZalvovanSIAP.Consume", "[" + transactionId + "]", true);
        assertEquals(Long.toString(transactionId),
                new JSONArray(message("OnConsume")).getJSONObject(0).getString("transactionId"));
        // Consuming the same id again gives OnConsumeFailed with error "2".
        call("UnityPluginZalvovanSIAP.Consume", "[" + transactionId + "]", true);
        assertEquals("2", new JSONObject(message("OnConsumeFailed")).getString("error"));
    }
}
