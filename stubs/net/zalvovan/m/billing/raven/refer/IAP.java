// Stand-in for the in-app purchase library's IAP entry point (net.zalvovan.m.billing.raven.refer). Billing is not
// rebuilt: the products are the store's catalogue, which a test sets (setSkus), every purchase answers unpaid, and
// only a test's own call (markPaid) makes a purchase paid. Paid purchases are held as remaining transactions until
// consumed.
package net.zalvovan.m.billing.raven.refer;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IAP {
    private static final List<IAPSku> skus = new ArrayList<>();
    /** Purchases answered unpaid, by transaction id: paying one holds it and tells the listener that waits for it. */
    private static final Map<Long, Runnable> unpaid = new LinkedHashMap<>();
    /** Paid purchases not consumed yet, by transaction id. */
    private static final Map<Long, Purchase> remaining = new LinkedHashMap<>();

    public static synchronized void setSkus(List<IAPSku> products) {
        skus.clear();
        skus.addAll(products);
    }

    public static synchronized void skuList(OnSkuListener listener) {
        listener.onSkuList(new IAPResult(IAPResult.RESULT_OK, 0, "OK"), new ArrayList<>(skus));
    }

    public static synchronized void getRemainTransactions(OnGetRemainTransactionsListener listener) {
        listener.onGetRemainTransactions(new IAPResult(IAPResult.RESULT_OK, 0, "OK"),
                new ArrayList<>(remaining.values()));
    }

    /** No purchase is ever abnormal: the only paid ones are those a test's own call (markPaid) pays. */
    public static synchronized void antiFraud(OnFraudListener listener) {
        listener.onFraud(new IAPResult(IAPResult.RESULT_OK, 0, "normal"));
    }

    public static synchronized void purchase(PurchaseData data, OnPurchaseListener listener) {
        Purchase purchase = new Purchase(data);
        unpaid.put(purchase.getTransactionId(), () -> {
            remaining.put(purchase.getTransactionId(), purchase);
            listener.onPurchase(new IAPResult(IAPResult.RESULT_OK, 0, "OK"), purchase);
        });
        listener.onPurchase(new IAPResult(IAPResult.RESULT_UNPAID, 0, "The purchase was not paid."), null);
    }

    /** For tests only: the purchase is paid, its listener hears it, and it is held until consumed. */
    public static synchronized void markPaid(long transactionId) {
        unpaid.remove(transactionId).run();
    }

    public static synchronized void consumeItems(ConsumeData data, OnConsumeItemsListener listener) {
        if (!remaining.keySet().containsAll(data.getConsumeData())) {
            listener.onConsumeItems(new IAPResult(IAPResult.RESULT_UNKNOWN_TRANSACTION, 0,
                    "Not held: " + data.getConsumeData()));
            return;
        }
        remaining.keySet().removeAll(data.getConsumeData());
        listener.onConsumeItems(new IAPResult(IAPResult.RESULT_OK, 0, "Consumed " + data.getConsumeData()));
    }
}
