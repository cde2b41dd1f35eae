/*
 * Holds one configured service account: its identity, user and activation details, server URL,
 * opt-out flag and profile picture, and it can be passed between components as a Parcelable.
 * Instances come from create or from readFromParcel. create fills the fields, writes the server
 * URL to the "services" shared preferences, inserts a database row and registers the object in
 * ServiceManager.sServices. readFromParcel rebuilds the fields without touching storage. The
 * server URL and opt-out setters write through to preferences at once, and delete undoes the
 * preferences, map entry, database rows and catalog in that order.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.trx.ServiceDbAdapter;
import com.evsanor.pressreader.android.core.trx.SubscriptionDbAdapter;

public class Service implements Parcelable
{
    /**
     * The parcel stores the ordinal, so reordering these constants changes how parceled services
     * decode; the database load in ServiceManager uses its own value mapping instead.
     */
    public enum ActivationTypes
    {
        RegisteredUser,
        DeviceAccount,
    }
    
    private static final String DEFAULT_APPLICATION_URL = "http://www.pressdisplay.com/pressdisplay/";
    
    long mId;
    String mName;
    String mClientName;
    String mUrl;
    String mApplicationUrl;
    ActivationTypes mActivationType;
    String mUserName;
    String mActivationNumber;
    String mActivationId;
    String mOnlineViewUrl;
    boolean mIsOptOut;
    String mServerUrl;
    String mLogonName;
    String mFullName;
    String mProfilePhotoUrl;

    

    /**
     * Starts true for every new instance and is not parceled, so a service read from a parcel is
     * always valid.
     */
    private boolean mIsValid = true;

    /**
     * Set by setProfileBitmap. setProfilePhotoUrl clears it for a null URL and checks whether it
     * is null to decide whether to start another load. Not parceled.
     */
    Bitmap mProfileBitmap;
    
 
    /**
     * Wall-clock milliseconds of the last updateReachableTime call, zero until then.
     */
    private long mReachableTime;

    private boolean mIsShowPrintSubscriberPhone;
    
    private String mPrintSubscriberPhoneName;
    
    /**
     * Package-private, so instances come only from create, readFromParcel or the loader in
     * ServiceManager, which assign fields directly.
     */
    Service() 
    {
    }

    public void setUserFullName(String fullname)
    {
        mFullName = fullname;
    }
    
    public void setLogonName(String logonName)
    {
        mLogonName = logonName;
    }
    
    public String getProfilePhotoUrl()
    {
        return mProfilePhotoUrl;
    }

    /**
     * A null URL drops both the URL and any bitmap. A non-null URL queues CacheProfileAvatarTask
     * on the app thread pool, sized with getDimensionSize(60), only when the URL changed or no
     * bitmap is held yet. Calling again with the same URL after a bitmap was set does nothing. The
     * URL is stored before the task is queued.
     */
    public void setProfilePhotoUrl(String profilePhotoUrl)
    {
        if(profilePhotoUrl == null)
        {
            mProfileBitmap = null;
            mProfilePhotoUrl = null;
        }
        else if (!profilePhotoUrl.equals(mProfilePhotoUrl) || mProfileBitmap == null)
        {
            mProfilePhotoUrl = profilePhotoUrl;
            GApp.sInstance.getThreadPool().execute(new ImageLoaderManager.CacheProfileAvatarTask(this, GlobalConfiguration.getDimensionSize(60)));
        }
    }

    /**
     * Prefers the full name, then the user name, then the logon name, skipping null or empty
     * values; with full name "" and user name null the logon name is returned, even if it is null.
     */
    public String getUserDisplayName()
    {
        return !TextUtils.isEmpty(mFullName) ? mFullName : !TextUtils.isEmpty(mUserName) ? mUserName : mLogonName;
    }
    
    public void setProfileBitmap(Bitmap bitmap)
    {
        mProfileBitmap = bitmap;
    }
    
    public Bitmap getProfileBitmap()
    {
        return mProfileBitmap;
    }
    
    public void setValid(boolean v)
    {
        mIsValid = v;
    }
    
    public boolean isValid()
    {
        return mIsValid;
    }
    
    /**
     * Compares against the service name from the app's general info, the same name
     * ServiceManager.getPrimaryService looks up.
     */
    public boolean isPrimary()
    {
        return mName.equals(GApp.sInstance.getGeneralInfo().getServiceName());
    }
    
    public long getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getClientName()
    {
        return mClientName;
    }
    
    public String getUrl()
    {
        return mUrl;
    }
    
    public String getApplicationUrl()
    {
        return mApplicationUrl;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public String getActivationNumber()
    {
        return mActivationNumber;
    }

    public boolean isPressDisplay() {
    	return mName.equals("PressDisplay.com");
    }

    public boolean isDeviceAccount() 
    {
    	return mActivationType == ActivationTypes.DeviceAccount;
    }
    
    public boolean isRegisteredUser()
    {
        return mActivationType == ActivationTypes.RegisteredUser;
    }
    
    public String getActivationId()
    {
        return mActivationId;
    }
    
    /**
     * Steps are not rolled back: the preference keys and the sServices entry are removed before
     * the database work, so an SQLiteException from a later step leaves them gone. The catalog is
     * deleted only if getCatalog returns one, and reachability is told only when notifyChanges is
     * true.
     */
    public void delete(boolean notifyChanges) throws SQLiteException 
    {
        SharedPreferences preferences = GApp.sInstance.getSharedPreferences("services", Context.MODE_PRIVATE);
        preferences
            .edit()
            .remove(String.format("%s_url", mName))
            .remove(String.format("%s_optout", mName))
            .apply();
        
        ServiceManager.sServices.remove(mName);
        ServiceDbAdapter.delete(this);
    
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        SubscriptionDbAdapter.deleteByService(db, this);
        
        Catalog catalog = Catalog.getCatalog(this, false, false, false);
        if (catalog != null)
        {
            catalog.delete();
        }
    
        DatabaseHelper.cleanupDatabase();
        
        if (notifyChanges)
        {
            GApp.sInstance.getServiceReachability().removeService(this);
        }
    }
    
    public String getServerUrl()
    {
        return mServerUrl;
    }
    
    /**
     * The preference key is built from mName, so the name must be set first; ServiceManager reads
     * the same "<name>_url" key on load.
     */
    public void setServerUrl(String serverUrl) 
    {
        mServerUrl = serverUrl;
        
        SharedPreferences preferences = GApp.sInstance.getSharedPreferences("services", Context.MODE_PRIVATE);
        preferences
            .edit()
            .putString(String.format("%s_url", mName), serverUrl)
            .apply();
    }

    public boolean isOptOut()
    {
        return mIsOptOut;
    }
    
    /**
     * Persisted under "<name>_optout", which ServiceManager reads on load with a default of false.
     */
    public void setOptOut(boolean optOut)
    {
        mIsOptOut = optOut;
        
        SharedPreferences preferences = GApp.sInstance.getSharedPreferences("services", Context.MODE_PRIVATE);
        preferences
            .edit()
            .putBoolean(String.format("%s_optout", mName), optOut)
            .apply();
    }
    
    /**
     * The full name joins first and last names with a space, treats null as empty and trims, so
     * (null, "Lee") gives "Lee" and (null, null) gives "". An empty application URL falls back to
     * the default.
     */
    public static Service create(String name, 
                                 String clientName, 
                                 String url, 
                                 String applicationUrl,
                                 String userName, 
                                 String activationNumber, 
                                 ActivationTypes activationType, 
                                 String activationId,
                                 String serverUrl,
                                 String logoname,
                                 String firstname,
                                 String lastname,
                                 String profilePhotoUrl)
    {
        Service service = new Service();
        service.mName = name;
        service.mClientName = clientName;
        service.mUrl = url;
        service.mApplicationUrl = TextUtils.isEmpty(applicationUrl) ? DEFAULT_APPLICATION_URL : applicationUrl;
        service.mUserName = userName;
        service.mActivationNumber = activationNumber;
        service.mActivationType = activationType;
        service.mActivationId = activationId;
        service.mLogonName = logoname;
        service.mFullName = String.format("%s %s", firstname != null ? firstname : "", lastname != null ? lastname : "").trim();
        service.setProfilePhotoUrl(profilePhotoUrl);
        
        // Writes the URL to preferences before the database insert happens.
        service.setServerUrl(serverUrl);
        // The service itself is passed, so this comes after the fields are set; any failure is
        // printed and ignored, which leaves the online view URL null.
        try
        {
            service.setOnlineViewUrl(PRRequests.getOnlineViewUrl(service));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        
        // An id of -1 from the insert means no row was stored; the service is then not added to
        // sServices and null is returned.
        service.mId = ServiceDbAdapter.insert(service);
        if (service.mId != -1)
        {
            ServiceManager.sServices.put(name, service);
        }
        else
        {
            service = null;
        }

        GApp.sInstance.getServiceReachability().addOnlineService(service);
    
        return service;
    }

    /**
     * True only when a server URL is set and differs, ignoring case, from
     * HttpRequestHelper.getServerUrl(null); a null or empty URL counts as online.
     */
    public boolean isOffline()
    {
        String serverUrl = getServerUrl();
        
        return !TextUtils.isEmpty(serverUrl) && !HttpRequestHelper.getServerUrl(null).equalsIgnoreCase(serverUrl);
    }

    public String getOnlineViewUrl()
    {
        return mOnlineViewUrl;
    }

    public void setOnlineViewUrl(String onlineViewUrl)
    {
        mOnlineViewUrl = onlineViewUrl;
    }

    @Override
    public String toString() 
    {
        return !TextUtils.isEmpty(mName) ? getName() : super.toString();
    }
    
    public void updateReachableTime()
    {
        mReachableTime = System.currentTimeMillis();
    }

    public long getReachableTime()
    {
        return mReachableTime;
    }

    public String getLogonName()
    {
        return mLogonName;
    }

    public String getUserFullName()
    {
        return mFullName;
    }

    public boolean isShowPrintSubscriberPhone()
    {
        return mIsShowPrintSubscriberPhone;
    }

    public void setShowPrintSubscriberPhone(boolean showPrintSubscriberPhone)
    {
        mIsShowPrintSubscriberPhone = showPrintSubscriberPhone;
    }

    public String getPrintSubscriberPhoneName()
    {
        return mPrintSubscriberPhoneName;
    }

    public void setPrintSubscriberPhoneName(String printSubscriberPhoneName)
    {
        mPrintSubscriberPhoneName = printSubscriberPhoneName;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match readFromParcel field for field. The bitmap, valid flag and
     * print-subscriber fields are not written, and the activation type must be non-null because
     * its ordinal is taken.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeString(mClientName);
        dest.writeString(mUrl);
        dest.writeString(mApplicationUrl);
        dest.writeInt(mActivationType.ordinal());
        dest.writeString(mUserName);
        dest.writeString(mActivationNumber);
        dest.writeString(mActivationId);
        dest.writeString(mOnlineViewUrl);
        dest.writeString(mServerUrl);
        dest.writeInt(mIsOptOut ? 1 : 0);
        dest.writeLong(mReachableTime);
        dest.writeString(mLogonName);
        dest.writeString(mFullName);
        dest.writeString(mProfilePhotoUrl);
    }
    
    public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() 
    {
        @Override
        public Service createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    /**
     * The photo URL is assigned directly rather than through setProfilePhotoUrl, so no avatar load
     * starts and the bitmap stays null.
     */
    public static Service readFromParcel(Parcel in)
    {
        Service service = new Service();
        service.mId = in.readLong();
        service.mName = in.readString();
        service.mClientName = in.readString();
        service.mUrl = in.readString();
        service.mApplicationUrl = in.readString();
        // Indexes values() with the parceled ordinal, so the writer and reader rely on the same
        // constant order.
        service.mActivationType = ActivationTypes.values()[in.readInt()];
        service.mUserName = in.readString();
        service.mActivationNumber = in.readString();
        service.mActivationId = in.readString();
        service.mOnlineViewUrl = in.readString();
        service.mServerUrl = in.readString();
        service.mIsOptOut = in.readInt() == 1;
        service.mReachableTime = in.readLong();
        service.mLogonName = in.readString();
        service.mFullName = in.readString();
        service.mProfilePhotoUrl = in.readString();
        
        return service;
    }
}
