/*
 * Turns an options object into the platform's account-chooser intent; the only option is the list
 * of allowed account types, set through the nested builder.
 */
package accountpicker;

import android.accounts.AccountManager;
import android.content.Intent;

import java.util.List;

/**
 * Builds the system account chooser intent. The chosen account name comes back in the result
 * extra AccountManager.KEY_ACCOUNT_NAME ("authAccount").
 */
public class AccountChooser {

    public static Intent newChooseAccountIntent(Options options) {
        // A list never set in the builder reaches the platform call as null, not as an empty
        // array.
        String[] types = options.allowableAccountTypes == null ? null
                : options.allowableAccountTypes.toArray(new String[0]);
        return AccountManager.newChooseAccountIntent(null, null, types, null, null, null, null);
    }

    public static class Options {
        private List<String> allowableAccountTypes;

        public static class Builder {
            /**
             * Setters write into this one instance, so calls made after build also change the
             * Options already returned.
             */
            private final Options options = new Options();

            public Builder setAllowableAccountTypes(List<String> types) {
                options.allowableAccountTypes = types;
                return this;
            }

            public Options build() {
                return options;
            }
        }
    }
}
