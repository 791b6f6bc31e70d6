package consent;

import android.content.Context;

import com.velradex.dont.touch.my.phone.application.LockApplication;

import network.NetworkChecker;

/**
 * Whether ads may be shown now: ads enabled, consent allows ad requests and the network is up.
 */
public class AdConsentChecker {

    public static boolean canShowAds(Context context) {
        try {
            LockApplication app = LockApplication.getInstance();
            return app.getAdConfig().isEnabled()
                    && app.getConsentManager().canRequestAds()
                    && NetworkChecker.isConnected(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
