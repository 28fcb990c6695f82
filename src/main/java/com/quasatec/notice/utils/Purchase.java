package com.quasatec.notice.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its item type, the purchase data (JSON) and
 * the signature of that data.
 */
public class Purchase {
	private final String itemType, originalJson, signature, sku, token;

	public Purchase(String itemType, String purchaseJson, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = purchaseJson;
		this.signature = signature;
		JSONObject o = new JSONObject(purchaseJson);
		sku = o.getString("productId");
		token = o.optString("purchaseToken");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "):" + originalJson;
	}
}
