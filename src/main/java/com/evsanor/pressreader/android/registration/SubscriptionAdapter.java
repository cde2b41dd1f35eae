/*
 * Fills a list widget with subscription plans, one row per plan, and inflates a fresh row layout
 * on every getView call. getView looks up the plan through getItem and passes it to
 * getSubscriptionView. That method copies the plan's string fields into the row's text views. It
 * hides the additional-issues row when the issue balance is exactly "10000", and it turns the
 * reading-map flag into a yes or no label.
 */
package com.evsanor.pressreader.android.registration;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.List;

public class SubscriptionAdapter extends BaseAdapter {
	protected final Context mContext;
	protected final LayoutInflater mInflater;
	protected final List<SubscriptionPlan> mPlanList;

	public SubscriptionAdapter(Context context, List<SubscriptionPlan> planList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mPlanList = planList;
	}

	@Override
	public int getCount() {
		return mPlanList.size();
	}

	@Override
	public boolean isEnabled(int position) {
		// A position at or past the end of the list is reported as disabled. areAllItemsEnabled
		// returns false so that the list widget asks this method for each row.
		return position < mPlanList.size();
	}

	@Override
	public SubscriptionPlan getItem(int position) {
		SubscriptionPlan plan = null;
		// Returns null for positions at or past the end of the list instead of throwing.
		if (position < mPlanList.size())
			plan = mPlanList.get(position);
		return plan;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SubscriptionPlan plan = getItem(position);
		return getSubscriptionView(plan);
	}

	protected View getSubscriptionView(final SubscriptionPlan plan) {
		View convertView = mInflater.inflate(R.layout.registration_plan_item, null);
		
		// Only the exact string "10000" hides the row; any other balance, including "10000.0",
		// keeps it visible.
		boolean limitedAdditionalPrice = plan.getIssueBalance().equals("10000");
		if (limitedAdditionalPrice)
			convertView.findViewById(R.id.reg_plan_additional_issues_row).setVisibility(View.GONE);
		
		
		TextView name = (TextView)convertView.findViewById(R.id.reg_plan_item_name);
		TextView fee = (TextView)convertView.findViewById(R.id.reg_plan_item_fee);
		TextView additinalIssuesFee = (TextView)convertView.findViewById(R.id.reg_plan_item_additional);
		TextView backIssues = (TextView)convertView.findViewById(R.id.reg_plan_item_back_issues);
		TextView autoDownloads = (TextView)convertView.findViewById(R.id.reg_plan_item_auto_downloads);	
		TextView readingMap = (TextView)convertView.findViewById(R.id.reg_plan_advalue_report);
		TextView alerts = (TextView)convertView.findViewById(R.id.reg_plan_item_alerts);
		
		name.setText(plan.getName());
		fee.setText(plan.getPrice() + Html.fromHtml("<sup>*</sup>"));
		additinalIssuesFee.setText(plan.getAdditionalIssuesPrice());
		// The back-issues value is inserted into a localized format string rather than shown raw.
		backIssues.setText(mContext.getString(R.string.registration_plan_access_to_back_issues_format, plan.getBackIssues()));
		autoDownloads.setText(plan.getAutoDownloads());
		// Only the exact string "1" shows the yes label; every other value shows no.
		readingMap.setText(plan.getReadingMap().equals("1") ? R.string.btn_yes : R.string.btn_no);
		alerts.setText(plan.getAlerts());
		return convertView;
	}
}
