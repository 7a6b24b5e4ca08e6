// Stand-in for the in-app purchase library's Purchase (net.zalvovan.m.billing.raven): billing is not rebuilt.
// A purchase made through refer.IAP, with the transaction id of its PurchaseData.
package net.zalvovan.m.billing.raven;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final long transactionId;
    private final String description;

    public Purchase(long transactionId, String description) {
        this.transactionId = transactionId;
        this.description = description;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public String toJSONString() {
        try {
            return new JSONObject().put("transactionId", transactionId).put("desc", description).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
