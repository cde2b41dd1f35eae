/*
 * Row model for menu-style lists, plus three adapters that render it. Each row is either TYPE_ITEM
 * or TYPE_HEADER. CommonListItemBaseAdapter inflates headers and items under a theme wrapper,
 * fills in title, icon, counter and right image, and rebinds click listeners on every call.
 * RoundedListItemBaseAdapter then overrides backgrounds so the first and last rows look rounded.
 * RadioListItemBaseAdapter further swaps in a radio item layout and shows selection as a check
 * rather than an activated background. Rows report clicks back through ItemOnClickListener with
 * the row and its position.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.List;

public class CommonListItem {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;
    /**
     * TYPE_ITEM or TYPE_HEADER; the adapters choose layout and background from it.
     */
    protected int mType;
    private int mIcon;
    private String mCounter;
    protected String mTitle;
    private boolean mSelected = false;
    private boolean mEnabled = true;
    /**
     * Whole-row click callback; the right-image listener below is bound to the right image's
     * parent instead.
     */
    protected ItemOnClickListener mListener;
    protected ItemOnClickListener mListenerRightImage;
    private Object mTag;
    protected int mId;
    /**
     * Background resource applied only when greater than zero; the rounded adapter overrides it
     * afterwards.
     */
    private int mCustomBackground;
    /**
     * Layout resource for this item; 0 means the adapter's mItemLayout is used.
     */
    private int mCustomLayoutId;
    /**
     * When set, replaces the icon resource in the image view.
     */
    private Bitmap mCustomDrawable;

    /**
     * Right-hand icon resource; 0 hides the right image, so a subclass must override this to show
     * one.
     */
    public int getIconRight() {
        return 0;
    }

    /**
     * Finds the row's views by id; the count and the right-image parent start hidden, and getView
     * shows them again when there is content.
     */
    public static class CommonListItemHolder {
        public final TextView txtTitle;
        public final TextView txtCount;
        public final ImageView image;
        public final ImageView imageRight;
        public final View imageRightParent;

        public final View view;

        public CommonListItemHolder(View view) {
            this.view = view;
            image = (ImageView) view.findViewById(R.id.image);

            txtTitle = (TextView) view.findViewById(R.id.title);
            txtCount = (TextView) view.findViewById(R.id.count);
            if (txtCount != null)
                txtCount.setVisibility(View.GONE);

            imageRight = (ImageView) view.findViewById(R.id.imageRight);
            imageRightParent = (View)view.findViewById(R.id.imageRightParent);

            if (imageRightParent != null)
                imageRightParent.setVisibility(View.GONE);
        }
    }

    public static class RadioListItemBaseAdapter extends RoundedListItemBaseAdapter {
        public RadioListItemBaseAdapter(Context context, List<CommonListItem> data) {
            super(context, data);
            // Replaces only the item layout; the header layout stays as it is.
            mItemLayout = R.layout.menu_list_item_light_radio;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (getItem(position).mType == CommonListItem.TYPE_ITEM) {
                // Activation is cleared so that selection shows only as the check mark below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    view.setActivated(false);

                View title = view.findViewById(R.id.title);
                if (title instanceof CheckedTextView)
                    ((CheckedTextView) title).setChecked(getItem(position).mSelected);
            }

            return view;
        }
    }

    public static class RoundedListItemBaseAdapter extends CommonListItemBaseAdapter {
        private final int mItemTop = R.drawable.menu_list_item_bg_light_rounded_top;
        private final int mItemBottom = R.drawable.menu_list_item_bg_light_rounded_bottom;
        private final int mItem = R.drawable.menu_list_item_bg_light;
        private final int mHeaderTop = R.drawable.menu_list_header_bg_light_top_rounded;
        private final int mHeader = R.color.menu_list_bg_light;

        public RoundedListItemBaseAdapter(Context context, List<CommonListItem> data) {
            super(context, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (getItem(position).mType == CommonListItem.TYPE_HEADER) {
                // Headers get a rounded top only at position 0. Items get a rounded top at 0, a
                // rounded bottom on the last row and a plain background otherwise, so a single
                // item gets the top one. This overrides any custom background the base adapter
                // set.
                view.setBackgroundResource(position == 0 ? mHeaderTop : mHeader);

            } else {
                if (position == 0)
                    view.setBackgroundResource(mItemTop);
                else if (position == getCount() - 1)
                    view.setBackgroundResource(mItemBottom);
                else view.setBackgroundResource(mItem);
            }

            return view;
        }
    }

    public static class CommonListItemBaseAdapter extends BaseAdapter {
        protected final Context mContext;
        protected int mItemLayout = R.layout.menu_list_item_light;
        protected int mHeaderLayout = R.layout.menu_list_item_header_light;

        protected List<CommonListItem> mData;

        public CommonListItemBaseAdapter(Context context, List<CommonListItem> data) {
            this(context, data, R.style.Theme_Pressreader_Light);
        }

        public CommonListItemBaseAdapter(Context context, List<CommonListItem> data, int theme) {
            // Inflation goes through this wrapper so row layouts pick up the given theme, which is
            // Theme_Pressreader_Light by default.
            mContext = new ContextThemeWrapper(context, theme);
            mData = data;
        }

        public void setLayouts(int itemLayout, int headerLayout) {
            mItemLayout = itemLayout;
            mHeaderLayout = headerLayout;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, but getItem and getView still need a list.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public CommonListItem getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CommonListItem item = mData.get(position);

            View view;

            if (item.mType == CommonListItem.TYPE_HEADER) {
                // Headers are always inflated fresh and never reuse convertView.
                view = LayoutInflater.from(mContext).inflate(mHeaderLayout, parent, false);

                String title = item.mTitle;

                TextView txtTitle = (TextView) view.findViewById(R.id.title);
                if (txtTitle != null)
                    if (title == null)
                        txtTitle.setVisibility(View.GONE);
                    else {
                        txtTitle.setText(title);
                        txtTitle.setVisibility(View.VISIBLE);
                    }

                View divider = (View) view.findViewById(R.id.divider);
                if (divider != null)
                    divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            } else {
                // Each item view's id is set to its layout resource, so a recycled view is reused
                // only if it came from the same layout; otherwise a new one is inflated.
                final int id = item.mCustomLayoutId != 0 ? item.mCustomLayoutId : mItemLayout;
                if (convertView != null && convertView.getId() == id)
                    view = convertView;
                else {
                    view = LayoutInflater.from(mContext).inflate(id, parent, false);
                    view.setId(id);
                }
                if (item.mCustomBackground > 0)
                    view.setBackgroundResource(item.mCustomBackground);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    view.setActivated(item.mSelected);

                // A new holder is made on every call; its constructor hides the count and right
                // image, and the lines below show them again when there is content.
                final CommonListItemHolder holder = new CommonListItemHolder(view);

                if (holder.image != null) {
                    // The icon resource is set first; a custom bitmap then replaces it and drops
                    // any color filter.
                    holder.image.setImageResource(item.mIcon);
                    if (item.mCustomDrawable != null) {
                        holder.image.setImageBitmap(item.mCustomDrawable);
                        holder.image.clearColorFilter();
                    }
                }
                // The layout must contain R.id.title.
                holder.txtTitle.setText(item.mTitle);

                if (holder.txtCount != null) {
                    holder.txtCount.setText(item.mCounter);
                    holder.txtCount.setVisibility(TextUtils.isEmpty(item.mCounter) ? View.GONE : View.VISIBLE);
                }

                if (holder.imageRight != null) {
                    int rightImage = item.getIconRight();
                    holder.imageRight.setImageResource(rightImage);
                    // imageRightParent must exist whenever imageRight does.
                    holder.imageRightParent.setVisibility(rightImage != 0 ? View.VISIBLE : View.GONE);

                    // Listeners are set or cleared on every call so a recycled row never keeps the
                    // previous item's callback; position is captured as the row index at bind
                    // time.
                    if (item.mListenerRightImage != null)
                        holder.imageRightParent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                item.mListenerRightImage.onClick(item, position);
                            }
                        });
                    else
                        holder.imageRightParent.setOnClickListener(null);
                }

                if (item.mListener != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.mListener.onClick(item, position);
                        }
                    });
                } else {
                    view.setOnClickListener(null);
                }

                view.setEnabled(item.getEnabled());
            }

            return view;
        }

        public void setData(List<CommonListItem> data) {
            // Replaces the list reference, not a copy, and notifies observers so the list redraws.
            mData = data;
            notifyDataSetChanged();
        }
    }

    public CommonListItem() {
    }

    /**
     * Main constructor; the others chain into it with defaults such as icon 0, no counter and no
     * listener.
     */
    public CommonListItem(int type, int icon, String title, String count, ItemOnClickListener listener) {
        mType = type;
        mIcon = icon;
        mTitle = title;
        mCounter = count;
        mListener = listener;
    }

    public CommonListItem(int type, int icon, String title, String count, boolean isSelected, ItemOnClickListener listener) {
        this(type, icon, title, count, listener);
        mSelected = isSelected;
    }

    /**
     * Row with only a title, such as a section header.
     */
    public CommonListItem(int type, String title) {
        this(type, 0, title, null, null);
    }

    /**
     * Plain item with a counter and selection state, but no icon or listener.
     */
    public CommonListItem(String title, String count, boolean selected) {
        this(TYPE_ITEM, 0, title, count, selected, null);
    }

    public int getIcon() {
        return mIcon;
    }

    public void setIcon(int icon) {
        this.mIcon = icon;
    }

    public String getCounter() {
        return mCounter;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public void setCustomBackground(int background){ mCustomBackground = background;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setCounter(String counter) {
        mCounter = counter;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    public boolean getSelected() {
        return mSelected;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getId() {
        return mId;
    }

    public void setListener(ItemOnClickListener listener) {
        this.mListener = listener;
    }

    public void setListenerRightImage(ItemOnClickListener listener) {
        this.mListenerRightImage = listener;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        this.mTag = tag;
    }

    public void setCustomLayoutId(int resource) {
        mCustomLayoutId = resource;
    }

    public int getCustomLayoutId() {
        return mCustomLayoutId;
    }

    public void setCustomDrawable(Bitmap c) {
        mCustomDrawable = c;
    }

    public interface ItemOnClickListener {
        void onClick(CommonListItem item, int position);
    }
}
