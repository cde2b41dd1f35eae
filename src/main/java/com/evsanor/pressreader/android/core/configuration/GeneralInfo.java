/*
 * Collects device and app facts, mostly during construction, and hands them out through getters:
 * package name and version, network operator name, service strings, manufacturer and model, a
 * device identifier and an affiliation string. The device id comes from a fallback chain in
 * resetDeviceId, and mDeviceIdAlgorithm records how far that chain has gone. The user name and the
 * MD5-based password are both derived from that id. The affiliation starts as a resource string
 * and is replaced by a value saved in user settings or, for system builds, by one read from the
 * system image; setAffiliation saves any change. The constructor reads GApp.sInstance, so the
 * application instance must exist before this class is built.
 */
package com.evsanor.pressreader.android.core.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*
* GeneralInfo class contains commonly used information
*
*/
public final class GeneralInfo {
    /**
     * Device id sources in the order they are tried; resetDeviceId compares the current algorithm
     * with these values using < and <=, so their numeric order is the fallback order.
     */
    public static final int DEVICE_ID_NONE = 0;
    public static final int DEVICE_ID_IMEI = 1;
    public static final int DEVICE_ID_SERIALNO = 2;
    public static final int DEVICE_ID_ANDROID = 3;
    public static final int DEVICE_ID_MACADDR = 4;
    public static final int DEVICE_ID_UDDI = 5;

    /**
     * Code of the source resetDeviceId tried last; NONE makes the next call start from the first
     * source, and initDeviceId puts it back there.
     */
    private int mDeviceIdAlgorithm = DEVICE_ID_NONE;

    private static final String USER_NAME_PREFIX = "android_";
    private static final String SECRET_WORD = "YOUR_SECRET_WORD";

    private final String mSystemManufacturer = android.os.Build.MANUFACTURER;
    private final String mSystemModel = android.os.Build.MODEL;

    private final String mAppVersionName;
    private final String mPackageName;
    private final int mAppVersionCode;
    private final String mNetworkId;

    private String mDeviceId;
    private String mAffiliation;
    private final String mCodeVersion;
    private final String mServiceName;


    public GeneralInfo(Context context) {
    	mPackageName = context.getPackageName();
    	PackageInfo pInfo = null;
		// If the package cannot be found, pInfo stays null, so the version name falls back to the
		// package name and the version code to -1.
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
    	if (pInfo != null) {
	        mAppVersionName = pInfo.versionName;
	        mAppVersionCode = pInfo.versionCode;
    	} else {
    		mAppVersionName = context.getPackageName();
    		mAppVersionCode = -1;
    	}
        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mNetworkId = tmgr.getNetworkOperatorName();
        mServiceName = context.getString(R.string.service_name);
        mAffiliation = context.getString(R.string.affiliation_postloaded);
        mCodeVersion = context.getString(R.string.code_base_version);
        
        // Runs after the resource default is assigned, so a saved or system value overrides it,
        // while any failure inside keeps the default.
        restorePreinstalledAffilation(context);
        
        // The id is resolved first and this suffix is added afterwards, so both suffixes can
        // stack: with both flags set, an id "abc" becomes "abc_pkg.pkg".
        resetDeviceId(context);
        
        if (GApp.sInstance.getAppConfiguration().isUserIdPackageAppend()) {
            mDeviceId += "." + GApp.sInstance.getPackageName();
        }
    }

    public String getDeviceId() {
		return mDeviceId;
	}

    public String getDeviceUserName() {
        return USER_NAME_PREFIX + getDeviceId();
    }
    
    public String getSystemManufacturer() {
        return mSystemManufacturer;
    }
    
    public String getSystemModel() {
        return mSystemModel;
    }
    
    public int getClientNumber() {
        // Hash of the whole id string, suffixes included; 0 while no id is set, for example after
        // initDeviceId.
        return mDeviceId == null ? 0 : mDeviceId.hashCode();
    }

    public String getNetworkOperatorName() {
        return mNetworkId;
    }
    
    /**
     * Hashes the secret word followed by the user name, then renders the 16-byte digest as 32
     * lowercase hex characters.
     */
    public String createDevicePassword() {
        String retVal = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((SECRET_WORD + getDeviceUserName()).getBytes());
            byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            retVal = bigInt.toString(16);
            // BigInteger drops leading zeros, so a digest whose first byte is 0x0a prints as 31
            // characters and one '0' is prepended to restore 32.
            final int digestSymbols = digest.length*2;
            if (retVal.length() != digestSymbols) {
                StringBuilder zeroStr = new StringBuilder(digestSymbols);
                for (int i = digestSymbols - retVal.length(); i > 0; i--) {
                    zeroStr.append('0');
                }
                zeroStr.append(retVal);
                retVal = zeroStr.toString();
            }
        } catch (NoSuchAlgorithmException e) {
        	// When MD5 is unavailable, retVal is still null and callers receive null.
        	Logger.sInstance.e(GeneralInfo.class.getName(), "MD5 algorythm is not supported", e);
        }
        return retVal;

    }

    public String getAppVersion() {
        return mAppVersionName;
    }
    
    public int getAppVersionCode() {
        return mAppVersionCode;
    }
    
    public String getServiceName() {
        return mServiceName;
    }

    public String getAffiliation() {
        return mAffiliation;
    }

    /**
     * Uses the application instance as the context; the int returned is the DEVICE_ID_* code that
     * produced the new id.
     */
    public int resetDeviceId() {
    	return resetDeviceId(GApp.sInstance);
    }
    
    @SuppressWarnings("static-access")
	private int resetDeviceId(Context context) {
    	boolean device_id_includes_package = context.getResources().getBoolean(R.bool.device_id_includes_package);
    	
    if (mDeviceIdAlgorithm < DEVICE_ID_IMEI) {
        try {
            TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mDeviceId = tmgr.getDeviceId();
            mDeviceIdAlgorithm = DEVICE_ID_IMEI;
            // A SecurityException from the telephony lookup is caught, so a missing permission
            // simply falls through to the serial number.
            if (isValidDeviceId()) {
            	if (device_id_includes_package) mDeviceId += "_" + getPackageName();
                return mDeviceIdAlgorithm; 
            }
        } catch (SecurityException e) {
        	e.printStackTrace();
        }
    }
    
    if (mDeviceIdAlgorithm < DEVICE_ID_SERIALNO) {
        mDeviceId = getSystemProperty("ro.serialno");
        mDeviceIdAlgorithm = DEVICE_ID_SERIALNO;
        if (isValidDeviceId()) {
        	if (device_id_includes_package) mDeviceId += "_" + getPackageName();
            return mDeviceIdAlgorithm; 
        }
    }
    if (mDeviceIdAlgorithm < DEVICE_ID_ANDROID) {
        mDeviceId = android.provider.Settings.Secure.getString(
        		context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        mDeviceIdAlgorithm = DEVICE_ID_ANDROID;
        if (isValidDeviceId()) {
        	if (device_id_includes_package) mDeviceId += "_" + getPackageName();
            return mDeviceIdAlgorithm; 
        }
    }
    // The Wi-Fi MAC step runs only below Android M; on newer releases the chain goes straight from
    // ANDROID_ID to a UUID.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	    if (mDeviceIdAlgorithm < DEVICE_ID_MACADDR) {
	    	WifiManager wman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        mDeviceId = wman.getConnectionInfo().getMacAddress();
	        mDeviceIdAlgorithm = DEVICE_ID_MACADDR;
	        if (isValidDeviceId()) {
	        	if (device_id_includes_package) mDeviceId += "_" + getPackageName();
	            return mDeviceIdAlgorithm; 
	        }
	    }
    }
    // The <= lets every call that reaches this step, even one made after a UUID was already
    // chosen, replace the id with a fresh random UUID.
    if (mDeviceIdAlgorithm <= DEVICE_ID_UDDI) {
        mDeviceId = java.util.UUID.randomUUID().toString();
        mDeviceIdAlgorithm = DEVICE_ID_UDDI;
    }
    return mDeviceIdAlgorithm;
    }
    
    /**
     * Leaves getDeviceId null and getClientNumber 0 until resetDeviceId is called, which then
     * restarts the chain from the first source.
     */
    public void initDeviceId() {
        mDeviceId = null;               
        mDeviceIdAlgorithm = DEVICE_ID_NONE;
    }
    
    private boolean isValidDeviceId() {
        boolean retVal = false;
        if (mDeviceId != null) {
            // Rejects null, empty and all-zero ids: "0000" becomes blank after the trim and fails,
            // while "0a0" trims to "a" and passes.
            String tmp = mDeviceId.replace('0', ' ').trim();
            retVal = tmp.length() > 0;
        }
        return retVal;
    }

    private static String getSystemProperty(String propName){
        String propValue = "";
        try {
            // Calls the static get(String) of android.os.SystemProperties by reflection; any
            // failure returns "", which isValidDeviceId rejects.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method getm = SystemProperties.getMethod("get", new Class[] {String.class});
            Object ret = getm.invoke(SystemProperties, propName);
            propValue = (String) ret;
        } catch (Exception exc) {
        }
        return propValue;
    }


    public boolean isSamsungDevice(){
        return Extensions.containsIgnoreCase(mSystemManufacturer, "samsung");
    }
    
    private void restorePreinstalledAffilation(final Context context) {
        // The wrapper gives the anonymous filter below a value field it can write, since a
        // captured local variable cannot be reassigned.
        final NDWrapper<String> savedAffiliation = new NDWrapper<String>(GApp.sInstance.getUserSettings().getCustom().getString("savedAffiliation", null));
        if (!TextUtils.isEmpty(savedAffiliation.value)) {
            mAffiliation = savedAffiliation.value;
            return;
        }
        // updated or preinstalled system application
        try {
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 512);
            // An updated system app reads its affiliation from the copy in /system/app; a plain
            // system app takes the preloaded string instead.
            if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                //Search through the system apps for this affiliation value
                String[] pressReaders = (new File("/system/app")).list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Once a value is found, the isEmpty check skips every later file; the
                        // filter returns true only when loading this package's resources throws,
                        // so pressReaders lists just those APKs.
                        if (filename.endsWith(".apk") && TextUtils.isEmpty(savedAffiliation.value)) {
                            PackageInfo info = pm.getPackageArchiveInfo(
                                    new File(dir, filename).getAbsolutePath(), 0);
                            if (info != null && info.packageName.equals(context.getPackageName())) {
                                try {
                                    info.applicationInfo.sourceDir = new File(dir, filename).getAbsolutePath();
                                    info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
                                    Resources appRes = pm.getResourcesForApplication(info.applicationInfo);
                                    // Reads the system copy's own affiliation_postloaded string,
                                    // which can differ from the string in the installed update.
                                    int strIdentifier = appRes.getIdentifier("affiliation_postloaded", "string", info.packageName);
                                    savedAffiliation.value = appRes.getString(strIdentifier);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });
                
                // Fallback for when no resource value was found: each listed APK is opened as a
                // zip and searched for a text asset.
                if (TextUtils.isEmpty(savedAffiliation.value)) {
                    ZipFile zipFile = null;
                    BufferedReader in = null;
                    try {
                        for (String pressReader : pressReaders) {
                            String sourceDir = new File("/system/app", pressReader).getAbsolutePath();
                            zipFile = new ZipFile(sourceDir);
                            ZipEntry zipEntry = zipFile.getEntry("assets/affiliation_system.txt");
                            if (zipEntry != null) {
                                in = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry)));
                            }
                            if (in != null) {
                                // Only the first line of the asset is used, and the loop stops at
                                // the first APK whose reader was opened.
                                savedAffiliation.value = in.readLine();
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (in != null) {
                            try { in.close(); } catch (IOException ignored) {}
                        }
                        if (zipFile != null) {
                            try { zipFile.close(); } catch (IOException ignored) {}
                        }
                    }
                }
                // Saving here means later constructions return early with the saved value and skip
                // the system image scan.
                if (!TextUtils.isEmpty(savedAffiliation.value)) {
                    setAffiliation(savedAffiliation.value);
                }
            } else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // Not saved, so it is recomputed from flags and resources on each construction.
                mAffiliation = context.getString(R.string.affiliation_preloaded);
            }
        } catch (Exception e) {
            // skip this stuff
            e.printStackTrace();
        }
    }
    
    public void setAffiliation(final String affiliation) {
        this.mAffiliation = affiliation;
        // Stored under "savedAffiliation", the key restorePreinstalledAffilation checks before
        // anything else.
        GApp.sInstance.getUserSettings().getCustom().edit().putString("savedAffiliation", mAffiliation).apply();
    }

    public String getFullVersion() {
        // Locale.US keeps the number format fixed; name "3.1", code 42 and package "a.b" give
        // "3.1/42" and "a.b" on two lines.
        return String.format(Locale.US, "%s/%s\n%s", mAppVersionName, mAppVersionCode, mPackageName);
    }

    public String getPackageName() {
        return mPackageName;
    }

	public int getDeviceIdAlgorithm() {
		return mDeviceIdAlgorithm;
	}

    public String getCodeVersion() {
        return mCodeVersion;
    }
}
