/*
 * Stand-in for Google+ sign-in (not served here). Its API's client can't reach the service: connecting
 * reports SERVICE_MISSING to the GoogleApiClient, as on a device without it, so no person is signed in.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.plus.model.people.Person;

import java.lang.reflect.Proxy;

public final class Plus {
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Plus.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return unavailableClient();
                }
            }, new Api.ClientKey<Api.Client>());

    public static final PeopleApi PeopleApi = new PeopleApi();
    public static final AccountApi AccountApi = new AccountApi();

    private Plus() {
    }

    /** A client whose connection attempts fail; its other answers are the neutral ones of a disconnected client. */
    private static Api.Client unavailableClient() {
        return (Api.Client) Proxy.newProxyInstance(Plus.class.getClassLoader(), new Class<?>[] {Api.Client.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "connect":
                            ((BaseGmsClient.ConnectionProgressReportCallbacks) args[0])
                                    .onReportServiceBinding(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                            return null;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "Plus.API client";
                        default:
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) return false;
                            if (type == int.class) return 0;
                            return null;
                    }
                });
    }

    public static final class PeopleApi {
        /**
         * Always null here; the real call gives the signed-in person, or null when none is
         * available.
         */
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }

    public static final class AccountApi {
        public String getAccountName(GoogleApiClient client) {
            // Always null here; the real call gives the signed-in account's name.
            return null;
        }
    }
}
