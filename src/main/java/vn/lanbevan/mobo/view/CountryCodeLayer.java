/*
 * Shows a searchable list of country dialing codes fetched from the server. When a row is picked,
 * it opens one of four follow-up screens, chosen by the type passed to the constructor. The
 * constructor inflates the layout and wires the views before it requests the list, because the
 * response callback sets the adapter on the list view. listModel keeps the full server list, while
 * filteredCountries is what the adapter shows. Tapping the search area rebuilds the filtered list,
 * clearing the text field restores the full one, and a chosen row is copied into DialogManager
 * before the next screen opens.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.model.ModelCountryCode;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

public class CountryCodeLayer extends BaseLayer implements View.OnClickListener, AdapterView.OnItemClickListener {

    private RelativeLayout   backLayout;
    private CountryCodeAdapter          countryAdapter;
    private ListView         list;
    private LinearLayout     searchLayout;
    private EditText         searchEditText;
    private List<ModelCountryCode> listModel,    filteredCountries;
    /**
     * Picks the next screen in openNextScreen. The values 0, 1, 2 and 3 each map to one layer; any
     * other value makes row taps and the back button do nothing.
     */
    private int              selectionType = 0;

    public CountryCodeLayer(Context context, int type) {
        super(context);
        selectionType = type;
        parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_select_country_code, null);
        addView(parentView);
        initViews();
        getCountryListFromServer();
    }

    private void getCountryListFromServer() {
        MoboAPI.getInstance().getPhoneCode(new ResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                Message message = Message.GSON.fromJson(result, Message.class);
                // Only a response whose code equals "700010" fills the list. Any other code, or
                // onFail, leaves listModel null, so search taps are ignored and the list stays
                // empty.
                if ("700010".equals(message.getCode())) {
                    Type collectionType = new TypeToken<List<ModelCountryCode>>(){}.getType();
                    listModel = message.getDataObject(collectionType);
                    // Both fields point to the same list until the first search builds a new one,
                    // so filtering never alters listModel.
                    filteredCountries = listModel;
                    countryAdapter = new CountryCodeAdapter(MoboSDK.getInstance().getActivity(), filteredCountries);
                    list.setAdapter(countryAdapter);
                }
            }

            @Override
            public void onFail(String e) {}
        });
    }

    private void initViews() {
        backLayout = (RelativeLayout) parentView.findViewById(R.id.layout_select_contry_back);
        searchLayout = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_menu_chat_compose_message_ll_search);
        list = (ListView) parentView.findViewById(R.id.listview_country);
        searchEditText = (EditText) parentView.findViewById(R.id.sdk_mobo_message_et_search);
        list.setOnItemClickListener(this);
        searchLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable text) {
                // Only the empty case is handled here: typing does not filter, and the search area
                // must be tapped. The adapter check covers text cleared before the server list has
                // arrived.
                if (text.toString().equals("") && countryAdapter != null) {
                    filteredCountries = listModel;
                    countryAdapter.setCountries(filteredCountries);
                    countryAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void openNextScreen(String countryIcon, String countryCode) {
        if (selectionType == 0) {
            // The code is wrapped as "(+" + code + ")", so a code of "84" is passed on as "(+84)".
            // The back button passes empty strings, which gives "(+)".
            DialogManager.getInstance().showLayer(new InputPhoneLayer(MoboSDK.getInstance().getActivity(), countryIcon, "(+" + countryCode + ")"));
        } else if (selectionType == 1) {
            DialogManager.getInstance().showLayer(new GuestInputPhoneLayer(MoboSDK.getInstance().getActivity(), countryIcon, "(+" + countryCode + ")"));
        } else if (selectionType == 2) {
            DialogManager.getInstance().showLayer(new ConfirmView(MoboSDK.getInstance().getActivity(), countryIcon, "(+" + countryCode + ")"));
        } else if (selectionType == 3) {
            DialogManager.getInstance().showLayer(new LoginView(MoboSDK.getInstance().getActivity(), countryIcon, "(+" + countryCode + ")"));
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == backLayout) {
            // Going back reuses the next-screen path with no flag and no code instead of removing
            // this layer.
            openNextScreen("", "");
        } else if (view == searchLayout && listModel != null) {
            String searchText = searchEditText.getText().toString();
            // -1 marks text that is not an integer, which makes the loop match names instead of
            // codes. Input that itself parses to -1, such as "-1", therefore also takes the name
            // match.
            int number = -1;
            try {
                number = Integer.parseInt(searchText);
            } catch (Exception e) {}
            
            filteredCountries = new ArrayList<ModelCountryCode>();
            for (int i = 0; i < listModel.size(); i++) {
                if (number != -1) {
                    // Numeric input keeps any code containing it as a substring, so "8" keeps both
                    // "84" and "86".
                    if (listModel.get(i).getCountryCode().contains(searchText)) {
                        filteredCountries.add(listModel.get(i));
                    }
                } else {
                    // Non-numeric text is matched case-insensitively against both getCountry and
                    // getCountryName. Empty text keeps every entry, since every string contains
                    // "".
                    if (listModel.get(i).getCountry().toLowerCase().contains(searchText.toLowerCase())
                            || listModel.get(i).getCountryName().toLowerCase().contains(searchText.toLowerCase())) {
                        filteredCountries.add(listModel.get(i));
                    }
                }
            }

            countryAdapter.setCountries(filteredCountries);
            countryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions beyond the list the adapter was last given.
        if (position < filteredCountries.size()) {
            ModelCountryCode model = filteredCountries.get(position);
            // The selection is stored in DialogManager before navigating, so later screens can
            // read the country, flag and code from there.
            DialogManager.getInstance().setCountry(model.getCountry());
            DialogManager.getInstance().setCountryFlag(model.getCountryFlag());
            DialogManager.getInstance().setCountryCode(model.getCountryCode());
            openNextScreen(model.getCountryFlag(), model.getCountryCode());
        }
    }
}
