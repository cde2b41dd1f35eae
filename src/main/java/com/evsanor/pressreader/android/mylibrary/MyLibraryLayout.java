/*
 * Shows the user's downloaded library as a list with a side filter panel, and keeps the two in
 * step. The constructor creates one MyLibraryFilter, set to order-date mode and the given cid, and
 * both adapters share it. On the first reload the main MyLibraryListAdapter is built
 * asynchronously; later reloads refresh it in place. Every change notification on the main adapter
 * reloads or refreshes the filter panel. Tooltips are built once in the constructor, shown again
 * after data changes and cleaned up on detach; which tips appear depends on cid and on whether
 * either adapter holds virtual items. Many methods cast the context to MyLibrary, BaseActivity or
 * Activity, so the host must be a MyLibrary activity.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedListBase;
import com.evsanor.pressreader.android.localstore.NewspaperItemViewDownloadInterface;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.settings.GeneralFragment;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.tooltips.ToolTipsDialog;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.ListLayout;
import com.evsanor.pressreader.android.view.ListPopupWindowEx;

import java.util.List;

public class MyLibraryLayout extends LocalStoreDetailedListBase {
    /**
     * Holds the same object as mListener, typed as the controller so its action mode can be
     * reached and it can be handed to the list adapter.
     */
    protected final MyLibraryController mMyLibraryController;
    /**
     * Shared filter state, read by both the main list adapter and the filter panel adapter, and by
     * the tooltip logic through its cid.
     */
    protected MyLibraryFilter mFilter;
    protected final MyLibraryListener mListener;
    /**
     * Created by createTips in the constructor, cleaned in onDetachedFromWindow, and rescheduled
     * whenever the data set changes.
     */
    protected ToolTipsDialog mToolTipsDialog;
    protected String mTitle;


    /**
     * Order matters: the filter and its cid are set before createTips, because tip preparation
     * reads mFilter.cid, and mToolTipsDialog must exist before showDelayed(0) is called on it.
     */
    public MyLibraryLayout(Context context, AttributeSet attr, MyLibraryController listener, String title, String cid) {
        super(context, attr);

        mTitle = title;
        mListener = listener;
        mMyLibraryController = listener;

        mListLayout.setEmptyHint(getContext().getString(R.string.my_library_noitems));

        // Styles the list that is current at construction time with a themed divider, sized as one
        // unit through GlobalConfiguration.
        ListView listView = (ListView) mPanelController.getListLayout().getCurrentList();
        listView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.menu_item_splitter)));
        listView.setDividerHeight(GlobalConfiguration.getDimensionSize(1));
        mFilter = new MyLibraryFilter(MyLibraryFilter.Mode.OrderDate);
        mFilter.cid = cid;
        createTips();
        mToolTipsDialog.showDelayed(0);
        initDone();
    }

    public MyLibraryFilter getFilter(){
        return mFilter;
    }

    @Override
    protected void loadView() {
        // Tablets reuse the local store's detailed layout, while phones inflate a layout specific
        // to the library.
        LayoutInflater.from(getContext()).inflate((GlobalConfiguration.isTablet() ? R.layout.local_store_detailed_tablet : R.layout.mylibrary_detailed_phone), this);
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    protected SearchView getSearchLayout() {
        return ((MyLibrary) getContext()).getSearchLayout();
    }

    public MyLibraryListAdapter getAdapter() {
        // Returns null until the first asynchronous load in reload has set an adapter.
        return (MyLibraryListAdapter) mListLayout.getAdapter();
    }

    /**
     * Tolerates a missing adapter but still reschedules the tooltips with a 7000 ms delay, so tips
     * are checked again after the data settles.
     */
    public void notifyDataSetChanged() {
        MyLibraryListAdapter adapter = getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        mToolTipsDialog.showDelayed(7000);
    }

    @Override
    public void reload(boolean b, boolean restorePosition) {
        Activity owner = (Activity) getContext();
        // Does nothing once the view is destroyed, the list layout is missing or the owning
        // activity is finishing, so async work never touches a dying screen.
        if (!mIsDestroyed && mListLayout != null && owner != null && !owner.isFinishing()) {
            MyLibraryListAdapter adapter = getAdapter();
            // An existing adapter is reloaded in place after receiving the current view mode;
            // without one, the action mode title is cleared and a new adapter is built off the
            // main path.
            if (adapter != null) {
                adapter.setViewMode(mViewMode);
                adapter.reload();
            } else {
                if (mMyLibraryController.getActionMode() != null) {
                    mMyLibraryController.getActionMode().setTitle(null);
                }
                mListLayout.loadAdapterAsync(new ListLayout.ListAdapterLoaderListener() {
                    @Override
                    public ListAdapter loadAdapter() {
                        return createMyLibraryListAdapter();
                    }

                    @Override
                    public void onSetAdapter() {
                        // Once the adapter is attached, the listener learns whether the library is
                        // empty and the panel recomputes its layout attributes.
                        if (mListener != null) {
                            mListener.onDatasetChanged(mListLayout.getAdapter().isEmpty());
                        }
                        mPanelController.updateMainListAttributes();
                    }
                });
            }
        }
    }

    @NonNull
    protected MyLibraryListAdapter createMyLibraryListAdapter() {
        // The anonymous subclass ties the adapter to this layout's sizes and host activity; for
        // example, a 300 px thumbnail with 10 px top and bottom list padding gives a content
        // height of 280 px.
        return new MyLibraryListAdapter((Activity) getContext(), mThumbnailSize, mFilter, mMyLibraryController, mViewMode) {
            @Override
            public int getContentHeight() {
                return mThumbnailSize.getHeight() - (MyLibraryLayout.this.mListLayout.getPaddingTop() + MyLibraryLayout.this.mListLayout.getPaddingBottom());
            }

            @Override
            protected int getGroupLeftMargin() {
                return mParentPaddingHorizontal;
            }

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                loadFilterPanel();
            }

            @Override
            protected void switchEditMode(boolean value) {
                ((MyLibrary) MyLibraryLayout.this.getContext()).switchEditMode(value);
            }
        };
    }

    @Override
    protected void showPrevious(int retryCount) {
        // Goes back through the activity only when the flipper holds more than one child; with a
        // single page nothing happens.
        if (!(getActivityViewFlipper().getChildCount() > 1))
            return;

        ((MyLibrary) getContext()).onBackPressed();
    }

    public void showTips(int delay) {
        mToolTipsDialog.showDelayed(delay);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Tooltips are cleaned before the superclass detaches, while the activity window they
        // belong to is still around.
        mToolTipsDialog.clean();
        super.onDetachedFromWindow();
    }

    @Override
    protected void addSettingsPopup(List<CommonListItem> data, final ListPopupWindowEx actionWindow) {
        // On phones the menu starts with an Edit entry that switches the activity into edit mode;
        // it is not added on tablets.
        if (!GlobalConfiguration.isTablet()) {
            CommonListItem commonListItem = new CommonListItem(0, R.drawable.i_edit_dark, getContext().getString(R.string.edit), null, new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int pos) {
                    actionWindow.dismiss();
                    ((MyLibrary) getContext()).switchEditMode(true);
                }
            });
            commonListItem.setCustomLayoutId(R.layout.menu_list_item_light);

            data.add(commonListItem);
        }
        // Menu order is the optional Edit entry, the view-mode entries, a settings header (type 1,
        // with no icon or click handler), then the cleanup entry.
        addViewMode(data, actionWindow);
        data.add(new CommonListItem(1, 0, this.getContext().getString(R.string.main_settings), null, null));

        CommonListItem item = new CommonListItem(0, R.drawable.am_removeissues, this.getContext().getString(R.string.pref_cleanup), null, false, new CommonListItem.ItemOnClickListener() {
            @Override
            public void onClick(CommonListItem item, int pos) {
                actionWindow.dismiss();
                showCleanupDialog();
            }
        });
        // An auto-cleanup value of -1 shows the "never" text; any other value is formatted into
        // the keep-back-issues string, so 3 shows that string filled with 3.
        int period = GApp.sInstance.getUserSettings().getAutoCleanUp();
        item.setCounter(period == -1 ?
                this.getContext().getString(R.string.cleanup_never) :
                this.getContext().getString(R.string.keep_back_issues, period));

        item.setCustomLayoutId(R.layout.menu_list_item_light);
        data.add(item);
    }

    @Override
    protected ViewFlipper getActivityViewFlipper() {
        return ((MyLibrary) getContext()).getViewFlipper();
    }

    public void onPause() {
        // Closes any open action window so it does not outlive the paused screen.
        dismissActionWindow();
    }

    @Override
    public void updateTitle() {
        // On phones with at least two filter-panel entries, the plain title is replaced by a
        // tappable "downloaded" title that opens the filter list in a dialog; otherwise the base
        // title is used.
        if (!GlobalConfiguration.isTablet() &&
                mPanelController.getListLayout().getAdapter() != null &&
                mPanelController.getListLayout().getAdapter().getCount() >= 2) {
            BaseActivity activity = (BaseActivity) getContext();
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.newsfeed_title);
            ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(R.string.downloaded);
            actionBar.getCustomView().findViewById(R.id.title).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ListLayout listView = new ListLayout(getContext(), null);
                    listView.setDividerHeight(0);
                    final Dialog dialog = new Dialog(getContext());
                    dialog.setTitle(R.string.downloaded);
                    // The dialog shows the panel's own adapter instance, and the listener set here
                    // replaces the one loadFilterPanel installed on it, dismissing the dialog
                    // before opening the chosen item.
                    MyLibraryFilterAdapter adapter = ((MyLibraryFilterAdapter) mPanelController.getListLayout().getAdapter());
                    adapter.setListener(new MyLibraryFilterAdapter.Listener() {
                        @Override
                        public void onItemClick(MyLibraryFilterAdapter.Item item) {
                            dialog.dismiss();
                            mListener.openMore(item);
                        }
                    });
                    listView.setAdapter(adapter);
                    dialog.setContentView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    dialog.show();
                }
            });
        } else {
            super.updateTitle();
        }
    }

    @Override
    protected NewspapersBaseAdapter.ViewMode loadCurrentViewMode() {
        // With no saved value, tablets default to Grid and phones to GridHorizontal; the key
        // matches the one saveCurrentViewMode writes.
        NewspapersBaseAdapter.ViewMode defaultMode = GlobalConfiguration.isTablet() ? NewspapersBaseAdapter.ViewMode.Grid : NewspapersBaseAdapter.ViewMode.GridHorizontal;
        return GApp.sInstance.getUserSettings().getNewspapersViewMode("mylibrary_view_mode", defaultMode);
    }

    @Override
    protected void loadFilterPanel() {
        // The panel adapter is built asynchronously only once; later calls just notify the
        // existing adapter, which re-renders it with the shared filter.
        MyLibraryFilterAdapter listAdapter = (MyLibraryFilterAdapter) mPanelController.getListLayout().getAdapter();
        if (listAdapter == null) {
            mPanelController.getListLayout().loadAdapterAsync(new ListLayout.ListAdapterLoaderListener() {

                @Override
                public void onSetAdapter() {
                    // After the panel adapter is attached, the title is rebuilt, because
                    // updateTitle depends on the panel's item count.
                    super.onSetAdapter();
                    mPanelController.updateMainListAttributes();
                    updateTitle();
                }

                @Override
                public ListAdapter loadAdapter() {
                    // Each change the panel adapter reports also recomputes the panel's main-list
                    // attributes.
                    MyLibraryFilterAdapter adapter = new MyLibraryFilterAdapter(getContext(), mFilter) {
                        @Override
                        protected void notifyDataSetChangedSupper() {
                            super.notifyDataSetChangedSupper();
                            mPanelController.updateMainListAttributes();
                        }
                    };
                    adapter.setListener(new MyLibraryFilterAdapter.Listener() {
                        @Override
                        public void onItemClick(MyLibraryFilterAdapter.Item item) {
                            mListener.openMore(item);
                        }
                    });
                    return adapter;
                }
            });
        } else {
            listAdapter.notifyDataSetChanged();
        }
    }

    private void showCleanupDialog() {
        AlertDialog.Builder builder = GApp.sInstance.getUserNotification().createThemedAlertDialog(getContext());
        builder.setTitle(R.string.pref_cleanup);
        final GeneralFragment.AutoCleanUpPeriods autoCleanUpPeriods = new GeneralFragment.AutoCleanUpPeriods();
        // The preselected row comes from the current setting; row 0 stands for "never" (-1) and
        // row i otherwise maps to periods[i - 1], so row 2 picks periods[1].
        builder.setSingleChoiceItems(autoCleanUpPeriods.getAutoCleanUpStrings(), autoCleanUpPeriods.getAutoCleanUpIndex(GApp.sInstance.getUserSettings().getAutoCleanUp()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                int period = i == 0 ? -1 : autoCleanUpPeriods.getAutoCleanUpPeriods()[i - 1];
                GApp.sInstance.getUserSettings().setAutoCleanUp(period);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void createTips() {
        mToolTipsDialog = new ToolTipsDialog((Activity) getContext(), LayoutInflater.from(getContext()).inflate(R.layout.tooltip_mylibrary, null)) {
            @Override
            protected void prepareTips() {
                String[] settings;
                // Without a cid the library-wide tips, for view modes and the left panel, are
                // loaded; with a cid only the purchase-advice tip is loaded.
                if (TextUtils.isEmpty(mFilter.cid))
                    settings = new String[]{
                            "mylibrary_view_modes_invisibility",
                            "mylibrary_left_panel_invisibility"
                    };
                else
                    settings = new String[]{
                            "mylibrary_detailed_purchase_advice_invisibility"
                    };

                GApp.sInstance.getUserSettings().loadTips(mTipsSettings, settings);

                MyLibraryListAdapter myLibraryListAdapter = MyLibraryLayout.this.getAdapter();
                // An absent or empty list suppresses every tip; the purchase-advice tip needs
                // virtual items in the main list, and the left-panel tip needs them in the filter
                // panel.
                if (myLibraryListAdapter == null || myLibraryListAdapter.getCount() == 0)
                    mTipsSettings.clear();

                if (myLibraryListAdapter == null || !myLibraryListAdapter.containsVirtual())
                    mTipsSettings.remove("mylibrary_detailed_purchase_advice_invisibility");

                MyLibraryFilterAdapter filterAdapter = ((MyLibraryFilterAdapter) mPanelController.getListLayout().getAdapter());
                if (filterAdapter == null || !filterAdapter.containsVirtual())
                    mTipsSettings.remove("mylibrary_left_panel_invisibility");
            }

            @Override
            protected void configureTips(View view) {
                ToolTipView tipsLeftPanel = (ToolTipView) view.findViewById(R.id.tipsLeftPanel);
                ToolTipView tipsViewModes = (ToolTipView) view.findViewById(R.id.tipsViewModes);
                ToolTipView tipsAdvice = (ToolTipView) view.findViewById(R.id.tipsAdvice);

                // Each tip is visible only if its setting key survived prepareTips.
                tipsLeftPanel.setArrowVisibility(false, true, false, false);
                tipsLeftPanel.getTextView().setText(R.string.tips_my_library_left_panel);
                tipsLeftPanel.setVisibility(mTipsSettings.contains("mylibrary_left_panel_invisibility") ? View.VISIBLE : View.GONE);
                tipsViewModes.getTextView().setText(R.string.tips_view_modes);
                tipsViewModes.setVisibility(mTipsSettings.contains("mylibrary_view_modes_invisibility") ?
                        View.VISIBLE : View.GONE);
                tipsAdvice.getTextView().setText(R.string.tips_my_library_purchase_advice);
                tipsAdvice.setVisibility(mTipsSettings.contains("mylibrary_detailed_purchase_advice_invisibility") ?
                        View.VISIBLE : View.GONE);

                // Places the view-modes tip just below the action bar, moved up by 5 dp; for
                // example, a 112 px bar at DPI 2 gives 112 - 10 = 102 px.
                int margin = (int) (MyLibraryLayout.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - 5 * GlobalConfiguration.DPI);
                ((RelativeLayout.LayoutParams) tipsViewModes.getLayoutParams()).topMargin = margin;

                if (GlobalConfiguration.isTablet()) {
                    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) tipsLeftPanel.getLayoutParams());
                    // On tablets the left-panel tip starts halfway across the panel, and setting
                    // the CENTER_HORIZONTAL rule to 0 drops the centring from the layout.
                    params.leftMargin = mPanelController.getListLayout().getWidth() / 2;
                    params.getRules()[RelativeLayout.CENTER_HORIZONTAL] = 0;

                    // The tip is lowered to about half a thumbnail plus 70 dp, rounded down to
                    // whole menu rows; for example, a 400 px thumbnail at DPI 2 gives 340 px, and
                    // with 96 px rows that is 3 rows, or 288 px below the action bar.
                    float half = MyLibraryLayout.this.mThumbnailSize.getHeight() / 2 + 70 * GlobalConfiguration.DPI;
                    float start = MyLibraryLayout.this.getResources().getDimensionPixelOffset(R.dimen.menu_list_item_height);
                    params.topMargin = MyLibraryLayout.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + (int) ((half / start)) * (int) start;
                }

                ((RelativeLayout.LayoutParams) tipsViewModes.getLayoutParams()).topMargin = margin;
                // The view-modes tip points up, with its arrow aligned to the right edge.
                tipsViewModes.setArrowVisibility(false, true, false, false);
                ((LinearLayout.LayoutParams) tipsViewModes.toolTipArrowUp.getLayoutParams()).gravity = Gravity.RIGHT;

                if (GlobalConfiguration.isTablet()) {
                    // On tablets the view-modes tip text is capped at 160 dp wide.
                    tipsViewModes.getTextView().setMaxWidth((int) (160 * GlobalConfiguration.DPI));
                }

            }

            @Override
            public boolean canShowTips() {
                // Tips are shown only while this layout is visible and the drawer is closed, in
                // addition to the base checks.
                return super.canShowTips() && MyLibraryLayout.this.getVisibility() == View.VISIBLE && !getIsDrawerShown();
            }
        };
    }

    @Override
    protected void saveCurrentViewMode(NewspapersBaseAdapter.ViewMode viewMode) {
        // Stored under the same key that loadCurrentViewMode reads, so the chosen mode persists
        // across screens.
        GApp.sInstance.getUserSettings().setNewspapersViewMode(viewMode, "mylibrary_view_mode");
    }

    /**
     * Callbacks from the layout and its adapters to the host: opening a group, reporting whether
     * the list is empty, opening a filter item, and attaching download state to an item view.
     */
    public interface MyLibraryListener {
        void openItem(MyLibraryGroup group);

        void onDatasetChanged(boolean isEmpty);

        void openMore(MyLibraryFilterAdapter.Item item);

        void addDownloadState(MyLibraryGroup myLibraryGroup, NewspaperItemViewDownloadInterface view);
    }
}
