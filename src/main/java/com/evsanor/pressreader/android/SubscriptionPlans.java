/*
 * Shows subscription plans as a list with a centred spinner on top, and returns the plan the user
 * taps. onCreate builds both views, then either shows the plans passed in the intent at once or
 * starts a background load that sorts them and shows them on the main thread. showPlans hides the
 * spinner and gives the adapter the preselected value from the intent. A tap sets the result and
 * finishes. onDestroy cancels a load that is still pending.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.registration.SubscriptionPlansAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a subscription plan. The plans come in the "subscription_list" extra, or are
 * read from the server when it is absent; "selected_subscription" marks the current one. The plan
 * picked is returned with RESULT_OK under "selected_subscription".
 */
public class SubscriptionPlans extends BaseActivity {

    private RecyclerView mRecyclerView;
    private ProgressBar mProgress;
    private AsyncTask<Void, Void, List<SubscriptionPlan>> mLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choose_your_plan);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FrameLayout root = new FrameLayout(this);
        mRecyclerView = new RecyclerView(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        root.addView(mRecyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mProgress = new ProgressBar(this);
        root.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // Only a missing extra starts a server load. A list that is present, even an empty one, is
        // shown as given and is not sorted.
        ArrayList<SubscriptionPlan> plans = getIntent().getParcelableArrayListExtra(PageController.SubscriptionListParams.EXTRA_BILLING_INFO);
        if (plans != null) {
            showPlans(plans);
        } else {
            loadPlans();
        }
    }

    private void loadPlans() {
        mLoadTask = new AsyncTask<Void, Void, List<SubscriptionPlan>>() {
            @Override
            protected List<SubscriptionPlan> doInBackground(Void... params) {
                // Fetching and sorting both run off the main thread, so only the sorted list
                // reaches the UI.
                return SubscriptionPlan.sortSubscriptions(SubscriptionPlan.getList());
            }

            @Override
            protected void onPostExecute(List<SubscriptionPlan> plans) {
                // By the time this runs on the main thread the task may have been cancelled by
                // onDestroy or the activity may be closing, so the views are left alone.
                if (!isCancelled() && !isFinishing()) {
                    showPlans(plans);
                }
            }
        };
        // The pool executor keeps this load from waiting behind other AsyncTasks on the default
        // serial executor.
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void showPlans(List<SubscriptionPlan> plans) {
        mProgress.setVisibility(View.GONE);
        // This is null when the caller marked no current plan, and it is passed to the adapter
        // unchanged.
        String selected = getIntent().getStringExtra(PageController.SubscriptionListParams.EXTRA_SELECTED_SUBSCRIPTION);
        mRecyclerView.setAdapter(new SubscriptionPlansAdapter(plans, selected, new SubscriptionPlansAdapter.OnSubscriptionSelectedListener() {
            @Override
            public void onSubscriptionSelected(SubscriptionPlan subscriptionPlan) {
                // The chosen plan goes back under the same key the caller used to mark the current
                // one.
                setResult(RESULT_OK, new Intent().putExtra(PageController.SubscriptionListParams.EXTRA_SELECTED_SUBSCRIPTION, subscriptionPlan));
                finish();
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mLoadTask != null) {
            // Cancelling keeps onPostExecute from reaching a destroyed activity, and clearing the
            // field drops the task.
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
        super.onDestroy();
    }
}
