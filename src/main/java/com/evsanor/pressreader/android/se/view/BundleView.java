/*
 * Shows a three-panel bundle purchase flow: a list of bundles, the newspapers inside the chosen
 * bundle, and an invoice. During construction it loads the bundle catalog off the main thread,
 * waiting first for any catalog update in progress, then filters the bundles and hands them to the
 * list panel on the main thread. Picking a bundle opens its items, Continue asks a
 * PurchaseBundleAsyncTask for invoice data, and Confirm runs the same task as a real purchase.
 * Task callbacks are reposted to the main looper and forwarded to the BundleViewListener. The
 * newspaper cid and issue date set by filterBundles are read when bundles are loaded and when a
 * purchase starts.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.BundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.bundle.BundleCatalog;
import com.evsanor.pressreader.android.se.bundle.PurchaseBundleAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class BundleView extends LinearLayout {
	
    /**
     * Holds the catalog-load subscription so that onDetachedFromWindow can cancel it with one
     * call.
     */
    protected CompositeSubscription mRxSubscription;

	/**
	 * The filtered bundles handed to the list panel; created on the first load and cleared in
	 * place on later loads, so any holder of the reference sees the new contents.
	 */
	protected ArrayList<Bundle> mBundlesToDisplay;
	private BundleListView mBundleListView;
	private BundleItemsView mBundleItemsView;
	private BundleInvoiceView mBundleInvoiceView;

	/**
	 * Every task callback goes through this main-looper handler, so listener and view work runs on
	 * the main thread whichever thread the task reports from.
	 */
	private Handler mHandler;

    /**
     * Retries made after BundleCatalog.get returned null; only reloadCatalogError changes it, and
     * it never resets, so a view makes at most four load attempts.
     */
    private int mReloadCount;

	private BundleViewListener mViewListener;
	
	private View mRootView;

    /**
     * Null shows every bundle of the primary service; a value restricts the list to that
     * newspaper's bundles and becomes the cid sent with a purchase.
     */
    private String mSelectedNewspaperCid = null;
    /**
     * Only used when a cid is set, to hide multi-issue bundles whose date limits exclude this
     * issue.
     */
    private long mIssueDate;
	
	
	// Listener callbacks
   

	private PurchaseBundleAsyncTask.PurchaseBundleTaskListener mPurchaseBundleTaskListener = new PurchaseBundleAsyncTask.PurchaseBundleTaskListener() {
		
		@Override
		public void preExecute(boolean isBundleApplied) {
			mBundleInvoiceView.setLoading();
		}
		
		@Override
		public void postExecute(boolean isBundleApplied) {
			// When isBundleApplied is false, the loading state set in preExecute is left in place.
			if (isBundleApplied) {
				mBundleInvoiceView.hideLoading();
			}
		}
		
		@Override
		public void onBundleInfoReceived(BundlePurchaseStatus purchaseStatus, Bundle bundle, List<Newspaper> newspapers) {
			runInUiThread(new Runnable() {
				
				@Override
				public void run() {
					mBundleInvoiceView.setupInvoice(purchaseStatus, bundle, newspapers, mHandler);
					// When the root scrolls horizontally, scroll until the invoice's left edge is
					// at the start of the viewport.
					if (mRootView instanceof HorizontalScrollView) {
						((HorizontalScrollView)mRootView).smoothScrollTo(mBundleInvoiceView.getLeft(), 0);
					}
				}
			});
		}
		
		@Override
		public void onUnknownError(int errorCode) {
			runInUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mViewListener != null) {
						mViewListener.onUnknownError();
					}
				}
			});
		}
		
		@Override
		public void onBundlePurchased(int newsapersCount, final List<Pair<String, Date>> dwonloadErrors) {
			runInUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mViewListener != null) {
						mViewListener.onBundlePurchased();
					}
				}
			});
			
		}
		
		@Override
		public void onInvalidCcInfo(BundlePurchaseStatus purchaseStatus) {
			runInUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mViewListener != null) {
						mViewListener.onInvalidCcInfo();
					}
				}
			});
			
		}
		
		@Override
		public void onRegistrationRequired(final Bundle bundle, final List<Newspaper> selectedNewspapers) {
			runInUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mViewListener != null) {
						mViewListener.onRegistrationRequired(bundle, selectedNewspapers);
					}
				}
			});
		}
		
		@Override
		public void onBundleAlreadyAppliedError() {
			runInUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mViewListener != null) {
						mViewListener.onBundleAlreadyAppliedError();
					}
				}
			});
		}
	};
	
	public BundleView(Context context) {
		super(context);
		initView(context);
	}
	
	public BundleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending catalog load so its main-thread subscriber does not outlive the view.
        mRxSubscription.unsubscribe();
    }

	private void initView(Context context) {
        mRxSubscription = new CompositeSubscription();

		// Inflating with this as the root attaches the layout here, which is why findViewById
		// below can find the panels.
		LayoutInflater.from(context).inflate(R.layout.bundle_view, this);
		mBundleListView = (BundleListView)findViewById(R.id.bundle_list_view);
		mBundleItemsView = (BundleItemsView)findViewById(R.id.bundle_items_view);
		mBundleInvoiceView = (BundleInvoiceView)findViewById(R.id.bundle_invoice_view);
		mHandler = new Handler(Looper.getMainLooper());
		mRootView = findViewById(R.id.root_view);

		
		mBundleListView.setOnBundleSelectedListener(new BundleListView.OnBundleSelectedListener() {
			
			@Override
			public void onBundleSelected(Bundle bundle) {
				mBundleItemsView.openBundle(bundle, mSelectedNewspaperCid, mIssueDate);
				// An invoice built for an earlier bundle no longer matches, so it is hidden until
				// new invoice data arrives.
				mBundleInvoiceView.setVisibility(GONE);
				if (mRootView instanceof ScrollView) {
					// Posted rather than run directly, so the scroll happens after the current
					// event and can use the items view's position after openBundle.
					runInUiThread(new Runnable() {
						
						@Override
						public void run() {
							((ScrollView)mRootView).scrollTo(0, mBundleItemsView.getTop());
						}
					});
				}
			}
		});
		
		mBundleItemsView.setOnBundleItemsListener(new BundleItemsView.OnBundleItemsListener() {
			
			@Override
			public void onContinueClicked(Bundle bundle, List<Newspaper> selected) {
				// A null or empty selection is ignored, which also protects the selected.get(0)
				// fallback in runPurchaseTask.
				if (selected != null && selected.size() != 0) {
					// false requests invoice data only; the result comes back through
					// onBundleInfoReceived.
					runPurchaseTask(bundle, selected, false);
				}
			}
		});
		
		mBundleInvoiceView.setOnPurchaseConfirmListener(new BundleInvoiceView.OnPurchaseConfirmListener() {
			
			@Override
			public void onConfirmClicked(Bundle bundle, List<Newspaper> selected) {
				// Unregistered users are sent to the listener instead of starting a purchase.
				if (ServiceManager.getPrimaryService().isRegisteredUser()) {
					runPurchaseTask(bundle, selected, true);
				} else {
					mViewListener.onRegistrationRequired(bundle, selected);
				}
			}
		});
		
		reloadCatalog();
	}

    /**
     * Runs the real purchase directly, without the registration check that the confirm button
     * makes.
     */
    public void purchaseBundle(Bundle bundle, List<Newspaper> selected) {
        runPurchaseTask(bundle, selected, true);
    }

    /**
     * Only stores the values; nothing is reloaded here.
     */
    public void filterBundles(String newspaperCid, long issueDate) {
        mSelectedNewspaperCid = newspaperCid;
        mIssueDate = issueDate;
    }

    private void reloadCatalog() {
        mBundleListView.beforeCatalogLoad();
        // onNext does nothing: all of the work happens inside the OnSubscribe, through
        // postCatalogLoad.
        mRxSubscription.add(
            reloadCatalogObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                @Override
                public void call(Void aVoid) {

                }
            })
        );
    }

    private Observable<Void> reloadCatalogObservable() {
        return Extensions.asyncIo(Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                Catalog catalog = Catalog.getCatalog(ServiceManager.getPrimaryService());

                // While the catalog is updating, this thread blocks on a latch handed to the
                // catalog until the catalog counts it down; a failed wait is only printed, and
                // loading continues.
                if (catalog.isUpdating()) {
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    catalog.setCountDownLatch(countDownLatch);
                    try {
                        countDownLatch.await();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                final BundleCatalog bundleCatalog = BundleCatalog.get(ServiceManager.getPrimaryService());

                // A missing bundle catalog triggers a retry, and the subscriber is not completed
                // on this branch.
                if (bundleCatalog == null) {
                    reloadCatalogError();
                } else {
                    // A stale catalog gets a one-shot listener that removes itself before loading;
                    // in that case onCompleted is sent before the data arrives.
                    if (bundleCatalog.isCatalogNeedToBeUpdated()) {
                        bundleCatalog.setOnCatalogLoadedListener(new BundleCatalog.OnCatalogLoadedListener() {

                            @Override
                            public void onCatalogLoaded() {
                                bundleCatalog.removeOnCatalogLoadedListener();
                                postCatalogLoad();
                            }
                        });
                    } else {
                        postCatalogLoad();
                    }

                    subscriber.onCompleted();
                }
            }
        }));
    }
	
	protected void loadBundles() {
		final Service service = ServiceManager.getPrimaryService();
        ArrayList<Bundle> bundles;
        if (mSelectedNewspaperCid == null) {
            bundles = Bundle.getBundles(service.getId());
        } else {
            bundles = Bundle.getNewspaperBundles(service.getId(), mSelectedNewspaperCid);
        }

        // The same list object is kept because it was already passed to afterCatalogLoad on an
        // earlier load.
        if (mBundlesToDisplay == null) {
            mBundlesToDisplay = new ArrayList<>();
        } else {
            mBundlesToDisplay.clear();
        }

        Func1<Bundle, Boolean> filterOperator = new Func1<Bundle, Boolean>() {
            @Override
            public Boolean call(Bundle bundle) {
                // A bundle with no newspapers is never shown; with a cid set, it must also be
                // single-copy or cover mIssueDate, so a multi-issue bundle whose limits exclude
                // that date is hidden.
                boolean visible = bundle.getNewspaperIds().size() != 0;
                if (mSelectedNewspaperCid != null) {
                    visible = visible
                            && (bundle.isSingleCopy() || bundle.isDateInBundleLimits(mIssueDate));
                }

                return visible;
            }
        };

        // A null lookup result is treated as an empty list.
        if (bundles == null) {
            bundles = new ArrayList<>();
        }

        Observable.from(bundles).filter(filterOperator).forEach(new Action1<Bundle>() {
            @Override
            public void call(Bundle bundle) {
                mBundlesToDisplay.add(bundle);
            }
        });
	}
	
	
	public void setBundleViewListener(BundleViewListener viewListener) {
		mViewListener = viewListener;
	}

	/**
	 * Always returns false; it calls reloadCatalog again only while fewer than three retries have
	 * been made.
	 */
	private boolean reloadCatalogError() {
        if (mReloadCount < 3) {
            ++mReloadCount;
            reloadCatalog();
        }

		return false;
	}
	
	private void postCatalogLoad() {
        // Bundles are filtered only on the first load; later loads only refresh the purchased
        // state of the existing list.
        if (mBundlesToDisplay == null) {
            loadBundles();
        }

		// Runs on the thread that finished loading; only the list-panel update is posted to the
		// main thread.
		BundleCatalog.refreshPurchasedBundles(mBundlesToDisplay);
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				mBundleListView.afterCatalogLoad(mBundlesToDisplay);
			}
		});
	}
	
	private void runPurchaseTask(Bundle bundle, List<Newspaper> selected, boolean isPurchase) {
        // With no cid filter set, the first selected newspaper supplies the cid, so the selection
        // must not be empty.
        String newspaperCidToPurchase = mSelectedNewspaperCid;
        if (newspaperCidToPurchase == null) {
            newspaperCidToPurchase = selected.get(0).getCid();
        }
	    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting on
	    // the default serial executor.
	    new PurchaseBundleAsyncTask(mPurchaseBundleTaskListener, bundle, selected, newspaperCidToPurchase, null, isPurchase).
	    	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
	}
	
	private void runInUiThread(Runnable runnable) {
		mHandler.post(runnable);
	}


	// Listener interface

	public interface BundleViewListener {

		/**
		 * Every callback is called on the main thread.
		 */
		void onInvalidCcInfo();
		void onBundlePurchased();
		void onUnknownError();
		void onRegistrationRequired(Bundle bundle, List<Newspaper> selectedNewspapers);
		void onBundleAlreadyAppliedError();
	}
}
