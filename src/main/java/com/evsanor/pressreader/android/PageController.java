/*
 * Builds the Intents, and one Fragment, that the app uses to open its screens. Each method creates
 * an Intent aimed at one activity class, uses the application instance GApp.sInstance as its
 * Context, and attaches extras whose keys are the constants in the nested Params classes, so the
 * receiving screen must read back the same key strings. Short overloads delegate to fuller ones
 * and pass false or null for what they omit. Nothing is started here; the caller decides how to
 * launch the result. getProfileIntent picks its destination from the primary service's state and
 * the app configuration.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.DrawerLayoutEx;
import com.evsanor.pressreader.android.view.RegistrationFragment;

import java.util.ArrayList;

/**
 * Every method reads GApp.sInstance, either as the Intent's Context or to load strings, so it must
 * be set before any call. Methods that are not final can be overridden by a subclass to point at
 * other screens; the final overloads route through them and pick up such overrides.
 */
public class PageController {

    /**
     * The nested classes only hold extra keys. Keys need to be unique only within one Intent: for
     * example, several classes reuse "mode", and LocalStoreParams and RadioParams share
     * "issue_cid".
     */
    public static class MainParams {
		public final static String EXTRA_NEXT_ACTIVITY_CLASS_NAME = "next_activity_class_name";
	}

	/**
	 * The getNewOrder overloads write the cid, service name, title and favorite flag under these
	 * keys.
	 */
	public static class NewOrderParams {
		public final static String EXTRA_CID = "new_order_cid";
		public final static String EXTRA_SERVICE_NAME = "service_name";
		public final static String EXTRA_DATE = "new_order_date";
		public final static String EXTRA_TITLE = "title";
		public final static String EXTRA_FAVORITES = "favorites";
		public final static String EXTRA_CALENDAR_ENABLED = "calendar_enabled";
		public final static String EXTRA_FORCE_DOWNLOAD = "forceDownload";
	}
	
	/**
	 * getRadio fills the title, cid, date, service and back-pageview keys.
	 */
	public static class RadioParams {
		public final static String EXTRA_ISSUE_CID = "issue_cid";
		public final static String EXTRA_ISSUE_DATE = "issue_date";
		public final static String EXTRA_ISSUE_TITLE = "issue_title";
		public final static String EXTRA_ISSUE_SERVICE = "issue_service_name";
		public final static String EXTRA_ISSUE_PAGE = "issue_page";
		public final static String EXTRA_ISSUE_BACK_PAGEVIEW = "issue_back_pageview";	
		public final static String EXTRA_ISSUE_ARTICLE = "issue_article_id";
	}

	public static class LocalStoreParams {
		public final static String EXTRA_CATEGORY = "category";
		public final static String EXTRA_SEARCH_TEXT = "search_text";
		public final static String EXTRA_FILTER = "filter";
		public final static String EXTRA_FILTER_SEQUENCE = "sequence";
		public final static String EXTRA_RESTORE_STATE = "restore_state";
		public final static String EXTRA_HIDE_SEARCH = "hide_search";
		public final static String EXTRA_REGION = "region";
		public final static String EXTRA_COUNTRY = "countrycode";
		public final static String EXTRA_LANGUAGE_ISO_CODE = "language_iso_code";
		public final static String EXTRA_PUBLICATION_TYPE = "publication_type";
		public final static String EXTRA_ISSUE_CID = "issue_cid";
		public final static String EXTRA_SKIP_HUB_PAGE = "skip_hub_page";
	}

	/**
	 * PREVIOUS_ACTIVITY_MARKER is marked deprecated, yet getNewspaperView(String) still writes it,
	 * so readers of that key keep working.
	 */
	public static class NewspaperViewParams
	{
		@Deprecated
		public final static String PREVIOUS_ACTIVITY_MARKER = "previous_activity_string";		
		public final static String MY_LIBRARY = "my_library_text";
	}
	
	/**
	 * EXTRA_MODE carries one of the three int constants below; getUpdateAccountFragment stores it
	 * in the fragment's arguments.
	 */
	public static class RegistrationParams {
		public final static String EXTRA_AUTHORIZED_ON_OTHER_HOST = "authorized_on_other_host";
		public final static String EXTRA_PREFERRED_SERVICE = "preferred_service";
		public final static String EXTRA_RETURN_TO_PAYMENT = "return_to_payment";
		public final static String EXTRA_GET_ISSUES_RESULT = "get_issues_result";
		public final static String EXTRA_APPLY_DISCOUNT_PROMOCODE = "apply_discount_promocode";
		public final static String EXTRA_USER_AUTHORIZED = "user_authorized";
		public final static String EXTRA_UPDATE_MODE = "update_mode";
		public final static String EXTRA_SUBSCRIPTION_PLAN_ID = "subscription_plan_id";
		public final static String EXTRA_MODE = "mode";
		
		/**
		 * getUpdateAccountFragment(String) falls back to MODE_ALL (0).
		 */
		public final static int EXTRA_ARG_MODE_ALL = 0;
		public final static int EXTRA_ARG_MODE_BILLING = 1;
		public final static int EXTRA_ARG_MODE_SUBSCRIPTION = 2;
		public final static String EXTRA_SKIP_TO_BILLING_INFO = "skip_to_billing_info";
	}

	public static class NewsfeedParams {
		public final static String EXTRA_SPLASH = "splash";
		public final static String EXTRA_MODE = "mode";
		public final static String EXTRA_PROFILE_ID = "profileId";
	}

	public static class AuthorizationParams {
		public final static String EXTRA_USERNAME = "username";
		public final static String EXTRA_PASSWORD = "password";
		public final static String EXTRA_SERVER_URL = "SERVER_URL";
	}

	public static class AccountsParams {
		public final static String EXTRA_OPEN_UPDATE_MODE = "extra_open_update_mode";
	}

	public static class SubscriptionListParams {
		public final static String EXTRA_SELECTED_SUBSCRIPTION = "selected_subscription";
		public final static String EXTRA_BILLING_INFO = "subscription_list";
	}

	/**
	 * Both getPaymentConfirmation overloads use these keys, and getBillingInfo reuses
	 * EXTRA_BILLING_INFO ("billing_info"). That string differs from
	 * SubscriptionListParams.EXTRA_BILLING_INFO ("subscription_list").
	 */
	public static class PaymentConfirmationParams {
		public final static String EXTRA_SELECTED_ISSUE = "selected_cid";
		public final static String EXTRA_SELECTED_ISSUE_TITLE = "selected_title";
		public final static String EXTRA_SELECTED_SUBSCRIPTION = "selected_subscription";
		public final static String EXTRA_SELECTED_ISSUE_DATE = "selected_date";
		public final static String EXTRA_SELECTED_ISSUE_PRICE = "selected_price";
		public final static String EXTRA_SERVICE = "extra_service";
		public final static String EXTRA_BILLING_INFO = "billing_info";
	}
	
	public static class MyLibraryParams {
		public final static String EXTRA_OPEN_ISSUE = "issue_id";
		public final static String EXTRA_MODE = "mode";
	}

	/**
	 * These keys belong to no single Params class; getAuthorization writes PARAM_TO_LOCAL_STORE.
	 */
	public static final String PARAM_RELOAD_CATALOG = "reloadCatalog";
	public static final String PARAM_TO_LOCAL_STORE = "toLocalStore";

	/**
	 * The key is a literal rather than a constant, so ArticleView must use the exact same string.
	 */
	public Intent getArticleView(String id) {
		return new Intent(GApp.sInstance, ArticleView.class)
		.putExtra("com.evsanor.pressreader.android.ArticleId", id);
	}
	
	/**
	 * With CLEAR_TOP, if LocalStore is already in the back stack, the activities above it are
	 * finished and that instance is reused instead of a second copy being stacked.
	 */
	public Intent getLocalStore() {
		return new Intent(GApp.sInstance, LocalStore.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	public Intent getSettings() {
		return new Intent(GApp.sInstance, Settings.class);
	}
	
	public Intent getMain() {
		return new Intent(GApp.sInstance, Main.class);
	}
	
	public Intent getAccounts() {
		return new Intent(GApp.sInstance, Accounts.class);
	}
	
	/**
	 * WebViewer takes three input styles: resource ids here, raw content in getContentWebViewer,
	 * and a URL in getWebViewer(String). Each style has its own literal key.
	 */
	public Intent getWebViewer(int resourceId, int titleId) {
		return new Intent(GApp.sInstance, WebViewer.class)
			.putExtra("WEB_RESOURCE_ID", resourceId)
			.putExtra("WEB_TITLE_ID", titleId);
	}

	public Intent getAuthorization(boolean toLocalStore) {
		return getAuthorization(toLocalStore, null);
	}

	/**
	 * Fullest overload. Both extras are always written, so the three shorter overloads reach the
	 * receiver as toLocalStore=false and/or a null result.
	 */
	public Intent getAuthorization(boolean toLocalStore, GetIssuesResponse getIssuesResult) {
		return new Intent(GApp.sInstance, Authorization.class)
		.putExtra(PARAM_TO_LOCAL_STORE, toLocalStore)
		.putExtra(RegistrationParams.EXTRA_GET_ISSUES_RESULT, getIssuesResult);
	}

	public final Intent getAuthorization(GetIssuesResponse getIssuesResult) {
		return getAuthorization(false, getIssuesResult);	
	}

	public final Intent getAuthorization() {
		return getAuthorization(false, null);	
	}
	
	public Intent getMyLibrary() {
		// NEW_TASK lets this Intent be started from a non-activity Context such as the
		// application. CLEAR_TOP reuses an existing MyLibrary instead of stacking another one.
		return new Intent(GApp.sInstance, MyLibrary.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	}
	
	public Intent getMyLibrary(NewspaperFilter.Mode mode) {
		Intent result = getMyLibrary();
		return result;
	}
	
	public Intent getNewOrder() {
		return new Intent(GApp.sInstance, NewOrder.class);
	}
	
	public final Intent getNewOrder(String cid) {
		return getNewOrder()
		    .putExtra(NewOrderParams.EXTRA_CID, cid);
	}
	
	/**
	 * Copies the cid, title and favorite flag out of newspaper at build time, so later changes to
	 * that object do not reach the Intent; newspaper must not be null.
	 */
	public final Intent getNewOrder(Newspaper newspaper, String serviceName) {
		return getNewOrder()
				.putExtra(NewOrderParams.EXTRA_CID, newspaper.getCid())
				.putExtra(NewOrderParams.EXTRA_SERVICE_NAME, serviceName)
				.putExtra(NewOrderParams.EXTRA_TITLE, newspaper.getTitle())
				.putExtra(NewOrderParams.EXTRA_FAVORITES, newspaper.isFavorite());
	}
	
	public Intent getNewspaperView() {
		return new Intent(GApp.sInstance, NewspaperView.class);
	}
	
	public final Intent getNewspaperView(String previousActivityMarker) {
		return getNewspaperView()
		    .putExtra(NewspaperViewParams.PREVIOUS_ACTIVITY_MARKER, previousActivityMarker);
	}
	
	/**
	 * backPageView goes under EXTRA_ISSUE_BACK_PAGEVIEW; the page and article keys in RadioParams
	 * are not set here.
	 */
	public Intent getRadio(String issueTitle, String issueCid,
			String issueDate, String issueServiceName, boolean backPageView) {
		return new Intent(GApp.sInstance, Radio.class)
				.putExtra(RadioParams.EXTRA_ISSUE_TITLE, issueTitle)
				.putExtra(RadioParams.EXTRA_ISSUE_CID, issueCid)
				.putExtra(RadioParams.EXTRA_ISSUE_DATE, issueDate)
				.putExtra(RadioParams.EXTRA_ISSUE_SERVICE, issueServiceName)
				.putExtra(RadioParams.EXTRA_ISSUE_BACK_PAGEVIEW, backPageView);
	}

	public Intent getRegistration() {
		return new Intent(GApp.sInstance, CreateAccount.class);
	}

	/**
	 * Same target as both getRegistration overloads. Only this one sets EXTRA_RETURN_TO_PAYMENT to
	 * true, which the screen can use to tell this flow apart.
	 */
	public Intent getIntermediateRegistration(GetIssuesResponse getIssuesResult) {
		return new Intent(GApp.sInstance, CreateAccount.class)
		.putExtra(RegistrationParams.EXTRA_RETURN_TO_PAYMENT, true)
		.putExtra(RegistrationParams.EXTRA_GET_ISSUES_RESULT, getIssuesResult);
	}

	public Intent getRegistration(GetIssuesResponse getIssuesResult) {
		return new Intent(GApp.sInstance, CreateAccount.class)
		.putExtra(RegistrationParams.EXTRA_GET_ISSUES_RESULT, getIssuesResult);
	}

	public Intent getPaymentOptions(GetIssuesResponse getIssuesResult) {
		return new Intent(GApp.sInstance, PaymentOptions.class)
		.putExtra(RegistrationParams.EXTRA_GET_ISSUES_RESULT, getIssuesResult);
	}

	public Intent getSubscriptionPlans() {
		return new Intent(GApp.sInstance, SubscriptionPlans.class);
	}

	/**
	 * putParcelableArrayListExtra requires the list elements to be Parcelable, so SubscriptionPlan
	 * must implement it; selectedId goes in alongside as a plain string.
	 */
	public Intent getSubscriptionPlans(ArrayList<SubscriptionPlan> subscriptions, String selectedId) {
		return new Intent(GApp.sInstance, SubscriptionPlans.class)
				.putExtra(SubscriptionListParams.EXTRA_SELECTED_SUBSCRIPTION, selectedId)
				.putParcelableArrayListExtra(SubscriptionListParams.EXTRA_BILLING_INFO, subscriptions);
	}

	public Intent getBillingInfo() {
		return new Intent(GApp.sInstance, BillingInfo.class);
	}

	public Intent getBillingInfo(RegistrationViewAnalyser.BillingInfoUiData billingInfo) {
		return new Intent(GApp.sInstance, BillingInfo.class)
				.putExtra(PaymentConfirmationParams.EXTRA_BILLING_INFO, billingInfo);
	}

	public Intent getContentWebViewer(String content) {
		return new Intent(GApp.sInstance, WebViewer.class)
			.putExtra("WEB_CONTENT", content);
	}

	public Intent getWebViewer(String url) {
		return new Intent(GApp.sInstance, WebViewer.class)
			.putExtra("WEB_URL", url);
	}
	
	/**
	 * The enum is stored by name; for example, Mode.Profile becomes "Profile", and the receiver
	 * must convert it back with the same enum type. addFlags keeps any flags already present
	 * rather than replacing them as setFlags would.
	 */
	public Intent getNewsfeed(ArticleHtmlController.Mode mode) {
		return new Intent(GApp.sInstance, Newsfeed.class)
			.putExtra(NewsfeedParams.EXTRA_MODE, mode.name())
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * ResourceUrl builds the help-center URL for the cid, and the page then opens through the
	 * plain URL form of getWebViewer.
	 */
	public Intent getHelpCenter(String cid) {
		return getWebViewer(ResourceUrl.HELP_CENTER.getHelpCenterUrl(cid));
	}

	/**
	 * This overload is for a subscription plan, and the next one is for a single issue. Both
	 * target PaymentConfirmation, which can tell them apart by which extras are present.
	 */
	public Intent getPaymentConfirmation(SubscriptionPlan subscription, RegistrationViewAnalyser.BillingInfoUiData billingInfo, Service service) {
		return new Intent(GApp.sInstance, PaymentConfirmation.class)
				.putExtra(PaymentConfirmationParams.EXTRA_SELECTED_SUBSCRIPTION, subscription)
				.putExtra(PaymentConfirmationParams.EXTRA_SERVICE, service)
				.putExtra(PaymentConfirmationParams.EXTRA_BILLING_INFO, billingInfo);
	}

	public Intent getPaymentConfirmation(String issueCid, String issueTitle, String issueDate, String issuePrice, Service service, RegistrationViewAnalyser.BillingInfoUiData billingInfo) {
		return new Intent(GApp.sInstance, PaymentConfirmation.class)
				.putExtra(PaymentConfirmationParams.EXTRA_SELECTED_ISSUE, issueCid)
				.putExtra(PaymentConfirmationParams.EXTRA_SELECTED_ISSUE_TITLE, issueTitle)
				.putExtra(PaymentConfirmationParams.EXTRA_SELECTED_ISSUE_DATE, issueDate)
				.putExtra(PaymentConfirmationParams.EXTRA_SELECTED_ISSUE_PRICE, issuePrice)
				.putExtra(PaymentConfirmationParams.EXTRA_SERVICE, service)
				.putExtra(PaymentConfirmationParams.EXTRA_BILLING_INFO, billingInfo);
	}

	/**
	 * Returns null when R.string.url_about is empty, so callers must check before starting it.
	 */
	public Intent getAboutUs() {
		String url = GApp.sInstance.getString(R.string.url_about);
		return TextUtils.isEmpty(url) ? null : getWebViewer(url);
	}

	/**
	 * Same null-on-empty rule as getAboutUs, using url_blog.
	 */
	public Intent getBlog() {
		String url = GApp.sInstance.getString(com.evsanor.pressreader.android.R.string.url_blog);
		return TextUtils.isEmpty(url) ? null : getWebViewer(url);
	}

	public Fragment getUpdateAccountFragment(String subscriptionPlanId) {
		return getUpdateAccountFragment(RegistrationParams.EXTRA_ARG_MODE_ALL, subscriptionPlanId);
	}
	
	/**
	 * EXTRA_UPDATE_MODE is always true here, which marks the registration fragment as updating an
	 * existing account. mode should be one of the RegistrationParams EXTRA_ARG_MODE values (0, 1
	 * or 2).
	 */
	public Fragment getUpdateAccountFragment(int mode, String subscriptionPlanId) {
		Fragment fragment = createUpdateAccountFragment();
		
		Bundle arguments = new Bundle();
		arguments.putBoolean(RegistrationParams.EXTRA_UPDATE_MODE, true);
		arguments.putString(RegistrationParams.EXTRA_SUBSCRIPTION_PLAN_ID, subscriptionPlanId);
		arguments.putInt(RegistrationParams.EXTRA_MODE, mode);
		
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Factory hook: a subclass can return another Fragment, and getUpdateAccountFragment will
	 * still attach the same arguments to it.
	 */
	protected Fragment createUpdateAccountFragment() {
		return new RegistrationFragment();
	}

	public Intent getHotSpotMap() {
		return new Intent(GApp.sInstance, HotSpotMapActivity.class);
	}

	public Intent getOpinionTrendsMap() {
		return new Intent(GApp.sInstance, OpinionTrendsActivity.class);
	}

	/**
	 * Traced cases: a registered primary service with SmartFlow on gives the Newsfeed in Profile
	 * mode; a registered service with SmartFlow off gives Accounts; no service or an unregistered
	 * one gives Authorization with no extras set.
	 */
	public final Intent getProfileIntent() {
		Service primaryService = ServiceManager.getPrimaryService();
		// A null primary service is handled the same way as one whose user is not registered.
		boolean hasPrimaryService = (primaryService != null && primaryService.isRegisteredUser());

		if (hasPrimaryService) {
			if (GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()) {
				return getNewsfeed(ArticleHtmlController.Mode.Profile);
			}
			return getAccounts();
		} else {
			return getAuthorization();
		}
	}

	/**
	 * Delegates to DrawerLayoutEx.initWithSystemState; because the method is not final, a subclass
	 * can supply a different drawer.
	 */
	public DrawerLayoutEx getDrawerLayout(Context context, AttributeSet attrs) {
		return DrawerLayoutEx.initWithSystemState(context, attrs);
	}


}
