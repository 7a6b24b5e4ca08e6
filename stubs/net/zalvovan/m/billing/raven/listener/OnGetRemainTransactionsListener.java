// Stand-in for the in-app purchase library's OnGetRemainTransactionsListener (net.zalvovan.m.billing.raven.listener): billing is not rebuilt.
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

import java.util.List;

public interface OnGetRemainTransactionsListener {
    void onGetRemainTransactions(IAPResult result, List<Purchase> transactionItems);
}
