/*
 * Runs a modal top-up flow inside a single content view. onCreate binds every view and handler,
 * then loadPayTypes fetches a PaymentModel and fillList renders it as the list pane. Tapping a row
 * calls openPayType. Most pay types then pass through the shared select pane, which stores the
 * tapped entry in selected before running that type's next step; bank payments also set
 * selectedMoney and then bankTransactionId, which the OTP step reads. Every server call goes
 * through the host Payment object, with one reused waiting dialog shown around it, and results
 * reach the host through payment.notifyResult. levelUp accumulates across transactions and decides
 * the code sent by close.
 */
package vn.lanbevan.paymentsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.me.model.BaseModel;
import com.me.model.ItemModel;
import com.me.model.MopayModel;
import com.me.model.PaymentINAPPModel;
import com.me.model.PaymentItemModel;
import com.me.model.PaymentModel;
import com.me.model.PaymentSMSModel;
import com.me.model.PaymentWapModel;
import com.me.model.RateListModel;
import com.me.model.RateModel;
import com.me.model.SMSItemModel;
import com.me.model.WalletModel;
import com.me.provider.BaseProvider;
import com.me.provider.DownloadPaymentListProvider;
import com.me.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.sdk.event.utils.Utilities;

/**
 * The top-up dialog: the pay-type list of the payment service, one screen per pay type (scratch
 * card, SMS, bank card with OTP, web payment, wallet, Google in-app), the rate table and the
 * hotline and promotions footers. Each screen is a pane of payment_dialog; one shows at a time.
 */
public class PaymentDialog extends Dialog {
	private static final String TAG = "PaymentSDK";

	private final Activity activity;
	private final Payment payment;
	/**
	 * Appended URL-encoded as the info parameter of the list, card, bank charge, in-app order and
	 * wallet pay requests; the OTP request does not carry it.
	 */
	private final String gameInfo;

	/**
	 * Null until loadPayTypes succeeds. showList checks for null, but the list click handler,
	 * fillList and showRate read it directly, so they rely on the list having arrived first.
	 */
	PaymentModel model;
	/**
	 * Set by transaction when a reply's data has level_up equal to 1, and never cleared. Once it
	 * is true, every later close reports CODE_LEVEL_UP.
	 */
	private boolean levelUp = false;

	private TextView tvMainTitle, tvSubTitle, tvHeaderMoboID;
	private View flBack;
	private ListView lvContent, lvFormSelectValue, lvMoney;
	private View relaFormSelect, relaCard, relaBank, svBankCardInput, relaBankCardOTP, svWallet, rlRateList;
	private WebView wvWapsite;
	private EditText editSeri, editCodePin, editBankCardInput_number, editBankCardInput_name, etBankCardInput_month,
			etBankCardInput_year, editBankCardOTP_pass, editMoPayWallet_Price;
	private TextView tvCard_desc, tvFormSelectTitle, tvBankMoney, tvBankCardOTP_Desc, tvMoPayWallet_Name,
			tvMoPayWallet_MCoin, tvRateList_title;
	private TableLayout tbRateList_Money;
	/**
	 * Every pane that showPane toggles. A new screen added to the layout must also be listed here,
	 * or it stays visible beside the others.
	 */
	private View[] panes;

	/**
	 * Built on the first showWaiting and reused for every request after that; before then
	 * hideWaiting does nothing.
	 */
	private Dialog waiting;

	/** The choice made on the select pane and the step after it. */
	private ItemModel selected;
	/**
	 * Reset to null each time showBank opens. btnBankAccept will not leave the bank pane while it
	 * is null, which is what lets submitBankCard read it unchecked.
	 */
	private ItemModel selectedMoney;
	/**
	 * Taken from data.transaction_id in the bank_charge reply and sent back by submitBankOTP; each
	 * successful charge overwrites it.
	 */
	private String bankTransactionId;

	/**
	 * Package-private, so only classes in this package can create the dialog.
	 */
	PaymentDialog(Activity activity, Payment payment, String gameInfo) {
		super(activity, R.style.mopaydialogstyle);
		this.activity = activity;
		this.payment = payment;
		this.gameInfo = gameInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.payment_dialog);
		// Back and outside touches never cancel the dialog. The back key is handled by
		// onBackPressed, and the host only learns the outcome through close().
		setCancelable(false);

		tvMainTitle = (TextView) findViewById(R.id.tvMainTitle);
		tvSubTitle = (TextView) findViewById(R.id.tvSubTitle);
		tvHeaderMoboID = (TextView) findViewById(R.id.tvHeaderMoboID);
		flBack = findViewById(R.id.flBack);
		lvContent = (ListView) findViewById(R.id.lvContent);
		relaFormSelect = findViewById(R.id.relaFormSelect);
		tvFormSelectTitle = (TextView) findViewById(R.id.tvFormSelectTitle);
		lvFormSelectValue = (ListView) findViewById(R.id.lvFormSelectValue);
		relaCard = findViewById(R.id.relaCard);
		tvCard_desc = (TextView) findViewById(R.id.tvCard_desc);
		editSeri = (EditText) findViewById(R.id.editSeri);
		editCodePin = (EditText) findViewById(R.id.editCodePin);
		relaBank = findViewById(R.id.relaBank);
		tvBankMoney = (TextView) findViewById(R.id.tvBankMoney);
		lvMoney = (ListView) findViewById(R.id.lvMoney);
		svBankCardInput = findViewById(R.id.svBankCardInput);
		editBankCardInput_number = (EditText) findViewById(R.id.editBankCardInput_number);
		editBankCardInput_name = (EditText) findViewById(R.id.editBankCardInput_name);
		etBankCardInput_month = (EditText) findViewById(R.id.etBankCardInput_month);
		etBankCardInput_year = (EditText) findViewById(R.id.etBankCardInput_year);
		relaBankCardOTP = findViewById(R.id.relaBankCardOTP);
		tvBankCardOTP_Desc = (TextView) findViewById(R.id.tvBankCardOTP_Desc);
		editBankCardOTP_pass = (EditText) findViewById(R.id.editBankCardOTP_pass);
		wvWapsite = (WebView) findViewById(R.id.wvWapsite);
		svWallet = findViewById(R.id.svWallet);
		tvMoPayWallet_Name = (TextView) findViewById(R.id.tvMoPayWallet_Name);
		tvMoPayWallet_MCoin = (TextView) findViewById(R.id.tvMoPayWallet_MCoin);
		editMoPayWallet_Price = (EditText) findViewById(R.id.editMoPayWallet_Price);
		rlRateList = findViewById(R.id.rlRateList);
		tvRateList_title = (TextView) findViewById(R.id.tvRateList_title);
		tbRateList_Money = (TableLayout) findViewById(R.id.tbRateList_Money);
		// The order of this array does not matter to showPane, which hides every entry except the
		// one it is given.
		panes = new View[] { lvContent, relaFormSelect, relaCard, relaBank, svBankCardInput, relaBankCardOTP,
				wvWapsite, svWallet, rlRateList };

		// A plain WebViewClient keeps link taps loading inside this web view instead of passing
		// them to another app.
		wvWapsite.setWebViewClient(new WebViewClient());
		wvWapsite.getSettings().setJavaScriptEnabled(true);

		findViewById(R.id.flClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		flBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps straight to the list from any depth rather than one step back. Typed input
				// on the other panes is left as it is.
				showList();
			}
		});
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes model.items directly. The adapter's row count is model.len,
				// so only the first len items can be tapped.
				openPayType(model.items[position]);
			}
		});
		findViewById(R.id.btnCardAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitCard();
			}
		});
		findViewById(R.id.btnBankAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The card input pane opens only after an amount row has been tapped.
				if (selectedMoney == null) {
					showOk(str(R.string.paymentsdk_dialog_vuilongchonsotien));
					return;
				}
				showPane(svBankCardInput);
			}
		});
		findViewById(R.id.btnBankCardContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitBankCard();
			}
		});
		findViewById(R.id.btnBankCardOTP_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitBankOTP();
			}
		});
		findViewById(R.id.btnMoPayWallet_Continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitWallet();
			}
		});
		findViewById(R.id.tvFooterRateList_RateList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRate();
			}
		});
		findViewById(R.id.btFooterPromotionSale).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The promotion button does nothing until the list has loaded and the promotion
				// has a non-empty URL.
				if (model != null && model.promotionModel != null && !TextUtils.isEmpty(model.promotionModel.getUrl())) {
					tvSubTitle.setText(model.promotionModel.getTitle());
					showPane(wvWapsite);
					wvWapsite.loadUrl(model.promotionModel.getUrl());
				}
			}
		});
		// Read once at creation; a later change to the singleton's value is not shown.
		tvHeaderMoboID.setText(PaymentSDKProperties.getInstance().getMoboID());
		// The empty list pane sits behind the waiting dialog until the pay types arrive.
		showPane(lvContent);
		loadPayTypes();
	}

	/**
	 * Downloads the pay-type list; a list that cannot be had closes the dialog with CODE_ERROR, or
	 * CODE_NEED_PHONE when the service asks for the user's phone first.
	 */
	private void loadPayTypes() {
		showWaiting();
		final DownloadPaymentListProvider provider = new DownloadPaymentListProvider();
		// The get_list URL comes from the host, followed by the encoded game info.
		provider.setUrl(payment.paymentUrl("get_list") + "&info=" + Utilities.encodeParam(gameInfo));
		provider.getData(new BaseProvider.DataReceivedHandler() {
			@Override
			public void onDataReceived(vn.lanbevan.sdk.event.model.BaseModel result) {
				hideWaiting();
				// The cast assumes DownloadPaymentListProvider delivers a PaymentModel.
				model = (PaymentModel) result;
				fillList();
			}

			@Override
			public void onNetworkError() {
				hideWaiting();
				// The message is read from the provider before dismissing, and dismiss runs before
				// notifyResult, so the host's handler runs with this dialog already gone. An empty
				// message falls back to the generic connection string.
				String msg = provider.getMsg();
				dismiss();
				if (provider.getCode() == Payment.CODE_NEED_PHONE) {
					payment.notifyResult(Payment.CODE_NEED_PHONE, msg);
				} else {
					payment.notifyResult(Payment.CODE_ERROR,
							TextUtils.isEmpty(msg) ? str(R.string.paymentsdk_dialog_khongtheketnoimaychu) : msg);
				}
			}
		});
	}

	private void fillList() {
		tvMainTitle.setText(model.getTitle());
		// model.len, not items.length, sets how many rows show.
		lvContent.setAdapter(new RowAdapter(model.items, model.len));
		TextView hotline = (TextView) findViewById(R.id.tvFooterRateList_Hotline);
		// A null hotline gives an empty footer rather than the text "null".
		hotline.setText(model.getHotline() == null ? "" : model.getHotline());
		// The rate link is hidden when the reply has no rate string, because showRate parses that
		// string.
		findViewById(R.id.tvFooterRateList_RateList).setVisibility(TextUtils.isEmpty(model.getRate()) ? View.GONE : View.VISIBLE);
		// The promotion footer is only ever made visible here and never hidden again; otherwise it
		// keeps the layout's default visibility.
		if (model.promotionModel != null) {
			findViewById(R.id.rlFooterPromotion).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvFooterPromotionTitle)).setText(model.promotionModel.getTitle());
		}
		showList();
	}

	void showList() {
		// Works before the list arrives: a null model gives an empty subtitle.
		tvSubTitle.setText(model == null ? "" : model.getDescription());
		showPane(lvContent);
	}

	private void showPane(View pane) {
		for (View v : panes) {
			v.setVisibility(v == pane ? View.VISIBLE : View.GONE);
		}
		// Back is INVISIBLE rather than GONE on the list, so it keeps its space and the header
		// does not shift between panes.
		flBack.setVisibility(pane == lvContent ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Opens the screen of one pay type of the list.
	 */
	void openPayType(final BaseModel item) {
		// Types are matched exactly. card, sms, banking and inapp_google go through the select
		// pane first, wap loads straight into the web view, and a MopayModel of any other type
		// opens the wallet. An item that matches none of these only changes the subtitle.
		String type = item.getPayType();
		Log.debug(TAG, "pay type " + type);
		tvSubTitle.setText(item.getTitle());
		if ("card".equals(type)) {
			// showCard reads selected, which the select pane sets before running this step.
			showSelect((PaymentItemModel) item, ((PaymentItemModel) item).items, new Runnable() {
				public void run() {
					showCard(selected);
				}
			});
		} else if ("sms".equals(type)) {
			showSelect(item, ((PaymentSMSModel) item).items, new Runnable() {
				public void run() {
					sendSms((SMSItemModel) selected);
				}
			});
		} else if ("banking".equals(type)) {
			// The bank model is captured for its prices list; selected will hold the bank entry
			// the user taps, whose code goes into the charge.
			final PaymentItemModel bank = (PaymentItemModel) item;
			showSelect(item, bank.items, new Runnable() {
				public void run() {
					showBank(bank);
				}
			});
		} else if ("inapp_google".equals(type)) {
			final PaymentINAPPModel inapp = (PaymentINAPPModel) item;
			showSelect(item, inapp.items, new Runnable() {
				public void run() {
					orderInapp(inapp);
				}
			});
		} else if ("wap".equals(type)) {
			showPane(wvWapsite);
			// Joined with '&', so the item's URL must already carry a query string.
			wvWapsite.loadUrl(((PaymentWapModel) item).getUrl() + "&access_token="
					+ PaymentSDKProperties.getInstance().getAccessToken());
		} else if (item instanceof MopayModel) {
			showWallet();
		}
	}

	/**
	 * The select pane: one row per entry of the pay type (card kinds, SMS prices, banks, in-app
	 * packs); a tap chooses the entry and, after its confirm text if it has one, goes on to next.
	 */
	private void showSelect(BaseModel item, final ItemModel[] entries, final Runnable next) {
		tvFormSelectTitle.setText(item.getTitle());
		// The row count here is entries.length, so every entry is shown.
		lvFormSelectValue.setAdapter(new RowAdapter(entries, entries.length));
		lvFormSelectValue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// selected is set before any confirm question, so answering No still leaves the
				// tapped entry as selected.
				selected = entries[position];
				if (TextUtils.isEmpty(selected.getConfirm())) {
					next.run();
				} else {
					// With a confirm text, next runs only on Yes; No just closes the question.
					showYesNo(selected.getConfirm(), next);
				}
			}
		});
		showPane(relaFormSelect);
	}

	private void showCard(ItemModel card) {
		tvSubTitle.setText(str(R.string.paymentsdk_dialog_napcard));
		tvCard_desc.setText(card.getMessage() + " - " + card.getDescription());
		editSeri.setText("");
		editCodePin.setText("");
		// Both fields use the numeric keyboard when keyboardState is "number", and the text
		// keyboard for any other value, including null.
		int input = "number".equals(card.getKeyboardState()) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
		editSeri.setInputType(input);
		editCodePin.setInputType(input);
		showPane(relaCard);
	}

	/**
	 * Sends serial and PIN of the chosen card kind; both must be filled.
	 */
	void submitCard() {
		String seri = editSeri.getText().toString().trim();
		String pin = editCodePin.getText().toString().trim();
		// Values are trimmed, so whitespace alone counts as empty. Only emptiness is checked here.
		if (seri.length() == 0 || pin.length() == 0) {
			showOk(str(R.string.paymentsdk_dialog_vuilongnhapdayduthongtin));
			return;
		}
		// selected holds the card kind chosen on the select pane; its code names the card for the
		// service.
		String url = payment.paymentUrl("card") + "&card=" + Utilities.encodeParam(selected.getCode())
				+ "&serial=" + Utilities.encodeParam(seri) + "&pin=" + Utilities.encodeParam(pin)
				+ "&info=" + Utilities.encodeParam(gameInfo);
		transaction(url, new Payment.ReplyListener() {
			@Override
			public void onReply(JSONObject reply) {
				// The fields are cleared only on success, so after a failure the user can correct
				// them and resend. transaction has already shown the message and notifies the host
				// after this returns.
				if (reply.optInt("code") == Payment.REQUEST_SUCCESS) {
					editSeri.setText("");
					editCodePin.setText("");
				}
			}
		});
	}

	/**
	 * Opens the phone's SMS composer with the number and text of the chosen price.
	 */
	private void sendSms(SMSItemModel sms) {
		// ACTION_SENDTO with an smsto: URI opens a composer without sending, so the success toast
		// shows as soon as the composer starts, before the user presses send.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sms.getPhone()));
		intent.putExtra("sms_body", sms.getContent());
		try {
			activity.startActivity(intent);
			Log.makeToastShort(activity, str(R.string.paymentsdk_dialog_daguitinnhanthanhcong));
		} catch (ActivityNotFoundException e) {
			showOk(str(R.string.paymentsdk_dialog_khongthegoitinnhan));
		}
	}

	private void showBank(PaymentItemModel bank) {
		selectedMoney = null;
		// A null prices array becomes an empty list, which leaves no amount to pick, so
		// btnBankAccept keeps refusing.
		final ItemModel[] prices = bank.prices == null ? new ItemModel[0] : bank.prices;
		// Shows the bank's message until an amount is picked; after that the text reads "bank
		// message: amount message".
		tvBankMoney.setText(selected.getMessage());
		lvMoney.setAdapter(new MoneyAdapter(prices));
		// Single choice mode keeps the tapped amount highlighted.
		lvMoney.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvMoney.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedMoney = prices[position];
				tvBankMoney.setText(selected.getMessage() + ": " + selectedMoney.getMessage());
			}
		});
		showPane(relaBank);
	}

	/**
	 * Sends the bank card for the chosen amount; the bank then texts an OTP to the card holder.
	 */
	void submitBankCard() {
		String number = editBankCardInput_number.getText().toString().trim();
		String name = editBankCardInput_name.getText().toString().trim();
		String month = etBankCardInput_month.getText().toString().trim();
		String year = etBankCardInput_year.getText().toString().trim();
		// All four card fields must be filled; their format is left to the service.
		if (number.length() == 0 || name.length() == 0 || month.length() == 0 || year.length() == 0) {
			showOk(str(R.string.paymentsdk_dialog_vuilongnhapdayduthongtin));
			return;
		}
		// The bank code comes from selected and the amount code from selectedMoney, which
		// btnBankAccept guarantees is set.
		String url = payment.paymentUrl("bank_charge") + "&bank=" + Utilities.encodeParam(selected.getCode())
				+ "&amount=" + Utilities.encodeParam(selectedMoney.getCode())
				+ "&card_number=" + Utilities.encodeParam(number) + "&card_name=" + Utilities.encodeParam(name)
				+ "&month=" + Utilities.encodeParam(month) + "&year=" + Utilities.encodeParam(year)
				+ "&info=" + Utilities.encodeParam(gameInfo);
		showWaiting();
		// Uses payment.request rather than transaction, so a charge that only starts the OTP step
		// neither notifies the host nor affects levelUp.
		payment.request(url, new Payment.ReplyListener() {
			@Override
			public void onReply(JSONObject reply) {
				hideWaiting();
				if (reply == null) {
					showOk(str(R.string.paymentsdk_dialog_khongtheketnoimaychu));
				} else if (reply.optInt("code") == Payment.REQUEST_SUCCESS && reply.optJSONObject("data") != null) {
					bankTransactionId = reply.optJSONObject("data").optString("transaction_id");
					tvBankCardOTP_Desc.setText(str(R.string.paymentsdk_dialog_moinhapmatkhauotp));
					editBankCardOTP_pass.setText("");
					showPane(relaBankCardOTP);
				} else {
					showOk(str(R.string.paymentsdk_dialog_alert_bankerror) + " " + reply.optString("message"));
				}
			}
		});
	}

	/**
	 * Completes the bank payment by sending the OTP for the bankTransactionId that submitBankCard
	 * stored.
	 */
	void submitBankOTP() {
		String otp = editBankCardOTP_pass.getText().toString().trim();
		if (otp.length() == 0) {
			showOk(str(R.string.paymentsdk_dialog_vuilongnhapmatkhauotp));
			return;
		}
		String url = payment.paymentUrl("bank_otp") + "&transaction_id=" + Utilities.encodeParam(bankTransactionId)
				+ "&otp=" + Utilities.encodeParam(otp);
		transaction(url, new Payment.ReplyListener() {
			@Override
			public void onReply(JSONObject reply) {
				// Success returns to the list. A failure clears the OTP and stays on this pane for
				// another try. In both cases transaction has already shown the reply and will
				// notify the host.
				if (reply.optInt("code") == Payment.REQUEST_SUCCESS) {
					showList();
				} else {
					editBankCardOTP_pass.setText("");
					tvBankCardOTP_Desc.setText(str(R.string.paymentsdk_dialog_alert_opterror));
				}
			}
		});
	}

	/**
	 * Asks the service for a transaction of the chosen pack, then hands over to Google Play.
	 */
	private void orderInapp(final PaymentINAPPModel inapp) {
		// Read before the request, because selected may change before the reply arrives.
		final String sku = selected.getCode();
		String url = payment.paymentUrl("inapp_order") + "&sku=" + Utilities.encodeParam(sku)
				+ "&info=" + Utilities.encodeParam(gameInfo);
		showWaiting();
		payment.request(url, new Payment.ReplyListener() {
			@Override
			public void onReply(JSONObject reply) {
				hideWaiting();
				if (reply == null) {
					showOk(str(R.string.paymentsdk_dialog_khongtheketnoimaychu));
				} else if (reply.optInt("code") == Payment.REQUEST_SUCCESS && reply.optJSONObject("data") != null) {
					String transactionId = reply.optJSONObject("data").optString("transaction_id");
					// The dialog is dismissed before the purchase starts. The host receives
					// CODE_INAPP with the transaction id as soon as startGoogleInapp returns.
					dismiss();
					payment.startGoogleInapp(sku, transactionId, inapp.getPublicKey());
					payment.notifyResult(Payment.CODE_INAPP, transactionId);
				} else {
					showOk(reply.optString("message"));
				}
			}
		});
	}

	/**
	 * The wallet pane: the user's wallet from the mopay host, then an amount of mcoin to change
	 * into game money.
	 */
	private void showWallet() {
		showWaiting();
		// Wallet info comes from mopayUrl("info"), not the paymentUrl actions the other pay types
		// use.
		payment.request(payment.mopayUrl("info"), new Payment.ReplyListener() {
			@Override
			public void onReply(JSONObject reply) {
				hideWaiting();
				if (reply == null || reply.optInt("code") != Payment.REQUEST_SUCCESS) {
					// A null reply means no connection; otherwise the service's own message is
					// shown.
					showOk(reply == null ? str(R.string.paymentsdk_dialog_khongtheketnoimaychu) : reply.optString("message"));
					return;
				}
				try {
					// data is read as a string and parsed by WalletModel; a missing data key
					// throws JSONException and ends in the catch.
					WalletModel wallet = new WalletModel(reply.getString("data"));
					tvMoPayWallet_Name.setText(wallet.accountModel.getFullname());
					tvMoPayWallet_MCoin.setText(wallet.getBalance() + " " + str(R.string.paymentsdk_dialog_mcoin));
					editMoPayWallet_Price.setText("");
					editMoPayWallet_Price.setHint(str(R.string.paymentsdk_dialog_vuilongnhapsomcoin));
					showPane(svWallet);
				} catch (JSONException e) {
					e.printStackTrace();
					showOk(str(R.string.paymentsdk_dialog_khongtheketnoimaychu));
				}
			}
		});
	}

	/**
	 * Changes the typed amount of mcoin into game money. Only emptiness is checked, and the amount
	 * is sent exactly as typed.
	 */
	void submitWallet() {
		String amount = editMoPayWallet_Price.getText().toString().trim();
		if (amount.length() == 0) {
			showOk(str(R.string.paymentsdk_dialog_vuilongnhapsomcoin));
			return;
		}
		String url = payment.mopayUrl("pay") + "&amount=" + Utilities.encodeParam(amount)
				+ "&info=" + Utilities.encodeParam(gameInfo);
		transaction(url, new Payment.ReplyListener() {
			@Override
			public void onReply(JSONObject reply) {
				// On success the wallet is reloaded so the new balance shows; this opens the
				// waiting dialog again behind the result message.
				if (reply.optInt("code") == Payment.REQUEST_SUCCESS) {
					showWallet();
				}
			}
		});
	}

	/**
	 * The rate table of the list reply: per group a title row, then one row per amount.
	 */
	private void showRate() {
		try {
			// The rate string is parsed again on every open, so the table always matches the
			// current list reply.
			RateListModel rates = new RateListModel(model.getRate());
			tvRateList_title.setText(str(R.string.paymentsdk_dialog_bangtigiachuyendoi));
			// Clearing first keeps a second open from appending a duplicate table.
			tbRateList_Money.removeAllViews();
			addRateRow(str(R.string.paymentsdk_dialog_menhgia), str(R.string.paymentsdk_dialog_tiengame));
			// Each group adds a title row with an empty second column, then itemsLen amount rows;
			// a group with itemsLen 2 adds three rows.
			for (RateModel rate : rates.items) {
				addRateRow(rate.getTitle(), "");
				for (int i = 0; i < rate.itemsLen; i++) {
					addRateRow(rate.items[i].getMessage(), rate.items[i].getDescription());
				}
			}
			tvSubTitle.setText(str(R.string.paymentsdk_dialog_tigiachuyendoi));
			showPane(rlRateList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addRateRow(String money, String gameMoney) {
		// Inflating with the table as parent but not attached gives the row the table's layout
		// params; addView then attaches it.
		View row = getLayoutInflater().inflate(R.layout.ratelist_item, tbRateList_Money, false);
		((TextView) row.findViewById(R.id.tvTableChangeMoney_SoTien)).setText(money);
		((TextView) row.findViewById(R.id.tvTableChangeMoney_TienGame)).setText(gameMoney);
		tbRateList_Money.addView(row);
	}

	/**
	 * Sends one payment request; the service's answer is shown and goes to the host as the
	 * service's code. A payment that raised the user's level is told when the dialog closes.
	 */
	private void transaction(String url, final Payment.ReplyListener onAnswer) {
		// Shows waiting, then on reply hides it, notes any level-up, shows the message, runs the
		// caller's hook, and finally notifies the host with the service's code. The hook therefore
		// runs before the host hears the result.
		showWaiting();
		payment.request(url, new Payment.ReplyListener() {
			@Override
			public void onReply(JSONObject reply) {
				hideWaiting();
				// A null reply means no connection. The caller's hook and the host are both
				// skipped, so onAnswer always receives a non-null reply.
				if (reply == null) {
					showOk(str(R.string.paymentsdk_dialog_khongtheketnoimaychu));
					return;
				}
				String msg = reply.optString("message");
				JSONObject data = reply.optJSONObject("data");
				// Only data.level_up equal to 1 counts; a missing data object or key leaves
				// levelUp unchanged.
				if (data != null && data.optInt("level_up") == 1) {
					levelUp = true;
				}
				showOk(msg);
				onAnswer.onReply(reply);
				payment.notifyResult(reply.optInt("code"), msg);
			}
		});
	}

	/**
	 * Closes the dialog; the host hears CODE_LEVEL_UP if a payment raised the user's level,
	 * CODE_CLOSED otherwise.
	 */
	void close() {
		dismiss();
		// The dialog is dismissed before the host is told, and the message is always empty.
		payment.notifyResult(levelUp ? Payment.CODE_LEVEL_UP : Payment.CODE_CLOSED, "");
	}

	@Override
	public void onBackPressed() {
		// Back on the list closes the whole dialog; back on any other pane returns to the list,
		// even from inside the web view.
		if (lvContent.getVisibility() == View.VISIBLE) {
			close();
		} else {
			showList();
		}
	}

	private String str(int id) {
		// Strings come from the activity's resources, not the dialog's.
		return activity.getString(id);
	}

	private void showWaiting() {
		if (waiting == null) {
			waiting = new Dialog(activity, R.style.mopaydialogstyle);
			waiting.requestWindowFeature(Window.FEATURE_NO_TITLE);
			waiting.setContentView(R.layout.dialog_waiting);
			((TextView) waiting.findViewById(R.id.message)).setText(str(R.string.paymentsdk_dialog_dangtai));
			waiting.setCancelable(false);
		}
		// Showing twice without hiding just shows the same dialog again; there is only ever one
		// waiting dialog.
		waiting.show();
	}

	private void hideWaiting() {
		if (waiting != null) {
			waiting.dismiss();
		}
	}

	void showOk(String msg) {
		// A new dialog is built on each call, so several messages in a row stack on top of each
		// other.
		final Dialog ok = new Dialog(activity, R.style.mopaydialogstyle);
		ok.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ok.setContentView(R.layout.dialog_ok);
		((TextView) ok.findViewById(R.id.title)).setText(str(R.string.paymentsdk_dialog_thongbao));
		((TextView) ok.findViewById(R.id.message)).setText(msg);
		ok.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ok.dismiss();
			}
		});
		ok.show();
	}

	private void showYesNo(String msg, final Runnable yes) {
		final Dialog ask = new Dialog(activity, R.style.mopaydialogstyle);
		ask.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ask.setContentView(R.layout.dialog_yes_no);
		((TextView) ask.findViewById(R.id.title)).setText(str(R.string.paymentsdk_dialog_thongbao));
		((TextView) ask.findViewById(R.id.message)).setText(msg);
		ask.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The question is dismissed before yes runs, so the next pane appears without the
				// question on top.
				ask.dismiss();
				yes.run();
			}
		});
		ask.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ask.dismiss();
			}
		});
		ask.show();
	}

	/**
	 * Rows of payment_item: the pay types of the list (with their icons) or the entries of one
	 * pay type (title and description).
	 */
	private class RowAdapter extends BaseAdapter {
		private final BaseModel[] rows;
		/**
		 * May be smaller than rows.length; the list shows only the first count rows.
		 */
		private final int count;

		RowAdapter(BaseModel[] rows, int count) {
			this.rows = rows;
			this.count = count;
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return rows[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given, so every branch below sets icon visibility and both
			// texts, or a recycled row would keep old values.
			View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.payment_item, parent, false);
			BaseModel row = rows[position];
			ImageView icon = (ImageView) v.findViewById(R.id.ivMoPayIconLogo);
			TextView title = (TextView) v.findViewById(R.id.tvMoPayTitle);
			TextView sub = (TextView) v.findViewById(R.id.tvMoPaySubTitleUp);
			// Entries of a pay type are ItemModel rows with no icon. Anything else is treated as a
			// pay type, with its logo, title, and a subtitle only for PaymentItemModel.
			if (row instanceof ItemModel) {
				icon.setVisibility(View.GONE);
				title.setText(((ItemModel) row).getMessage());
				sub.setText(((ItemModel) row).getDescription());
			} else {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(row.getImageLogoID());
				title.setText(row.getTitle());
				sub.setText(row instanceof PaymentItemModel ? ((PaymentItemModel) row).getSubtitle() : "");
			}
			return v;
		}
	}

	/** Rows of money_item: the amounts a bank payment can take. */
	private class MoneyAdapter extends BaseAdapter {
		private final ItemModel[] prices;

		MoneyAdapter(ItemModel[] prices) {
			this.prices = prices;
		}

		public int getCount() {
			return prices.length;
		}

		public Object getItem(int position) {
			return prices[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row reads "message - description" for one amount.
			View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.money_item, parent, false);
			((TextView) v.findViewById(R.id.tvMoney)).setText(prices[position].getMessage() + " - " + prices[position].getDescription());
			return v;
		}
	}
}
