/*
 * Adapter for the account-switch list: one row per account, each with a name and a radio button.
 * The selected index is not held in the adapter. It is stored in Preference under one key, and
 * every getView reads it back to decide which radio is checked. Clicking a row or its radio writes
 * the index and sends "reload" to the listener so the owner can refresh the list.
 */
package vn.lanbevan.mobo.switchaccount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;

public class AccountListAdapter extends BaseAdapter {

	/**
	 * When the caller passes true, the stored index is kept. Otherwise the first current account
	 * seeds it.
	 */
	private boolean hasSelection = false;
	private Context context;
	private List<SwitchAccountItem> accounts;
	private ResultListener<String> listenner;

	public AccountListAdapter(Context context, List<SwitchAccountItem> items, ResultListener<String> listenner, Boolean selected) {
		this.context = context;
		this.accounts = items;
		this.listenner = listenner;
		this.hasSelection = selected;
		saveInitialSelection();
	}
	
	
	/**
	 * With accounts [A, B(current), C], "1" is saved. If no account is current, nothing is written
	 * and any earlier stored index stays.
	 */
	private void saveInitialSelection(){
		if (!hasSelection) {
			int index = 0;
			for (SwitchAccountItem account : accounts) {
				if (account.getCurrent()) {
					Preference.getInstance().save("AdapterSwitchAccountListAccount_Pre", String.valueOf(index));
					hasSelection = true;
					return;
				}
				index++;
			}
		}
	}

	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is used as the id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.sdk_mobo_switch_account_item, null);

		((TextView) view.findViewById(R.id.tv_name)).setText(accounts.get(position).getFullname());

		RadioButton radioBtnAccount = (RadioButton) view.findViewById(R.id.ra_account);

		// -1 means no selection. A missing preference maps to "-1"; an unparsable value is logged
		// and leaves -1.
		int radioPos = -1;
		try {
			String index = Preference.getInstance().get("AdapterSwitchAccountListAccount_Pre") == null ? "-1" : Preference.getInstance().get(
					"AdapterSwitchAccountListAccount_Pre");
			radioPos = Integer.parseInt(index);
		} catch (Exception e) {
			MoboLogger.getInstance().error("AdapterSwitchAccountListAccount", "getView Error: " + e.getMessage());
		}

		if (radioPos != -1 && radioPos == position) {
			radioBtnAccount.setChecked(true);
		} else {
			radioBtnAccount.setChecked(false);
		}
		// The listener is attached after setChecked, so the initial check state does not save the
		// index or trigger a reload.
		radioBtnAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Preference.getInstance().save("AdapterSwitchAccountListAccount_Pre", String.valueOf(position));
					listenner.onSuccess("reload");
				}
			}
		});

		// A tap anywhere on the row selects it the same way the radio does.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preference.getInstance().save("AdapterSwitchAccountListAccount_Pre", String.valueOf(position));
				listenner.onSuccess("reload");
			}
		});

		return view;
	}
}
