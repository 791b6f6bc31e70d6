package consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import errors.ConsentError;

/**
 * Gathers the user's ad consent through the consent SDK and tells whether ads may be requested.
 */
public class ConsentManager {

    public interface OnConsentGatheredListener {
        /**
         * @param error null when consent was gathered without error
         */
        void onConsentGathered(ConsentError error);
    }

    private final ConsentInformation consentInformation;

    public ConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /**
     * Updates the consent information, then shows the consent form when it is required. The
     * listener is called once, when the form is dismissed or when either step fails.
     */
    public void gatherConsent(final Activity activity, final OnConsentGatheredListener listener) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(activity, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        listener.onConsentGathered(toConsentError(formError));
                                    }
                                });
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        listener.onConsentGathered(toConsentError(formError));
                    }
                });
    }

    private static ConsentError toConsentError(FormError formError) {
        if (formError == null) {
            return null;
        }
        return new ConsentError(formError.getErrorCode(), formError.getMessage());
    }
}
