package dev.ZallaNix.Support;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the billing service, which is not here. It answers unpaid: no purchase can be
 * made through it, and only a test's own call to setPurchased makes it answer paid.
 */
public class Billing {
    private final ArrayList<PurchaseListener> listeners = new ArrayList<>();
    private boolean purchased = false;

    public interface PurchaseListener {
        void onPurchasesLoaded(boolean isPurchased);

        void onPurchaseChanged(boolean isPurchased);
    }

    public Billing(Context context) {
    }

    public void addPurchaseListener(PurchaseListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePurchaseListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every listener whether the purchase is held.
     */
    public void queryPurchases() {
        for (PurchaseListener listener : new ArrayList<>(listeners)) {
            listener.onPurchasesLoaded(purchased);
        }
    }

    /**
     * For tests only: a purchase made or lost. Listeners hear of it, and the next queryPurchases
     * gives the same answer.
     */
    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
        for (PurchaseListener listener : new ArrayList<>(listeners)) {
            listener.onPurchaseChanged(purchased);
        }
    }
}
