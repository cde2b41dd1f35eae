/*
 * Lists the user's subscriptions for one service, chosen by the service_id argument, and lets the
 * user unsubscribe by tapping an entry. onCreateView builds a ListLayoutRecyclerView with an
 * empty-state hint and asks it to load the adapter through a loader callback. The adapter's
 * constructor does the loading: it fetches the subscriptions from the server, keeps those whose
 * service name matches, and sorts them by title. Tapping a row opens a yes/no dialog. Yes runs a
 * network check, then a background delete behind a progress dialog, and on success the adapter
 * removes that row.
 */
package com.evsanor.pressreader.android.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AutoDeliveryFragment extends Fragment {
	
	/**
	 * Argument key whose value the adapter constructor reads with getLong, so it must be stored as
	 * a long in the fragment's arguments.
	 */
	public final static String PARAM_SERVICE_ID = "service_id";
	
	private ListLayoutRecyclerView listLayout;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listLayout = new ListLayoutRecyclerView(getActivity(), null);
		// Text shown when the list is empty: the title and its summary on two lines.
		listLayout.setEmptyHint(
				String.format("%s\n%s", getString(R.string.subscriptions_no_subscriptions_title),
						getString(R.string.subscriptions_no_subscriptions_title_summary)));
		initAdapter();
		return listLayout;
	}

	private void initAdapter() {
		// The adapter is built inside the loader callback because its constructor makes the server
		// request.
		listLayout.loadAdapterAsync(new ListLayoutRecyclerView.ListAdapterLoaderListener() {
			@Override
			public RecyclerView.Adapter loadAdapter() {
				return new SubscriptionsListAdapter();
			}
		});
	}

	private void onItemClick(final Subscription item, final int position) {
        // Returns early when the activity is finishing, so no dialog opens on a closing screen.
        if (getActivity() != null && getActivity().isFinishing()) return;
        if (item != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(item.getTitle())
                    .setMessage(R.string.btn_unsubscribe)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The delete runs only from the checker's positive-result callback,
                            // which is registered first; check() then starts the connectivity
                            // check.
                            new NetworkConnectionChecker(getActivity()).setPositiveResult(new BaseChecker.OnPositiveResult() {
                                @Override
                                public void onPositiveResult() {
                                    final ProgressDialog mProgressDialog
                                            = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_processing), true);
                                    // Cancelable, so the user can dismiss the spinner; the
                                    // background task still runs to completion.
                                    mProgressDialog.setCancelable(true);
                                    new AsyncTask<Void, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(Void... voids) {
                                            // Runs on the thread-pool executor, off the UI thread,
                                            // and its Boolean result decides whether the row is
                                            // removed.
                                            return item.deleteSubscription(false, true);
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            // Dismissal errors are swallowed, for example when the
                                            // activity's window is already gone.
                                            try {
                                                if (mProgressDialog.isShowing() && !getActivity().isFinishing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                            }
                                            // The row is removed only on a true result while the
                                            // activity is alive; the adapter is found through the
                                            // list layout's current list.
                                            if (getActivity() != null && !getActivity().isFinishing() && result) {
                                                ((SubscriptionsListAdapter) listLayout
                                                        .getCurrentList().getAdapter())
                                                        .onSubscriptionDeleted(item);
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }).check();
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
	}

	private class SubscriptionsListAdapter extends RecyclerView.Adapter<SubscriptionsViewHolder> {

		/**
		 * Filled once in the constructor; afterwards onSubscriptionDeleted only shrinks it.
		 */
		private List<Subscription> mSubscriptions = new ArrayList<>();

		public SubscriptionsListAdapter() {
			long serviceId = getArguments().getLong(PARAM_SERVICE_ID);
			Service service = ServiceManager.getById(serviceId);
			if (service != null) {
				// Keeps only subscriptions whose service name equals this service's name. An
				// unknown id leaves the list empty, so the empty hint shows.
				for (Subscription item : Subscription.loadSubscriptionsFromServer()) {
					if (service.getName().equals(item.getServiceName())) {
						mSubscriptions.add(item);
					}
				}
			}

            // String.compareTo is case-sensitive, so upper-case titles sort before lower-case
            // ones: "Zeitung" comes before "apple".
            Collections.sort(mSubscriptions, new Comparator<Subscription>() {
                @Override
                public int compare(Subscription item1, Subscription item2) {
                    return item1.getTitle().compareTo(item2.getTitle());
                }
            });
		}

		public Subscription getItem(int position) {
			return mSubscriptions.get(position);
		}

		@Override
		public SubscriptionsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			// Reuses the preference row layout, inflated without a parent, so each entry looks
			// like a settings item.
			return new SubscriptionsViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.preference, null));
		}

		public void onSubscriptionDeleted(Subscription item) {
            // indexOf relies on Subscription equality. If the item is not found (-1), nothing
            // changes; otherwise notifyItemRemoved updates just that row.
            int index = mSubscriptions.indexOf(item);
            if (index >= 0) {
                mSubscriptions.remove(index);
                notifyItemRemoved(index);
            }
        }

		@Override
		public void onBindViewHolder(SubscriptionsViewHolder viewHolder, final int i) {
			final Subscription item = mSubscriptions.get(i);
			viewHolder.title.setText(item.getTitle());
			// The summary joins language and country with a dot operator, for example "en ⋅ CA".
			viewHolder.summary.setText(item.getLanguage() + " \u22C5 " + item.getCountry());
			// The listener is set again on every bind, so it always captures the subscription now
			// shown in this row.
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(item, i);
				}
			});
		}

		@Override
		public int getItemCount() {
			return mSubscriptions.size();
		}
	}

	/**
	 * Caches the title and summary views, found by the ids in the preference row layout.
	 */
	private static class SubscriptionsViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public TextView summary;

		public SubscriptionsViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.pref_title);
			summary = (TextView) itemView.findViewById(R.id.pref_summary);
		}
	}
}
