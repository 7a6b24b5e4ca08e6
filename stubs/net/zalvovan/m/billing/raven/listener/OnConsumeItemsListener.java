// Stand-in for the in-app purchase library's OnConsumeItemsListener (net.zalvovan.m.billing.raven.listener): billing is not rebuilt.
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnConsumeItemsListener {
    void onConsumeItems(IAPResult result);
}
