/*
 * Keeps what an inventory query found in two HashMaps keyed by sku, one for purchases and one for
 * product details. The add methods fill them and the getters read them. A later add with the same
 * sku replaces the earlier entry.
 */
package com.quasatec.notice.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the product details, each by sku.
 */
public class Inventory {
	private final Map<String, StockDetails> skuMap = new HashMap<String, StockDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	void addSkuDetails(StockDetails details) {
		skuMap.put(details.getSku(), details);
	}

	/**
	 * Scans every stored purchase; a type that no purchase has gives an empty list, and the order
	 * follows the HashMap, not the order of adds.
	 */
	List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase purchase : purchaseMap.values()) {
			if (purchase.getItemType().equals(itemType)) {
				result.add(purchase.getSku());
			}
		}
		return result;
	}
}
