/*
 * A dialog-style screen for editing credit card billing details. It can be prefilled from a
 * "billing_info" parcelable extra. On confirm it checks the card number against known card types
 * and validates the form. It then copies the view values into mRegistrationFieldsMapping and sends
 * them through PRRequests.updateAccount off the main thread. On success it returns the updated
 * values to the caller with result code 1001. Request subscriptions collect in mRxSubscription,
 * and onDestroy unsubscribes it.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationUtils;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.view.EditTextSpinner;
import com.evsanor.pressreader.android.view.LabeledEditTextLayout;

import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class BillingInfo extends BaseDialogActivity {

    /**
     * Root of the form; used for spinner setup, validation and reading field values back into the
     * mapping.
     */
    private View mRootView;
    /**
     * Null when the caller passed no prefill extra; it is created or filled in after a successful
     * update and sent back as the result.
     */
    private RegistrationViewAnalyser.BillingInfoUiData mBillingInfoUiData;

    /**
     * Holds the update request subscription so it is dropped in onDestroy.
     */
    protected CompositeSubscription mRxSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_info);
        setTitle(getString(R.string.billing_information));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backButtonSupport();

        initToolbarConfirmButton(getString(R.string.abc_action_mode_done));
        mRootView = findViewById(R.id.root_view);
        // The field mapping must be loaded before anything calls get on it; onConfirmClicked and
        // updateBillingInfo both look up field IDs in it.
        RegistrationUtils.readConfig(mRegistrationFieldsMapping, R.raw.registration_config_base);

        // Same key as the result extra in updateBillingInfo, so a returned result can be passed
        // back in to prefill the form.
        mBillingInfoUiData = getIntent().getParcelableExtra("billing_info");
        // The country spinner must be set up before the selection loop below picks an entry in it.
        mAnalyser.initCountrySpinner(this, mRootView, R.id.user_credit_card_country);
        if (mBillingInfoUiData != null) {
            // Only these six text fields are prefilled; the CVV field is left empty.
            for (int id : new int[]{R.id.payment_credit_card_holder,
                    R.id.payment_credit_card_number, R.id.payment_credit_card_street, R.id.payment_credit_card_city,
                    R.id.payment_credit_card_state, R.id.payment_credit_card_zip}) {
                setTextValue(id);
            }
            // Saved expiry year and month strings go to tryParse with 0 as the fallback value, so
            // missing entries still reach the date spinners.
            mAnalyser.initDateSpinners(this, mRootView, Extensions.tryParse(mBillingInfoUiData.billingInfoData.get(R.id.payment_credit_card_expire_year), 0),
                    Extensions.tryParse(mBillingInfoUiData.billingInfoData.get(R.id.payment_credit_card_expire_month), 0));
            String iso = RegistrationViewAnalyser.extractCountryIso(mBillingInfoUiData.billingInfoData.get(R.id.user_credit_card_country));
            List<Country> countries = RegistrationViewAnalyser.getCountryList();
            for (int i = 0; i < countries.size(); i++) {
                // A country matches on either its ISO code or its name, ignoring case; the first
                // match is selected, and with no match the spinner keeps its initial selection.
                if (countries.get(i).getISOCode().equalsIgnoreCase(iso)||
                        countries.get(i).getName().equalsIgnoreCase(iso)) {
                    EditTextSpinner spinner = (EditTextSpinner) mRootView.findViewById(R.id.user_credit_card_country);
                    spinner.setSelection(i);
                    break;
                }
            }

        } else {
            // Without prefill data the date spinners get their default setup.
            mAnalyser.initDateSpinners(this, mRootView);
        }
        findViewById(R.id.billing_info_process_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClicked();
            }
        });

        mRxSubscription = new CompositeSubscription();

        // Pressing the keyboard action in each of these fields moves focus to that layout's
        // next-focus-down view. The zip field is not in the list, so it keeps the default action.
        for (int id : new int[] { R.id.payment_credit_card_holder, R.id.payment_credit_card_number,
                R.id.payment_credit_cvv, R.id.payment_credit_card_street, R.id.payment_credit_card_city,
            R.id.payment_credit_card_state}) {
            final LabeledEditTextLayout textLayout = (LabeledEditTextLayout) findViewById(id);
            final int nextId = textLayout.getNextFocusDownId();
            // Layouts with no next-focus-down ID get no listener.
            if (nextId != View.NO_ID) {
                textLayout.getTextView().setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        LabeledEditTextLayout nextLayout = (LabeledEditTextLayout) findViewById(nextId);
                        nextLayout.getTextView().requestFocus();
                        // Returning false leaves the action unconsumed, so default editor handling
                        // still runs after the focus move.
                        return false;
                    }
                });

            }
        }
        requestDialogAdjustment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRxSubscription.unsubscribe();
    }

    /**
     * Sizes the window to the form content plus the toolbar, and switches to WRAP_CONTENT when
     * that is within 50dp of the screen height. Example at density 2 on a 1920px screen: 1750 +
     * 112 = 1862, and 1862 + 100 = 1962 >= 1920, so WRAP_CONTENT is used.
     */
    @Override
    public void onLayout(WindowManager.LayoutParams params, DisplayMetrics dm) {
        ViewGroup billingDataView = (ViewGroup) findViewById(R.id.billing_data);
        View billingDataChilde = billingDataView.getChildAt(0);
        int height = billingDataChilde.getHeight() + getToolbarHeight();
        if (dm.heightPixels <= (height + 50 * dm.density)) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        params.height = height;
        getWindow().setAttributes(params);
    }

    /**
     * An empty card number skips type matching and is left to the validation below.
     */
    @Override
    protected void onConfirmClicked() {
        String creditCardNumber = getTextValue(R.id.payment_credit_card_number);
        if (!Extensions.isNullOrEmpty(creditCardNumber)) {
            String matchedCardType = mAnalyser.matchCreditCardNumber(creditCardNumber);
            // An unmatched number shows an inline error and returns before validation. A matched
            // type is stored in the card type field so it goes out with the update.
            if (matchedCardType == null) {
                LabeledEditTextLayout numberLayout = (LabeledEditTextLayout) findViewById(R.id.payment_credit_card_number);
                mAnalyser.setErrorMessage(numberLayout.getTextView(), getString(R.string.error_credit_card_number_not_match));
                return;
            } else {
                mRegistrationFieldsMapping.get(R.id.payment_credit_card_type).setXmlEntryValue(matchedCardType);
            }
        }

        if (mAnalyser.validate(this, mRootView, RegistrationViewAnalyser.sBillingInfoFields, mRegistrationFieldsMapping)) {
            updateBillingInfo();
        }
    }

    /**
     * A touch-down outside the window's hit rectangle hides the soft keyboard if it is showing.
     * The event is then not passed to super, so the touch ends here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect rect = new Rect();
        getWindow().getDecorView().getHitRect(rect);
        if (!rect.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mIsKeyboardVisible) {
                InputMethodManager imm = (InputMethodManager) GApp.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
            }
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only called when mBillingInfoUiData is non-null, inside the prefill branch of onCreate.
     */
    private void setTextValue(int id) {
        ((LabeledEditTextLayout)findViewById(id)).getTextView().setText(mBillingInfoUiData.billingInfoData.get(id));
    }

    public void updateBillingInfo() {
        // The progress dialog opened here is dismissed in the result handler before any alert or
        // finish.
        initProgressDialog();
        readTextValues(R.id.payment_credit_card_holder,
                R.id.payment_credit_card_number, R.id.payment_credit_cvv, R.id.payment_credit_card_street,
                R.id.payment_credit_card_city, R.id.payment_credit_card_state, R.id.payment_credit_card_zip);
        // Country and expiry come from spinners, so they are read through their field entries
        // instead of readTextValues.
        mRegistrationFieldsMapping.get(R.id.user_credit_card_country).readAndSetFieldValue(mRootView);
        mRegistrationFieldsMapping.get(R.id.payment_credit_card_expire_year).readAndSetFieldValue(mRootView);
        mRegistrationFieldsMapping.get(R.id.payment_credit_card_expire_month).readAndSetFieldValue(mRootView);

        // The request runs inside Observable.create through Extensions.asyncIo, and observeOn
        // delivers its result on the main thread for the UI work below.
        Subscription subscription = Extensions.asyncIo(Observable.create(new Observable.OnSubscribe<PRRequests.UpdateAccountStatus>() {
            @Override
            public void call(Subscriber<? super PRRequests.UpdateAccountStatus> subscriber) {
                subscriber.onNext(PRRequests.updateAccount(mAnalyser.extractAllUpdateData(mRegistrationFieldsMapping)));
            }
        })).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<PRRequests.UpdateAccountStatus>() {
            @Override
            public void call(PRRequests.UpdateAccountStatus result) {
                String errorStr = null;
                List<Pair<Integer, String>> errorCodes = result.errorCodes;
                String ccNumber = mRegistrationFieldsMapping.get(R.id.payment_credit_card_number).getXmlEntryValue();
                // When error codes are present, only code 606 with a non-empty card number gives a
                // message, and the last such pair wins. Any other code leaves errorStr null, so
                // the flow continues as a success.
                if (errorCodes.size() > 0) {
                    for (Pair<Integer, String> code  : errorCodes) {
                        if (code.first == 606 && !Extensions.isNullOrEmpty(ccNumber)) {
                            errorStr = code.second;
                        }
                    }
                } else if (result.status != null && !"ok".equals(result.status.toLowerCase())) {
                    //General error
                    errorStr = result.status;
                }

                dismissProgressDialog();
                if (errorStr != null) {
                    showAlertDialog(errorStr);
                } else {
                    Logger.sInstance.d(BillingInfo.class.getSimpleName(), "CC info updated");
                    if (mBillingInfoUiData == null) {
                        mBillingInfoUiData = new RegistrationViewAnalyser.BillingInfoUiData(new HashMap<>());
                    }
                    // Copies every mapped field's entry value, keyed by field ID, so the caller
                    // gets all current values, not only the billing fields.
                    for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
                        RegistrationFieldData value = mRegistrationFieldsMapping.valueAt(i);
                        mBillingInfoUiData.billingInfoData.put(value.getId(), value.getXmlEntryValue());
                    }

                    Intent output = new Intent();
                    output.putExtra("billing_info", mBillingInfoUiData);
                    // Result code 1001 carries the updated data back to the caller.
                    setResult(1001, output);
                    finish();
                }
            }
        });
        mRxSubscription.add(subscription);
    }
}
