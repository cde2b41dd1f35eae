/*
 * Shows a BundleView for buying subscription bundles, filtered by a newspaper cid and issue date
 * taken from the launch intent, and reports the screen to ComScore as "cart". A successful
 * purchase shows a toast and closes the activity. Each failure callback instead shows an error
 * dialog that cannot be cancelled, and leaves the screen open.
 */
package com.evsanor.pressreader.android.se;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.evsanor.pressreader.android.BaseDrawerActivity;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.se.core.analytics.ComScore;
import com.evsanor.pressreader.android.se.view.BundleView;
import com.evsanor.pressreader.android.view.DrawerCloseOnLeave;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

@DrawerCloseOnLeave
public class BundleActivity extends BaseDrawerActivity {
    /**
     * These are the intent extra keys callers set to preselect a newspaper and an issue date,
     * given as epoch milliseconds.
     */
    public static final String EXTRA_SELECTED_NEWSPAPER_CID = "extra_selected_newspaper_cid";
    public static final String EXTRA_SELECTED_ISSUE_DATE = "extra_selected_issue_date";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final BundleView bundleView = new BundleView(this);

        Bundle extras = getIntent().getExtras();

        String cid = null;
        if (extras != null) {
            cid = extras.getString(EXTRA_SELECTED_NEWSPAPER_CID);
        }

        // The final copies let the anonymous map initializer below capture these values.
        final String s = cid;
        long issDate = -1L;
        if (extras != null) {
            // When extras exist but lack the date key, getLong yields 0, so -1 remains only when
            // the intent carries no extras at all.
            issDate = extras.getLong(EXTRA_SELECTED_ISSUE_DATE);
        }

        final long issueDate = issDate;

        bundleView.filterBundles(cid, issueDate);

        setTitle(R.string.pref_subscriptions);
        setContentView(bundleView);

        bundleView.setBundleViewListener(new BundleView.BundleViewListener() {
            @Override
            public void onBundlePurchased() {
                // The toast text is a fixed English string, not a resource.
                Toast.makeText(BundleActivity.this, "Bundle purchased", Toast.LENGTH_LONG).show();
                BundleActivity.this.finish();
            }

            @Override
            public void onUnknownError() {
                showAlertDialog(getString(R.string.error_dialog_title), "Unknown Error");
            }

            @Override
            public void onInvalidCcInfo() {
                showAlertDialog(getString(R.string.error_dialog_title), getString(R.string.error_request_access_result_102));
            }

            @Override
            public void onRegistrationRequired(com.evsanor.pressreader.android.core.catalog.Bundle bundle,
                    List<Newspaper> selectedNewspapers) {
                showAlertDialog(getString(R.string.error_dialog_title), "Registration required");
            }

            @Override
            public void onBundleAlreadyAppliedError() {
                showAlertDialog(getString(R.string.error_dialog_title), "Bundle has already been applied");
            }
        });


        ComScore.getInstance().view(new HashMap<String, String>(){
            {
                put("name", "cart");
                put(getString(R.string.cid), s);
                // format receives the long as a Number and renders it as a local date, so a value
                // of 0 prints as the epoch day in the device's time zone.
                put(getString(R.string.issuedate), new SimpleDateFormat("yyyy-MM-dd").format(issueDate));
            }
        });
    }

    protected void showAlertDialog(final String title, final String msg) {
        // The dialog is posted to the UI thread so BundleView callbacks can call this from any
        // thread; only its OK button closes it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(BundleActivity.this)
                        .setTitle(title).setMessage(msg).setCancelable(false);
                builder.setPositiveButton(getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }
}
