/*
 * Robolectric tests of the payment dialog against StubServer's account and payment endpoints over
 * HTTP. setUp starts the server, registers a new user through the graph API and hands that session
 * JSON to Payment. It then points Payment at the payment paths with a recorder that keeps every
 * onSdkNotify notice in order. Tests open PaymentDialog, drive its lists, forms and buttons, and
 * check the notices and the game money the server credited to the user. Requests finish on other
 * threads and post back, so waitFor alternates idling the main looper with short sleeps.
 */
package vn.lanbevan.paymentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.me.billing.IabHelper;
import com.me.billing.MeBillingActivity;
import com.me.billing.Purchase;

import org.cocos2dx.platform.PlatformActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.server.Accounts;
import stub.server.PaymentHttp;
import stub.server.StubServer;
import than.chi.mong.vn.game.mobo.FsGame;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.BaseLayer;
import vn.lanbevan.sdk.lib.OnSdkNotify;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Base of every URL the tests and Payment use.
	 */
	private static final String HOST = "http://127.0.0.1:18080";
	/**
	 * Static, so it keeps growing across tests in a run and every setUp registers a new phone:
	 * 1000 gives "0912310001".
	 */
	private static int nextPhone = 1000;

	/**
	 * Each entry is {module, code, content}, in arrival order; tests read index 0 for the first
	 * result and index 1 for what followed.
	 */
	private final List<Object[]> notices = new ArrayList<Object[]>();
	private final OnSdkNotify recorder = new OnSdkNotify() {
		@Override
		public void onSdkNotify(String module, int code, String content) {
			notices.add(new Object[] { module, code, content });
		}
	};
	private Activity activity;
	private String userId;
	private String token;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		BaseLayer.showLayerFlag = SdkUtils.paymentInProgress = false; // no SDK layer or payment left open by an earlier test
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		signIn("registerQuickly&phone=09123" + (nextPhone++) + "1");
		// Results of later payments reach the recorder, so every test sees its notices in the same
		// list.
		Payment.getInstance().setDomainName(HOST + "/payment", HOST + "/mopay", recorder);
	}

	@After
	public void tearDown() {
		// Dismisses a dialog left showing so it does not linger into the next test.
		PaymentDialog d = Payment.getInstance().getDialog();
		if (d != null && d.isShowing()) {
			d.dismiss();
		}
	}

	/** Signs a user in on the account stand-in and hands the session JSON to Payment. */
	private void signIn(String func) throws Exception {
		// func is pasted into the query, so "registerQuickly&phone=…" also adds a phone parameter;
		// the reply's data object holds the user id and token.
		JSONObject reply = new JSONObject(http("POST", HOST + "/graph?control=api&device_id=payment-test&func=" + func));
		JSONObject data = reply.getJSONObject("data");
		userId = data.getString("mobo_id");
		token = data.getString("access_token");
		JSONObject info = new JSONObject();
		info.put("access_token", token);
		info.put("mobo_id", userId);
		// The remaining session keys get the placeholder "test"; only the token, user id, language
		// and package name carry real values.
		for (String key : new String[] { "channel", "version", "app", "platform", "device_id", "sdk_version" })
			info.put(key, "test");
		info.put("lang", "vi");
		info.put("package_name", activity.getPackageName());
		Payment.getInstance().setJson(info.toString());
	}

	/**
	 * Reads the whole body as UTF-8; getInputStream throws on an error status, which fails the
	 * test.
	 */
	private static String http(String method, String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		return out.toString("UTF-8");
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls for up to 10 s: each round runs queued main-looper tasks, then sleeps 20 ms so
		// background requests can progress; fail throws once time runs out.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Opens the dialog and waits for the pay-type list. */
	private PaymentDialog openList() throws Exception {
		// Opens the dialog for character 1 on server 2.
		Payment.getInstance().openPaymentDialog(activity, "{\"character_id\":\"1\",\"server_id\":\"2\"}", recorder);
		final PaymentDialog d = Payment.getInstance().getDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A notice also ends the wait, so a refusal such as the guest's phone request
				// returns without a model.
				return d.model != null || !notices.isEmpty();
			}
		});
		return d;
	}

	/**
	 * Searches only the first len items for the pay type; fail throws, so -1 is never returned.
	 */
	private int rowOf(PaymentDialog d, String payType) {
		for (int i = 0; i < d.model.len; i++) {
			if (payType.equals(d.model.items[i].getPayType()))
				return i;
		}
		fail("no " + payType);
		return -1;
	}

	/** Taps the pay type's row of the list and then its entry-th entry. */
	private void choose(PaymentDialog d, String payType, int entry) {
		((ListView) d.findViewById(R.id.lvContent)).performItemClick(null, rowOf(d, payType), 0);
		((ListView) d.findViewById(R.id.lvFormSelectValue)).performItemClick(null, entry, 0);
	}

	private static String text(PaymentDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Picks the first card entry, fills serial and PIN, then submits.
	 */
	private void chooseCard(PaymentDialog d, String serial, String pin) {
		choose(d, "card", 0); // Viettel
		((EditText) d.findViewById(R.id.editSeri)).setText(serial);
		((EditText) d.findViewById(R.id.editCodePin)).setText(pin);
		d.findViewById(R.id.btnCardAccept).performClick();
	}

	@Test
	public void openingTheDialogListsThePayTypesOfTheServer() throws Exception {
		PaymentDialog d = openList();
		assertTrue(d.isShowing());
		ListView list = (ListView) d.findViewById(R.id.lvContent);
		// The server offers seven pay types.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Thẻ cào", d.model.items[rowOf(d, "card")].getTitle());
		assertTrue(notices.isEmpty());
	}

	@Test
	public void aScratchCardReachesTheServerAndItsResultTheHost() throws Exception {
		// Issues a card on the server for 50000 and returns its serial and PIN.
		String[] card = PaymentHttp.issueCard("VTT", 50000);
		PaymentDialog d = openList();
		chooseCard(d, card[0], card[1]);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !notices.isEmpty();
			}
		});
		assertEquals("PaymentSDK", notices.get(0)[0]);
		assertEquals(Payment.REQUEST_SUCCESS, notices.get(0)[1]);
		// 50000 becomes 500 game money, the same ratio of 100 seen later with 22000 becoming 220.
		assertEquals(500, PaymentHttp.gameMoneyOf(userId));

		// the same card a second time is refused by the server
		notices.clear();
		chooseCard(d, card[0], card[1]);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !notices.isEmpty();
			}
		});
		// The reused card comes back as code 112 and the balance stays at 500.
		assertEquals(112, notices.get(0)[1]);
		assertEquals(500, PaymentHttp.gameMoneyOf(userId));
	}

	@Test
	public void aCardWithAnEmptySerialIsNotSent() throws Exception {
		String[] card = PaymentHttp.issueCard("VTT", 20000);
		PaymentDialog d = openList();
		chooseCard(d, "", card[1]);
		// No request is expected, so there is nothing to wait for; a short sleep and one idle give
		// the dialog time to react before the check.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog ok = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.paymentsdk_dialog_vuilongnhapdayduthongtin),
				((TextView) ok.findViewById(R.id.message)).getText().toString());
		assertTrue(notices.isEmpty());
		assertEquals(0, PaymentHttp.gameMoneyOf(userId));
	}

	@Test
	public void aGuestWithoutPhoneIsSentToThePhoneForm() throws Exception {
		signIn("registerGuest");
		PaymentDialog d = openList();
		// A guest without a phone never sees the dialog; the first notice asks for the phone.
		assertFalse(d.isShowing());
		assertEquals(Payment.CODE_NEED_PHONE, notices.get(0)[1]);
	}

	@Test
	public void luaBuyOpensTheTopUpDialogOverTheGame() throws Exception {
		final PaymentDialog before = Payment.getInstance().getDialog();
		FsGame game = Robolectric.buildActivity(FsGame.class).setup().get();
		// what the SDK's login leaves: the user's token, and the LoginSDK notice that hands it to Payment
		ModelMoboUserInfo.getInstance().setUserId(userId);
		ModelMoboUserInfo.getInstance().setUserAccessToken(token);
		MoboSDK.getInstance().onSdkNotify("LoginSDK", -3, "");
		// The game's buy message with callback 31 and the character as JSON.
		PlatformActivity.sendMsgToJava(PlatformActivity.MSG_BUY, 31,
				"{\"characterId\":\"7\",\"characterName\":\"Hiep\",\"serverId\":\"2\"}");
		// Waits for a dialog other than the one before the message, with its pay types loaded.
		waitFor(() -> Payment.getInstance().getDialog() != before && Payment.getInstance().getDialog().model != null);
		PaymentDialog d = Payment.getInstance().getDialog();
		assertTrue(d.isShowing());
		assertSame(game, Payment.getInstance().getActivity());
		// The character name from the buy message ends up under character_name in the game info.
		assertTrue(MoboSDK.getInfoGame().contains("\"character_name\":\"Hiep\""));
		assertTrue(SdkUtils.paymentInProgress);
		// Closing the dialog clears the in-progress flag that blocks a second payment.
		d.findViewById(R.id.flClose).performClick();
		assertFalse(SdkUtils.paymentInProgress);
	}

	@Test
	public void aBankCardPaysWithTheOtpTheBankTexted() throws Exception {
		final PaymentDialog d = openList();
		choose(d, "banking", 0); // Vietcombank
		((ListView) d.findViewById(R.id.lvMoney)).performItemClick(null, 0, 0); // 50000 VND
		// Accepting the chosen amount moves on to the card form filled in below.
		d.findViewById(R.id.btnBankAccept).performClick();
		((EditText) d.findViewById(R.id.editBankCardInput_number)).setText("9704000011112222");
		((EditText) d.findViewById(R.id.editBankCardInput_name)).setText("NGUYEN VAN A");
		((EditText) d.findViewById(R.id.etBankCardInput_month)).setText("12");
		((EditText) d.findViewById(R.id.etBankCardInput_year)).setText("30");
		d.findViewById(R.id.btnBankCardContinue).performClick();
		// The OTP panel appears once the server has accepted the card details.
		waitFor(() -> d.findViewById(R.id.relaBankCardOTP).getVisibility() == View.VISIBLE);
		// The private bankTransactionId is read so the server can be asked for the OTP it issued
		// for this transaction.
		Field transaction = PaymentDialog.class.getDeclaredField("bankTransactionId");
		transaction.setAccessible(true);
		String otp = PaymentHttp.otpOf((String) transaction.get(d));

		// a wrong OTP is refused and asked for again
		((EditText) d.findViewById(R.id.editBankCardOTP_pass)).setText(otp.equals("000000") ? "111111" : "000000");
		d.findViewById(R.id.btnBankCardOTP_continue).performClick();
		waitFor(() -> !notices.isEmpty());
		// The OTP description shows the error text and nothing has been credited.
		assertEquals(activity.getString(R.string.paymentsdk_dialog_alert_opterror), text(d, R.id.tvBankCardOTP_Desc));
		assertEquals(0, PaymentHttp.gameMoneyOf(userId));

		notices.clear();
		((EditText) d.findViewById(R.id.editBankCardOTP_pass)).setText(otp);
		d.findViewById(R.id.btnBankCardOTP_continue).performClick();
		waitFor(() -> !notices.isEmpty());
		assertEquals(Payment.REQUEST_SUCCESS, notices.get(0)[1]);
		assertEquals(500, PaymentHttp.gameMoneyOf(userId));
		// After success the dialog returns to the pay-type list.
		assertEquals(View.VISIBLE, d.findViewById(R.id.lvContent).getVisibility());
	}

	@Test
	public void walletMcoinIsChangedIntoGameMoney() throws Exception {
		// Gives the user 10 Mcoin in the wallet on the server.
		PaymentHttp.walletDeposit(userId, 10);
		final PaymentDialog d = openList();
		((ListView) d.findViewById(R.id.lvContent)).performItemClick(null, rowOf(d, "wallet"), 0);
		waitFor(() -> d.findViewById(R.id.svWallet).getVisibility() == View.VISIBLE);
		assertEquals("10 " + activity.getString(R.string.paymentsdk_dialog_mcoin), text(d, R.id.tvMoPayWallet_MCoin));
		((EditText) d.findViewById(R.id.editMoPayWallet_Price)).setText("3");
		d.findViewById(R.id.btnMoPayWallet_Continue).performClick();
		// 10 − 3 leaves 7, so the wait ends when the label starts with "7 " and a notice has
		// arrived.
		waitFor(() -> !notices.isEmpty() && text(d, R.id.tvMoPayWallet_MCoin).startsWith("7 "));
		assertEquals(Payment.REQUEST_SUCCESS, notices.get(0)[1]);
		assertEquals(3, PaymentHttp.gameMoneyOf(userId));
	}

	@Test
	public void anSmsPriceOpensTheComposerWithTheTopUpText() throws Exception {
		// The first SMS price opens the system composer instead of calling the server.
		choose(openList(), "sms", 0); // 5000 VND
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:8579", sms.getDataString());
		assertEquals("MOBO NAP " + userId, sms.getStringExtra("sms_body"));
	}

	@Test
	public void webPaymentLoadsTheServersPageForTheUser() throws Exception {
		PaymentDialog d = openList();
		((ListView) d.findViewById(R.id.lvContent)).performItemClick(null, rowOf(d, "wap"), 0);
		WebView web = (WebView) d.findViewById(R.id.wvWapsite);
		assertEquals(View.VISIBLE, web.getVisibility());
		// Fetches the URL the WebView loaded and checks the page names the signed-in user.
		assertTrue(http("GET", shadowOf(web).getLastLoadedUrl()).contains("<p>" + Accounts.nameOf(userId) + "</p>"));
	}

	@Test
	public void closingAfterALevelRaisingPaymentTellsLevelUp() throws Exception {
		// A card of another type than the first card entry, so the first attempt is refused.
		String[] card = PaymentHttp.issueCard("VMS", 100000);
		PaymentDialog d = openList();
		chooseCard(d, card[0], card[1]); // VTT chosen, the card is Mobifone: refused
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !notices.isEmpty();
			}
		});
		assertEquals(112, notices.get(0)[1]);
		d.findViewById(R.id.flClose).performClick();
		// Closing after a refusal reports CODE_CLOSED as the second notice.
		assertEquals(Payment.CODE_CLOSED, notices.get(1)[1]);

		notices.clear();
		d = openList();
		((ListView) d.findViewById(R.id.lvContent)).performItemClick(null, rowOf(d, "card"), 0);
		((ListView) d.findViewById(R.id.lvFormSelectValue)).performItemClick(null, 1, 0); // Mobifone
		((EditText) d.findViewById(R.id.editSeri)).setText(card[0]);
		((EditText) d.findViewById(R.id.editCodePin)).setText(card[1]);
		d.findViewById(R.id.btnCardAccept).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !notices.isEmpty();
			}
		});
		// After a successful card the same close reports CODE_LEVEL_UP instead.
		d.findViewById(R.id.flClose).performClick();
		assertEquals(Payment.CODE_LEVEL_UP, notices.get(1)[1]);
	}

	/**
	 * The extras MeBillingActivity reads: product id, transaction id and a public key.
	 */
	private Intent billingIntent(String sku, String transactionId) {
		Intent i = new Intent(activity, MeBillingActivity.class);
		i.putExtra("item_id", sku);
		i.putExtra("transaction_id", transactionId);
		i.putExtra("google_inapp_public_key", "key");
		return i;
	}

	@Test
	public void anUnpaidGooglePurchaseEndsTheBillingActivity() throws Exception {
		// No test purchase is set before this activity, and it ends without sending any notice.
		final MeBillingActivity billing = Robolectric.buildActivity(MeBillingActivity.class, billingIntent("goi_1", "T0"))
				.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return billing.isFinishing();
			}
		});
		assertTrue(notices.isEmpty());
	}

	@Test
	public void aPaidGooglePurchaseIsVerifiedByTheServer() throws Exception {
		PaymentDialog d = openList();
		choose(d, "inapp_google", 0); // goi_1, 22000 VND, after its confirm
		// The purchase asks for confirmation; its yes button starts the billing activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		waitFor(() -> !notices.isEmpty());
		// The dialog closes with CODE_INAPP and the billing activity is started for goi_1.
		assertEquals(Payment.CODE_INAPP, notices.get(0)[1]);
		assertFalse(d.isShowing());
		Intent order = shadowOf(activity).getNextStartedActivity();
		assertEquals("goi_1", order.getStringExtra("item_id"));

		notices.clear();
		// Makes the billing activity find a paid goi_1 purchase, which the server then verifies.
		IabHelper.setTestPurchase(new Purchase(activity.getPackageName(), "goi_1", "GPA.0001", "purchase-token"));
		final MeBillingActivity billing = Robolectric.buildActivity(MeBillingActivity.class, order).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !notices.isEmpty() && billing.isFinishing();
			}
		});
		assertEquals(Payment.CODE_CLOSED, notices.get(0)[1]); // the dialog had closed
		// 22000 becomes 220 game money.
		assertEquals(220, PaymentHttp.gameMoneyOf(userId));
	}

	@Test
	public void aGooglePurchaseVerifiedAfterTheDialogClosedLetsTheNextLuaBuyOpenIt() throws Exception {
		// the SDK hands its signed-in user to the payment module as the game starts
		ModelMoboUserInfo.getInstance().setUserId(userId);
		// The SDK user gets the access token read from PaymentSDKProperties.
		ModelMoboUserInfo.getInstance().setUserAccessToken(PaymentSDKProperties.getInstance().getAccessToken());
		activity = Robolectric.buildActivity(FsGame.class).setup().get();
		String args = "{\"characterId\":\"1\",\"characterName\":\"Hiep\",\"serverId\":\"2\"}";
		// Buy message with callback 0.
		PlatformActivity.sendMsgToJava(PlatformActivity.MSG_BUY, 0, args);
		shadowOf(Looper.getMainLooper()).idle();
		final PaymentDialog d = Payment.getInstance().getDialog();
		waitFor(() -> d.model != null);
		((ListView) d.findViewById(R.id.lvContent)).performItemClick(null, rowOf(d, "inapp_google"), 0);
		((ListView) d.findViewById(R.id.lvFormSelectValue)).performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		// Confirming the purchase closes the dialog while the billing activity runs.
		waitFor(() -> !d.isShowing());

		IabHelper.setTestPurchase(new Purchase(activity.getPackageName(), "goi_1", "GPA.0002", "purchase-token-2"));
		// The billing activity starts from the intent the dialog queued.
		Robolectric.buildActivity(MeBillingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		waitFor(() -> ShadowToast.shownToastCount() > 0); // the verified result has reached the SDK
		PlatformActivity.sendMsgToJava(PlatformActivity.MSG_BUY, 0, args);
		shadowOf(Looper.getMainLooper()).idle();
		// A second buy after verification must build a new dialog and show it, not reuse the
		// closed one.
		assertTrue(Payment.getInstance().getDialog() != d && Payment.getInstance().getDialog().isShowing());
	}

	@Test
	public void aPaymentAskedForWhileOneIsOpenOpensNothing() throws Exception {
		// Another payment marked as open; callPayment must show no dialog, and the finally block
		// clears the static flag for later tests.
		SdkUtils.paymentInProgress = true;
		try {
			MoboSDK.getInstance().callPayment();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(ShadowDialog.getLatestDialog());
		} finally {
			SdkUtils.paymentInProgress = false;
		}
	}
}
