package com.me.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play in-app billing v3 helper's inventory: the purchases the user owns and has
 * not consumed, by product id.
 */
public class Inventory {
	/**
	 * Holds purchases only: unlike the sample inventory, it keeps no product details.
	 */
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
