/*
 * Runs the account screen: a list fragment fills content_frame on phones or panel_1 on tablets
 * from ServiceManager, and tapping an account calls back into the activity, which puts a details
 * fragment into content_frame under TAG_DETAILS. The details fragment builds its rows from the
 * Service found by id, then fills in status and e-mail settings from background requests.
 * Sign-out, the update form and subscriptions go back through the activity or its fragment
 * manager. Both fragments cast getActivity() to Accounts, so they work only when hosted here, and
 * the pane mode must be fixed in onCreate before any transaction.
 */
package com.evsanor.pressreader.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.settings.AutoDeliveryFragment;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.RegistrationFragment;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounts screen: the list of signed-in services and the details of one of them. Tablets show
 * both side by side; phones show one at a time, the details on top of the list. Opened with
 * "extra_open_update_mode" it goes straight to the account update form in the "update_mode" given.
 */
public class Accounts extends BaseActivity {

    /**
     * Tag of the list fragment; onSelected looks it up to decide whether the details get a
     * back-stack entry.
     */
    private static final String TAG_MENU = "accounts_menu";
    /**
     * Tag of whatever showDetails put into content_frame, either account details or the update
     * form; onBackPressed and initView look it up by this tag.
     */
    private static final String TAG_DETAILS = "account_details";

    /**
     * When true, the update form opened by openUpdateAccount gets no back-stack entry, so back
     * leaves the activity instead of returning to a list that was never shown.
     */
    protected boolean mUpdateInfoMode;
    /**
     * True on phones; fixed in onCreate before any pane is filled, since every transaction picks
     * its container from it.
     */
    private boolean mIsSinglePane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_account);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mIsSinglePane = !GlobalConfiguration.isTablet();
        // createPanesView gets true for the two-pane tablet layout.
        setContentView(ViewUtils.createPanesView(this, !mIsSinglePane));

        // Read before the first fill because openUpdateAccount's onPostExecute consults
        // mUpdateInfoMode when it commits the form.
        mUpdateInfoMode = getIntent().getBooleanExtra(PageController.AccountsParams.EXTRA_OPEN_UPDATE_MODE, false);

        // Leaving a page opened over the details (subscriptions, the update form) restores the
        // screen title.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of zero means only the list or details are left, with nothing opened
                // over them.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setTitle(R.string.my_account);
                }
            }
        });

        // After a configuration change the fragment manager restores the panes itself.
        if (savedInstanceState == null) {
            if (mUpdateInfoMode) {
                // Without the extra the form opens in EXTRA_ARG_MODE_ALL, the same mode the status
                // row uses.
                openUpdateAccount(getIntent().getIntExtra(PageController.RegistrationParams.EXTRA_UPDATE_MODE,
                        PageController.RegistrationParams.EXTRA_ARG_MODE_ALL));
            } else {
                initView();
            }
        }
    }

    /**
     * Shows the account list. On tablets the first account's details are shown beside it, so the
     * details pane is never left empty.
     */
    protected void initView() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStackImmediate throws once state is saved, so the rebuild is skipped, for example
        // when a sign-out finishes while the activity is in the background.
        if (fm.isStateSaved()) {
            return;
        }
        // Drops every back-stack entry, such as subscriptions or the update form, so the list is
        // shown on a clean stack.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // On phones this replaces any details in content_frame; on tablets the list goes to
        // panel_1 and content_frame stays for details.
        fm.beginTransaction()
                .replace(mIsSinglePane ? R.id.content_frame : R.id.panel_1, createAccountsMenuFragment(), TAG_MENU)
                .commitAllowingStateLoss();

        // On tablets the details pane is filled or emptied here; phones keep only the list.
        if (!mIsSinglePane) {
            List<Service> services = ServiceManager.getServices();
            Fragment details = fm.findFragmentByTag(TAG_DETAILS);
            if (!services.isEmpty()) {
                // With mIsSinglePane false, onSelected adds no back-stack entry, so this first
                // selection cannot be undone with back.
                onSelected(services.get(0));
            } else if (details != null) {
                // With no services left, stale details of a signed-out account are removed rather
                // than left beside an empty list.
                fm.beginTransaction().remove(details).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Lets subclasses choose behaviour by pane mode.
     */
    protected boolean isSinglePane() {
        return mIsSinglePane;
    }

    /**
     * Shows the details of the given account. On phones they cover the list and back returns to
     * it.
     */
    public void onSelected(Service service) {
        // A late tap while the activity closes must not start a transaction.
        if (service == null || isFinishing()) {
            return;
        }
        // A back entry is added only on phones while the list fragment is known to the manager;
        // otherwise the details replace content_frame with no way back to what was there.
        showDetails(createAccountDetailsFragment(service), mIsSinglePane && getSupportFragmentManager().findFragmentByTag(TAG_MENU) != null);
    }

    private void showDetails(Fragment fragment, boolean addToBackStack) {
        // content_frame holds details in both layouts; on phones the replace also removes the list
        // until back is pressed.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, TAG_DETAILS);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Taps can arrive after state is saved, so the commit tolerates losing the change rather
        // than throwing.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Factory that subclasses can override to supply their own list fragment.
     */
    protected AccountsMenuFragment createAccountsMenuFragment() {
        return new AccountsMenuFragment();
    }

    protected AccountDetailsFragment createAccountDetailsFragment(Service service) {
        AccountDetailsFragment result = new AccountDetailsFragment();
        Bundle args = new Bundle();
        // Only the id is passed; the details fragment looks the Service up again in onCreateView,
        // so a recreated fragment never holds a stale object.
        args.putLong(AccountDetailsFragment.ARG_SERVICE_ID, service.getId());
        result.setArguments(args);
        return result;
    }

    /**
     * Opens the account update form of the registration flow in the details pane. The current
     * plan is looked up first, so the form starts on it.
     */
    public void openUpdateAccount(final int mode) {
        // Read on the main thread before the task starts; with no primary service the form opens
        // with a null plan id.
        final Service service = ServiceManager.getPrimaryService();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The status request is a network call, so it runs off the main thread.
                UserSubscriptionStatus status = service != null ? PRRequests.getSubscriptionStatus(service) : null;
                return status != null ? status.getSubscriptionPlanId() : null;
            }

            @Override
            protected void onPostExecute(String subscriptionPlanId) {
                // A finishing activity must not commit the form.
                if (isFinishing()) {
                    return;
                }
                // The plan id is null when there is no primary service or the status request
                // returned nothing.
                Fragment fragment = GApp.sInstance.getPageController().getUpdateAccountFragment(mode, subscriptionPlanId);
                // In update-info mode the form is the whole screen; otherwise back returns to the
                // account it was opened from.
                showDetails(fragment, !mUpdateInfoMode);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Signs the account out on a background thread. When no primary account is left, the device
     * account is activated again, as the profile menu does.
     */
    protected void deauthorize(final Service service) {
        // The dialog blocks the screen until onPostExecute dismisses it.
        final ProgressDialog progress = ProgressDialog.show(this, "", GApp.sInstance.getText(R.string.dlg_processing));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    DeviceAuthorizationManager managerAuth = GApp.sInstance.getDeviceAuthorizationManager();
                    // isPrimary is read here, before the sign-out call changes the service list.
                    managerAuth.deauthorize(service, !service.isPrimary());
                    // Checked after the sign-out in the same background thread, so initView later
                    // sees the list with the reactivated account.
                    if (ServiceManager.getPrimaryService() == null) {
                        managerAuth.authorize();
                    }
                } catch (Exception e) {
                    // A failure is only logged; onPostExecute still runs and the list is rebuilt
                    // from whatever ServiceManager holds.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // When finishing, neither the dialog dismissal nor the rebuild happen.
                if (isFinishing()) {
                    return;
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // Subclasses override onPostDeauthorized to react differently.
                onPostDeauthorized();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called once an account is signed out; the list is shown again without it.
     */
    protected void onPostDeauthorized() {
        // initView pops the back stack, shows the list and, on tablets, the first remaining
        // account.
        initView();
    }

    @Override
    public void onBackPressed() {
        // The update form steps back through its own pages before it is closed.
        Fragment details = getSupportFragmentManager().findFragmentByTag(TAG_DETAILS);
        // onBackClicked returning true means the form moved back one page itself.
        if (details instanceof RegistrationFragment && ((RegistrationFragment) details).onBackClicked()) {
            return;
        }
        // Otherwise the default pops one back-stack entry, or finishes the activity when none is
        // left.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves exactly like back, including the form's own page steps.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A list row with a title, a description line under it and, when made checkable, a check box.
     */
    public static class CheckedCommonListItem extends CommonListItem {
        /**
         * Second line under the title; hidden by the adapter when null or empty.
         */
        private final String mDescription;
        /**
         * Chosen by the constructor: only the four-argument one makes a check box row.
         */
        private final boolean mCheckable;
        /**
         * Only meaningful for checkable rows; the row never flips it on tap, updateEmailSetting
         * does after the server agrees.
         */
        private boolean mChecked;

        public CheckedCommonListItem(String title, String description) {
            // Icon 0 and no listener; such a row does nothing on tap unless setListener is called
            // later, as buildItems does.
            super(TYPE_ITEM, 0, title, null, null);
            mDescription = description;
            mCheckable = false;
        }

        public CheckedCommonListItem(String title, String description, boolean isChecked, ItemOnClickListener listener) {
            super(TYPE_ITEM, 0, title, null, listener);
            mDescription = description;
            mCheckable = true;
            mChecked = isChecked;
        }

        public String getDescription() {
            return mDescription;
        }

        /**
         * Exposes the inherited listener so the details fragment can call it from its item click
         * handler.
         */
        public ItemOnClickListener getListener() {
            return mListener;
        }

        public boolean isCheckable() {
            return mCheckable;
        }

        public boolean isChecked() {
            return mChecked;
        }

        public void setChecked(boolean checked) {
            mChecked = checked;
        }
    }

    /**
     * Shows headers like the menus do and CheckedCommonListItem rows with their description and
     * check box.
     */
    private static class AccountListAdapter extends BaseAdapter {
        private final android.content.Context mContext;
        /**
         * The fragment's own list, held by reference: rows added or replaced there show up after
         * notifyDataSetChanged without a new adapter.
         */
        private final List<CommonListItem> mItems;

        AccountListAdapter(android.content.Context context, List<CommonListItem> items) {
            mContext = context;
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public CommonListItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id, so ids shift when addEmailSetting inserts rows.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled rows take no clicks, since ListView asks the adapter before dispatching.
            return getItem(position).getEnabled();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is ignored and each call builds a fresh view, so a recycled view of
            // another row kind is never reused.
            final CommonListItem item = getItem(position);
            final LayoutInflater inflater = LayoutInflater.from(mContext);

            if (!(item instanceof CheckedCommonListItem)) {
                View view;
                // A null title and no icon mean a divider, such as the untitled header that
                // buildItems puts before sign-out.
                if (item.getTitle() == null && item.getIcon() == 0) {
                    // a divider between groups
                    view = inflater.inflate(R.layout.menu_list_item_header_light, parent, false);
                    View title = view.findViewById(R.id.title);
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                } else {
                    // Rows with an icon use the menu item layout; titled rows without one, such as
                    // the account name header, use the header layout.
                    view = inflater.inflate(item.getIcon() != 0 ? R.layout.menu_list_item_light : R.layout.menu_list_item_header_light, parent, false);
                    CommonListItem.CommonListItemHolder holder = new CommonListItem.CommonListItemHolder(view);
                    // The header layout may lack an image view.
                    if (holder.image != null) {
                        holder.image.setImageResource(item.getIcon());
                    }
                    holder.txtTitle.setText(item.getTitle());
                    // The counter shows only when non-empty; otherwise it keeps the layout's own
                    // visibility.
                    if (holder.txtCount != null && !TextUtils.isEmpty(item.getCounter())) {
                        holder.txtCount.setText(item.getCounter());
                        holder.txtCount.setVisibility(View.VISIBLE);
                    }
                }
                return view;
            }

            final CheckedCommonListItem checkedItem = (CheckedCommonListItem) item;

            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);

            // The preference layout supplies the title and summary views.
            View text = inflater.inflate(R.layout.preference, row, false);
            ((TextView) text.findViewById(R.id.pref_title)).setText(checkedItem.getTitle());
            TextView summary = (TextView) text.findViewById(R.id.pref_summary);
            summary.setText(checkedItem.getDescription());
            // Empty summaries are hidden, for example the status row before the server answers or
            // when describeStatus returns null.
            summary.setVisibility(TextUtils.isEmpty(checkedItem.getDescription()) ? View.GONE : View.VISIBLE);
            // Width 0 with weight 1 lets the text take the remaining width while the check box
            // keeps its size at the end.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            if (checkedItem.isCheckable()) {
                final CheckBox checkBox = new CheckBox(mContext);
                checkBox.setChecked(checkedItem.isChecked());
                // The row handles the tap, so the box only shows the state.
                checkBox.setClickable(false);
                checkBox.setFocusable(false);
                row.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // The row view mirrors the item's enabled state, matching isEnabled above.
            row.setEnabled(checkedItem.getEnabled());
            return row;
        }
    }

    /**
     * The signed-in services, each under its account name, and a row to sign in with another
     * account.
     */
    public static class AccountsMenuFragment extends Fragment {

        private ListView mListView;
        /**
         * The same list is given to the adapter, so a clicked position indexes it directly.
         */
        private final List<CommonListItem> mItems = new ArrayList<>();

        public AccountsMenuFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mListView = new ListView(getActivity());
            // Single choice keeps the selected account highlighted.
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    CommonListItem item = mItems.get(position);
                    // Rows tagged with a Service open details, the row with ID_ADD_ACCOUNT starts
                    // sign-in, and any other row is ignored.
                    if (item.getTag() instanceof Service) {
                        ((Accounts) getActivity()).onSelected((Service) item.getTag());
                    } else if (item.getId() == ID_ADD_ACCOUNT) {
                        // The authorization screen is a separate activity; onResume rebuilds this
                        // list when it returns.
                        startActivity(GApp.sInstance.getPageController().getAuthorization());
                    }
                }
            });
            return mListView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Signing in elsewhere adds a service, so the list is rebuilt whenever it shows.
            refresh();
        }

        protected void refresh() {
            // The list is emptied and refilled in the order header, accounts, sign-in row.
            mItems.clear();
            mItems.add(new CommonListItem(CommonListItem.TYPE_HEADER, getString(R.string.my_account)));
            for (Service service : ServiceManager.getServices()) {
                // Registered users with a display name show it; others, such as device accounts,
                // get getDefaultAccountName().
                String name = service.isRegisteredUser() && !TextUtils.isEmpty(service.getUserDisplayName())
                        ? service.getUserDisplayName()
                        : getDefaultAccountName();
                // The service name is the description line; the row is not checkable, so no check
                // box is shown.
                CheckedCommonListItem item = new CheckedCommonListItem(name, service.getName());
                item.setTag(service);
                mItems.add(item);
            }

            // Read from the app configuration each refresh; subclasses may override
            // isAddAccountEnabled.
            if (isAddAccountEnabled()) {
                CommonListItem add = new AddAccountItem(getString(R.string.sing_in));
                mItems.add(add);
            }
            // A new adapter each time also resets the list's scroll and choice state.
            mListView.setAdapter(new AccountListAdapter(getActivity(), mItems));
        }

        protected boolean isAddAccountEnabled() {
            return GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount();
        }

        /**
         * The name shown for an account without a user name (a device account).
         */
        protected String getDefaultAccountName() {
            return getString(R.string.pressreader_account);
        }

        /**
         * Compared in the click handler; AddAccountItem writes it into mId directly.
         */
        private static final int ID_ADD_ACCOUNT = 1;

        private static class AddAccountItem extends CommonListItem {
            AddAccountItem(String title) {
                super(TYPE_ITEM, R.drawable.i_plus_gray, title, null, null);
                mId = ID_ADD_ACCOUNT;
            }
        }
    }

    /**
     * One account: its sign-in name, its account status and subscriptions, its e-mail settings and
     * sign-out. The service comes from the "service_id" argument.
     */
    public static class AccountDetailsFragment extends Fragment {

        public static final String ARG_SERVICE_ID = "service_id";

        /**
         * Null when the argument is missing or no service has that id, for example after it was
         * signed out; the list is then empty.
         */
        protected Service mService;
        private ListView mListView;
        private final List<CommonListItem> mItems = new ArrayList<>();
        /**
         * The status row, kept so loadAccountInfo can find its index and replace it.
         */
        private CheckedCommonListItem mStatusItem;
        /**
         * Cancelled in onDestroyView so results never reach a destroyed view.
         */
        private AsyncTask<Void, Void, Void> mLoadTask;

        public AccountDetailsFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Resolved on each view creation, so a recreated fragment reads the current
            // ServiceManager state.
            mService = getArguments() != null ? ServiceManager.getById(getArguments().getLong(ARG_SERVICE_ID)) : null;
            mListView = new ListView(getActivity());
            mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    CommonListItem item = mItems.get(position);
                    // Only rows with a listener react; the header and the login row have none.
                    if (item instanceof CheckedCommonListItem && ((CheckedCommonListItem) item).getListener() != null) {
                        ((CheckedCommonListItem) item).getListener().onClick(item, position);
                    }
                }
            });
            buildItems();
            return mListView;
        }

        @Override
        public void onDestroyView() {
            if (mLoadTask != null) {
                // After cancel, onPostExecute is not called, and the background work checks
                // isCancelled before its second request.
                mLoadTask.cancel(true);
                mLoadTask = null;
            }
            super.onDestroyView();
        }

        private void buildItems() {
            mItems.clear();
            if (mService == null) {
                // An adapter is still set so the empty list is drawn normally.
                mListView.setAdapter(new AccountListAdapter(getActivity(), mItems));
                return;
            }

            mItems.add(new CommonListItem(CommonListItem.TYPE_HEADER, mService.getName()));

            // The logon name is preferred, the user name is the fallback; when both are empty no
            // login row is added.
            String loginName = !TextUtils.isEmpty(mService.getLogonName()) ? mService.getLogonName() : mService.getUserName();
            if (!TextUtils.isEmpty(loginName)) {
                mItems.add(createCommonListItem(getString(R.string.login_id), loginName));
            }

            // Status, subscriptions and the server load at the end are only for registered users.
            if (mService.isRegisteredUser()) {
                // Its description stays null until loadAccountInfo replaces the row.
                mStatusItem = createCommonListItem(getString(R.string.account_status), null);
                // When isAccountInfoAvailable returns false the status row has no listener and
                // does nothing on tap.
                if (isAccountInfoAvailable()) {
                    setListener(mStatusItem, new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem item, int position) {
                            // A null address makes openUpdateAccountMode open the update form
                            // through the activity.
                            openUpdateAccountMode(null);
                        }
                    });
                }
                mItems.add(mStatusItem);

                CheckedCommonListItem subscriptions = createCommonListItem(getString(R.string.pref_subscriptions), null);
                setListener(subscriptions, new CommonListItem.ItemOnClickListener() {
                    @Override
                    public void onClick(CommonListItem item, int position) {
                        openSubscriptions();
                    }
                });
                mItems.add(subscriptions);
            }

            // Untitled header drawn as a divider; addEmailSetting counts on it being second to
            // last.
            mItems.add(new CommonListItem(CommonListItem.TYPE_HEADER, null));

            CheckedCommonListItem signOut = createCommonListItem(getString(R.string.sign_out), mService.getName());
            setListener(signOut, new CommonListItem.ItemOnClickListener() {
                @Override
                public void onClick(CommonListItem item, int position) {
                    confirmSignOut();
                }
            });
            mItems.add(signOut);

            // The adapter exists before the load starts, so onPostExecute can call
            // notifyDataSetChanged on it.
            mListView.setAdapter(new AccountListAdapter(getActivity(), mItems));

            if (mService.isRegisteredUser()) {
                loadAccountInfo();
            }
        }

        /**
         * Reads the account status and, for the primary account, its e-mail settings from the
         * server, then fills them in.
         */
        private void loadAccountInfo() {
            // Captured in a final local for use in the background thread.
            final Service service = mService;
            mLoadTask = new AsyncTask<Void, Void, Void>() {
                private UserSubscriptionStatus mStatus;
                private SparseArray<RegistrationFieldData> mUserInfo;

                @Override
                protected Void doInBackground(Void... params) {
                    // Runs for every registered account; the result may be null, and then the
                    // status row keeps its empty description.
                    mStatus = PRRequests.getSubscriptionStatus(service);
                    // Only the primary account has e-mail settings loaded; the cancel check avoids
                    // a second request after onDestroyView.
                    if (service.isPrimary() && !isCancelled()) {
                        mUserInfo = PRRequests.getUserInfo(service, false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // A cancelled task or a detached or finishing activity applies nothing.
                    if (isCancelled() || getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    // indexOf returns -1 if the rows were rebuilt without this item, and then no
                    // replacement happens.
                    int position = mItems.indexOf(mStatusItem);
                    if (mStatus != null && position >= 0) {
                        // A fresh row with the described status; the old listener is copied so
                        // taps behave the same.
                        CheckedCommonListItem status = createCommonListItem(getString(R.string.account_status), describeStatus(mStatus));
                        status.setListener(mStatusItem.getListener());
                        // mStatusItem moves to the new object so later lookups still find it.
                        mStatusItem = status;
                        mItems.set(position, status);
                    }
                    if (mUserInfo != null) {
                        // Keys are view ids; a missing entry is null and adds no row. The service
                        // row is inserted before the promo row, so it ends up above it.
                        addEmailSetting(mUserInfo.get(R.id.user_email_service), R.string.email_communication_account, R.string.email_communication_account_description);
                        addEmailSetting(mUserInfo.get(R.id.user_email_promo), R.string.email_communication_promo, R.string.email_communication_promo_description);
                    }
                    ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                }
            };
            mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Example: a trial with 3 credits gives the trial text, a comma and the credits text; a
         * limited plan with 3 credits gives only the credits text; unlimited or zero credits give
         * null, which hides the summary.
         */
        private String describeStatus(UserSubscriptionStatus status) {
            if (status.isTrial()) {
                return getString(R.string.trial_subscription) + ", " + getString(R.string.remaining_credits_format, status.getRemainigCredits());
            } else if (!status.isUnlimited() && status.getRemainigCredits() > 0) {
                return getString(R.string.remaining_credits_format, status.getRemainigCredits());
            }
            return null;
        }

        /**
         * Adds a check row for one e-mail setting of the account, placed before sign-out. A tap
         * sends the new value to the server and keeps it only when the server accepts it.
         */
        private void addEmailSetting(final RegistrationFieldData field, int titleId, int descriptionId) {
            // A setting the server did not send gets no row.
            if (field == null) {
                return;
            }
            // Only "1" counts as on; any other value, null included, shows unchecked.
            final boolean checked = "1".equals(field.getXmlEntryValue());
            // Inserted at size minus two: with header, login, status, subscriptions, divider and
            // sign-out (size 6) the row goes to index 4, above the divider; the promo row then
            // goes to 5.
            final CheckedCommonListItem item = createCommonListItem(getString(titleId), getString(descriptionId), checked,
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(final CommonListItem listItem, int position) {
                            updateEmailSetting(field, (CheckedCommonListItem) listItem);
                        }
                    });
            // The group divider comes just before the sign-out row.
            mItems.add(Math.max(0, mItems.size() - 2), item);
        }

        private void updateEmailSetting(final RegistrationFieldData field, final CheckedCommonListItem item) {
            // The value sent is the opposite of the shown state; the row itself stays unchanged
            // until the server answers.
            final String value = item.isChecked() ? "0" : "1";
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    List<Pair<String, String>> data = new ArrayList<>();
                    data.add(new Pair<>(field.getXmlEntryName(), value));
                    // The update is a network call, so it runs in doInBackground.
                    PRRequests.UpdateAccountStatus status = PRRequests.updateAccount(data);
                    // Success means no error codes and either no status or a status equal to "ok"
                    // in any case.
                    return status.errorCodes.isEmpty() && (status.status == null || "ok".equals(status.status.toLowerCase()));
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // Nothing is updated or shown once the fragment is detached or the activity is
                    // finishing.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (success) {
                        // The field is updated too, so the next tap computes its value from the
                        // new state.
                        field.setXmlEntryValue(value);
                        item.setChecked("1".equals(value));
                        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    } else {
                        // On failure the check box keeps its old state and an error dialog is
                        // shown.
                        GApp.sInstance.getUserNotification().createThemedAlertDialog(getActivity())
                                .setTitle(R.string.error_dialog_title)
                                .setMessage(R.string.error_contacting_server)
                                .setPositiveButton(R.string.btn_ok, null)
                                .show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Static helper that sets a row's click listener.
         */
        private static void setListener(CommonListItem item, CommonListItem.ItemOnClickListener listener) {
            item.setListener(listener);
        }

        private void confirmSignOut() {
            // The dialog's message is the service name, so the user sees which account is signed
            // out.
            GApp.sInstance.getUserNotification().createThemedAlertDialog(getActivity())
                    .setTitle(R.string.sign_out)
                    .setMessage(mService.getName())
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissed first, then Accounts.deauthorize shows its own progress
                            // dialog and rebuilds the list.
                            dialog.dismiss();
                            ((Accounts) getActivity()).deauthorize(mService);
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        /**
         * The subscriptions of this account, with unsubscribe, open in place of the details.
         */
        private void openSubscriptions() {
            AutoDeliveryFragment fragment = new AutoDeliveryFragment();
            Bundle args = new Bundle();
            // The subscriptions page finds the account by the same id.
            args.putLong(AutoDeliveryFragment.PARAM_SERVICE_ID, mService.getId());
            fragment.setArguments(args);
            // The title changes here; the back-stack listener in Accounts restores it once the
            // stack is empty.
            getActivity().setTitle(R.string.pref_subscriptions);
            // The details are replaced in content_frame with a back-stack entry, so back returns
            // to them.
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }

        /**
         * Overridable factory for plain rows.
         */
        protected CheckedCommonListItem createCommonListItem(String title, String description) {
            return new CheckedCommonListItem(title, description);
        }

        /**
         * Overridable factory for check box rows.
         */
        protected CheckedCommonListItem createCommonListItem(String title, String description, boolean isChecked,
                                                             CommonListItem.ItemOnClickListener listener) {
            return new CheckedCommonListItem(title, description, isChecked, listener);
        }

        /**
         * Opens the account page at the given address, or the account update form when there is
         * none.
         */
        protected void openUpdateAccountMode(String url) {
            // A non-empty address opens the web viewer activity instead of the form.
            if (!TextUtils.isEmpty(url)) {
                startActivity(GApp.sInstance.getPageController().getWebViewer(url));
            } else {
                ((Accounts) getActivity()).openUpdateAccount(PageController.RegistrationParams.EXTRA_ARG_MODE_ALL);
            }
        }

        /**
         * Whether the account status row opens the account update.
         */
        protected boolean isAccountInfoAvailable() {
            // Subclasses return false to make the status row inert.
            return true;
        }
    }
}
