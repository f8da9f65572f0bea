package com.renvevio.shuhanjap;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases that the user owns, by SKU. */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
