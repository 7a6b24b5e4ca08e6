// Stand-in for the in-app purchase library's Purchase (net.zalvovan.m.billing.raven): billing is not rebuilt.
// A purchase made through refer.IAP: its PurchaseData, whose transaction id and JSON it gives.
package net.zalvovan.m.billing.raven;

import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONException;

public class Purchase {
    private final PurchaseData data;

    public Purchase(PurchaseData data) {
        this.data = data;
    }

    public long getTransactionId() {
        return data.getTransactionId();
    }

    public String toJSONString() {
        try {
            return data.toJSONString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
