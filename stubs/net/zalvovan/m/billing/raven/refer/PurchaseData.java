// Stand-in for the in-app purchase library's PurchaseData (net.zalvovan.m.billing.raven.refer): billing is not
// rebuilt. A purchase request: the game's description, with the transaction id the library gives it.
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

public class PurchaseData {
    private static final AtomicLong lastTransactionId = new AtomicLong(System.currentTimeMillis());

    private final long transactionId = lastTransactionId.incrementAndGet();
    private final String description;

    public PurchaseData(String description) {
        this.description = description;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public String toJSONString() throws JSONException {
        return new JSONObject().put("transactionId", transactionId).put("desc", description).toString();
    }
}
