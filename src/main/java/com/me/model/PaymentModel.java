package com.me.model;

import org.json.JSONException;

import vn.lanbevan.paymentsdk.R;

public class PaymentModel extends BaseModel{
	private String description,hotline,rate;
	public BaseModel[] items;
	public int len = 0;
	private boolean hasMopay = false;
	
	public PaymentPromotionModel promotionModel;
	
	/**
	 * Builds the list of payment types in a fixed order; len counts the entries actually present,
	 * and each entry's index equals its position.
	 */
	public PaymentModel(String json) throws JSONException {
		super(json);
		// Room for all seven keys that can each add one entry.
		items = new BaseModel[7];
		title = jObj.getString("title");
		description = jObj.getString("description");
		if(jObj.has("hotline"))
			hotline = jObj.getString("hotline");
		if(jObj.has("rate"))
			rate = jObj.getString("rate");
		
		if(jObj.has("mopaysdk")) {
			items[len] = new MopayModel(jObj.getString("mopaysdk"),R.drawable.sdk_payment_ico_mopay);
			// setPayType gets the key name and the slot index; len is advanced only after the
			// entry is stored.
			items[len].setPayType("mopaysdk",len);len++;
			hasMopay = true;
		}
		
		if(jObj.has("sms")){
			items[len] = new PaymentSMSModel(jObj.getString("sms"),R.drawable.sdk_payment_ico_mopay_sms);
			items[len].setPayType("sms",len);len++;
		}
		
		if(jObj.has("card")) {
			items[len] = new PaymentItemModel(jObj.getString("card"),R.drawable.sdk_payment_ico_mopay_card);
			items[len].setPayType("card",len);len++;
		}
		
		if(jObj.has("inapp_google")) {
			items[len] = new PaymentINAPPModel(jObj.getString("inapp_google"),R.drawable.sdk_payment_ico_mopay_inapp);
			items[len].setPayType("inapp_google",len);len++;
		}
		
		if(jObj.has("banking")) {
			items[len] = new PaymentItemModel(jObj.getString("banking"),R.drawable.sdk_payment_ico_mopay_bank);
			items[len].setPayType("banking",len);len++;
		}
		
		if(jObj.has("wap")) {
			items[len] = new PaymentWapModel(jObj.getString("wap"),R.drawable.sdk_payment_ico_logo);
			items[len].setPayType("wap", len);len++;
		}
		
		// "wallet" reuses MopayModel but does not set hasMopay.
		if(jObj.has("wallet")) {
			items[len] = new MopayModel(jObj.getString("wallet"),R.drawable.sdk_payment_ico_mopay_vi);
			items[len].setPayType("wallet", len);len++;
		}
		
		// Promotions are kept apart from items and do not count toward len; promotionModel stays
		// null when the key is absent.
		if(jObj.has("promotions")) {
			promotionModel = new PaymentPromotionModel(jObj.getString("promotions"),R.drawable.sdk_mobo_crosssale_iconsale);
		}
	}

	public String getDescription() {
		return description;
	}

	public String getHotline() {
		return hotline;
	}
	public String getRate() {
		return rate;
	}
	
	public boolean hasMopay() {
		return hasMopay;
	}
}
