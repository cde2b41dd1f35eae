/*
 * Shows subscription plans as list rows, with one divider row placed after the simple plans and
 * before the print plans whenever any print plans exist. The plan counts are captured as field
 * initializers, which run after the superclass constructor returns, so they read mPlanList once at
 * construction. getCount, getItem and getView all use the same position-to-plan mapping.
 * selectItem records one position that getView paints green.
 */
package com.evsanor.pressreader.android.se.registration;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;

import java.util.List;

public class SubscriptionAdapter extends com.evsanor.pressreader.android.registration.SubscriptionAdapter {
	/**
	 * -1 means no row is highlighted; the value is only read when getView next renders rows.
	 */
	private int mSelectedItemPosition = -1;
    private int mPrintSubscriptionsCount = SubscriptionPlan.getsPrintSubscriptionCount();
    /**
     * For example, 5 plans with 2 print plans give 3 simple plans.
     */
    private int mSimpleSubscriptionsCount = mPlanList.size() - mPrintSubscriptionsCount;

	public SubscriptionAdapter(Context context, List<SubscriptionPlan> plans) {
		super(context, plans);
	}

    public void selectItem(int position) {
        this.mSelectedItemPosition = position;
    }

	@Override
    public boolean isEnabled(int position) {
        // Every in-range position reports enabled, the divider row included.
        return (position < getCount());
    }

	@Override
	public int getCount() {
		int count = mPlanList.size();
		// The extra slot is the divider row, so 5 plans with 2 print plans give 6 rows.
		if (mPrintSubscriptionsCount > 0) {
			count++;
		}
		return count;
	}

	@Override
	public SubscriptionPlan getItem(int position) {
		// With 3 simple plans, positions 0-2 map straight to plans 0-2, position 3 is the divider
		// (null), and positions 4-5 shift back by one to plans 3-4.
		return (position < mSimpleSubscriptionsCount) ? mPlanList.get(position)
				: (position == mSimpleSubscriptionsCount ? null : mPlanList.get(position - 1));
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view;
    	SubscriptionPlan item = getItem(position);
    	// A null item marks the divider slot, which gets its own layout and no selection
    	// background.
    	if (item == null) {
    		view = mInflater.inflate(R.layout.registration_plan_print_sub_divider, null);
    	} else {
    		view = getSubscriptionView(item);
    		view.setBackgroundResource((mSelectedItemPosition == position) ? R.color.green : R.color.transparent);
    	}
        return view;
    }
}
