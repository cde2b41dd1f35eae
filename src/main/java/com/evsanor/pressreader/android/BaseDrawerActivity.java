/*
 * Wraps each activity's content in a drawer layout obtained from the page controller, and adds
 * shared action-bar items for connectivity, hotzone, profile and exit. Both setContentView
 * overrides and onPostCreate go through initLayout, which builds the drawer layout and its
 * ActionBarDrawerToggle only once; later lifecycle calls depend on that toggle. A hotzone observer
 * created in onCreate is registered once the menu exists and unregistered in onStop. Its status
 * changes reach initResource on the UI thread, which tints or hides the hotzone item and may open
 * the hotzone popup. A large-download prompt for mobile networks runs the caller's task either
 * after the user proceeds or at once when no prompt is shown.
 */
package com.evsanor.pressreader.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.view.SupportMenuInflater;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.NetworkConnectionManager.NetworkConnectionListener;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController.Status;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.smartflow.SmartPopupWindow;
import com.evsanor.pressreader.android.view.DrawerLayoutEx;
import com.evsanor.pressreader.android.view.ProfileMenuItem;

public class BaseDrawerActivity extends BaseActivity
{
    /**
     * Created by the first initLayout call and null before it, so onPostCreate and
     * onConfigurationChanged call initLayout before using it.
     */
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * Dismissed and cleared in onPause, so a dialog left open when the activity pauses never runs
     * its task.
     */
    private Dialog mLargeFileDownloadDialog;
    /**
     * Built lazily by initLayout. Methods that use it without a null check need setContentView or
     * onPostCreate to have run first.
     */
    private DrawerLayoutEx mDrawerLayout;
    /**
     * Taken from the inflated menu and null until onCreateOptionsMenu runs; while it is null,
     * initResource does nothing and onStart skips registering.
     */
    private MenuItem mHotzoneMenuItem;
    /**
     * Action view of the profile item, or null when the current menu has no profile item.
     */
    private ProfileMenuItem mProfileMenuItem;
    private HotzoneController.HotzoneObserver mObserver;
    /**
     * Kept in step with the drawer by the toggle's open and close callbacks.
     */
    private boolean mDrawerShown;
    /**
     * Created on demand by showHotzonePopup and destroyed in onStop.
     */
    private SmartPopupWindow mHotZonePopupWindow;
    /**
     * True from onPause until onResume; while set, no large-download dialog is shown.
     */
    protected boolean mInPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Hops to the UI thread before initResource touches the menu item, whichever thread
        // delivers the change.
        mObserver = new HotzoneController.HotzoneObserver() {
            @Override
            public void onChanged(final Status status, final boolean isNewStatus) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initResource(status, isNewStatus);
                    }
                });
            }
        };

    }
    
    public SmartPopupWindow getHotZonePopupWindow(){
    	return mHotZonePopupWindow;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The menu exists only after onCreateOptionsMenu, which does the first registration; this
        // re-registers after onStop has unregistered.
        if (mHotzoneMenuItem != null) {
             GApp.sInstance.getHotzoneController().registerDataSetObserver(mObserver);
        }
    }

    @Override
    protected void onPause() {
        mInPause = true;
        if (mLargeFileDownloadDialog != null) {
            mLargeFileDownloadDialog.dismiss();
            mLargeFileDownloadDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registrations in onStart and onCreateOptionsMenu, so no status updates
        // arrive while the activity is stopped.
        GApp.sInstance.getHotzoneController().unregisterDataSetObserver(mObserver);
        
        // Dropped here and rebuilt by the next showHotzonePopup.
        if (mHotZonePopupWindow != null) {
            mHotZonePopupWindow.destroy(); 
            mHotZonePopupWindow = null;
        }        
    }

    /**
     * Shows the item, tinted for its status, only when the status is not NotAvailable and a
     * network is available; otherwise it hides the item. The popup opens only on a fresh change to
     * Active. onPrepareOptionsPanel passes false when it reapplies the last status, so redrawing
     * the menu never reopens the popup.
     */
    private void initResource(Status status, boolean isNewStatus) {

        if (mHotzoneMenuItem != null) {

            if (status != Status.NotAvailable && NetworkConnectionManager.isNetworkAvailable()) {
                Drawable d = getHotzoneResource(status);
                mHotzoneMenuItem.setIcon(d).setVisible(true);

                if (isNewStatus && status == Status.Active) {
                   showHotzonePopup();
                }

            } else {
                mHotzoneMenuItem.setVisible(false);
            }
        }
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        HotzoneController controller = GApp.sInstance.getHotzoneController();
        initResource(controller.getLastStatus(), false);

        return super.onPrepareOptionsPanel(view, menu);
    }

    /**
     * Reuses the popup while the preferred online service is the same object (compared by
     * reference). Otherwise it destroys the popup and builds a new one bound to the current
     * service.
     */
    private void showHotzonePopup() {
        if (!isFinishing()) {

        	if (mHotZonePopupWindow == null){
         	   mHotZonePopupWindow = new SmartPopupWindow(this, null, GApp.sInstance.getServiceReachability().getPreferredOnlineService(null)); 
            }else{
           	    Service currentService = GApp.sInstance.getServiceReachability().getPreferredOnlineService(null);
           	    if (currentService != mHotZonePopupWindow.getService()){
           		   mHotZonePopupWindow.destroy();
            	   mHotZonePopupWindow = new SmartPopupWindow(this, null, currentService);
           	    }
            }
        	
        	mHotZonePopupWindow.showHotZone();          
        }
    }

    /**
     * Starts from the inactive color and switches to restricted for Busy or active for Active.
     * SRC_ATOP paints that color over the icon's opaque pixels, so the icon keeps its shape.
     */
    private Drawable getHotzoneResource(Status status) {
        Drawable d = getResources().getDrawable(R.drawable.i_hotspot);
        int color = getResources().getColor(R.color.hotspot_inactive);
        if (status == Status.Busy) {
            color = getResources().getColor(R.color.hotspot_restricted);
        } else if (status == Status.Active) {
            color = getResources().getColor(R.color.hotspot_active);
        }
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return d;
    }
    
    /**
     * Safe to call repeatedly, because only the first call builds anything. It installs the layout
     * through super.setContentView because this class's own overrides call back into initLayout.
     */
    protected void initLayout() {
        if (mDrawerLayout == null){
            mDrawerLayout = GApp.sInstance.getPageController().getDrawerLayout(this, null);
            super.setContentView(mDrawerLayout);
    		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			
			// The two string ids are the toggle's open and close accessibility descriptions.
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout.mDrawer, 
					R.string.btn_ok, R.string.btn_cancel) { 

				@Override
				public void onDrawerOpened(View drawerView) {

					super.onDrawerOpened(drawerView);
					
					mDrawerShown = true;
					// Each time the drawer opens, its data is refreshed and its tips are shown.
					mDrawerLayout.refreshData();
					mDrawerLayout.showTips();
				}

				@Override
				public void onDrawerClosed(View drawerView) { 
					mDrawerShown = false;
					super.onDrawerClosed(drawerView);
				}
			};
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		}
	}
    
    /**
     * The view goes into the drawer layout's content area instead of replacing the whole window
     * content.
     */
    @Override
	public void setContentView(View view) {
		initLayout();
		mDrawerLayout.setContentLayout(view);
	}
    
    @Override
	public void setContentView(int layoutResID) {
		initLayout();
		mDrawerLayout.setContentLayout(layoutResID);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the shared base menu, then caches the hotzone and profile items that other
        // methods update.
        SupportMenuInflater inflater = new SupportMenuInflater(this);
        inflater.inflate(R.menu.base_menu, menu);

        MenuItem connectivityMenuItem = menu.findItem(R.id.menu_connectivity);
        // The connectivity item is wired only when initLayout has already run.
        if (mDrawerLayout != null)
            mDrawerLayout.setConnectivityIcon(connectivityMenuItem);

        mHotzoneMenuItem = menu.findItem(R.id.menu_hotzone);
        
        
        // Cleared first so that the previous menu's action view is not kept when the new menu has
        // no profile item.
        mProfileMenuItem = null;
        MenuItem profileMenuItem = menu.findItem(R.id.menu_profile);
        if (profileMenuItem != null) {
            mProfileMenuItem = (ProfileMenuItem) MenuItemCompat.getActionView(profileMenuItem);
            // The profile item stays in the menu but is hidden when the configuration does not
            // allow adding an account.
            if (!GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount())
                profileMenuItem.setVisible(false);
        }

        GApp.sInstance.getHotzoneController().registerDataSetObserver(mObserver);
        // The exit item is shown only when the resource flag is set and the device is a tablet; on
        // phones it keeps its default visibility.
        if (getResources().getBoolean(R.bool.sdk_exit_button)){
        		if (GlobalConfiguration.isTablet()) {
        			MenuItem exit = menu.findItem(R.id.menu_exit);
	        		if (exit != null)
	        			exit.setVisible(true);
        		}
        }

        return super.onCreateOptionsMenu(menu);
    }
  
    @Override
    protected void onResume() {
        // Cleared before super.onResume so that large-download dialogs are allowed again as soon
        // as the activity resumes.
        mInPause = false;
      
        super.onResume();
        // Redraws the profile action view, since account state may have changed while the activity
        // was paused.
        invalidateProfileMenuItem();
    }
    
    protected void invalidateProfileMenuItem() {
        if (mProfileMenuItem != null) {
            mProfileMenuItem.invalidateItem();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Ensures the toggle exists even when a subclass never set content; syncState then matches
        // the home indicator to the drawer's restored state.
        initLayout();
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	initLayout();
    	// Forwards the change to the toggle and to any open popup so that both can adjust to the
    	// new configuration.
    	mDrawerToggle.onConfigurationChanged(newConfig);
    	if (mHotZonePopupWindow != null) {
    		mHotZonePopupWindow.onConfigurationChanged(newConfig);
    	}

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        // When home is pressed, an unlocked and visible end drawer is closed first. Otherwise an
        // unlocked start drawer is toggled. Both cases consume the event; if both drawers are
        // locked, the event falls through.
        if (item != null && item.getItemId() == android.R.id.home) {
			if (mDrawerLayout.mDrawer.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_UNLOCKED
					&& mDrawerLayout.mDrawer.isDrawerVisible(Gravity.END)) {
				mDrawerLayout.mDrawer.closeDrawer(Gravity.END);
				return true;
			}else if (mDrawerLayout.mDrawer.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
				if (mDrawerLayout.mDrawer.isDrawerVisible(Gravity.START)) {
					mDrawerLayout.mDrawer.closeDrawer(Gravity.START);
				} else{
					mDrawerLayout.mDrawer.openDrawer(Gravity.START);
				}
				return true;
			}
        }

        if (item.getItemId() == R.id.menu_connectivity) {
            showBadConnectivityDialog();

        }else if(item.getItemId() == R.id.menu_hotzone){

            showHotzonePopup();
        }else if(item.getItemId() == R.id.menu_exit){
        	// Asks for the app to exit through a local broadcast rather than finishing only this
        	// activity.
        	LocalBroadcastManager.getInstance(this).
			sendBroadcast(new Intent("PR.SDK_EXIT_APP"));
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Picks one of four outcomes. With no network, it offers a link to wireless settings. A
     * missing primary service, or an invalid device account, gets the reset-activation dialog. Any
     * other invalid service gets a sign-in dialog. A valid service only refreshes the connectivity
     * icon.
     */
    private void showBadConnectivityDialog() {
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            new AlertDialog.Builder(this).setTitle(R.string.error_problem_internet_connection).setMessage(R.string.error_connection).setCancelable(true).setPositiveButton(R.string.btn_ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setNeutralButton(R.string.main_settings, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            }).show();
        
        } else {           
            final Service primaryService = ServiceManager.getPrimaryService();
            if (primaryService == null || !primaryService.isValid()) {
                if (primaryService == null || primaryService.isDeviceAccount()) {
                    new AlertDialog.Builder(this).setTitle(R.string.error_access_account).setMessage(R.string.error_please_reset_activation).setCancelable(true).setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.btn_cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.reset_activation, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The progress dialog stays up while the reset runs off the main
                            // thread.
                            final ProgressDialog progress = ProgressDialog.show(BaseDrawerActivity.this, "", GApp.sInstance.getText(R.string.dlg_processing));
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                	// Removes the old device authorization, authorizes again, then
                                	// loads the catalog for the new service. Any exception is only
                                	// printed, so the progress dialog is still closed afterwards.
                                	try {
                                        DeviceAuthorizationManager dam = GApp.sInstance.getDeviceAuthorizationManager();
                                        dam.deauthorize(primaryService, false);
                                        Service service = dam.authorize();
                                        Catalog.getCatalog(service);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // Skipped when the activity is finishing or the progress
                                    // dialog is already gone.
                                    if (!isFinishing() && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }).show();
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.error_access_account).setMessage(R.string.error_auhtorize_one_more_time).setCancelable(true).setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.btn_cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.sing_in, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(GApp.sInstance.getPageController().getAuthorization());
                        }
                    }).show();
                }
            } else {
            	if (mDrawerLayout != null) {
	                // With a network and a valid service, only the icon's visibility is updated.
	                mDrawerLayout.setConnectivityIconVisibility();
            	} 
            }
        }
    }
    
    
    /**
     * Applies the top inset from getDrawerPadding to the drawer layout. The base method returns an
     * empty Rect, so the padding stays 0 unless a subclass overrides it.
     */
    public void showActionBar(boolean show){
    	Rect rect = getDrawerPadding(show);
		
		if (show) {
			getSupportActionBar().show();
		} else {
			getSupportActionBar().hide();
		}
		
		mDrawerLayout.setPaddingTop(rect.top);
    }
    
    protected Rect getDrawerPadding(boolean showActionBar) {
    	return new Rect();
    }
    
    public boolean getIsDrawerShown() {
    	return mDrawerShown;
    }
    
    public void setNetworkConnectionListener(NetworkConnectionListener listener) {
    	if(mDrawerLayout != null){
    		mDrawerLayout.setNetworkConnectionListener(listener);
    	}
    }
    
    public DrawerLayout getDrawerLayout() {
    	return mDrawerLayout.mDrawer;
    }
    
    public DrawerLayoutEx getDrawerLayoutEx() {
    	return mDrawerLayout;
    }
    
    public ViewGroup getSecondaryMenuContainer() {
    	return mDrawerLayout.getSecondaryMenuContainer();
    }
    
    /**
     * Returns true when the dialog is shown; in that case the task waits for Proceed. Otherwise
     * the task runs synchronously here and false is returned. Exceptions from this direct call are
     * not caught.
     */
    public boolean showLargeFileDownloadDialog(Runnable runnable) {
        final boolean isShown = showLargeFileDownloadDialogInternal(runnable);
        if (!isShown && runnable != null) {
            runnable.run();
        }
        return isShown;
    }
    
    /**
     * Shows no dialog when the activity is finishing or paused, or a dialog is already showing.
     * The same holds in offline mode, when the device reports no mobile network type, or when a
     * wifi-only setting exists and the network settings do not require pausing.
     */
    private boolean showLargeFileDownloadDialogInternal(final Runnable runnable) {
        if (isFinishing() || mInPause) {
            return false;
        }
        
        if (mLargeFileDownloadDialog != null && mLargeFileDownloadDialog.isShowing()) {
            return false;
        }
        
        // A dialog that exists but is not showing is discarded, so that a fresh one is built.
        if (mLargeFileDownloadDialog != null) {
            mLargeFileDownloadDialog.dismiss();
            mLargeFileDownloadDialog = null;
        }

        
        if (GApp.sInstance.getAppConfiguration().isOfflineMode())
            return false;

        ConnectivityManager connMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (netInfo == null) {
            return false;
        }

        if (GApp.sInstance.getUserSettings().containsWifiOnly() 
        		&& !NetworkConnectionManager.needPauseItemDueNetworkSettings())
        	return false;

        View view = LayoutInflater.from(this).inflate(R.layout.download_using_wifi_only, null);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setChecked(GApp.sInstance.getUserSettings().isWifiOnly());

        // The dialog cannot be cancelled and has only Proceed, so the task runs only through that
        // button. If onPause dismisses the dialog, the task never runs.
        Builder builder = new Builder(new ContextThemeWrapper(this, R.style.Theme_Pressreader_Light)).setCancelable(false).setTitle(R.string.downloading_large_file).setView(view).
                setPositiveButton(R.string.proceed, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Notify only when the checkbox changed the setting. For example, a
                    	// setting of false with the box checked gives true, so the library listing
                    	// is refreshed.
                    	boolean notify = checkBox.isChecked() != GApp.sInstance.getUserSettings().isWifiOnly();
                    	
                        GApp.sInstance.getUserSettings().setWifiOnly(checkBox.isChecked());
                        
                        // the library listing depends on the wifi-only setting
                        if (notify) {
	                        GApp.sInstance.getContentResolver().notifyChange(MyLibraryCatalog.MY_LIBRARY_CATALOG, null);
	                    }
                        
                        if (runnable != null) {
                            try {
                                // Errors from the task are printed so that the click handler does
                                // not throw.
                                runnable.run();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                });

        mLargeFileDownloadDialog = builder.create();
        mLargeFileDownloadDialog.show();

        return true;
    }
}
