// Stand-in for the in-app purchase library's IAPSku (net.zalvovan.m.billing.raven.refer): billing is not rebuilt.
// A product of the store's catalogue, which a test sets (see IAP.setSkus).
package net.zalvovan.m.billing.raven.refer;

public class IAPSku {
    private final String itemId;
    private final String currencyCd;
    private final String amount;
    private final String dispAmount;

    public IAPSku(String itemId, String currencyCd, String amount, String dispAmount) {
        this.itemId = itemId;
        this.currencyCd = currencyCd;
        this.amount = amount;
        this.dispAmount = dispAmount;
    }

    public String getItemId() {
        return itemId;
    }

    public String getCurrencyCd() {
        return currencyCd;
    }

    public String getAmount() {
        return amount;
    }

    public String getDispAmount() {
        return dispAmount;
    }
}
