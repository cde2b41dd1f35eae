/*
 * Extends a shared registration screen with a bundle purchase view, a subscription plan list, a
 * credit card type spinner and an account update mode. In update mode, onCreateView loads the
 * user's stored profile on a pool thread and merges it into mRegistrationFieldsMapping. It then
 * either hides the credential fields (mForceMode 0) or jumps straight to the plan page (2) or the
 * billing page (1). The process button then sends only the fields that differ from the server
 * copy. mHistory holds force modes to return to after a successful update, and page navigation
 * skips billing for free plans and loads allowed card types on demand.
 */
package com.evsanor.pressreader.android.se.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.se.AppConfigurationSE;
import com.evsanor.pressreader.android.se.GApp;
import com.evsanor.pressreader.android.se.registration.SubscriptionAdapter;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegistrationFragment extends com.evsanor.pressreader.android.view.RegistrationFragment {
	
	/**
	 * Created in createSubscriptionAdapter; selectSubscription and selectCurrentSubscriptionPlan
	 * need that call to have run first.
	 */
	private SubscriptionAdapter mSubscriptionAdapter; 
	private EditText mPromoCode;;
	private EditText mPrintSubscriberId;	
	private EditText mPrintSubscriberPhone;	
	
	/**
	 * Filled once from the server by checkCreditCards; while it is null or empty, every visit to a
	 * page with the card type field triggers another fetch.
	 */
	private List<String> mAllowedCreditCards;
	
	/**
	 * Stack of force modes to return to; the plan-page fallback on error 607 pushes 2, and a later
	 * successful update pops it back, while an empty stack means the activity finishes.
	 */
	private Deque<Integer> mHistory = new LinkedList<Integer>();
	
	private BundleView mBundleView;
	/**
	 * Bundle choice kept while the user fills in registration; finished() purchases it once the
	 * account exists and then clears both fields.
	 */
	private Bundle mSelectedBundle;
	private List<Newspaper> mSelectedNewspaper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
		// The superclass builds mRootView, mSwitcher and the field mapping; everything below
		// relies on them.
		View fragment = super.onCreateView(inflater, container, savedInstanceState);
		
		// The id is resolved by name at runtime, so layouts without a bundle list give null and no
		// listener is set.
		mBundleView = (BundleView) fragment.findViewById(getBundleViewId());
		if (mBundleView != null) {
			mBundleView.setBundleViewListener(new BundleView.BundleViewListener() {
				
				@Override
				public void onUnknownError() {
					showAlertDialog(getString(R.string.bundles_unknown_error));
				}
				
				@Override
				public void onRegistrationRequired(Bundle bundle, List<Newspaper> selectedItems) {
					// Keep the chosen bundle and papers so finished() can buy them after
					// registration succeeds, then move on to the account fields.
					mSelectedBundle = bundle;
					mSelectedNewspaper = selectedItems;
					nextPage();
				}
				
				@Override
				public void onInvalidCcInfo() {
					showAlertDialog(getString(R.string.error_request_access_result_102));
				}
				
				@Override
				public void onBundleAlreadyAppliedError() {
					showAlertDialog(getString(R.string.bundles_already_applied));
				}
				
				@Override
				public void onBundlePurchased() {
					Toast.makeText(getActivity(), R.string.bundles_purchased, Toast.LENGTH_LONG).show();
					// The confirmation dialog runs the action on both OK and cancel, so the local
					// store always opens and this activity closes.
					accountCreated(new Runnable() {
						
						@Override
						public void run() {
							startActivity(GApp.sInstance.getPageController().getLocalStore());
							getActivity().finish();
						}
					});
				}
			});
		}
		
		
		if (mIsUpdateMode) {
			initProgressDialog();
			Observable
			.create(new Observable.OnSubscribe<Void>() {

				@Override
				public void call(Subscriber<? super Void> subscriber) {
					
					// Runs on a pool thread; mServerUserInfo is kept because the process button
					// later diffs the edited fields against it.
					mServerUserInfo = PRRequests.getUserInfo(ServiceManager.getPrimaryService(), true);
					for (int i = 0; i < mServerUserInfo.size(); i++) {
						RegistrationFieldData fieldData =  mServerUserInfo.valueAt(i);
						RegistrationFieldData existedFieldData = mRegistrationFieldsMapping.get(fieldData.getId());
						
						// A server value replaces the local one only when it is non-empty, so
						// blank server entries leave local defaults intact.
						if (existedFieldData != null) {
							if (!Extensions.isNullOrEmpty(fieldData.getXmlEntryValue())) {
								existedFieldData.setXmlEntryValue(fieldData.getXmlEntryValue());
							}
						}
						
						// A dependsOn id of -1 means no link; otherwise the server value is copied
						// into the linked field when that field has isNotEmpty set and still has
						// no value.
						int dependentFieldId = fieldData.getDependsOnId();
						if (dependentFieldId != -1) {
							RegistrationFieldData billingInfo = mRegistrationFieldsMapping.get(dependentFieldId);
							if (billingInfo.isNotEmpty() && Extensions.isNullOrEmpty(billingInfo.getXmlEntryValue())) {
								billingInfo.setXmlEntryValue(fieldData.getXmlEntryValue());
								System.out.println(":::::::::  " + billingInfo.getXmlEntryName() + "   <<<<  " + billingInfo.getXmlEntryValue());
							}
						}
						
					}

					
					subscriber.onCompleted();
				}
				
			})
			.subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Observer<Void>() {
				@Override
				public void onCompleted() {
					
					// Mode 0 is a plain profile edit: email, both password rows and the agreement
					// text are hidden. Modes 1 and 2 jump to the billing or plan page instead.
					if (mForceMode == 0) {

						View userEmail = (View) mRootView.findViewById(R.id.user_email); 
						View userEmailLabel = (View) mRootView.findViewById(R.id.user_email_label); 
						
						View userPassword = (View) mRootView.findViewById(R.id.user_pwd); 
						View userPasswordLabel = (View) mRootView.findViewById(R.id.user_pwd_label); 
						
						View userPasswordConfirm = (View) mRootView.findViewById(R.id.user_confrim_pwd); 
						View userPasswordConfirmLabel = (View) mRootView.findViewById(R.id.user_confrim_pwd_label);
						
						View userAgree = (View) mRootView.findViewById(R.id.user_agree_text);
						
						// hide email
						
						if (userEmail != null)
							userEmail.setVisibility(View.GONE);
						
						if (userEmailLabel != null)
							userEmailLabel.setVisibility(View.GONE);
						
						if (userPassword != null)
							userPassword.setVisibility(View.GONE);
						
						if (userPasswordLabel != null)
							userPasswordLabel.setVisibility(View.GONE);
						
						
						if (userPasswordConfirm != null)
							userPasswordConfirm.setVisibility(View.GONE);
						
						if (userPasswordConfirmLabel != null)
							userPasswordConfirmLabel.setVisibility(View.GONE);						
						
						if (userAgree != null)
							userAgree.setVisibility(View.GONE);						
						
					} else {
						selectForcePage();
						
						if (isSubscriptionPlansRequired())
							checkSubscriptions();
					}
					
					// Runs after the merge so the views on the current page show the server
					// values.
					initCurrentFields();
					dismissProgressDialog();
					
				}
				
				@Override
				public void onError(Throwable e) {
					// Any failure in the load ends here: the progress dialog is closed and a
					// network error is shown.
					dismissProgressDialog();
					showAlertDialog(getString(R.string.error_network_error));
				}
				
				@Override
				public void onNext(Void arg0) {}
				
			});
		}
		
		mRootView
		.findViewById(R.id.registration_process_button)
		.setOnClickListener(
			new View.OnClickListener() {
	            public void onClick(View v) {
	            	if (mIsUpdateMode) {
	            		// Update mode validates the page, then builds a request containing only
	            		// the changed fields.
	            		boolean validationResult = mAnalyser.validate(getActivity(), mRootView, mSwitcher, mRegistrationFieldsMapping);
	            		
	            		if (validationResult) {
	            			// force mode
	            			
	            			preserveCurrentFielsd();
	            			
	            			final List<Pair<String, String>> data = new ArrayList<Pair<String,String>>();
	            			
	            			boolean hasBillingInfo = false;
	            			boolean hasUserInfo = false;
	            			
	            			for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
	            				RegistrationFieldData currentFieldData = mRegistrationFieldsMapping.valueAt(i);
	            				// Fields that have no server counterpart are never sent.
	            				RegistrationFieldData serverFieldData = mServerUserInfo.get(currentFieldData.getId());
	            				
	            				if (serverFieldData == null)
	            					continue;
	            				
	            				if (!currentFieldData.getXmlEntryValue().equals(serverFieldData.getXmlEntryValue())) {
	            					int fieldId = currentFieldData.getId();
	            					
	            					// Country values are compared by extracted ISO code, so two
	            					// different strings for the same country do not count as a
	            					// change.
	            					if ((fieldId == R.id.payment_credit_card_country || fieldId == R.id.user_credit_card_country) && 
	            							isTheSameCountries(currentFieldData.getXmlEntryValue(), serverFieldData.getXmlEntryValue())) {
	            						continue;
	            					}		            					
	            					
	            					// The first changed billing field adds the whole billing group
	            					// from getBillingFields. Every other changed field, including
	            					// later billing ones, is added as a single pair and sets
	            					// hasUserInfo.
	            					if (currentFieldData.isIsBillingInfoField() && !hasBillingInfo) {
	            						data.addAll(RegistrationFieldData.getBillingFields(mRegistrationFieldsMapping));
	            						hasBillingInfo = true;
	            					} else {
	            						data.add(new Pair<String, String>(currentFieldData.getXmlEntryName(), currentFieldData.getXmlEntryValue()));
	            						hasUserInfo = true;
	            					}
	            				} 

		            		}
	            			
	            			if (isSubscriptionPlanChanged()) {
	            				// The plan id goes along only when the user picked a plan other
	            				// than the current one.
	            				data.add(new Pair<String, String>("product-id", mPlan.getId()));
	            				System.out.println("mCurrentSubscriptionPlan ::::: >>>> " + mCurrentSubscriptionPlan);
	            				System.out.println("product-id ::::: >>>> " + mPlan.getId());
	            			}
	            			
	            			// Final copies, so the anonymous task can read the flags after the
	            			// loop.
	            			final boolean isBillingInfoChanged = hasBillingInfo;
	            			final boolean isPersonalInfoChanged = hasUserInfo;
	            			
	            			new AsyncTask<Void, Void, PRRequests.UpdateAccountStatus>() {
	            				
	            				@Override
	            				protected void onPreExecute() {
	            					initProgressDialog();
	            				}

		            			@Override
		            			protected PRRequests.UpdateAccountStatus doInBackground(Void... params) {
		            				return PRRequests.updateAccount(data);	            				
		            			}
	            				

	            				@Override
	            				protected void onPostExecute(PRRequests.UpdateAccountStatus result) {
	            					String status = null;
	            					List<Pair<Integer, String>> errorCodes = result.errorCodes;
	            					
	            					// Read here for the 606 rule below; this assumes the mapping
	            					// holds the card number field.
	            					String ccNumber = mRegistrationFieldsMapping.get(R.id.payment_credit_card_number).getXmlEntryValue();
	            					if (errorCodes.size() > 0 ) {
	            						for (Pair<Integer, String> code : errorCodes) {
	            							// Codes 606 to 608 are reported only when relevant.
	            							// 606 counts when billing changed and a card number is
	            							// present, 607 when the plan changed, and 608 when no
	            							// personal field changed; any other code is always
	            							// reported. Each match overwrites status, so the last
	            							// one wins.
	            							if (code.first >= 606 && code.first <= 608) {
	            								// exclude 606 if new BI is empty
	            								if ((code.first == 606 && isBillingInfoChanged && 
	            										!Extensions.isNullOrEmpty(ccNumber)) || 	            											
	            										(code.first == 607 && isSubscriptionPlanChanged()) || 
	            										(code.first == 608 && !isPersonalInfoChanged)) {
	            								
	            					    			String msg = code.second.toLowerCase();
	            					    		
	            					    			// In plan mode, these 607 messages send the user to
	            					    			// billing instead of failing. For example, "credit
	            					    			// card required" sets mode 1 and pushes 2; after
	            					    			// billing is saved, pollLast returns 2 and the plan
	            					    			// page is shown again.
	            					    			if (mForceMode == 2 && code.first == 607 && 
				            					    		(msg.equals("cannot create paid subscription")	||
			            					    			 msg.equals("credit card required") ||
			            					    			 msg.equals("subscription not created"))) {
	            					    		    	mPlan = null;
	            					    		    	mForceMode = 1;
	            					    		    	mHistory.addLast(2);
	            					    		    	selectCurrentSubscriptionPlan();
	            					    		    	selectForcePage();
	            					    		    	dismissProgressDialog();
	            					    		    	return;
            					    		    	}
	            					    			status = code.second;
	            								}
	            							} else {
	            								status = code.second;
	            							}
	            						}
	            					} else if (result.status != null && !"ok".equals(result.status.toLowerCase())) {
	            						status = result.status;
	            					}
	            					
	            					dismissProgressDialog();
	            					if (status != null)
	            						showAlertDialog(status);
	            					else {
	            						// On success the activity closes unless a pending force
	            						// mode remains; in that case that page is reopened.
	            						if (mHistory.size() == 0) {
	            							getActivity().finish();
	            						} else {
	            							mForceMode = mHistory.pollLast();
	            							selectForcePage();
	            						}
	            					}
	            				}
	            				
		            		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});

	            		}
	            	}
	            	else
	            		tryRegister();
	            }

	            private boolean isSubscriptionPlanChanged() {
	            	// With no plan selected there is no change; otherwise the selected id is
	            	// compared with the user's current plan id.
	            	return mPlan != null && !mPlan.getId().equals(mCurrentSubscriptionPlan);
	            }
	    	});
		
		
		ListView lv = (ListView) mRootView.findViewById(getRegistrationPlanViewId());
		
		mPromoCode = (EditText) mRootView.findViewById(R.id.user_promo);
		mPrintSubscriberId = (EditText) mRootView.findViewById(R.id.print_subscriber_id);
		mPrintSubscriberPhone = (EditText) mRootView.findViewById(R.id.print_subscriber_phone);
		
		if (lv != null) {
		
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Choosing a plan swaps the input fields. A print subscription shows the
					// subscriber id and hides the promo code; otherwise the reverse.
					mPlan = (SubscriptionPlan) parent.getAdapter().getItem(position);
					
					if (mPlan != null) {
						if (mPromoCode != null)
							mPromoCode.setVisibility(mPlan.isPrintSubscription() ? View.GONE : View.VISIBLE);
						
						if (mPrintSubscriberId != null) 
							mPrintSubscriberId.setVisibility(mPlan.isPrintSubscription() ? View.VISIBLE : View.GONE);
							
						if (mPrintSubscriberPhone != null) {
							Service s = ServiceManager.getPrimaryService();
							boolean isShowPrintSubscriberPhone = s.isShowPrintSubscriberPhone();
							String phoneName = s.getPrintSubscriberPhoneName();
							
							
							// The phone field needs both the service flag and a print plan; its
							// hint is the service-provided name, or the default string when that
							// name is empty.
							mPrintSubscriberPhone.setVisibility(isShowPrintSubscriberPhone && mPlan.isPrintSubscription() ? View.VISIBLE : View.GONE);
							mPrintSubscriberPhone.setHint(Extensions.isNullOrEmpty(phoneName) ? getString(R.string.print_subscriber_phone_hint) : phoneName);
						}
							
						
						selectSubscription(position);
						// In plan mode the next button stays hidden and the process button submits
						// instead.
						if (mForceMode != 2)
							mRootView.findViewById(R.id.registration_next_button).setVisibility(View.VISIBLE);
					}
				}
				
			});
		}
		
    	return fragment;
	}

	@Override
	protected void initSubscriptionView() {
		
		ViewStub root = (ViewStub) mRootView.findViewById(R.id.subscriptions);
		
		// Bundle-enabled configurations inflate the bundle view into the stub; all others get the
		// plan list.
		final boolean isBundleView = ((AppConfigurationSE)GApp.sInstance.getAppConfiguration()).isBundlesSupport();
		
		root.setLayoutResource(isBundleView ? R.layout.registration_bundle_view : R.layout.registration_subscription_list);
		
		if (!isBundleView && GlobalConfiguration.isTablet()) {
			
			FrameLayout.LayoutParams layout = (android.widget.FrameLayout.LayoutParams) root.getLayoutParams();
			// Tablet plan lists get a 40 dp margin on each side; for example, DPI 2.0 gives 80 px.
			int margin = (int)(40.0F*GlobalConfiguration.DPI);
			layout.topMargin = margin;
			layout.leftMargin = margin;
			layout.bottomMargin = margin;
			layout.rightMargin = margin;
					
			root.setLayoutParams(layout);
		}
		root.inflate();		
	}
	
	/**
	 * Steps the switcher forward until it reaches the plan page (mode 2) or the billing page (mode
	 * 1), then fills that page. Mode 0 never matches, so the loop runs getChildCount() steps and
	 * ends. The navigation buttons are hidden either way.
	 */
	private void selectForcePage() {
		
		for (int i = 0; i < mSwitcher.getChildCount(); i++) {
			if ((isFieldOnPage(getRegistrationPlanViewId()) && mForceMode == 2) 
					|| (isBillingInfoPage() && mForceMode == 1)) {
				initCurrentFields();
				break;
			}
			mSwitcher.showNext();
		}
		
		mRootView.findViewById(R.id.registration_previous_button).setVisibility(View.INVISIBLE);
		mRootView.findViewById(R.id.registration_next_button).setVisibility(View.INVISIBLE);
	}
	
	protected void selectSubscription(int position) {
		
		// Marks the row in the adapter and redraws the list so the highlight shows.
		mSubscriptionAdapter.selectItem(position);
		mSubscriptionAdapter.notifyDataSetChanged();
	}	

	@Override
	protected SubscriptionAdapter createSubscriptionAdapter(Activity context) {
		// The adapter gets the list in the order returned by sortSubscriptions, and list positions
		// refer to that order.
		mSubscriptionAdapter = new SubscriptionAdapter(context, SubscriptionPlan.sortSubscriptions(mSubscriptionPlans));
		
		return mSubscriptionAdapter;
	}
	
	private boolean isTheSameCountries(String countryOne, String countryTwo) {
		// Both country values are reduced to ISO codes before comparison, so only the country
		// itself matters, not how it is written.
		String isoOne = RegistrationViewAnalyser.extractCountryIso(countryOne);
		String isoTwo = RegistrationViewAnalyser.extractCountryIso(countryTwo);
		
		return isoOne.equals(isoTwo);
		
	}

	@Override
	protected String getUserAgreeText() {
		// Swaps the two fixed links in the agreement text for the terms and privacy URLs from
		// resources.
		return getString(R.string.registration_agree_text)
				.replace("http://www.pressdisplay.com/pressdisplay/Content/terms_use.html", getString(R.string.terms_of_use_url))
				.replace("http://www.pressdisplay.com/pressdisplay/Content/priv_policy.html", getString(R.string.privacy_policy_url));
	}

	protected void initCreditCardsSpinner() {

		Spinner cardType = (Spinner) mRootView.findViewById(R.id.payment_credit_card_type);			
		// Backed by mAllowedCreditCards, so this must run only after checkCreditCards has loaded
		// it.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mAllowedCreditCards);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		cardType.setAdapter(adapter);	
		if (mIsUpdateMode) {
			// Try to select same item in the list
			if (mAlreadySelectedCC != null)
				for (int i = 0; i < cardType.getCount(); i++) {
					String str = cardType.getItemAtPosition(i).toString();
					if (str.startsWith(mAlreadySelectedCC)) {
						cardType.setSelection(i);
						break;
					}
				}
		}
	}


	@Override
	protected void initPage() {
		super.initPage();

		// Each page setup also fills the card country spinner, loads card types if the page needs
		// them, and marks optional fields.
		mAnalyser.initCountrySpinner(getActivity(), mRootView, R.id.payment_credit_card_country);
		checkCreditCards();
		
		checkFields();
	}

	private boolean isCreditCardTypesRequired() {
		return isFieldOnPage(R.id.payment_credit_card_type);
	}

	@Override
	protected void nextPage() {
		
		// The superclass moves forward one page. If that lands on billing for a free plan, the
		// recursive call moves forward again, once per skipped page.
		super.nextPage();		
 
		if (isSkipBillingInfo()) {
			nextPage();
		}			
		else {
			
			if (mIsUpdateMode) {
				// In update mode the bundle page is stepped over, and the buttons and fields are
				// refreshed for the page reached.
				if (mSwitcher.getCurrentView() instanceof BundleView) {
					mSwitcher.showNext();					
					synchronizeNavigationButtons();
					initCurrentFields();
				}
			}
			
			checkCreditCards();
			if (isSubscriptionPlansRequired())
				checkSubscriptions();
			
			checkFields();
		}
		
	}


	@Override
	protected void prevPage() {
		// Mirrors nextPage: it steps back over the bundle page in update mode and over a skippable
		// billing page.
		super.prevPage();
		
		if (mIsUpdateMode) {
			if (mSwitcher.getCurrentView() instanceof BundleView) {
				mSwitcher.showPrevious();
				synchronizeNavigationButtons();					
			}
		}
		
		if (isSkipBillingInfo()) {
			prevPage();
			synchronizeNavigationButtons();
		}			
		
		// Once a plan is chosen, going back keeps the next button usable.
		if (mPlan != null) {
			mRootView.findViewById(R.id.registration_next_button).setVisibility(View.VISIBLE);
		}
	}

	protected boolean isSkipBillingInfo() {
		// Billing is skipped only on the billing page, and only for a selected free plan that is
		// not pay-as-you-go.
		return isBillingInfoPage() && mPlan != null && mPlan.isFreeSubscription() && !mPlan.isPayAsYouGo();
	}

	@Override
	protected boolean doHideNavigationButtons() {		
		// The plan list and the bundle view advance through selection callbacks, so their
		// navigation buttons stay hidden.
		return isSubscriptionPlansRequired() || mSwitcher.getCurrentView() instanceof BundleView;
	}
	
	protected int getBundleViewId() {
		// Looked up by name in the app package; getIdentifier returns 0 when no such id exists.
		return getResources().getIdentifier("reg_bundle_list", "id", getActivity().getPackageName());
	}

	private void checkFields () {
		// The form fields sit in the first child of the switcher's current page.
		ViewGroup current = (ViewGroup) ((ViewGroup)mSwitcher.getCurrentView()).getChildAt(0);
			
		if (current != null) {
			final String optionalLabel = GApp.sInstance.getResources().getString(R.string.optional);
			
			for (int i = 0; i < current.getChildCount(); i++) {
				View field = current.getChildAt(i);
				RegistrationFieldData data = mRegistrationFieldsMapping.get(field.getId());
				// Labels are not in the mapping, so the input's id is found from the label's
				// resource name minus "_label"; for example, a name ending in "user_email_label"
				// becomes one ending in "user_email".
				if (data == null && field instanceof TextView) {
					// search fieldData by label name						
					
					try {
						String tag = field.getResources().getResourceName(field.getId());
						if (tag.endsWith("_label")) {
							tag = tag.substring(0, tag.indexOf("_label"));
							data = mRegistrationFieldsMapping.get(Extensions.getResourcesId("id", tag));
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
				
				
				// Fields without isNotEmpty get the optional suffix; the case-insensitive suffix
				// check keeps repeated page visits from adding it twice.
				if (data != null && !data.isNotEmpty()) 
					if (field instanceof EditText) {
						EditText editText = (EditText) field;
						
						if (!editText.getHint().toString().toLowerCase().endsWith(optionalLabel.toLowerCase()))
							editText.setHint(editText.getHint() + " " + optionalLabel);
					} else if (field instanceof TextView) {
						TextView textView = (TextView) field;
						
						if (!textView.getText().toString().toLowerCase().endsWith(optionalLabel.toLowerCase()))
							textView.setText(textView.getText() + " " + optionalLabel);
					} 
			}
		}
	}
	
	private void checkCreditCards() {
			
		
		// Fetches only when the current page has the card type field and nothing has been loaded
		// yet.
		if (isCreditCardTypesRequired() && (mAllowedCreditCards == null || mAllowedCreditCards.size() == 0)) {
			
			initProgressDialog();
			
			Observable
			.create(new Observable.OnSubscribe<Void>() {
	
				@Override
				public void call(Subscriber<? super Void> subscriber) {		
					// Request failures are passed to onError, which shows a network error.
					try {
						mAllowedCreditCards = PRRequests.getAllowedCreditCards(ServiceManager.getPrimaryService());
						subscriber.onCompleted();
					} catch (Exception e) {
						subscriber.onError(e);
						e.printStackTrace();
					}
				}
			})
			.subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Observer<Void>() {
				@Override
				public void onCompleted() {		
					dismissProgressDialog();
					synchronizeNavigationButtons();
					// The spinner is bound only once the list exists.
					initCreditCardsSpinner();
				}
				
							
				@Override
				public void onError(Throwable arg0) {			
					dismissProgressDialog();
					showAlertDialog(getString(R.string.error_network_error));			
				}
				
				@Override
				public void onNext(Void arg0) {}
				
			});			
		}
	}
	
	@Override
	protected void initCurrentFields() {
		// In new registrations, fields linked by dependsOn are copied from their source field when
		// the page is shown. Only empty text boxes are filled, and of the spinners only the card
		// country spinner is set.
		super.initCurrentFields();
		
		// init billing information by user information
		
		if (!mIsUpdateMode) {
		
			for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
				int resId = mRegistrationFieldsMapping.keyAt(i);
				View field = mSwitcher.getCurrentView().findViewById(resId);
				if (field != null) {
					RegistrationFieldData fieldData = mRegistrationFieldsMapping.get(resId);
					int dependentFieldId = fieldData.getDependsOnId();
					if (dependentFieldId != -1) {
						String value = mRegistrationFieldsMapping.get(dependentFieldId).getXmlEntryValue();
						
						if (field instanceof EditText) {
							EditText editText = (EditText) field;
							if (editText.getText().toString().isEmpty())
								editText.setText(value);
						} else if (field instanceof Spinner) 
							if (resId == R.id.payment_credit_card_country)
								setCountrySpinnerValue(R.id.payment_credit_card_country, value);
					}
				}
			}
		}
	}


	protected ArrayList<View> getPageFields() {
		// A bundle view page counts as one field, so page-level checks include it.
		ArrayList<View> pageFields = mAnalyser.getPageFields(mSwitcher);
		
		try {
			if (mSwitcher.getCurrentView() instanceof BundleView) {
				pageFields.add(mSwitcher.getCurrentView());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return pageFields;
	}	
	
	@Override
	protected void finished(final boolean success) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (success) {
					if (mBundleView != null && mSelectedBundle != null) {
						mBundleView.purchaseBundle(mSelectedBundle, mSelectedNewspaper);
						mSelectedBundle = null;
						mSelectedNewspaper = null;
					}
					else {
						accountCreated(new Runnable() {
							
							@Override
							public void run() {
								startActivity(
										GApp.sInstance.getPageController().getLocalStore());
																
								activity.finish();
							}
						});
						activity.finish();
					}
				} 
				
				else
					activity.finish();
			}
		});

	}
	/**
	 * OK and cancel both dismiss the dialog and run the action, so the follow-up step cannot be
	 * bypassed.
	 */
	protected void accountCreated(final Runnable action) {
		new AlertDialog.Builder(getActivity())
			.setMessage(GApp.sInstance.getString(R.string.account_created))
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					action.run();
				}
			})
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					action.run();
				}
			}).show();
		
	}

	@Override
	protected String adjustEmailCommunicationsText(int resId) {
		// Replaces the hard-coded service name in the text with the configured service_name
		// string.
		return getString(resId).replace("PressReader.com", getString(R.string.service_name));
	}
	
	@Override
	protected void onSubscriptionPlansLoaded() {

		super.onSubscriptionPlansLoaded();
		
		// After the plans load, the user's current plan is highlighted; in plan mode the
		// navigation buttons stay hidden.
		selectCurrentSubscriptionPlan();
		
		if (mForceMode == 2) {
			mRootView.findViewById(R.id.registration_previous_button).setVisibility(View.INVISIBLE);
			mRootView.findViewById(R.id.registration_next_button).setVisibility(View.INVISIBLE);		
		} 
	
	}
	
	private void selectCurrentSubscriptionPlan() {
		// Matches by plan id against mCurrentSubscriptionPlan; a match shows the next button, and
		// no match leaves the selection unchanged.
		for (int i = 0; i < mSubscriptionPlans.size(); i++) {
			SubscriptionPlan item = 	mSubscriptionPlans.get(i);
			if (item.getId().equals(mCurrentSubscriptionPlan)) {
				selectSubscription(i);
				mRootView.findViewById(R.id.registration_next_button).setVisibility(View.VISIBLE);
				break;
			}
		}		
	}
	
	@Override
	protected void authorize(DeviceAuthorizationChecker authChecker, String email, String password) {
		// Sends the device's system model and the primary service's name along with the
		// credentials.
		authChecker.authorize(email, password, GApp.sInstance.getGeneralInfo().getSystemModel(), ServiceManager.getPrimaryService().getName());
	}
	
}
