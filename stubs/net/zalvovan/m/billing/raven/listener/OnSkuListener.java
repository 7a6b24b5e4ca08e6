// Stand-in for the in-app purchase library's OnSkuListener (net.zalvovan.m.billing.raven.listener): billing is not rebuilt.
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import java.util.List;

public interface OnSkuListener {
    void onSkuList(IAPResult result, List<IAPSku> skus);
}
