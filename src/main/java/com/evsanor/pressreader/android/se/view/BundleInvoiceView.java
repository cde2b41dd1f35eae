/*
 * Shows a purchase receipt for a newspaper bundle and passes the user's confirmation to a
 * listener. setupInvoice fills in the user name, the selected titles and the prices, and leaves
 * the loading state. setLoading and hideLoading swap the receipt and confirm button for a progress
 * view. onLayout caps the receipt height so room is left for the confirm button: it switches the
 * scroll view between wrap-content and a weight of 1, then posts a new layout through the Handler
 * given to setupInvoice. So setupInvoice must run before any layout that changes the receipt mode,
 * and a listener must be set before the confirm button is clicked.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.BundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.FlexibleBundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.GApp;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BundleInvoiceView extends LinearLayout {

    public interface OnPurchaseConfirmListener {
        void onConfirmClicked(Bundle bundle, List<Newspaper> newspapers);
    }
    
    /**
     * Pixel height reserved for the confirm button, 35 scaled by DPI; for example, a DPI of 2
     * reserves 70.
     */
    private final float CONFIRM_BUTTON_HEIGHT = GlobalConfiguration.DPI * 35;
    /**
     * Formats issue dates for single-copy bundles, using the pattern from date_format_1 and the
     * default locale.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat(getContext().getString(R.string.date_format_1), Locale.getDefault());
    
    private ScrollView mReceiptView;
    private View mLoadingView;
    private View mDividerView;
    private View mLabel;
    private View mInvoiceConfirmButton;
    private TextView mCurrentUser;
    private OnPurchaseConfirmListener mListener;
    private TextView mPriceSubtotal;
    private TextView mPriceDiscount;
    /**
     * Set only by setupInvoice and read by postRequestLayout.
     */
    private Handler mHandler;
    private Bundle mSelectedBundle;
    private List<Newspaper> mSelectedNewspapers;

    public BundleInvoiceView(Context context) {
        super(context);
        initView();
    }

    public BundleInvoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater
            .from(GApp.sInstance.getApplicationContext())
            .inflate(R.layout.bundle_invoice_view, this);
        mReceiptView = (ScrollView) findViewById(R.id.receipt);
        mLoadingView = findViewById(R.id.progress);
        mDividerView = findViewById(R.id.divider);
        mLabel = findViewById(R.id.items_label);
        mInvoiceConfirmButton = findViewById(R.id.invoice_confirm_button);
        mCurrentUser = (TextView) findViewById(R.id.current_user);
        mPriceSubtotal = (TextView) findViewById(R.id.price_subtotal);
        mPriceDiscount = (TextView) findViewById(R.id.price_discount);
        // Passes the bundle and list that setupInvoice last stored; both are null before its first
        // call.
        mInvoiceConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onConfirmClicked(mSelectedBundle, mSelectedNewspapers);
            }
        });
    }
    
    public void setOnPurchaseConfirmListener(OnPurchaseConfirmListener listener) {
        mListener = listener;
    }
    
    public void setupInvoice(BundlePurchaseStatus bundleStatus, Bundle bundle, List<Newspaper> selectedNewspapers, Handler handler) {
        setVisibility(View.VISIBLE);
        mHandler = handler;
        mSelectedBundle = bundle;
        mSelectedNewspapers = selectedNewspapers;
        
        Service primaryService = ServiceManager.getPrimaryService();
        // The name line is shown only to registered users, though its text is always set.
        mCurrentUser.setVisibility(primaryService.isRegisteredUser() ? View.VISIBLE : View.GONE);
        mCurrentUser.setText(primaryService.getUserDisplayName());
        mReceiptView.setVisibility(View.VISIBLE);
        mInvoiceConfirmButton.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        
        //bundle info
        ((TextView) findViewById(R.id.bundle_info)).setText(Html.fromHtml(GApp.sInstance.getResources().getString(R.string.purchase_bundle_summary, bundle.getName())));
        
        //titles
        String titles = "";
        // Each newspaper gets one line. Single-copy bundles append the latest issue date in
        // parentheses, giving "Title (formatted date)" and a newline.
        for(Newspaper title : selectedNewspapers) {
            titles += title.getTitle();
            if (bundle.isSingleCopy()) titles += " (" + mDateFormat.format(title.latestIssueDate) + ")";
            titles += "\n";
        }
        ((TextView) findViewById(R.id.selected_titles)).setText(titles);
        
        //bundle price
        Resources res = GApp.sInstance.getResources();
        // Each price line reads as label, " : ", the amount, a space and the bundle currency.
        String currency = " " + bundle.getCurrency();
        mDividerView.setVisibility(bundle.isFlexible() ? View.VISIBLE : View.GONE);
        // For a flexible bundle, bundleStatus must be a FlexibleBundlePurchaseStatus or the cast
        // throws. Flexible bundles show the divider, subtotal, discount and total; other bundles
        // show only the total.
        if(bundle.isFlexible()) {
            FlexibleBundlePurchaseStatus priceStatus = (FlexibleBundlePurchaseStatus) bundleStatus;
            mPriceSubtotal.setText(res.getString(R.string.bundles_subtotal) + " : " + priceStatus.getFullPrice() + currency);
            mPriceDiscount.setText(res.getString(R.string.bundles_discount) + " : " + priceStatus.getDiscount() + currency);
            ((TextView) findViewById(R.id.price_total)).setText(res.getString(R.string.bundles_total) + " : " + ((FlexibleBundlePurchaseStatus) bundleStatus).getPrice() + currency);
        } else {
            ((TextView) findViewById(R.id.price_total)).setText(res.getString(R.string.bundles_total) + " : " + bundleStatus.getPrice() + currency);
        }
        
        mPriceSubtotal.setVisibility(bundle.isFlexible() ? View.VISIBLE : View.GONE);
        mPriceDiscount.setVisibility(bundle.isFlexible() ? View.VISIBLE : View.GONE);
    }
    
    public void setLoading() {
        setVisibility(View.VISIBLE);
        mReceiptView.setVisibility(View.GONE);
        mInvoiceConfirmButton.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
    }
    
    public void hideLoading() {
        mReceiptView.setVisibility(View.VISIBLE);
        mInvoiceConfirmButton.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        LinearLayout.LayoutParams receiptParams = (LinearLayout.LayoutParams) mReceiptView.getLayoutParams();
        // Worked example: height 800, paddings 20 and 20 and label 40 give 720. Subtracting a 70
        // button and margins of 10 and 10 leaves 630, and the int -= float assignment truncates
        // the result.
        int maxReceiptHeight = getHeight() - getPaddingTop() - getPaddingBottom() - mLabel.getHeight();
        maxReceiptHeight -= CONFIRM_BUTTON_HEIGHT + receiptParams.topMargin + receiptParams.bottomMargin;
        // The receipt's natural height is the scroll view's padding plus the height of its single
        // child.
        int actualReceiptHeight = mReceiptView.getPaddingTop() + mReceiptView.getPaddingBottom()
                + mReceiptView.getChildAt(0).getHeight();

        boolean overHeight = actualReceiptHeight > maxReceiptHeight;
        float weight = receiptParams.weight;
        // A content height of 700 against a limit of 630 switches to weight 1 with height 0, so
        // the scroll view takes only the space left and scrolls. Once the content fits again, it
        // returns to wrap-content. Checking the current weight means an unchanged state posts no
        // further layout.
        if(overHeight && weight == 0) {
            receiptParams.weight = 1;
            receiptParams.height = 0;
            postRequestLayout();
        } else if(!overHeight && weight == 1) {
            receiptParams.weight = 0;
            receiptParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            postRequestLayout();
        }
    }
    
    /**
     * Posting delays requestLayout until the current layout pass has finished, because the params
     * are changed from inside onLayout.
     */
    private void postRequestLayout() {
        mHandler.post(mLayoutInvoiceView);
    }
    
    private Runnable mLayoutInvoiceView = new Runnable() {
        @Override
        public void run() {
            mReceiptView.requestLayout();
        }
    };
}
