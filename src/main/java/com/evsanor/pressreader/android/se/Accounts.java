/*
 * Specializes the shared accounts screen for this edition. It plugs in its own menu and details
 * fragments, skips the menu when a single registered service makes it redundant, and closes the
 * activity after deauthorization or when Back is pressed in update-info mode. The menu fragment
 * allows adding an account only while the primary service lacks a registered user, and it puts the
 * configured app name into the default account name. The details fragment swaps the title and
 * description slots of its list items. It sends subscription updates to a configured web page when
 * one exists.
 */
package com.evsanor.pressreader.android.se;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.se.model.Extensions;
import com.evsanor.pressreader.android.view.CommonListItem;

import java.util.List;

/**
 * Hosts {@link AccountsMenuFragment} and {@link AccountDetailsFragment}
 */
public class Accounts extends com.evsanor.pressreader.android.Accounts {
    @Override
    protected AccountsMenuFragment createAccountsMenuFragment() {
        return new AccountsMenuFragment();
    }

    @Override
    protected AccountDetailsFragment createAccountDetailsFragment(Service service) {
        return AccountDetailsFragment.createInstance(service);
    }

    @Override
    protected void initView() {
        List<Service> services = ServiceManager.getServices();

        // If there is only one service, and it is registered user, then show details instead of menu
        if (isSinglePane() && services.size() == 1 && services.get(0).isRegisteredUser()) {
            onSelected(services.get(0));
        } else {
            super.initView();
        }
    }

    @Override
    protected void onPostDeauthorized() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // In update-info mode, Back closes the whole activity rather than stepping back through
        // the base class's navigation.
        if (mUpdateInfoMode) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public static class AccountsMenuFragment extends com.evsanor.pressreader.android.Accounts.AccountsMenuFragment {
        @Override
        protected boolean isAddAccountEnabled() {
            Service primary = ServiceManager.getPrimaryService();
            // Having no primary service at all also enables adding an account.
            return primary == null || !primary.isRegisteredUser();
        }

        @Override
        protected String getDefaultAccountName() {
            String translation = getString(R.string.pressreader_account);
            // A translation such as "PressReader account" becomes "<app name> account"; text
            // without that word passes through unchanged.
            return translation.replace("PressReader", GApp.sInstance.getAppConfiguration().getAppName());
        }
    }

    public static class AccountDetailsFragment extends com.evsanor.pressreader.android.Accounts.AccountDetailsFragment {
        @Override
        protected CheckedCommonListItem createCommonListItem(String title, String description) {
            // The arguments are passed in reverse, so the caller's description fills the base
            // item's title slot and the title fills its description slot.
            return super.createCommonListItem(description, title);
        }

        @Override
        protected CheckedCommonListItem createCommonListItem(String title, String description, boolean isChecked,
                                                             CommonListItem.ItemOnClickListener listener) {
            return new CheckedCommonListItem(description, title, isChecked, listener);
        }

        public static AccountDetailsFragment createInstance(Service service) {
            AccountDetailsFragment result = new AccountDetailsFragment();
            Bundle args = new Bundle();
            // Only the service id goes into the fragment arguments, under the key "service_id",
            // not the Service object itself.
            args.putLong("service_id", service.getId());
            result.setArguments(args);
            return result;
        }

        @Override
        protected void openUpdateAccountMode(String url) {
            AppConfigurationSE appConfigurationSE = (AppConfigurationSE) GApp.sInstance.getAppConfiguration();
            String urlForUpdate = appConfigurationSE.getUpdateSubscriptionWebUrl();
            // A non-empty configured URL wins and opens through ACTION_VIEW, ignoring the url
            // argument; otherwise the base behaviour receives that url.
            if (!Extensions.isNullOrEmpty(urlForUpdate)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlForUpdate)));
            } else {
                super.openUpdateAccountMode(url);
            }
        }

        @Override
        protected boolean isAccountInfoAvailable() {
            AppConfigurationSE appConfigurationSE = (AppConfigurationSE) GApp.sInstance.getAppConfiguration();
            return appConfigurationSE.isEnableUpdateSubscription();
        }
    }
}
