/*
 * Shows a toolbar entry with the user's name and avatar, taken from a registered service. A click
 * opens the accounts screen, the authorization screen or a small menu. The entry rebuilds itself
 * through invalidateItem whenever service reachability changes, but only while it is attached to a
 * window. When the display name is missing and the services are online, invalidateItem fetches the
 * user's social profile on the thread pool and applies it on the main thread. Signing out goes
 * through a confirmation dialog and an AsyncTask, then either recreates a LocalStore activity or
 * refreshes the entry.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.UserSocialProfile;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.smartflow.ArticleHtmlController;

import java.util.ArrayList;
import java.util.List;

public class ProfileMenuItem extends LinearLayout implements ServiceReachability.Listener {
	
	private ImageView image;
	private TextView txtTitle;
	/**
	 * Set by invalidateItem and read by the click handling; it stays null when the preferred
	 * online service is offline or no service exists.
	 */
	private Service mSelectedService;
	private ListPopupWindowEx mActionWindow;
	
	public ProfileMenuItem(Context context) {
        super(context);
        init();
    }
	
	public ProfileMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// An open menu is dismissed on rotation because it was anchored to the old layout.
		if( mActionWindow != null ){
			mActionWindow.dismiss();
			mActionWindow = null;
		}
		configureVisibility();
	}
	
	private void configureVisibility(){
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		
		// The title is shown only on tablets in landscape; phones and any display with height >=
		// width show only the icon.
		if(!GlobalConfiguration.isTablet() || display.getHeight() >= display.getWidth()){
			txtTitle.setVisibility(View.GONE);
		}
		else{
			txtTitle.setVisibility(View.VISIBLE);
		}
	}
	
	protected void handleProfileClick(){

		// Any menu already open is closed first, so repeated clicks never stack popups.
		if( mActionWindow != null ){
			mActionWindow.dismiss();
			mActionWindow = null;
		}
		
		if(mSelectedService != null && mSelectedService.isOffline()){
			return;
		}
		
		if(mSelectedService != null && mSelectedService.isRegisteredUser()){
			Service primary = ServiceManager.getPrimaryService();
			// The menu is offered only when the selected service has the same activation id as the
			// primary service; a registered non-primary service goes straight to the accounts
			// screen.
			if( primary != null && mSelectedService.getActivationId().equals(primary.getActivationId())){
			
				mActionWindow = ListPopupWindowEx.createThemed(getContext());
				
				List<CommonListItem> items = new ArrayList<CommonListItem>();
				
				// The profile entry needs SmartFlow enabled and the selected service among the
				// online services.
				if(GApp.sInstance.getAppConfiguration().isSmartFlowEnabled()){
	            	if(GApp.sInstance.getServiceReachability().getOnlineServices().contains(mSelectedService)
	            		&& !mSelectedService.isOffline() ){
			        	CommonListItem item = new CommonListItem(0, 0, getContext().getString(R.string.my_profile),
			                    null, new CommonListItem.ItemOnClickListener() {
				            	
				            	@Override
				                public void onClick(CommonListItem item, int position) {
				            		mActionWindow.dismiss();
				            		getContext().startActivity(GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.Profile));
				                }
							});
			        	items.add(item);
	            	}
	            }	
				
				CommonListItem item = new CommonListItem(0, 0, getContext().getString(R.string.my_account),
	                    null, new CommonListItem.ItemOnClickListener() {
		            	
		            	@Override
		                public void onClick(CommonListItem item, int position) {
		            		mActionWindow.dismiss();
		            		getContext().startActivity(GApp.sInstance.getPageController().getAccounts());
		                }
					});
				items.add(item);
				
				item = new CommonListItem(0, 0, getContext().getString(R.string.sign_out),
	                    null, new CommonListItem.ItemOnClickListener() {
		            	
		            	@Override
		                public void onClick(CommonListItem item, int position) {
		            		mActionWindow.dismiss();
		    				signOut(mSelectedService);
		                }
					});
				items.add(item);
				
				CommonListItem.RoundedListItemBaseAdapter adapter = new CommonListItem.RoundedListItemBaseAdapter(getContext(), items);
				adapter.setLayouts(R.layout.menu_list_item_light_noicon, R.layout.menu_list_item_header_light);
				
				mActionWindow.setContentWidth(GlobalConfiguration.getDimensionSize(240));
	            mActionWindow.setDropDownGravity(Gravity.RIGHT);
				mActionWindow.setAdapter(adapter);
				mActionWindow.setAnchorView(ProfileMenuItem.this);
				mActionWindow.show();
			} else{
				getContext().startActivity(GApp.sInstance.getPageController().getAccounts());
		    }
		} else {
			// A null or unregistered selected service leads to the authorization screen.
			getContext().startActivity(GApp.sInstance.getPageController().getAuthorization());
		}
	}
	
	private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.profile_menu_item, this);
        
        image = (ImageView) findViewById(R.id.image);
        txtTitle = (TextView) findViewById(R.id.title);
        invalidateItem();

        setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	handleProfileClick();
            }
        });
        
        // The entry is hidden unless the configuration allows adding accounts and the device is a
        // tablet.
        if (!GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount() ||
        		!GlobalConfiguration.isTablet()) {
        	setVisibility(View.GONE);
        }
    }
	
	private void setTitle(String title) {
		// An empty or null title falls back to the upper-cased sign-in string.
		if (TextUtils.isEmpty(title)){
			txtTitle.setText(getResources().getString(R.string.sing_in).toUpperCase());
		}
		else{
			txtTitle.setText(title.toUpperCase());
		}
	}
	
	private void setIcon(Bitmap icon) {
		if (icon == null){
			image.setImageResource(R.drawable.lm_user);
		}
		else{
			image.setImageBitmap(icon);
		}
	}
	
	/**
	 * Recomputes the selected service, title, icon and title visibility; it may also start a
	 * background profile fetch.
	 */
	public void invalidateItem() {
		mSelectedService = null;

		Service preferredService = GApp.sInstance.getServiceReachability().getPreferredOnlineService(null);

		// An offline preferred service leaves mSelectedService null, so a click then leads to
		// authorization.
		if (preferredService != null && preferredService.isOffline()) {
			txtTitle.setText("");
			txtTitle.setVisibility(View.GONE);
			setIcon(null);
			return;
		}
		txtTitle.setVisibility(View.VISIBLE);

		mSelectedService = ServiceManager.getPrimaryService();
		String title = null;

		if (mSelectedService != null && mSelectedService.isRegisteredUser()) {
			title = mSelectedService.getUserDisplayName();
		}

		if (mSelectedService == null || mSelectedService.isRegisteredUser() == false) {
			// The first registered service with a non-empty display name is chosen. If none has a
			// name, the last registered one wins; for example, with A (no name) and B (no name), B
			// is selected and the title stays null.
			for (Service s : ServiceManager.getServices()) {
				if (s.isRegisteredUser()) {
					mSelectedService = s;
					if (!TextUtils.isEmpty(s.getUserDisplayName())) {
						title = s.getUserDisplayName();
						break;
					}
				}
			}
		}

        if (mSelectedService == null || mSelectedService.isRegisteredUser() == false) {
			// default title
			title = null;
		}

		if (mSelectedService != null) {
			// A registered service without a display name shows its service name; otherwise
			// setTitle handles the null case.
			if (TextUtils.isEmpty(title) && mSelectedService.isRegisteredUser()) {
				// when the display name is empty
				setTitle(mSelectedService.getName());
			} else {
				// default title
				setTitle(title);
			}
			setIcon(mSelectedService.getProfileBitmap());
		} else {
			// default title
			setTitle(null);
			setIcon(null);
		}

		boolean needSync = false;

		if (mSelectedService != null && mSelectedService.isRegisteredUser()) {
			boolean isServicesOnline = !GApp.sInstance.getServiceReachability().getOnlineServices().isEmpty()
					&& NetworkConnectionManager.isNetworkAvailable();

			// A fetch is not worth trying when offline content is available or the primary service
			// is missing or not valid.
			if (isServicesOnline && (GApp.sInstance.getServiceReachability().isOfflineAvailable()
					|| ServiceManager.getPrimaryService() == null || !ServiceManager.getPrimaryService().isValid())) {
				isServicesOnline = false;
			}

			if (isServicesOnline && TextUtils.isEmpty(title)) {
				// Login name is missing

				needSync = true;
			}
		}

		if (needSync) {
			// A final copy is taken so the worker uses this service even if mSelectedService
			// changes before it finishes.
			final Service wrapperRegisteredService = mSelectedService;
			GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("ProfileMenuItem - getUserSocialProfile") {
				
				@Override
				public void run() {
					UserSocialProfile userProfile = PRRequests.getUserSocialProfile(wrapperRegisteredService, false);
					if (userProfile != null) {
						Activity activity = (Activity) ProfileMenuItem.this.getContext();
						// Finishing is checked again on the main thread, because the activity may
						// close while the post is queued.
						if (activity == null || activity.isFinishing()) {
							return;
						}
	
						HandlerHolder.getHandler().post(new Runnable() {
							
							@Override
							public void run() {
								Activity activity = (Activity) ProfileMenuItem.this.getContext();
								if (activity == null || activity.isFinishing()) {
									return;
								}
								// Name and bitmap are read from the service again once the request
								// returns a profile.
								setTitle(wrapperRegisteredService.getUserDisplayName());
								setIcon(wrapperRegisteredService.getProfileBitmap());
								configureVisibility();
							}
						});
	
					}
				}				
			});
		}
		configureVisibility();
    }	    
    
    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Paired with onAttachedToWindow, so a detached view no longer receives reachability
		// callbacks.
		GApp.sInstance.getServiceReachability().removeListener(this);
	}
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	GApp.sInstance.getServiceReachability().addListener(this);
    }

	@Override
	public void onReachableChanged() {
		// Posting through the view runs invalidateItem on the UI thread, whichever thread raised
		// the callback.
		post(new Runnable() {
			@Override
			public void run() {
				invalidateItem();
			}
		});
	}
	
	private void signOut(final Service service) {
		if (service == null) {
			return;
		}
		GApp.sInstance.getUserNotification().createThemedAlertDialog(getContext())
			.setTitle(R.string.sign_out)
			.setMessage(service.getName())
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					final ProgressDialog progress = ProgressDialog.show(getContext(), "",
							GApp.sInstance.getText(R.string.dlg_processing));

					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							try {
								DeviceAuthorizationManager managerAuth = GApp.sInstance.getDeviceAuthorizationManager();
								// The second argument is true only for a non-primary service. If
								// no primary remains afterwards, the device is authorized again.
								// Any exception is printed and ignored, so onPostExecute still
								// runs.
								managerAuth.deauthorize(service, false == service.isPrimary());
								if (ServiceManager.getPrimaryService() == null) {
									managerAuth.authorize();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
								return;
							}
							if (progress.isShowing()) {
								progress.dismiss();
							}
							// A LocalStore activity is recreated so the whole screen reflects the
							// sign-out; elsewhere only this entry is refreshed.
							if (getContext() instanceof LocalStore) {
								((Activity) getContext()).recreate();
							} else {
								invalidateItem();
							}
						};

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
			}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
						return;
					}
					dialog.dismiss();
				}
			}).show();
	}
 }
