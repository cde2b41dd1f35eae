/*
 * Shows the bundle catalog with a loading state: callers call beforeCatalogLoad, then
 * afterCatalogLoad with the loaded bundles. The bundle_list view may be a ListView or a plain
 * ViewGroup depending on the inflated layout. Both paths report the tapped bundle to
 * OnBundleSelectedListener.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.bundle.BundleAdapter;

import java.util.List;

public class BundleListView extends LinearLayout {
	private OnBundleSelectedListener mListener;

	public interface OnBundleSelectedListener {
		void onBundleSelected(Bundle bundle);
	}

	public BundleListView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.bundle_list_view, this);
	}

	public BundleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.bundle_list_view, this);
	}

	/**
	 * Shows the spinner and hides the list until afterCatalogLoad runs.
	 */
	public void beforeCatalogLoad() {
		findViewById(R.id.bundle_categories_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.bundle_list).setVisibility(View.GONE);
	}

	public void afterCatalogLoad(final List<Bundle> bundles) {
		final View bundleListView = findViewById(R.id.bundle_list);

		// An empty catalog shows the empty text and leaves the list hidden; the spinner is hidden
		// in every case below.
		if(bundles.size() == 0) {
			findViewById(R.id.bundle_list_empty_text).setVisibility(View.VISIBLE);
		} else {
			// The runtime type of the inflated view decides between an adapter-backed list and
			// static child views.
			if(bundleListView instanceof ListView) {
				initListView(bundles);
			} else {
				initStaticView(bundles);
			}
		}

		findViewById(R.id.bundle_categories_loading).setVisibility(View.GONE);
	}

	private void initListView(final List<Bundle> bundles) {
		final ListView bundleList = (ListView) findViewById(R.id.bundle_list);
		bundleList.setVisibility(View.VISIBLE);

		if(bundles != null) {
			bundleList.setAdapter(new BundleAdapter(GApp.sInstance.getApplicationContext(), bundles));
		}

		bundleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The bundle comes from the row view's tag, and untagged rows are ignored. After
				// the listener is told, the adapter marks that position selected.
				final Bundle bundle = (Bundle) view.getTag();

				if(mListener != null && bundle != null) {
					mListener.onBundleSelected(bundle);
					((BundleAdapter) bundleList.getAdapter()).select(position);
				}
			}
		});
	}

	private void initStaticView(final List<Bundle> bundles) {
		final ViewGroup bundleList = (ViewGroup) findViewById(R.id.bundle_list);
		bundleList.setVisibility(View.VISIBLE);

		if(bundles != null) {
			// Old children are removed so a repeated load does not duplicate rows.
			bundleList.removeAllViews();
			final BundleAdapter adapter = new BundleAdapter(GApp.sInstance.getApplicationContext(), bundles);

			for(int i = 0; i < adapter.getCount(); i++) {
				// Each row is built once from the adapter with no convertView or parent and is
				// never recycled.
				final View view = adapter.getView(i, null, null);
				bundleList.addView(view);

				// Only rows carrying a Bundle tag get a click handler.
				if(view.getTag() != null) {
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View v) {
							if(mListener != null) {
								mListener.onBundleSelected((Bundle) view.getTag());
							}
						}
					});
				}
			}
		}
	}

	public void setOnBundleSelectedListener(final OnBundleSelectedListener listener) {
		mListener = listener;
	}
}
