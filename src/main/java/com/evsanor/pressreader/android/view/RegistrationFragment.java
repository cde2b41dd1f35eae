/*
 * Runs a multi-page account registration wizard whose pages sit in a ViewFlipper. Field values are
 * kept in a SparseArray keyed by view id, which is filled from a raw config. Pressing Next
 * validates the page, copies its inputs into that map, and then refills the newly shown page and
 * its summary views from the map. Subscription plans load on a background task first when the plan
 * list is a page field. Registration and promo-code checks send an XML body built from the map. A
 * successful registration then authorizes the device before a confirmation dialog is shown.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.XmlHelper;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.registration.PromoCodeBundleAdapter;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationPromoCodeProduct;
import com.evsanor.pressreader.android.registration.RegistrationUtils;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionAdapter;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Subclasses can change behaviour through the protected hooks, such as initSubscriptionView,
 * adjustEmailCommunicationsText, getUserAgreeText, doHideNavigationButtons,
 * createSubscriptionAdapter and authorize.
 */
public class RegistrationFragment extends Fragment {
    protected View mRootView;
    /**
     * Holds the plan loader that is currently running, so loadSubscriptions can cancel it before
     * it starts another.
     */
    private LoadSubscriptionPlans mLoadSubscriptionPlans;
    /**
     * Written on a background thread by LoadSubscriptionPlans and read on the UI thread in
     * onPostExecute; onSubscriptionPlansLoaded runs only when it holds at least one plan.
     */
    protected List<SubscriptionPlan> mSubscriptionPlans;
    /**
     * Set to the first loaded plan by default and replaced when a list item is tapped; it is sent
     * as product-id and saved in the instance state as a Parcelable.
     */
    protected SubscriptionPlan mPlan;
    /**
     * Holds the latest RegistrationTask, so that cancelling the progress dialog can cancel it.
     */
    private AsyncTask<Void, Void, String> mTaskRegister;
    /**
     * Only one progress dialog is kept at a time, because initProgressDialog dismisses the
     * previous one before it creates another.
     */
    private volatile Dialog mProgressDialog;
    /**
     * Set by the promo-check response parser from the element's value attribute, and read by
     * nextPromoCodeStep when the adjusted price is zero.
     */
    private boolean mBillingInfoRequiredIfPriceZero;
    /**
     * Cleared on each Next from the promo page, and set when a promo product is applied; when it
     * is non-null it is sent as selected-promocode-product-id.
     */
    private RegistrationPromoCodeProduct mSelectedPromoCodeProduct;
    /**
     * When true, nextPage and prevPage step over the page that contains the card-number field, and
     * the summary hides fields that are marked as payment fields.
     */
    private boolean mSkipBillingInfoPage;
    /**
     * This field and the two below override the summary texts on the confirmation page after a
     * promo product is applied; they are all reset to null on each Next from the promo page.
     */
    private Spanned mAdjustedPrice;
    private Spanned mSummaryPricePlanInfo;
    private String mPromoSubscriptionName;
    protected String mCurrentSubscriptionPlan;
    protected boolean mIsUpdateMode;
    protected String mAlreadySelectedCC;
    protected ViewFlipper mSwitcher;
    private static final String APPLY_DISCOUNT_TAG = "apply-discount-promocode";
    /**
     * Set once plans have loaded successfully, so checkSubscriptions does not fetch them again.
     */
    private boolean mIsSubscriptionsLoaded;
    /**
     * Maps each field's view id to its data object; it holds the value across page changes and is
     * the source of the request body, so it must be filled before any page is initialized.
     */
    protected final SparseArray<RegistrationFieldData> mRegistrationFieldsMapping = new SparseArray<>();

    /**
     * specifies mode for registration activity
     */
    protected int mForceMode = 0;
    protected RegistrationViewAnalyser mAnalyser = new RegistrationViewAnalyser();
    protected SparseArray<RegistrationFieldData> mServerUserInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the arguments first, so that update mode, the plan id and the forced mode are set
        // before any view setup runs.
        checkArgs();

        // The view is inflated with no parent.
        mRootView = inflater.inflate(R.layout.registration_view, null);

        initSubscriptionView();

        // mSwitcher is looked up after initSubscriptionView, so that hook cannot use it.
        mSwitcher = (ViewFlipper) mRootView.findViewById(R.id.registration_switcher);

        // The buttons stay hidden until synchronizeNavigationButtons runs, either after the plans
        // load or right away from initPage.
        hideNavigationButtons();

        // The plan list is optional; tapping a plan stores it as mPlan and then goes through the
        // same validation and advance path as the Next button.
        ListView subscriptionPlan = (ListView) mRootView.findViewById(getRegistrationPlanViewId());
        if (subscriptionPlan != null) {
            subscriptionPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mPlan = (SubscriptionPlan) parent.getAdapter().getItem(position);
                    onNextClicked();
                }
            });
        }

        mRootView.findViewById(R.id.registration_previous_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevPage();
            }
        });

        mRootView.findViewById(R.id.registration_process_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryRegister();
            }
        });

        mRootView.findViewById(R.id.registration_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });

        // Each email-consent checkbox label is built as the title, a line break and the
        // description in the secondary text color, and is then parsed as HTML.
        if (mRootView.findViewById(R.id.user_email_promo) != null) {
            CheckBox checkBox = (CheckBox) mRootView.findViewById(R.id.user_email_promo);
            checkBox.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>", adjustEmailCommunicationsText(R.string.email_communication_promo),
                            getResources().getColor(android.R.color.secondary_text_dark),
                            adjustEmailCommunicationsText(R.string.email_communication_promo_description)
                    )
            ));
        }

        if (mRootView.findViewById(R.id.user_email_service) != null) {
            CheckBox checkBox = (CheckBox) mRootView.findViewById(R.id.user_email_service);
            checkBox.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>", adjustEmailCommunicationsText(R.string.email_communication_account),
                            getResources().getColor(android.R.color.secondary_text_dark),
                            adjustEmailCommunicationsText(R.string.email_communication_account_description)
                    )
            ));
        }
        // The map must be filled before loadData and before onActivityCreated, because restoring
        // state calls initCurrentFields, which reads entries such as user_email.
        RegistrationUtils.readConfig(mRegistrationFieldsMapping, R.raw.registration_config_base);
        loadData();
        return mRootView;
    }

    protected void initSubscriptionView() {
    }

    /**
     * Returns true when it consumed the back press by stepping to the previous page; on the first
     * page it returns false, so the caller handles back itself.
     */
    public boolean onBackClicked() {
        if (mSwitcher.getDisplayedChild() > 0) {
            prevPage();
            return true;
        }

        return false;
    }

    /**
     * Without arguments the defaults stay in place: no update mode, no current plan id and mode 0.
     */
    protected void checkArgs() {
        Bundle args = getArguments();
        if (args != null) {
            mIsUpdateMode = args.getBoolean("update_mode", false);
            mCurrentSubscriptionPlan = args.getString("subscription_plan_id");
            mForceMode = args.getInt("mode", 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restoring happens here rather than in onCreateView because it needs mSwitcher, which
        // exists only once the view has been created.
        if (savedInstanceState != null)
            onRestoreInstanceState(savedInstanceState);

    }

    protected String adjustEmailCommunicationsText(int stringId) {
        return getString(stringId);
    }

    /**
     * Falls back to 0 if the resource id field is missing at runtime, in which case isFieldOnPage
     * matches no field and the plan steps are treated as absent.
     */
    protected int getRegistrationPlanViewId() {
        int id = 0;
        try {
            id = R.id.reg_plan_list_view;
        } catch (NoSuchFieldError e) {
        }

        return id;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the chosen plan and the page index are saved; field values are recovered on restore
        // because initCurrentFields re-reads every page while the email value is empty.
        outState.putParcelable("mPlan", mPlan);
        outState.putInt("mSwitcherDisplayedChild", mSwitcher.getDisplayedChild());
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mPlan = savedInstanceState.getParcelable("mPlan");
        // The page is set without animation, and then initCurrentFields refills it from the map.
        mSwitcher.setDisplayedChild(savedInstanceState.getInt("mSwitcherDisplayedChild"));
        initCurrentFields();
    }

    private void loadData() {
        initPage();
    }

    /**
     * The registration request starts only when the network check passes; register(false) sends
     * register-account.
     */
    protected void tryRegister() {
        new NetworkConnectionChecker(getActivity())
                .setPositiveResult(new BaseChecker.OnPositiveResult() {

                    @Override
                    public void onPositiveResult() {
                        register(false);
                    }
                })
                .check();
    }

    /**
     * The code that is sent is read from the field map, which onNextClicked has just filled, and
     * not from this parameter.
     */
    private void promoCodeLookup(String promocode) {
        new NetworkConnectionChecker(getActivity())
                .setPositiveResult(new BaseChecker.OnPositiveResult() {

                    @Override
                    public void onPositiveResult() {
                        register(true);
                    }
                })
                .check();
    }

    /**
     * A new task is created for each call and run on the thread pool, so it does not queue behind
     * other AsyncTasks.
     */
    private void register(boolean checkPromoCode) {
        mTaskRegister = new RegistrationTask(checkPromoCode);
        mTaskRegister.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts to the UI thread. On success it shows the confirmation web page if its resource file
     * exists, and otherwise an alert whose OK or cancel opens the local store and finishes the
     * activity. On failure it finishes the activity without a message.
     */
    protected void finished(final boolean successfull) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (successfull) {
                    dismissProgressDialog();
                    if (ResourceUrl.DIALOGS.getRegistrationConfirmation().exists()) {
                        WebViewDialog dialog = new WebViewDialog(getActivity(), ResourceUrl.DIALOGS.getRegistrationConfirmation().getAbsolutePath());
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.getWebViewDialogController().redirectToExternalBrowser = true;
                        dialog.show();
                    } else {
                        final Intent localstore = GApp.sInstance.getPageController().getLocalStore();
                        new AlertDialog.Builder(getActivity())
                                .setMessage(GApp.sInstance.getString(R.string.account_created))
                                .setCancelable(true)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        startActivity(localstore);
                                        getActivity().finish();
                                    }
                                })
                                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        startActivity(localstore);
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }
                } else {
                    getActivity().finish();
                }
            }
        });
    }

    private void onNextClicked() {
        // Validates only the fields the analyser checks for the current state; an invalid page
        // stays put.
        boolean validationResult = mAnalyser.validate(getActivity(), mRootView, mSwitcher, mRegistrationFieldsMapping);

        if (validationResult) {
            // Copies the current page's inputs into the map before any promo lookup, because the
            // lookup reads the code from there.
            preserveCurrentFielsd();
            try {
                if (isFieldOnPage(R.id.user_promo)) {
                    EditText promoCodeEdit = (EditText) mRootView.findViewById(R.id.user_promo);
                    String promoCode = promoCodeEdit.getText().toString().trim();
                    // Clears the results of any earlier promo lookup, so that an emptied or
                    // changed code does not keep the old price, name or skipped billing page.
                    mSelectedPromoCodeProduct = null;
                    mSkipBillingInfoPage = false;
                    mAdjustedPrice = null;
                    mSummaryPricePlanInfo = null;
                    mPromoSubscriptionName = null;

                    if (!TextUtils.isEmpty(promoCode)) {
                        // Returns here, and the advance happens later in
                        // RegistrationTask.onPostExecute once the server has answered.
                        promoCodeLookup(promoCode);
                        return;
                    }
                    promoCodeEdit.setError(null);
                }
            } catch (Error ignore) {
            }
            nextPage();
        }
    }

    protected void nextPage() {
        mSwitcher.setInAnimation(getActivity(), R.anim.slide_left_in);
        mSwitcher.setOutAnimation(getActivity(), R.anim.slide_left_out);
        // Advances one page, then one more if the landing page holds the card-number field and
        // billing is being skipped. Only that single page is stepped over.
        mSwitcher.showNext();
        if (isBillingInfoPage() && mSkipBillingInfoPage)
            mSwitcher.showNext();
        // Fills the new page from the map before the buttons are updated.
        initCurrentFields();
        synchronizeNavigationButtons();
    }

    protected void prevPage() {
        mSwitcher.setInAnimation(getActivity(), R.anim.slide_right_in);
        mSwitcher.setOutAnimation(getActivity(), R.anim.slide_right_out);
        // Mirrors nextPage, stepping back over the billing page when it is skipped; it does not
        // refill the fields, because the earlier page keeps its own inputs.
        mSwitcher.showPrevious();
        if (isBillingInfoPage() && mSkipBillingInfoPage)
            mSwitcher.showPrevious();
        synchronizeNavigationButtons();
    }

    /**
     * A page counts as the billing page if its view tree contains the card-number field.
     */
    protected boolean isBillingInfoPage() {
        return mSwitcher.getCurrentView().findViewById(R.id.payment_credit_card_number) != null;
    }

    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mSwitcher.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Expects the current page's first child to be a ViewGroup. It uses the focused view, or
        // else the first direct EditText child, as the target for the soft keyboard.
        ViewGroup group = (ViewGroup) ((ViewGroup) mSwitcher.getCurrentView()).getChildAt(0);
        if (group != null) {
            View view = group.findFocus();
            if (view == null) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i) instanceof EditText) {
                        view = group.getChildAt(i);
                        break;
                    }
                }
            }
            if (view != null) {
                view.requestFocus();
            }
            mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Reads only the current page; a null value means the field is not on this page, so the value
     * already stored is kept.
     */
    protected void preserveCurrentFielsd() {
        for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
            RegistrationFieldData regField = mRegistrationFieldsMapping.valueAt(i);
            String val = regField.readFieldValue(mSwitcher.getCurrentView());
            if (val != null) {
                regField.setXmlEntryValue(val);
            }
        }
    }

    /**
     * Same as preserveCurrentFielsd, but it searches the whole switcher, so every page's inputs
     * are copied into the map.
     */
    protected void preserveFields() {
        for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
            RegistrationFieldData regField = mRegistrationFieldsMapping.valueAt(i);
            String val = regField.readFieldValue(mSwitcher);
            if (val != null) {
                regField.setXmlEntryValue(val);
            }
        }
    }

    protected void initCurrentFields() {
        // An empty email value means the map has not been filled yet, as after a restore, so every
        // page is read first.
        if (TextUtils.isEmpty(mRegistrationFieldsMapping.get(R.id.user_email).getXmlEntryValue())) {
            preserveFields();
        }
        // The confirmation page is recognised by its summary plan view.
        boolean confirmPage = mSwitcher.getCurrentView().findViewById(R.id.summary_subscription_plan) != null;

        if (confirmPage) {
            View currentView = mSwitcher.getCurrentView();
            // With a plan chosen, its name, price and additional-issues price fill the summary;
            // without one, the parents of those three rows are hidden.
            if (mPlan != null) {
                ((TextView) currentView.findViewById(R.id.summary_subscription_plan)).setText(mPlan.getName());
                ((TextView) currentView.findViewById(R.id.summary_payment_amount)).setText(mPlan.getPrice());
                ((TextView) currentView.findViewById(R.id.summary_total_amount)).setText(mPlan.getAdditionalIssuesPrice());
            }

            int i =  mPlan != null ? View.VISIBLE : View.GONE;
            ((View)currentView.findViewById(R.id.summary_subscription_plan).getParent()).setVisibility(i);
            ((View)currentView.findViewById(R.id.summary_payment_amount).getParent()).setVisibility(i);
            ((View)currentView.findViewById(R.id.summary_total_amount).getParent()).setVisibility(i);
        }

        // A promo adjusted price overrides the plan price that was set just above.
        if (confirmPage && mAdjustedPrice != null) {
            ((TextView) mSwitcher.getCurrentView().findViewById(R.id.summary_payment_amount)).setText(mAdjustedPrice);
        }

        // The plan info text is cleared when no promo was applied, so that a stale promo text is
        // not left on the page.
        if (confirmPage) {
            ((TextView) mSwitcher.getCurrentView().findViewById(R.id.summary_subsciption_plan_info)).setText(mSummaryPricePlanInfo != null ? mSummaryPricePlanInfo : "");
        }

        // A promo product's title replaces the plan name in the summary.
        if (confirmPage && mPromoSubscriptionName != null) {
            ((TextView) mSwitcher.getCurrentView().findViewById(R.id.summary_subscription_plan)).setText(mPromoSubscriptionName);
        }

        // For each mapped field, the value is pushed into its view on the current page, plus any
        // summary views listed below.
        for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
            int key = mRegistrationFieldsMapping.keyAt(i);
            View currentView = mSwitcher.getCurrentView().findViewById(key);

            // a field may also be shown by its summary view on the confirmation page
            View[] viewList;
            if (key == R.id.payment_credit_card_type)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_type)};
            else if (key == R.id.payment_credit_card_expire_year)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_expire_year)};
            else if (key == R.id.payment_credit_card_expire_month)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_expire_month)};
            else if (key == R.id.user_credit_card_country)
                viewList = new View[]{currentView,
                        mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_country),
                        mSwitcher.getCurrentView().findViewById(R.id.payment_credit_card_country)};
            else if (confirmPage && key == R.id.payment_credit_card_number)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_number)};
            else if (confirmPage && key == R.id.payment_credit_card_holder)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_holder)};
            else if (confirmPage && key == R.id.payment_credit_card_street)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_street)};
            else if (confirmPage && key == R.id.payment_credit_card_state)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_state)};
            else if (confirmPage && key == R.id.payment_credit_card_city)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_city)};
            else if (confirmPage && key == R.id.payment_credit_card_zip)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_zip)};
            else if (confirmPage && key == R.id.user_email)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_user_email)};
            else if (confirmPage && key == R.id.user_email_promo)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_user_email_promo)};
            else if (confirmPage && key == R.id.user_email_service)
                viewList = new View[]{currentView, mSwitcher.getCurrentView().findViewById(R.id.summary_user_email_service)};
            else
                viewList = new View[]{currentView};


            // The credit-card country is processed even with a null value, so its spinner can fall
            // back to the network country.
            String value = mRegistrationFieldsMapping.get(key).getXmlEntryValue();
            for (View field : viewList) {
                if (field != null && (value != null || key == R.id.user_credit_card_country)) {
                    // EditText and CheckBox are tested before TextView because both extend
                    // TextView; the last branch therefore handles plain summary labels.
                    if (field instanceof EditText)
                        ((EditText) field).setText(mRegistrationFieldsMapping.get(key).getXmlEntryValue());
                    else if (field instanceof Spinner) {
                        if (key == R.id.user_credit_card_country) {
                            // Selection goes through the country-list lookup rather than getIndex,
                            // because the stored value may hold the name and other parts separated
                            // by ';'.
                            setCountrySpinnerValue(R.id.user_credit_card_country, value);
                        } else if (key == R.id.payment_credit_card_country) {
                            setCountrySpinnerValue(R.id.payment_credit_card_country, value);
                        } else if (key == R.id.payment_credit_card_expire_year) {
                            // The year spinner is selected by matching the stored text against its
                            // items; a value that matches nothing selects position 0.
                            Spinner years = (Spinner) mRootView.findViewById(R.id.payment_credit_card_expire_year);
                            if (years != null && years.getAdapter() != null)
                                years.setSelection(getIndex(years, mRegistrationFieldsMapping.get(key).getXmlEntryValue()), true);
                        } else if (key == R.id.payment_credit_card_expire_month) {
                            Spinner months = (Spinner) mRootView.findViewById(R.id.payment_credit_card_expire_month);
                            // Months are stored as numbers starting at 1; for example "3" gives
                            // position 2, and an unparsable value falls back to 1 and so gives
                            // position 0.
                            if (months != null && months.getAdapter() != null)
                                months.setSelection(Extensions.tryParse(mRegistrationFieldsMapping.get(key).getXmlEntryValue(), 1) - 1);
                        } else if (key == R.id.payment_credit_card_type) {
                            // The card type is kept in mAlreadySelectedCC rather than set on the
                            // spinner here.
                            mAlreadySelectedCC = mRegistrationFieldsMapping.get(key).getXmlEntryValue();
                        } else {
                            Spinner spinner = ((Spinner) field);
                            // Any other spinner is selected by matching its items' text, or
                            // position 0 if nothing matches.
                            spinner.setSelection(getIndex(spinner, mRegistrationFieldsMapping.get(key).getXmlEntryValue()));
                        }
                    } else if (field instanceof CheckBox)
                        ((CheckBox) field).setChecked("1".equals(value));
                    else if (field instanceof TextView) {
                        ((View) field.getParent()).setVisibility(View.VISIBLE);
                        if (!Extensions.isNullOrEmpty(value) && (!mSkipBillingInfoPage || !mRegistrationFieldsMapping.get(key).isPaymentField())) {
                            if (key == R.id.payment_credit_card_expire_month) {
                                DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
                                // The stored month number is turned into the default locale's
                                // month name; for example "3" gives index 2, the third month.
                                int monthIndex = Integer.valueOf(value);
                                String month = dfs.getMonths()[monthIndex - 1];
                                ((TextView) field).setText(month);
                            } else if (key == R.id.user_credit_card_country) {
                                if( value != null && value.length() != 0 )
                                    ((TextView) field).setText(value.split(";")[0]);
                            } else if (key == R.id.user_email_promo || key == R.id.user_email_service)
                                ((TextView) field).setText("1".equals(value) ? R.string.btn_yes : R.string.btn_no);
                            else
                                ((TextView) field).setText(value);
                        }
                        else
                            ((View)field.getParent()).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Compares each item's toString with the value and returns the first match, or 0 when none
     * matches, so an unknown value silently selects the first item.
     */
    private int getIndex(Spinner spinner, String value) {

        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(value))
                return i;

        return 0;
    }

    protected void initPage() {
        TextView user_agree_text = (TextView) mRootView.findViewById(R.id.user_agree_text);
        // The link movement method makes links in the HTML agreement text clickable; an empty or
        // null text leaves the view blank.
        user_agree_text.setMovementMethod(LinkMovementMethod.getInstance());

        String s = getUserAgreeText();
        if( s != null && s.length() > 0 )
            user_agree_text.setText(Html.fromHtml(s));
        else
            user_agree_text.setText("");

        // The date and country spinners are filled before the country default is set, because
        // setCountrySpinnerValue selects by position.
        mAnalyser.initDateSpinners(getActivity(), mRootView);
        mAnalyser.initCountrySpinner(getActivity(), mRootView, R.id.user_credit_card_country);

        // Passing null makes the country default to the device's network country.
        setCountrySpinnerValue(R.id.user_credit_card_country, null);

        // When a plan list is on the page, the buttons are synchronized only after the plans load;
        // otherwise they are synchronized right away.
        if (isSubscriptionPlansRequired())
            checkSubscriptions();
        else
            synchronizeNavigationButtons();
    }

    protected String getUserAgreeText() {
        return getString(R.string.registration_agree_text);
    }

    /**
     * Loads plans at most once per fragment after a success; a failed load leaves the flag false,
     * so a later call tries again.
     */
    protected void checkSubscriptions() {
        if (!mIsSubscriptionsLoaded)
            loadSubscriptions();
    }

    /**
     * Extracts an ISO code from the stored value, falling back to the network country ISO when it
     * is empty. It then selects the first country whose ISO code or name matches, ignoring case,
     * using its index in getCountryList() as the spinner position, so the spinner must list
     * countries in that same order. With no match the selection is left unchanged.
     */
    protected void setCountrySpinnerValue(int spinnerId, String countryCode) {
        String iso = countryCode;
        iso = RegistrationViewAnalyser.extractCountryIso(iso);

        if (TextUtils.isEmpty(iso)) {
            TelephonyManager tele = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            iso = tele.getNetworkCountryIso();
        }
        List<Country> countries = RegistrationViewAnalyser.getCountryList();
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getISOCode().equalsIgnoreCase(iso) ||
                    countries.get(i).getName().equalsIgnoreCase(iso)) {
                Spinner spinner = (Spinner) mRootView.findViewById(spinnerId);
                spinner.setSelection(i);
                break;
            }
        }

    }

    /**
     * For example, with 4 pages: on page 0 Previous is invisible and Next is visible; on page 3
     * Done and Previous are visible and Next is gone. A page with the plan list hides Next,
     * because tapping a plan advances instead. Update mode always shows Done.
     */
    protected void synchronizeNavigationButtons() {
        int pagesCount = mSwitcher.getChildCount();
        int currentPage = mSwitcher.getDisplayedChild();

        View previous = mRootView.findViewById(R.id.registration_previous_button);
        View next = mRootView.findViewById(R.id.registration_next_button);
        View doneBtn = mRootView.findViewById(R.id.registration_process_button);

        previous.setVisibility(View.INVISIBLE);
        next.setVisibility(View.INVISIBLE);
        doneBtn.setVisibility(View.GONE);

        if (currentPage > 0)
            previous.setVisibility(View.VISIBLE);

        if (currentPage < pagesCount - 1)
            next.setVisibility(View.VISIBLE);


        if (currentPage == pagesCount - 1) {
            doneBtn.setVisibility(View.VISIBLE);
            previous.setVisibility(View.VISIBLE);
            next.setVisibility(View.GONE);
            // The keyboard is hidden on the last page and on plan pages, and shown on input pages.
            hideKeyboard();
        } else if (doHideNavigationButtons()) {
            mRootView.findViewById(R.id.registration_previous_button).setVisibility(currentPage == 0 ? View.INVISIBLE : View.VISIBLE);
            mRootView.findViewById(R.id.registration_next_button).setVisibility(View.INVISIBLE);
            hideKeyboard();
        } else {
            showKeyboard();
        }
        if (mIsUpdateMode)
            doneBtn.setVisibility(View.VISIBLE);

        // A page view is reported for each page shown, with the page index appended.
        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/register/page-" + currentPage);
    }

    /**
     * By default, navigation is hidden exactly when the plan list is present.
     */
    protected boolean doHideNavigationButtons() {
        return isSubscriptionPlansRequired();
    }

    protected void hideNavigationButtons() {
        setNavigationButtonsVisibility(View.INVISIBLE);
    }

    private void setNavigationButtonsVisibility(int visibility) {
        mRootView.findViewById(R.id.registration_process_button).setVisibility(visibility);
        mRootView.findViewById(R.id.registration_previous_button).setVisibility(visibility);
        mRootView.findViewById(R.id.registration_next_button).setVisibility(visibility);
    }

    /**
     * True when the plan list view is among the fields that the analyser returns for the switcher.
     */
    protected boolean isSubscriptionPlansRequired() {
        return isFieldOnPage(getRegistrationPlanViewId());
    }


    protected boolean isFieldOnPage(int fieldId) {
        ArrayList<View> fields = mAnalyser.getPageFields(mSwitcher);

        for (View field : fields) {
            if (field.getId() == fieldId)
                return true;
        }

        return false;
    }

    /**
     * Any earlier loader is cancelled first; the new one is created only after the network check
     * passes, so two loads never write mSubscriptionPlans at the same time.
     */
    private void loadSubscriptions() {
        if (mLoadSubscriptionPlans != null) {
            mLoadSubscriptionPlans.cancel(true);
        }

        new NetworkConnectionChecker(getActivity())
                .setPositiveResult(new BaseChecker.OnPositiveResult() {

                    @Override
                    public void onPositiveResult() {
                        mLoadSubscriptionPlans = new LoadSubscriptionPlans();
                        mLoadSubscriptionPlans.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .check();
    }

    /**
     * Marks the plans as loaded, updates the buttons, and makes the first plan the default
     * selection before the list adapter and the summary footer are attached. It relies on the list
     * being non-empty.
     */
    protected void onSubscriptionPlansLoaded() {
        mIsSubscriptionsLoaded = true;
        synchronizeNavigationButtons();
        mPlan = mSubscriptionPlans.get(0);
        ListView listView = (ListView) mRootView.findViewById(getRegistrationPlanViewId());
        listView.setAdapter(createSubscriptionAdapter(getActivity()));
        listView.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.registration_plan_summary, null));
    }

    protected SubscriptionAdapter createSubscriptionAdapter(Activity activity) {
        return new SubscriptionAdapter(activity, mSubscriptionPlans);
    }

    /**
     * The name argument is used twice; for example, ("product-id", "42") gives
     * "<product-id>42</product-id>".
     */
    private static final String XML_TAG_PATTERN = "<%1$s>%2$s</%1$s>";

    @Override
    public void onDetach() {
        // Dismisses the dialog while the fragment still has its activity, so it does not stay on a
        // window that is going away.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDetach();
    }

    /**
     * Fetches the plan list off the UI thread behind a progress dialog, and retries up to three
     * times while the result is empty.
     */
    private class LoadSubscriptionPlans extends AsyncTask<Void, Void, Void> {
        private static final int LOAD_SUBSCRIPTION_ATTEMPTS = 3;

        private int mLoadAttempt;

        @Override
        protected void onPreExecute() {
            initProgressDialog();
            mLoadAttempt = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // For example, two empty results followed by a non-empty one stop after attempt 3 with
            // plans; three empty results stop with an empty list and lead to the error dialog.
            do {
                mSubscriptionPlans = SubscriptionPlan.getList();
                mLoadAttempt++;
            }
            while (mSubscriptionPlans.size() == 0 && mLoadAttempt < LOAD_SUBSCRIPTION_ATTEMPTS);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            final Activity activity = getActivity();
            // Results are dropped if the activity is gone or finishing, since no dialog can be
            // shown then.
            if (activity == null || activity.isFinishing())
                return;

            dismissProgressDialog();
            if (mSubscriptionPlans.size() > 0) {
                onSubscriptionPlansLoaded();
            } else {
                // An empty list offers Retry, which starts a fresh load; Cancel, or dismissing the
                // dialog, finishes the activity.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_connection))
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.finish();
                            }
                        })
                        .setPositiveButton(getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadSubscriptions();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Sends one request, either check-promocode or register-account. It registers listeners on the
     * response elements before sending, and those listeners fill this task's fields and some of
     * the fragment's fields while the response is parsed.
     */
    private class RegistrationTask extends AsyncTask<Void, Void, String> {
        /**
         * Stays null unless the response contains is-promo-code-subscription-free, and
         * onPostExecute relies on that to tell the cases apart.
         */
        protected Boolean mIsPromoCodeFreeSubscription;
        /**
         * Created lazily by the first productItem element; it stays null when the response lists
         * no products.
         */
        protected ArrayList<RegistrationPromoCodeProduct> mPromocodeSubscriptions;
        protected boolean mCheckPromoCode;

        public RegistrationTask(boolean checkPromoCode) {
            mCheckPromoCode = checkPromoCode;
        }

        @Override
        protected void onPreExecute() {
            initProgressDialog();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // A mutable holder, so the listener below can hand the status text back to
            // doInBackground.
            final NDWrapper<String> status = new NDWrapper<String>();

            HttpRequestHelper helper = new HttpRequestHelper(mCheckPromoCode ? "check-promocode" : "register-account");
            // Account credentials are not appended, because this request registers the account or
            // checks a code before any account exists.
            helper.setAppendAuthInfo(false);
            StringBuilder body = new StringBuilder();

            if (mPlan != null) {
                body.append(String.format(XML_TAG_PATTERN, "product-id", mPlan.getId()));
            }

            for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
                RegistrationFieldData regField = mRegistrationFieldsMapping.valueAt(i);

                String fieldValue = regField.getXmlEntryValue();
                // Fields with a null value or no XML element name are left out; values are
                // XML-encoded before they are wrapped.
                if (fieldValue != null && !Extensions.isNullOrEmpty(regField.getXmlEntryName())) {
                    body.append(String.format(XML_TAG_PATTERN, regField.getXmlEntryName(), XmlHelper.XmlEncode(fieldValue)));
                }
            }

            body.append(String.format(XML_TAG_PATTERN, "device-username", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())));
            body.append(String.format(XML_TAG_PATTERN, "carrier-id", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getNetworkOperatorName())));
            // Uses Locale.US so that a numeric client number is formatted with plain ASCII digits.
            body.append(String.format(Locale.US, XML_TAG_PATTERN, "client-number", GApp.sInstance.getGeneralInfo().getClientNumber()));
            body.append(String.format(XML_TAG_PATTERN, "activation-number", ServiceManager.getPrimaryService().getActivationNumber()));

            // Included only after a promo product has been applied, and only until the next Next
            // on the promo page clears it.
            if (mSelectedPromoCodeProduct != null) {
                body.append(String.format(XML_TAG_PATTERN, "selected-promocode-product-id", mSelectedPromoCodeProduct.getId()));
            }

            // Everything above is wrapped in one authentication element; for a promo check, a
            // sibling promocode element is appended after it.
            String requestBody = String.format(XML_TAG_PATTERN, "authentication", body.toString());
            if (mCheckPromoCode) {
                String promoCode = mRegistrationFieldsMapping.get(R.id.user_promo).getXmlEntryValue();
                requestBody += String.format(XML_TAG_PATTERN, "promocode", promoCode != null ? XmlHelper.XmlEncode(promoCode) : null);
            }
            helper.setRequestBody(requestBody);
            helper.getResponseElement().getChild("status").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    status.value = body;
                }
            });
            // The text "1" means free; any other text means not free, and a missing element leaves
            // the flag null.
            helper.getResponseElement().getChild("is-promo-code-subscription-free").setEndTextElementListener(new EndTextElementListener() {

                @Override
                public void end(String body) {
                    if (body.equals("1"))
                        mIsPromoCodeFreeSubscription = true;
                    else
                        mIsPromoCodeFreeSubscription = false;
                }
            });

            helper.getResponseElement().getChild("billingInfoRequiredIfPriceZero").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    // Reads the value attribute as a boolean, using false when it is missing or
                    // cannot be parsed.
                    mBillingInfoRequiredIfPriceZero = Extensions.tryParse(attributes.getValue("value"), false);
                }
            });

            helper.getResponseElement().getChild("productItem").setStartElementListener(new StartElementListener() {

                @Override
                public void start(Attributes attributes) {
                    // Each productItem element adds one product built from its attributes.
                    if (mPromocodeSubscriptions == null)
                        mPromocodeSubscriptions = new ArrayList<RegistrationPromoCodeProduct>();
                    mPromocodeSubscriptions.add(new RegistrationPromoCodeProduct(
                            attributes.getValue("id"),
                            attributes.getValue("name"),
                            attributes.getValue("type"),
                            attributes.getValue("price"),
                            attributes.getValue("discount"),
                            attributes.getValue("adjusted-price"),
                            attributes.getValue("currency")
                    ));
                }
            });

            // A failed send returns the exception message, which onPostExecute shows as the error
            // text.
            try {
                helper.sendRequest(ServiceManager.getPrimaryService());
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
            return status.value;
        }

        @Override
        protected void onPostExecute(String result) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;

            // An empty result is given a fallback message, so the prefix check below always has
            // text.
            if (TextUtils.isEmpty(result))
                result = "cannot create subscription";

            // The promo branch never looks at the status text. If the free flag is present, it
            // advances. Otherwise a single product is applied directly, several products open a
            // chooser, and no products shows the wrong-code error and focuses the promo field.
            if (mCheckPromoCode) {
                dismissProgressDialog();
                if (mIsPromoCodeFreeSubscription != null) {
                    if (mIsPromoCodeFreeSubscription) {
                        nextPage();
                    } else {
                        nextPage();
                    }
                } else if (mPromocodeSubscriptions != null) {
                    if (mPromocodeSubscriptions.size() == 1) {
                        nextPromoCodeStep(mPromocodeSubscriptions.get(0));
                    } else {
                        // No product stays selected until the user picks one; the chooser starts
                        // with no item checked.
                        mSelectedPromoCodeProduct = null;
                        ListAdapter adapter = new PromoCodeBundleAdapter(mPromocodeSubscriptions);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                nextPromoCodeStep(mPromocodeSubscriptions.get(which));
                                dialog.dismiss();
                            }
                        });
                        builder.setTitle(getString(R.string.pref_subscriptions));
                        builder.show();
                    }
                } else {
                    showAlertDialog(getString(R.string.error_wrong_promo_code));
                    mRootView.findViewById(R.id.user_promo).requestFocus();
                }
            } else if (!result.toLowerCase().startsWith("ok")) {
                dismissProgressDialog();
                showAlertDialog(result);
            } else {
                // Once the account exists, the device is authorized with the email and password
                // stored in the map, and finished receives the outcome.
                DeviceAuthorizationChecker checker = new DeviceAuthorizationChecker(activity);
                checker.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {

                    @Override
                    public void onAuthorization(boolean isAuthorized) {
                        finished(isAuthorized);
                    }
                });
                checker.setNegativeResult(new BaseChecker.OnNegativeResult() {

                    @Override
                    public void onNegativeResult() {
                        finished(false);
                    }
                });
                authorize(checker, mRegistrationFieldsMapping.get(R.id.user_email).getXmlEntryValue(),
                        mRegistrationFieldsMapping.get(R.id.user_pwd).getXmlEntryValue());
            }
        }
    }

    /**
     * Applies a promo product: it stores the product, builds the summary price texts, and decides
     * whether the billing page can be skipped. Commas in the adjusted price become dots before
     * parsing, so "4,99" gives 4.99. An unparsable price keeps -1, which is never treated as free.
     */
    private void nextPromoCodeStep(RegistrationPromoCodeProduct code) {
        boolean billingInfoPage;
        Double price = -1d;
        String adjustedPrice = code.getAdjustedPrice().replace(',', '.');
        try {
            price = Double.parseDouble(adjustedPrice);
        } catch (Exception e) {
            Logger.sInstance.d("RegistrationActivity :: ", "incorrect price format");
        }

        mSelectedPromoCodeProduct = code;
        // The currency falls back to the plans' currency when the product gives none, and then to
        // an empty string.
        String currency = Extensions.isNullOrEmpty(code.getCurrency()) ? SubscriptionPlan.getCurrency() : code.getCurrency();
        if( currency == null )
            currency = "";
        mAdjustedPrice = Html.fromHtml(String.format("%s %s<sup>*</sup>", currency, code.getAdjustedPrice()));
        mSummaryPricePlanInfo = Html.fromHtml(getString(R.string.registration_summary_price_info, currency, code.getAdjustedPrice(), code.getFullPrice()));
        mPromoSubscriptionName = code.getTitle();
        // For example, "0,00" parses to 0.0, so the billing page is skipped unless the server said
        // billing info is needed even at zero price. Any other price keeps the billing page,
        // because onNextClicked reset the skip flag.
        if (price == 0d) {
            billingInfoPage = mBillingInfoRequiredIfPriceZero;
            mSkipBillingInfoPage = !billingInfoPage;
            nextPage();
        } else {
            nextPage();
        }
    }

    protected void initProgressDialog() {
        final Activity activity = getActivity();

        // Returns without showing a dialog when there is no live activity to host it.
        if (activity == null || activity.isFinishing())
            return;

        dismissProgressDialog();

        mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(activity, "",
                getString(R.string.dlg_processing), true, true, null);
        // Cancelling the dialog cancels any registration task and finishes the activity,
        // abandoning the wizard.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mTaskRegister != null) {
                    mTaskRegister.cancel(true);
                }
                activity.finish();
            }
        });
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes only the search key, so it cannot interfere while a request is running;
                // other keys are passed on.
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    protected void dismissProgressDialog() {
        // Dismisses only while the dialog is showing and the activity is alive; otherwise the
        // reference is kept, so onDetach can still dismiss it.
        if (mProgressDialog != null && mProgressDialog.isShowing()

                && getActivity() != null && !getActivity().isFinishing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    protected void showAlertDialog(final String msg) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;

        // Posted to the UI thread, so it can be called from task callbacks; the dialog can only be
        // closed with OK.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.error_dialog_title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    /**
     * Passes the device's system model and no extra bundle; subclasses can override this to supply
     * other details.
     */
    protected void authorize(DeviceAuthorizationChecker checker, String email, String pass) {
        checker.authorize(email, pass, GApp.sInstance.getGeneralInfo().getSystemModel(), (Bundle) null);
    }
}
