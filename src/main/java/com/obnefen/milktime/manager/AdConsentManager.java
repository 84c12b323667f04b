/*
 * Stores whether ads may be personalized and applies that choice to each ad request.
 * requestConsentUpdate asks the consent SDK for the user's status. Outside the EEA-or-unknown
 * region it stores personalized. Inside it, an UNKNOWN status builds and loads a consent form,
 * which shows itself once loaded and stores the user's pick when closed. createAdRequest reads the
 * stored flag and adds the non-personalized extra when the flag is false.
 */
package com.obnefen.milktime.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.obnefen.milktime.R;

import java.net.MalformedURLException;
import java.net.URL;

public class AdConsentManager {

    // To use it:
    // 1. Create an instance of this class
    // 2. Request consent update: consentManager.requestConsentUpdate();
    // 3. For ad request: AdRequest adRequest = consentManager.createAdRequest();

    private Context context;
    /**
     * Assigned in onConsentInfoUpdated before load() is called, because onConsentFormLoaded shows
     * the form through this field rather than through a local variable.
     */
    private ConsentForm consentForm;

    public AdConsentManager(Context context) {
        this.context = context;
    }

    // Preference

    private final String prefsName = "DATA_AD";
    /**
     * The private preferences file holds only the personalized flag and is looked up again on
     * every read or write.
     */
    private SharedPreferences getPrefs() { return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE); }
    private SharedPreferences.Editor getPrefsEditor() {
        return getPrefs().edit();
    }

    // Consent Building

    private ConsentForm buildConsentForm(Context context) {
        URL privacyUrl = null;
        try {
            // If the resource string is not a valid URL, the exception is only printed and
            // privacyUrl stays null when passed to the builder.
            privacyUrl = new URL(context.getString(R.string.privacyPolicyURL));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ConsentForm form = new ConsentForm.Builder(context, privacyUrl)
            .withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormOpened() {
                }

                @Override
                public void onConsentFormError(String errorDescription) {
                    // there was a problem.
                }

                @Override
                public void onConsentFormLoaded() {
                    // Show the form.
                    consentForm.show();
                }

                @Override
                public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                    // An UNKNOWN result writes nothing, so the stored flag keeps its earlier
                    // value, or false if none was ever stored.
                    switch (consentStatus) {
                        case PERSONALIZED:
                            setPersonalized();
                            break;
                        case NON_PERSONALIZED:
                            setNonPersonalized();
                            break;
                        case UNKNOWN:
                            break;
                    }
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build();

        return form;
    }

    // Update

    public void requestConsentUpdate() {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Only when the user is in an area that requires consent. Elsewhere ads are
                // personalized.
                if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
                    // Any consentStatus is overridden here, since consent is only asked for inside
                    // the region.
                    setPersonalized();
                } else {
                    switch (consentStatus) {
                        // Known statuses write nothing here, so the flag keeps whatever an earlier
                        // form close stored, or false on a fresh install.
                        case PERSONALIZED:
                            break;
                        case NON_PERSONALIZED:
                            break;
                        case UNKNOWN:
                            consentForm = buildConsentForm(context);
                            consentForm.load();
                            break;
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // Request failed
            }
        });
    }

    // Ad

    // Until a choice is stored, or ads are known to be requested outside the consent area, ads
    // are not personalized.
    private final boolean personalizedDefault = false;
    private final String personalizedKey = "KEY_AD_PERSONALIZED";

    public boolean isAdPersonalized() {
        // Example: with no key saved, this returns false, and createAdRequest adds the
        // non-personalized extra.
        return getPrefs().getBoolean(personalizedKey, personalizedDefault);
    }

    public AdRequest createAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Non personalization
        if (!isAdPersonalized()) {
            Bundle extras = new Bundle();
            // Sending "npa" as "1" in the AdMob network extras requests non-personalized ads,
            // while personalized requests carry no extras.
            extras.putString("npa", "1");
            adRequestBuilder = adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adRequestBuilder.build();
    }

    // Consent

    public void setNonPersonalized() {
        SharedPreferences.Editor editor = getPrefsEditor();
        editor.putBoolean(personalizedKey, false);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following isAdPersonalized call already sees the new value.
        editor.apply();
    }

    public void setPersonalized() {
        SharedPreferences.Editor editor = getPrefsEditor();
        editor.putBoolean(personalizedKey, true);
        editor.apply();
    }

}
