package com.quasatec.notice.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one product (JSON) as the billing service lists them.
 */
public class StockDetails {
	private final String sku;

	public StockDetails(String itemType, String skuDetailsJson) throws JSONException {
		sku = new JSONObject(skuDetailsJson).getString("productId");
	}

	public String getSku() {
		return sku;
	}
}
