/*
 * Holds the sign-in providers and the shared helpers that trade provider credentials for the
 * service's auth key. The constructor registers native providers, Facebook always and Google only
 * when Play services is available. It then asks the primary service on a background thread which
 * networks are enabled. Three maps hold native providers by id, enabled providers in server order,
 * and every known provider for lookup. The activity must forward its results through
 * onActivityResult, which reaches every known provider, and the helpers post JSON and deliver an
 * auth key or an error on the main thread.
 */
package com.evsanor.pressreader.android.socialSignIn;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.JsonRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SocialSignInManager {
    /**
     * Constant names are sent as the authType string, for example "signup".
     */
    public enum AuthType {
    	signup,
		sharing
    }
    
	/**
	 * Native providers keyed by id; a HashMap, so iteration order is not defined.
	 */
	private Map<String, SocialSingInProvider> mNativeProviders = new HashMap<String, SocialSingInProvider>(3);
	/**
	 * Enabled providers in the order the service lists them; filled on a background thread, so
	 * empty until the load finishes and still empty if it fails.
	 */
	private Map<String, SocialSingInProvider> mProviders = new LinkedHashMap<String, SocialSingInProvider>(3);
	/**
	 * Native providers in registration order, followed by generic providers as the load adds them;
	 * get and onActivityResult use this map.
	 */
	private Map<String, SocialSingInProvider> mMerged = new LinkedHashMap<String, SocialSingInProvider>(3);
	
	public SocialSignInManager(){
		registerNativerNetwork(new FacebookSdk());
		// Without Play services, a server-listed google network falls to the generic web-dialog
		// provider instead.
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(GApp.sInstance) == ConnectionResult.SUCCESS)
			registerNativerNetwork(new GoogleAccountSignIn());
		// Natives must be registered first so the load can find them by id.
		loadEnabledNetworks();
	}
	
	private void registerNativerNetwork(SocialSingInProvider network){
		mNativeProviders.put(network.getId(), network);
		mMerged.put(network.getId(), network);
	}
	
	private void loadEnabledNetworks(){
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Load social networks") {
			@Override
			public void run() {
				JsonRequestHelper request = new JsonRequestHelper("ExternalAuth/GetSocialNetworks");
				JsonElement responseElement = request.sendRequest(ServiceManager.getPrimaryService());
				// A null response leaves the enabled list empty.
				if(responseElement != null){
					JsonElement networks = responseElement.getAsJsonObject().get("Networks");
					// Only an array under Networks is read; any other shape is ignored.
					if(networks.isJsonArray()){
						for(JsonElement element : networks.getAsJsonArray()){
							JsonObject network = element.getAsJsonObject();
							String id = network.get("Id").getAsString();
							// A native provider is reused as the same instance and is already in
							// the merged map.
							if(mNativeProviders.containsKey(id))
								mProviders.put(id, mNativeProviders.get(id));
							else{
								// Each non-native network needs DisplayName and IconUrl string
								// fields.
								GenericSocialSignIn genericNetwork = new GenericSocialSignIn(id, network.get("DisplayName").getAsString(), network.get("IconUrl").getAsString());
								mProviders.put(id, genericNetwork);
								mMerged.put(id, genericNetwork);
							}
						}
					}
				}
			}
		});
	}
	
	public Collection<SocialSingInProvider> getNativeProviders(){
		// Returns the live view of the map rather than a copy.
		return mNativeProviders.values();
	}
	
	public Collection<SocialSingInProvider> getSocialLoginProviders(){
		// The view can gain entries after this call while the background load is still running.
		return mProviders.values();
	}
	
	public SocialSingInProvider get(String id){
		// Returns null for an id that no provider has registered.
		return mMerged.get(id);
	}
	
	/**
	 * Posts provider, token and authType, for example
	 * {"provider":"facebook","token":"...","authType":"sharing"}, and reports the response's
	 * authKey.
	 */
	protected static void authorizeTokenInServices(Service service, String provider, String token, AuthType type, final SocialSingInProvider.SocialSingInProviderCallback callback){
		JsonObject post = new JsonObject();
		post.addProperty("provider", provider);
		post.addProperty("token", token);
		post.addProperty("authType", type.name());
		
		new JsonRequestHelper("ExternalAuth/AuthorizeToken").setRequestBody(post).sendRequestAsync(service)
			.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JsonElement>() {
				@Override
				public void onCompleted() {
					// Unsubscribing on completion releases the subscription once the single
					// response has been handled.
					unsubscribe();
				}

				@Override
				public void onError(Throwable e) {
					callback.onError();
				}

				@Override
				public void onNext(JsonElement responseElement) {
					// A null response or a JSON-null authKey goes to onError; any other value
					// becomes the auth key.
					if(responseElement != null){
						JsonElement authKeyElement = responseElement.getAsJsonObject().get("authKey");
						if(!authKeyElement.isJsonNull()){
							String authKey = authKeyElement.getAsString();
							callback.onAuthorized(authKey);
						}
						else callback.onError();
					}
					else callback.onError();
				}
			});
	}
	
	/**
	 * Posts a profile object the caller has already built to AuthPerson; the response is handled
	 * exactly as in authorizeTokenInServices.
	 */
	protected static void authPersonInServices(Service service, JsonObject post, final SocialSingInProvider.SocialSingInProviderCallback callback){		
		new JsonRequestHelper("ExternalAuth/AuthPerson").setRequestBody(post).sendRequestAsync(service)
			.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JsonElement>() {
				@Override
				public void onCompleted() {
					unsubscribe();
				}

				@Override
				public void onError(Throwable e) {
					callback.onError();
				}

				@Override
				public void onNext(JsonElement responseElement) {
					if(responseElement != null){
						JsonElement authKeyElement = responseElement.getAsJsonObject().get("authKey");
						if(!authKeyElement.isJsonNull()){
							String authKey = authKeyElement.getAsString();
							callback.onAuthorized(authKey);
						}
						else callback.onError();
					}
					else callback.onError();
				}
			});
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// The result is broadcast to every provider; Facebook's callback manager and Google's
		// request codes decide whether it applies, and the generic provider ignores it.
		for(SocialSingInProvider network : mMerged.values()){
			network.onActivityResult(requestCode, resultCode, data);
		}
	}
}
