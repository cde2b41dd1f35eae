/*
 * Shows subscription plans in a RecyclerView as a header label, one card per plan, then a footer
 * label, so each adapter position is one more than its list index. Binding fills each card and
 * highlights the plan whose id equals the selected id given at construction, using a special
 * background and white text. Taps go to OnSubscriptionSelectedListener. The adapter keeps no
 * selection of its own, so a tap does not move the highlight here. Header and footer are plain
 * styled TextViews built in code rather than inflated.
 */
package com.evsanor.pressreader.android.registration;

import androidx.recyclerview.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

import java.util.List;

public class SubscriptionPlansAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header and footer use different view types, so a recycled label holder is only reused for
     * the same kind of label.
     */
    private static final int VIEW_TYPE_SUBSCRIPTION = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int VIEW_TYPE_HEADER = 2;

    private List<SubscriptionPlan> mSubscriptionPlans;
    private String mSelectedSubscription;

    private OnSubscriptionSelectedListener mOnSubscriptionSelectedListener;

    public SubscriptionPlansAdapter(List<SubscriptionPlan> subscriptionPlans, String selectedSubscriptionId,
                                    OnSubscriptionSelectedListener listener) {
        mSubscriptionPlans = subscriptionPlans;
        mOnSubscriptionSelectedListener = listener;
        mSelectedSubscription = selectedSubscriptionId;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 plans, position 0 is the header, positions 1 to 3 are plans and position 4 is the
        // footer.
        return position == 0
                ? VIEW_TYPE_HEADER
                : (position <= mSubscriptionPlans.size()
                    ? VIEW_TYPE_SUBSCRIPTION
                    : VIEW_TYPE_FOOTER);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SUBSCRIPTION) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.subscription_plan, parent, false);
            return new ItemViewHolder(view);
        } else {
            // The style comes from wrapping the context with the footer or header theme, not from
            // a layout file.
            TextView label = new TextView(new ContextThemeWrapper(parent.getContext(),
                    viewType == VIEW_TYPE_FOOTER ? R.style.ProductsFooter : R.style.ProductsHeader));
            return new LabelViewHolder(label);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ItemViewHolder) {
            // Subtracts 1 to skip the header and turn the adapter position into a list index.
            final SubscriptionPlan plan = mSubscriptionPlans.get(position - 1);
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            holder.name.setText(plan.getName());
            holder.backIssues.setText(GApp.sInstance.getString(
                    R.string.registration_plan_access_to_back_issues_format,
                    plan.getBackIssues()));
            holder.autoDownloads.setText(plan.getAutoDownloads());
            holder.price.setText(plan.getPrice());
            holder.popularChoice.setVisibility(plan.isDefaultPersonalSubscription() ? View.VISIBLE : View.GONE);
            // A plan is selected when its id equals the selected id passed to the constructor.
            setSelection(holder, plan.getId().equals(mSelectedSubscription));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the plan bound when the click listener was set, and
                    // the listener is replaced on every rebind.
                    mOnSubscriptionSelectedListener.onSubscriptionSelected(plan);
                }
            });
        } else {
            LabelViewHolder holder = (LabelViewHolder) viewHolder;
            boolean header = position == 0;
            holder.text.setText(header ? R.string.choose_your_plan : R.string.subscriptions_footer);
            // On phones the header is hidden and given a small height. This state stays on the
            // header holder, since footers use their own view type.
            if (header && !GlobalConfiguration.isTablet()) {
                holder.text.setVisibility(View.GONE);
                holder.text.setHeight(5);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The two extra items are the header and the footer.
        return mSubscriptionPlans.size() + 2;
    }

    /**
     * When selected, each text view's current color is saved in its tag before it is painted
     * white. When not selected, saved colors are restored, so a recycled holder that was once
     * selected gets its earlier colors back.
     */
    private void setSelection(ItemViewHolder holder, boolean selected) {
        holder.root.setBackgroundResource(selected
                ? R.drawable.payment_product_selected_bg
                : R.drawable.payment_product_bg);
        if (selected) {
            holder.name.setTag(holder.name.getCurrentTextColor());
            holder.backIssues.setTag(holder.backIssues.getCurrentTextColor());
            holder.autoDownloads.setTag(holder.autoDownloads.getCurrentTextColor());
            holder.price.setTag(holder.price.getCurrentTextColor());
            holder.autoDownloadsLabel.setTag(holder.autoDownloadsLabel.getCurrentTextColor());
            holder.backIssuesLabel.setTag(holder.backIssuesLabel.getCurrentTextColor());

            holder.name.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
            holder.backIssues.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
            holder.autoDownloads.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
            holder.price.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
            holder.autoDownloadsLabel.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
            holder.backIssuesLabel.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
        } else {
            // All six tags are set together in the selected branch, so checking the name tag alone
            // tells whether colors were saved.
            if (holder.name.getTag() != null) {
                holder.name.setTextColor((Integer) holder.name.getTag());
                holder.backIssues.setTextColor((Integer) holder.backIssues.getTag());
                holder.autoDownloads.setTextColor((Integer) holder.autoDownloads.getTag());
                holder.price.setTextColor((Integer) holder.price.getTag());
                holder.autoDownloadsLabel.setTextColor((Integer) holder.autoDownloadsLabel.getTag());
                holder.backIssuesLabel.setTextColor((Integer) holder.backIssuesLabel.getTag());
            }
        }
    }

    /**
     * Called with the plan whose card was tapped.
     */
    public interface OnSubscriptionSelectedListener {
        void onSubscriptionSelected(SubscriptionPlan subscriptionPlan);
    }

    public static class LabelViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public LabelViewHolder(View itemView) {
            super(itemView);
            // The label view itself is the TextView, so no lookup is needed.
            text = (TextView) itemView;
        }
    }

    /**
     * Caches the views of the inflated plan card so that binding avoids repeated findViewById
     * calls.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView name;
        TextView backIssues;
        TextView autoDownloads;
        TextView price;
        TextView popularChoice;
        TextView backIssuesLabel;
        TextView autoDownloadsLabel;

        public ItemViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.root_view);
            name = (TextView) itemView.findViewById(R.id.subscription_title);
            backIssues = (TextView) itemView.findViewById(R.id.subscription_back_issues);
            autoDownloads = (TextView) itemView.findViewById(R.id.subscription_auto_downloads);
            price = (TextView) itemView.findViewById(R.id.subscription_price);
            popularChoice = (TextView) itemView.findViewById(R.id.subscription_popular);
            backIssuesLabel = (TextView) itemView.findViewById(R.id.subscription_back_issues_label);
            autoDownloadsLabel = (TextView) itemView.findViewById(R.id.subscription_auto_downloads_label);
        }
    }
}
