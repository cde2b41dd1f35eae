/*
 * Builds the Intents used to open the app's screens, overriding the base page controller so that
 * each target resolves to an activity in this package. Every explicit Intent is created against
 * the application instance rather than an activity, and callers pass it to startActivity.
 * Registration follows the app configuration: when web registration is on, the Intent views the
 * configured URL instead of opening the native registration activity. Screens that need the issues
 * response receive it as the "get_issues_result" extra.
 */
package com.evsanor.pressreader.android.se;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.fragment.app.Fragment;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.se.view.DrawerLayoutEx;
import com.evsanor.pressreader.android.se.view.RegistrationFragment;

public class PageController extends com.evsanor.pressreader.android.PageController {

	@Override
	public Intent getAuthorization(boolean toLocalStore, GetIssuesResponse response) {
		// The toLocalStore flag and the issues response are passed on as extras for the
		// authorization screen to read.
		return new Intent(GApp.sInstance, Authorization.class)
			.putExtra("toLocalStore", toLocalStore)
			.putExtra("get_issues_result", response);
	}

	@Override
	public Intent getAccounts() {
		return new Intent(GApp.sInstance, Accounts.class);
	}
	
	/**
	 * Opens the same accounts activity as getAccounts, but these two extras ask it to open in
	 * update mode with the given updateMode value.
	 */
	public Intent getUpdateAccount(int updateMode) {
		return new Intent(GApp.sInstance, Accounts.class)
			.putExtra("extra_open_update_mode", true)
			.putExtra("update_mode", updateMode);
	}

	@Override
	public Intent getLocalStore() {
		// CLEAR_TOP reuses a local store activity already in the task and finishes the screens
		// above it, instead of stacking a new copy.
		return new Intent(GApp.sInstance, LocalStore.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("skip_hub_page", false);
	}

	@Override
	public Intent getMyLibrary() {
		// NEW_TASK lets this Intent start from a non-activity context such as the application;
		// CLEAR_TOP brings back an existing library screen.
		return new Intent(GApp.sInstance, MyLibrary.class)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Override
	public Intent getMyLibrary(NewspaperFilter.Mode mode) {
		return new Intent(GApp.sInstance, MyLibrary.class)
		.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
		.putExtra("mode", mode);
	}

	@Override
	public Intent getSettings() {
		return new Intent(GApp.sInstance, Settings.class);
	}
	
	@Override
	public Intent getNewOrder() {
		return new Intent(GApp.sInstance, NewOrder.class);
	}
	
	@Override
	public Intent getRegistration() {
		AppConfigurationSE appConfiguration = (AppConfigurationSE)GApp.sInstance.getAppConfiguration();
		// With web registration this is an ACTION_VIEW Intent on the configured URL, which the
		// system hands to a browser; otherwise the native registration activity opens.
		return appConfiguration.isWebRegistration() ? new Intent(Intent.ACTION_VIEW, Uri.parse(appConfiguration.getRegistrationUrl()))
					: new Intent(GApp.sInstance, RegistrationActivity.class);
	}
	
	@Override
	public Intent getIntermediateRegistration(GetIssuesResponse response) {
		// Always opens the native activity, even when web registration is configured, and sets it
		// to return to payment.
		return new Intent(com.evsanor.pressreader.android.GApp.sInstance, RegistrationActivity.class)
			.putExtra("return_to_payment", true)
			.putExtra("get_issues_result", response);
	}
	
	@Override
	public Intent getRegistration(GetIssuesResponse response) {
		AppConfigurationSE appConfiguration = (AppConfigurationSE)GApp.sInstance.getAppConfiguration();
		// Only the native branch carries the issues response; the web Intent has no extras.
		return appConfiguration.isWebRegistration() ? new Intent(Intent.ACTION_VIEW, Uri.parse(appConfiguration.getRegistrationUrl()))
					: new Intent(com.evsanor.pressreader.android.GApp.sInstance, RegistrationActivity.class)
				.putExtra("get_issues_result", response);
	}
	
	@Override
	public Intent getRadio(String aTitle, String aCid, String aDate, String aServiceName, boolean aPageViewMode) {
		return new Intent(GApp.sInstance, Radio.class)
			.putExtra("issue_title", aTitle)
			.putExtra("issue_cid", aCid)
			.putExtra("issue_date", aDate)
			.putExtra("issue_service_name", aServiceName)
			.putExtra("issue_back_pageview", aPageViewMode);
	}
	
	@Override
	public Intent getArticleView(String articleId) {
		return new Intent(GApp.sInstance, ArticleView.class)
				.putExtra("com.evsanor.pressreader.android.ArticleId", articleId);
	}
	
	@Override
	public Intent getNewspaperView() {
		return new Intent(GApp.sInstance, NewspaperView.class);
	}
	
	@Override
	protected Fragment createUpdateAccountFragment() {
		return new RegistrationFragment();
	}

    @Override
    public DrawerLayoutEx getDrawerLayout(Context context, AttributeSet attrs){
        return DrawerLayoutEx.initWithSystemState(context, attrs);
    }
}
