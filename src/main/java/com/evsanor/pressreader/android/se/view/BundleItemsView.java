/*
 * Shows the newspapers of one opened bundle as a grid of tiles, lets the user pick titles, and for
 * single-copy bundles an issue date, then hands the choice to a listener. openBundle rebuilds the
 * grid, and taps go through mClickListener. That listener either toggles a tile or, for
 * single-copy bundles, fetches issue dates in the background, caches them per cid in mCidsIssues
 * and shows a calendar popup whose OK and Cancel force the selection on or off.
 * mSelectedNewspapers drives the action button's visibility and is the list passed to
 * onContinueClicked. The listener must be set before openBundle, because a non-flexible bundle
 * reports to it at once.
 */
package com.evsanor.pressreader.android.se.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.bundle.BundleCatalog;
import com.evsanor.pressreader.android.view.CalendarView;
import com.evsanor.pressreader.android.view.SimpleGridLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class BundleItemsView extends LinearLayout {
	/**
	 * One loader is shared by every tile and is shut down in onDetachedFromWindow.
	 */
	private final ImageLoaderManager mImageLoaderManager = new ImageLoaderManager();
	protected SimpleGridLayout mNewspapersView;
	private OnBundleItemsListener mListener;
	private TextView mActionButton;
	/**
	 * The same list object is cleared and refilled on each openBundle and is what
	 * onContinueClicked receives.
	 */
	private List<Newspaper> mSelectedNewspapers = new ArrayList<Newspaper>();
	/**
	 * Pixel size of each square tile, computed in openBundle before any tile is built.
	 */
	private int mCellSize;
	protected volatile Dialog mProgressDialog;
	protected CompositeSubscription mRxSubscription;
	/**
	 * Not-yet-purchased issue dates keyed by cid. An empty list counts as not loaded, so a title
	 * whose fetch failed or returned nothing is fetched again on the next tap.
	 */
	private HashMap<String, List<IssueDateInfo>> mCidsIssues = new HashMap<String, List<IssueDateInfo>>();
	/**
	 * Read by createNewspaperItem and the click listener, so it must be assigned before tiles are
	 * built.
	 */
	private Bundle mOpenedBundle;

	public interface OnBundleItemsListener {
		void onContinueClicked(Bundle bundle, List<Newspaper> selectedNewspapers);
	}

	public BundleItemsView(Context context) {
		super(context);
		initView(context);
	}

	public BundleItemsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.bundle_items_view, this);

		mActionButton = (TextView) findViewById(R.id.newspaper_list_action_btn);
		setupActionButton();

		mActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mListener.onContinueClicked(mOpenedBundle, mSelectedNewspapers);
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mImageLoaderManager.shutdown();

		if(mRxSubscription != null) {
			mRxSubscription.unsubscribe();
		}
	}

	public void setOnBundleItemsListener(final OnBundleItemsListener listener) {
		mListener = listener;
	}

	/**
	 * selectedNewspaperCid preselects that title, but only in a flexible bundle. selectedIssueDate
	 * of -1 means no date and is used only for single-copy bundles; for example a flexible
	 * single-copy bundle with date 1000 selects the tile with new Date(1000).
	 */
	public void openBundle(final Bundle bundle, final String selectedNewspaperCid, final long selectedIssueDate) {
		mNewspapersView = (SimpleGridLayout) findViewById(R.id.bundle_cids);

		setVisibility(VISIBLE);

		// getCellSize reads mNewspapersView, so the grid must be looked up first.
		mCellSize = getCellSize();

		TextView titleLabel = (TextView) findViewById(R.id.items_label);
		titleLabel.setText(bundle.isFlexible() ? R.string.bundles_select_titles : R.string.bundles_titles);

		// The bundle is stored and the old selection cleared before tiles are created, so the
		// action button hides and createNewspaperItem sees the new bundle.
		mOpenedBundle = bundle;
		mSelectedNewspapers.clear();
		setupActionButton();
		mNewspapersView.removeAllViews();

		for(final Newspaper supplement : bundle.getNewspapers()) {
			final View item = createNewspaperItem(supplement);
			mNewspapersView.addView(item);

			if(bundle.isFlexible() && selectedNewspaperCid != null && supplement.getCid().equals(selectedNewspaperCid)) {
				// forcedValue true makes reopening select the tile rather than toggle it.
				selectNewspaper(item, selectedIssueDate != -1L && bundle.isSingleCopy() ? new Date(selectedIssueDate) : null, true);
			}
		}

		// A fixed bundle needs no user choice: every newspaper is selected and the listener is
		// told immediately.
		if(!bundle.isFlexible()) {
			mSelectedNewspapers.addAll(bundle.getNewspapers());
			mListener.onContinueClicked(mOpenedBundle, mSelectedNewspapers);
		}
	}

	private void setupActionButton() {
		mActionButton.setVisibility(mSelectedNewspapers.size() > 0 ? VISIBLE : GONE);
	}

	private View createNewspaperItem(final Newspaper item) {
		final View newspaperView = LayoutInflater.from(GApp.sInstance).inflate(R.layout.bundle_newspaper_item, null);
		newspaperView.setTag(item);

		final BundleNewspaperItemView itemView = (BundleNewspaperItemView) newspaperView.findViewById(R.id.viewItem);
		final ImageLoaderManager.LoadIssueThumbnailParams params = new ImageLoaderManager.LoadIssueThumbnailParams(item, item.latestIssueDate);
		params.width = mCellSize;

		// A tile reacts to taps when it is a flexible bundle's title that still needs purchase, or
		// in any single-copy bundle; other tiles ignore taps.
		final boolean clickEnabled = mOpenedBundle.isFlexible() && BundleCatalog.isCidNeedToBePurchased(item.getCid());
		itemView.buildItem(mCellSize, mCellSize, mImageLoaderManager, params, mOpenedBundle, BundleCatalog.isCidNeedToBePurchased(item.getCid()));

		if(clickEnabled || mOpenedBundle.isSingleCopy()) {
			newspaperView.setOnClickListener(mClickListener);
		}

		return newspaperView;
	}

	/**
	 * With exactly two grid rows the grid's own cell size is used; otherwise 160 dp is converted
	 * to pixels, e.g. density 2.0 gives 320.
	 */
	private int getCellSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		final float density = dm.density;

		return (mNewspapersView.getRowCount() == 2) ? mNewspapersView.getCellSize() : (int) (160 * density);
	}

	/**
	 * The tapped tile's tag holds its Newspaper. Cached dates open the calendar directly, and
	 * otherwise they are loaded first.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			final Newspaper n = (Newspaper) v.getTag();

			if(mOpenedBundle.isSingleCopy()) {
				final List<IssueDateInfo> issueDates = mCidsIssues.get(n.getCid());

				if(issueDates == null || issueDates.size() == 0) {
					loadIssueDates(v, n);
				} else {
					openSelectIssueCalendar(v, issueDates);
				}
			} else {
				selectNewspaper(v);
			}
		}
	};

	private void selectNewspaper(final View v) {
		selectNewspaper(v, null, null);
	}

	// forcedValue == null toggles the selection, otherwise sets it to the given value
	private void selectNewspaper(final View v, final Date selectedDate, final Boolean forcedValue) {
		// v is either the tagged tile root from a click or the item view itself. The Newspaper is
		// then read from the item view's parent, which relies on the item view being a direct
		// child of the tagged root.
		final BundleNewspaperItemView viewItem = (v instanceof BundleNewspaperItemView) ? (BundleNewspaperItemView) v : (BundleNewspaperItemView) v.findViewById(R.id.viewItem);
		final Newspaper selected = (Newspaper) ((View) viewItem.getParent()).getTag();

		// Already selected with forced null or false means remove; not selected with forced null
		// or true means add. Forced true on a selected title and forced false on an unselected one
		// change nothing.
		if(mSelectedNewspapers.contains(selected)) {
			if(forcedValue == null || !forcedValue) {
				mSelectedNewspapers.remove(selected);
			}
		} else if(forcedValue == null || forcedValue) {
			mSelectedNewspapers.add(selected);
		}

		setupActionButton();

		// The chosen date overwrites the Newspaper's latestIssueDate, so the picked issue travels
		// with the object handed to the listener.
		if(selectedDate != null) {
			selected.latestIssueDate = selectedDate;
		}
		// The view gets the same forcedValue so its own flag follows the list.
		viewItem.select(selectedDate, mImageLoaderManager, forcedValue);
	}

	protected void initProgressDialog() {
		mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(getContext(), "", GApp.sInstance.getString(R.string.dlg_processing), true, true, null);
	}

	protected void dismissProgressDialog() {
		// The reference is cleared only when the dialog was actually showing.
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void openSelectIssueCalendar(final View selectedView, final List<IssueDateInfo> datesList) {
		// An empty list shows no popup, so a failed or empty fetch just ends with the progress
		// dialog dismissed.
		if(datesList.size() == 0) {
			return;
		}

		final View layout = LayoutInflater.from(getContext()).inflate(R.layout.purchase_bundle_calendar, null);

		final PopupWindow popupCalendar = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupCalendar.setOutsideTouchable(true);
		popupCalendar.setTouchable(true);
		popupCalendar.setFocusable(true);
		popupCalendar.setBackgroundDrawable(new BitmapDrawable());
		final CalendarView calendarView = (CalendarView) layout.findViewById(R.id.calendarView);
		// The calendar opens on the first date in the list.
		calendarView.setData(datesList.get(0).date, datesList, null);
		calendarView.updateView();
		final Button buttonOk = (Button) layout.findViewById(R.id.purchase_issue_btn_ok);
		final Button buttonCancel = (Button) layout.findViewById(R.id.purchase_issue_btn_cancel);
		buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupCalendar.dismiss();

				// OK forces selection on with the calendar's date. Cancel below forces it off,
				// which also deselects a title chosen earlier.
				selectNewspaper(selectedView, calendarView.getSelectedDate(), true);
			}
		});

		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupCalendar.dismiss();
				selectNewspaper(selectedView, null, false);
			}
		});

		if(!popupCalendar.isShowing()) {
			popupCalendar.showAtLocation(this, Gravity.CENTER, 0, 0);
		}
	}

	private void loadIssueDates(final View v, final Newspaper n) {
		initProgressDialog();

		// Created lazily and unsubscribed on detach, which cancels pending date loads.
		if(mRxSubscription == null) {
			mRxSubscription = new CompositeSubscription();
		}

		final Subscription subscription = Extensions.asyncIo(Observable.create(new Observable.OnSubscribe<List<IssueDateInfo>>() {
			@Override
			public void call(final Subscriber<? super List<IssueDateInfo>> observer) {
				final String cid = n.getCid();
				List<IssueDateInfo> dates = mCidsIssues.get(cid);

				// The cache is checked again inside the observable. A failure stores an empty list
				// so onNext still fires and the progress dialog is dismissed.
				if(dates == null || dates.size() == 0) {

					try {
						// Fetches all issue dates for the cid from the primary service and keeps
						// only those not yet purchased.
						dates = BundleCatalog.getNotPurchasedIssueDates(PRRequests.getIssueDates(cid, ServiceManager.getPrimaryService()), cid);
					} catch(Exception e) {
						dates = new ArrayList<IssueDateInfo>();
					}

					mCidsIssues.put(cid, dates);
				}

				observer.onNext(dates);
			}
		})).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<IssueDateInfo>>() {
			@Override
			public void call(List<IssueDateInfo> dates) {
				dismissProgressDialog();
				openSelectIssueCalendar(v, dates);
			}
		});

		mRxSubscription.add(subscription);
	}
}
