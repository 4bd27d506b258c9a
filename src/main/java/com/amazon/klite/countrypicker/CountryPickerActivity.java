package com.amazon.klite.countrypicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.os.ConfigurationCompat;
import android.support.v4.os.LocaleListCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.klite.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AuthenticatedPostRequest;
import unnamed.CountryPickerAdapter;
import unnamed.CountryPickerDialog;
import unnamed.HttpRequest;
import unnamed.LoginNavigator;
import unnamed.Marketplace;
import unnamed.MapAccountHelper;
import unnamed.NetworkManager;
import unnamed.RegionConfig;
import unnamed.RequestResult;
import unnamed.StringUtils2;
import unnamed.UserEmailHelper;

/**
 * Lets the user pick a country of residence, sends it to the server, and only after the server
 * accepts it stores it and resumes the login flow.
 */
public class CountryPickerActivity extends Activity {

    TextView emailTextView;
    private TextView helloUserTextView;
    TextView currentCountryTextView;

    /**
     * Country select dropdown.
     */
    private View pickCountryClickArea;

    /**
     * Continue button.
     */
    private Button continueButton;

    /**
     * List of available countries/marketplaces.
     */
    List<unnamed.CountryLocale> countries;

    /**
     * Which country the user selected.
     */
    unnamed.CountryLocale selectedCountry;

    /**
     * Country code to preselect.
     */
    private String countryCode;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_country_picker);

        // Attempt to pull country code from SharedPreferences, else try to pull it from the the passed intent
        countryCode = MapAccountHelper.getCor(this);
        // An empty stored value counts as missing, so the intent extra is tried next.
        if (StringUtils2.isEmpty(countryCode)) {
            countryCode = getIntent().getStringExtra("cor");
        }

        // Get references to the views we'll need
        helloUserTextView = (TextView) findViewById(R.id.activity_country_picker_hello_user_text_view);
        emailTextView = (TextView) findViewById(R.id.activity_country_picker_email_text_view);
        currentCountryTextView = (TextView) findViewById(R.id.activity_country_picker_current_country_text_view);
        continueButton = (Button) findViewById(R.id.activity_country_picker_continue_button);
        pickCountryClickArea = findViewById(R.id.activity_country_picker_pick_country_click_area);

        // The email arrives in a callback that may run after the activity is closing, so the view
        // is only touched while it is not finishing.
        UserEmailHelper.fetchUserEmail(this, new UserEmailHelper.EmailCallback() {
            @Override
            public void onEmail(String email) {
                if (!isFinishing() && !StringUtils2.isEmpty(email)) {
                    emailTextView.setText(email);
                }
            }
        });

        // Set name from user info if found.
        String firstName = MapAccountHelper.getUserInfo(this, "com.amazon.dcp.sso.property.firstname");
        helloUserTextView.setText(!StringUtils2.isEmpty(firstName) ?
                getString(R.string.sso_hello_text, firstName) :
                getString(R.string.sso_hello_default_text));

        // Populate country picker
        List<unnamed.CountryLocale> list = new ArrayList<>();
        String[] isoCountries = Locale.getISOCountries();
        // Restricted countries are left out, so they can never be picked or preselected.
        for (String country : isoCountries) {
            if (!unnamed.CountryLocale.isRestrictedCountry(country)) {
                list.add(new unnamed.CountryLocale(country));
            }
        }

        // Sort the list by display country.
        Collections.sort(list, new Comparator<unnamed.CountryLocale>() {
            private Collator collator = Collator.getInstance();

            @Override
            public int compare(unnamed.CountryLocale lhs, unnamed.CountryLocale rhs) {
                return collator.compare(lhs.locale.getDisplayCountry(), rhs.locale.getDisplayCountry());
            }
        });
        this.countries = list;

        // Determine which country is currently selected (by default we start with the country currently set on the device)
        // If it's an unsupported country, default to US
        if (StringUtils2.isEmpty(countryCode)) {
            LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            countryCode = locales.get(0).getCountry();
        }

        // convert to our locale representation
        unnamed.CountryLocale countryLocale = new unnamed.CountryLocale(countryCode);
        // if it isn't in the list default to US as it is supported
        this.selectedCountry = this.countries.contains(countryLocale) ? countryLocale : new unnamed.CountryLocale(RegionConfig.US.countryCode);
        // Set highlighted display country
        currentCountryTextView.setText(selectedCountry.locale.getDisplayCountry());

        // Open country picker dropdown on click
        pickCountryClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("CountryPickerActivity", "Opening country picker dialog");

                // The current choice is always in the list, so this index is valid for the
                // adapter's highlight.
                int selectedCountryIndex = countries.indexOf(selectedCountry);

                List<String> countryList = new ArrayList<>();
                for (unnamed.CountryLocale country : countries) {
                    String displayCountry = country.locale.getDisplayCountry();
                    countryList.add(displayCountry);
                }

                CountryPickerAdapter adapter = new CountryPickerAdapter(CountryPickerActivity.this, countries, selectedCountryIndex);

                //Create the dialog and define the listener from the callback.
                CountryPickerDialog countryPickerDialog = new CountryPickerDialog(CountryPickerActivity.this, adapter, new CountryPickerDialog.OnCountryPickedListener() {
                    @Override
                    public void onItemPicked(Dialog dialog, int which) {
                        // The picked index points into the same sorted list the adapter was built
                        // from, so both must keep the same order.
                        selectedCountry = countries.get(which);
                        currentCountryTextView.setText(selectedCountry.locale.getDisplayCountry());
                        dialog.dismiss();
                    }
                });
                countryPickerDialog.show();

            }
        });

        // On click, write related metadata to prefs, launch into the MAP auth flow
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server is sent the country the user sees now; the response handler reads
                // selectedCountry again, so a change made before the reply would be what gets
                // stored.
                final String cor = selectedCountry.locale.getCountry();

                try {
                    String url = getString(R.string.set_cor_url);
                    JSONObject body = new JSONObject();
                    body.put("cor", cor);
                    HttpRequest request = new AuthenticatedPostRequest("COR Update", url, body.toString(), CountryPickerActivity.this)
                            .execute(new HttpRequest.ResponseListener() {
                        @Override
                        public void onRequestComplete(RequestResult result) {
                            // Preferences are only written and login only resumed once the server
                            // accepts the change; on failure the user stays on this screen.
                            if (result.success) {
                                Log.i("CountryPickerActivity", "COR selected: " + selectedCountry.locale.getCountry());
                                RegionConfig region = RegionConfig.fromCountryCode(selectedCountry.locale.getCountry());
                                MapAccountHelper
                                        .setPfm(CountryPickerActivity.this, Marketplace.fromLocale(getApplicationContext()).marketplaceId);
                                // The stored code comes from the region matched to the choice,
                                // which may differ from the raw country code sent to the server.
                                MapAccountHelper.setCor(CountryPickerActivity.this, region.countryCode);
                                boolean startWithPrompt = getIntent().getBooleanExtra("TransferAnonymousUserData", false);
                                // Clear the country picker fallback flag before starting the auth flow again -- we have the info we need
                                LoginNavigator.setGoToCountryPicker(CountryPickerActivity.this, false);
                                // Completed setting country, resume the login flow
                                LoginNavigator.startLoginFlow(CountryPickerActivity.this, startWithPrompt);
                            } else {
                                Log.e("CountryPickerActivity", "COR failed to update");
                            }
                        }
                    });
                    NetworkManager.getInstance().submit(request);
                }
                catch(JSONException ex) {
                    // Putting a string into a new JSONObject does not fail in practice, so this is
                    // treated as a programming error.
                    throw new RuntimeException("Failed to serialize JSON body, this should not be possible.");
                }
            }
        });
    }
}
