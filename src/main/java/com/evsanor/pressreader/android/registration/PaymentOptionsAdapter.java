/*
 * Fills a RecyclerView with payment choices in this fixed order: a single-issue header and the
 * pay-as-you-go row, one row per in-app product, a subscription header with the personal-plan and
 * compare rows, a hot spot header and row, then a footer. The constructor derives every position
 * after the in-app block from the product count. These positions are kept in static fields, so all
 * instances share the layout of the adapter constructed most recently. Clicks are not handled
 * here; each row sends a message to the supplied Handler, with the product SKU or the plan as the
 * message object where one applies.
 */
package com.evsanor.pressreader.android.registration;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PaymentOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holder for a product row, with its views looked up once from the inflated layout.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        View root;
        TextView title;
        TextView details;
        TextView price;
        ImageView icon;

        public ItemViewHolder(View v) {
            super(v);
            root = v.findViewById(R.id.root_view);
            title = (TextView) v.findViewById(R.id.product_title);
            details = (TextView) v.findViewById(R.id.product_description);
            price = (TextView) v.findViewById(R.id.product_price);

            icon = (ImageView) v.findViewById(R.id.product_logo);
        }
    }

    /**
     * Holder for header and footer labels, where the TextView is the whole item view.
     */
    public static class LabelViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public LabelViewHolder(View v) {
            super(v);
            text = (TextView) v;
        }
    }

    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_FOOTER = 2;
    private static final int VIEW_TYPE_ITEM = 0;

    /**
     * The positions of the first two rows are fixed. The in-app products start at position 2.
     */
    private static int HEADER_SINGLE_ISSUE = 0;
    private static int ITEM_PAY_AS_YOU_GO = 1;

    private static int ITEM_FIRST_IAP = 2;

    /**
     * Set in the constructor because they follow the variable-length block of in-app products.
     */
    private static int HEADER_SUBSCRIPTION;
    private static int ITEM_SUB_PERSONAL;
    private static int ITEM_SUB_COMPARE;
    private static int HEADER_HOT_SPOT;
    private static int ITEM_HOT_SPOT;

    private static int FOOTER;

    private Handler mHandler;
    private SubscriptionPlan mPersonal;

    private GetIssuesResponse mResponse;

    /**
     * Converts dates from yyyy-MM-dd input to dd MMM yyyy display, with US month names.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    private static SimpleDateFormat sStringDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Values placed in Message.what for the handler. MSG_GOOGLE_IAP carries the SKU and
     * MSG_SELECT_REGULAR_SUBSCRIPTION carries the plan as obj.
     */
    public static final int MSG_FIND_HOTZONE = 0;
    public static final int MSG_COMPARE_PLANS = 1;
    public static final int MSG_SELECT_REGULAR_SUBSCRIPTION = 2;
    public static final int MSG_SELECT_SINGLE_ISSUE = 3;
    public static final int MSG_GOOGLE_IAP = 4;

    public PaymentOptionsAdapter(Handler handler, SubscriptionPlan personal, GetIssuesResponse response) {
        mHandler = handler;
        mPersonal = personal;
        mResponse = response;

        // With 2 in-app products: subscription header 4, personal 5, compare 6, hot spot header 7,
        // hot spot 8, footer 9. This matches getItemCount, which gives 8 + 2 = 10.
        HEADER_SUBSCRIPTION = ITEM_FIRST_IAP + mResponse.getIapProducts().size();
        ITEM_SUB_PERSONAL = HEADER_SUBSCRIPTION + 1;
        ITEM_SUB_COMPARE = ITEM_SUB_PERSONAL + 1;
        HEADER_HOT_SPOT = ITEM_SUB_COMPARE + 1 ;
        ITEM_HOT_SPOT = HEADER_HOT_SPOT + 1;

        FOOTER = ITEM_HOT_SPOT + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // The three section headers share one view type; every position that is not a header or
        // the footer is a product row.
        if (Extensions.oneOf(position, HEADER_SINGLE_ISSUE, HEADER_SUBSCRIPTION, HEADER_HOT_SPOT)) {
            viewType = VIEW_TYPE_HEADER;
        } else if (position == FOOTER) {
            viewType = VIEW_TYPE_FOOTER;
        } else {
            viewType = VIEW_TYPE_ITEM;
        }

        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (Extensions.oneOf(viewType, VIEW_TYPE_HEADER, VIEW_TYPE_FOOTER)) {
            // Labels need no layout inflation; the themed context alone gives header or footer
            // text styling.
            TextView text = new TextView(new ContextThemeWrapper(parent.getContext(), viewType == VIEW_TYPE_FOOTER ? R.style.ProductsFooter : R.style.ProductsHeader));
            vh = new LabelViewHolder(text);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.payment_product_info, parent, false);

            vh = new ItemViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LabelViewHolder) {
            LabelViewHolder labelHolder = (LabelViewHolder) holder;
            if (position == FOOTER) {
                // The footer text is HTML from a string resource, formatted with the OS release
                // and the app version. Its links are shown without underline, made tappable, and
                // colored green.
                Spannable spannable = (Spannable) Html.fromHtml(GApp.sInstance.getString(R.string.product_footer, Build.VERSION.RELEASE, GApp.sInstance.getGeneralInfo().getAppVersion()));
                spannable = URLSpanNoUnderline.format(spannable);
                labelHolder.text.setText(spannable);
                labelHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
                labelHolder.text.setLinkTextColor(GApp.sInstance.getResources().getColorStateList(R.color.pressreader_main_green));
            } else if (position == HEADER_SINGLE_ISSUE) {
                labelHolder.text.setText(R.string.product_single_issue);
            } else if (position == HEADER_SUBSCRIPTION) {
                labelHolder.text.setText(R.string.product_subscribe_and_save);
            } else if (position == HEADER_HOT_SPOT) {
                labelHolder.text.setText(R.string.hotspothub_title);
            }
        } else {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            configureItem(itemHolder, position);
        }

    }

    private void configureItem(ItemViewHolder holder, int position) {
        // The in-app block covers positions 2 up to the subscription header; the list index is the
        // position minus 2.
        if (position >= ITEM_FIRST_IAP && position < HEADER_SUBSCRIPTION) {
            final IapProduct product = (IapProduct) mResponse.getIapProducts().get(position - ITEM_FIRST_IAP);
            holder.title.setText(R.string.product_buy_with_play);
            holder.details.setText(product.getName());
            holder.price.setText(product.getProductPrice());
            // Rows are recycled across positions, so each branch sets the visibility and text it
            // relies on.
            holder.details.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.price.setVisibility(View.VISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_GOOGLE_IAP, product.getSku()));
                }
            });
        } else if (position == ITEM_HOT_SPOT) {
            holder.title.setText(R.string.product_find_access);
            holder.icon.setImageResource(R.drawable.i_hotspot);
            holder.icon.setColorFilter(GApp.sInstance.getResources().getColor(R.color.pressreader_main_green));
            holder.icon.setVisibility(View.VISIBLE);
            holder.price.setVisibility(View.VISIBLE);
            // The price slot shows the "free" label in upper case instead of an amount.
            holder.price.setText(GApp.sInstance.getResources().getString(R.string.ribbon_free).toUpperCase());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(MSG_FIND_HOTZONE);
                }
            });
        } else if (position == ITEM_SUB_COMPARE) {
            holder.title.setText(R.string.product_compare);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(MSG_COMPARE_PLANS);
                }
            });
        } else if (position == ITEM_SUB_PERSONAL) {
            // The personal row is filled and made clickable only when a plan was supplied.
            if (mPersonal != null) {
                holder.title.setText(mPersonal.getName());
                holder.details.setText(R.string.product_unlimited_issues);
                holder.price.setText(mPersonal.getPrice());
                holder.details.setVisibility(View.VISIBLE);
                holder.price.setVisibility(View.VISIBLE);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHandler.sendMessage(Message.obtain(mHandler, MSG_SELECT_REGULAR_SUBSCRIPTION, mPersonal));
                    }
                });
            }
        } else if (position == ITEM_PAY_AS_YOU_GO) {
            holder.title.setText(mResponse.getIssueTitle());
            // Falls back to the raw string if the issue date does not parse as yyyy-MM-dd.
            holder.details.setText(formatDateString(mResponse.getIssueDate()));
            holder.price.setText(mResponse.getIssuePrice());
            holder.price.setVisibility(View.VISIBLE);
            holder.details.setVisibility(View.VISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(MSG_SELECT_SINGLE_ISSUE);
                }
            });
        } else {
            // Fallback that blanks the texts for any product-row position not matched above.
            holder.title.setText("");
            holder.details.setText("");
            holder.price.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // The 8 fixed rows are: 2 in the single-issue section, 3 in the subscription section, 2 in
        // the hot spot section, and the footer.
        return 8 + mResponse.getIapProducts().size();
    }

    public static String formatDate(Date date) {
        return sDateFormat.format(date);
    }

    /**
     * Returns the input unchanged when parsing or formatting throws; a null input comes back as
     * null.
     */
    public static String formatDateString(String date) {
        try {
            date = sDateFormat.format(sStringDateFormat.parse(date));
        } catch (Exception ignored) {
        }

        return date;
    }
}
