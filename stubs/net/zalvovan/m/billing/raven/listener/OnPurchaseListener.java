// Stand-in for the in-app purchase library's OnPurchaseListener (net.zalvovan.m.billing.raven.listener): billing is not rebuilt.
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnPurchaseListener {
    void onPurchase(IAPResult result, Purchase purchaseItem);
}
