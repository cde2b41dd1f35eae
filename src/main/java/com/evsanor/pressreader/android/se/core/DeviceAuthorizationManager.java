/*
 * Extends the core device authorization in two ways: a registration call that can carry social
 * sign-in data, and ComScore labels that record the login state. The eight-argument authorize
 * builds an XML body for the universal-register request and registers SAX listeners that copy each
 * response field into an NDWrapper holder. It then sends the request and turns the collected
 * values into a Service. All of this runs while holding the inherited mLock. When the named
 * service already exists as a registered user, no request is made and that service is returned as
 * it is. The authenticated paths label ComScore with the hex-encoded login, while anonymous device
 * registration uses an X-prefixed device user name.
 */
package com.evsanor.pressreader.android.se.core;

import android.sax.Element;
import android.sax.EndTextElementListener;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.XmlHelper;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.core.analytics.ComScore;
import com.evsanor.pressreader.android.se.model.Extensions;

public class DeviceAuthorizationManager extends com.evsanor.pressreader.android.core.DeviceAuthorizationManager {

    /**
     * Social sign-in without a signature: null is passed for both signature and timestamp, so
     * neither element appears in the body.
     */
    public Service authorize(String providerUrl, String serviceName, String login, String password, String clientName, String socialLogin) throws Exception {
        return authorize(providerUrl, serviceName, login, password, clientName, socialLogin, null, null);
    }

    public Service authorize(String providerUrl, String serviceName, String login, String password, String clientName, String socialLogin, String signature, String timeStamp) throws Exception {

        // Holding the inherited lock keeps the service lookup, the request and Service.create from
        // interleaving with other code that synchronizes on the same lock.
        synchronized (mLock) {
            Service service = ServiceManager.getByName(serviceName);
            // Only a missing or unregistered service triggers a request; an already registered one
            // is returned unchanged, and no ComScore label is set on that path.
            if (service == null || !service.isRegisteredUser()) {
                // Optional social elements are appended in a fixed order, each XML-escaped, and a
                // null argument leaves its element out; for example, socialLogin set with the
                // other two null yields only the social-identifier element.
                String socialXml = "";
                if (socialLogin != null) {
                    socialXml += "<social-identifier>" + XmlHelper.XmlEncode(socialLogin) + "</social-identifier>";
                }
                if (signature != null) {
                    socialXml += "<signature>" + XmlHelper.XmlEncode(signature) + "</signature>";
                }

                if (timeStamp != null) {
                    socialXml += "<signature-timestamp>" + XmlHelper.XmlEncode(timeStamp) + "</signature-timestamp>";
                }

                // Body order: service name, then the authentication block with the social elements
                // inside it and the client name after it, then resend-issues set to 0.
                final String postRequestBody =
                        "<service-name>" + serviceName + "</service-name>" +
                                createAuthenticationBlock(login, password, clientName, socialXml) +
                                "<resend-issues>0</resend-issues>";

                // Each anonymous listener below writes into one of these final holders, because a
                // local String cannot be reassigned from inside an inner class; a field the
                // response lacks leaves its holder untouched.
                final NDWrapper<String> activationNumber = new NDWrapper<String>();
                final NDWrapper<String> activationId = new NDWrapper<String>();
                final NDWrapper<String> serviceUrl = new NDWrapper<String>();
                final NDWrapper<String> applicationUrl = new NDWrapper<String>();
                final NDWrapper<String> service_name = new NDWrapper<String>();
                final NDWrapper<String> username = new NDWrapper<String>();
                final NDWrapper<String> first_name = new NDWrapper<String>();
                final NDWrapper<String> last_name = new NDWrapper<String>();
                final NDWrapper<String> logon_name = new NDWrapper<String>();
                final NDWrapper<String> profile_photo_url = new NDWrapper<String>();

                HttpRequestHelper request = new HttpRequestHelper("universal-register");
                // The request goes out without the helper's appended auth info; the identity comes
                // only from the authentication block in the body.
                request.setAppendAuthInfo(false);
                request.setRequestBody(postRequestBody);

                Element root = request.getResponseElement();
                Element responseElement;
                root.getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        activationNumber.value = body;
                    }
                });

                root.getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        activationId.value = body;
                    }
                });

                root.getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        serviceUrl.value = body;
                    }
                });

                root.getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        applicationUrl.value = body;
                    }
                });

                root.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        service_name.value = body;
                    }
                });

                // user-name is read both at the root and inside user-profile into the same holder,
                // so whichever of the two ends later in the response keeps its value.
                root.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        username.value = body;
                    }
                });

                // The profile fields are nested one level under user-profile, so their listeners
                // hang off this child rather than the root.
                responseElement = root.getChild("user-profile");

                responseElement.getChild("first-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        first_name.value = body;
                    }
                });

                responseElement.getChild("last-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        last_name.value = body;
                    }
                });
                responseElement.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        username.value = body;
                    }
                });
                responseElement.getChild("logon-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        logon_name.value = body;
                    }
                });
                responseElement.getChild("profile-photo-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        profile_photo_url.value = body;
                    }
                });

                // send request
                request.sendRequest(null, providerUrl);

                // The activation number and the service URL are the only required fields; any
                // other missing field goes to Service.create as whatever its holder contains.
                if (activationNumber.value == null || serviceUrl.value == null)
                    throw new HttpRequestHelper.InvalidResponseException();

                // Every account created here gets the RegisteredUser activation type, whether or
                // not social fields were sent.
                service = Service.create(service_name.value, clientName, serviceUrl.value, applicationUrl.value, username.value, activationNumber.value, Service.ActivationTypes.RegisteredUser, activationId.value, providerUrl, logon_name.value, first_name.value, last_name.value, profile_photo_url.value);
                trackComScoreAuthenticated(login);
            }
            return service;
        }
    }

    @Override
    public Service authorize(String providerUrl, String serviceName, String login, String password, String clientName) throws Exception {

        // The core five-argument path does the request; this override only adds the authenticated
        // ComScore labels after it returns.
        Service service = super.authorize(providerUrl, serviceName, login, password, clientName);
        trackComScoreAuthenticated(login);

        return service;
    }

    private void trackComScoreAuthenticated(String login) {
        // Caps the login at 64 characters before hex encoding, so a 70-character login keeps only
        // its first 64; the hex string then becomes the ComScore user id.
        if (login.length() > 64) {
            login = login.substring(0, 64);
        }
        login = Extensions.toHex(login);
        ComScore.getInstance().setLabel(GApp.sInstance.getString(R.string.userid), login);
        ComScore.getInstance().setLabel(GApp.sInstance.getString(R.string.login_status), "authenticated");
    }

    @Override
    public Service authorize(String providerUrl, String registerServiceName) throws HttpRequestHelper.InvalidResponseException {
        // Anonymous device registration: the user-id label is the device user name prefixed with
        // X, and the login status is marked unauthenticated.
        Service service = super.authorize(providerUrl, registerServiceName);

        String user_id = "X" + GApp.sInstance.getGeneralInfo().getDeviceUserName();
        ComScore.getInstance().setLabel(GApp.sInstance.getString(R.string.userid), user_id);
        ComScore.getInstance().setLabel(GApp.sInstance.getString(R.string.login_status), "unauthenticated");

        return service;
    }

    /**
     * The socialLogin parameter receives the prebuilt XML fragment, not a login name, and is
     * inserted unescaped inside the authentication element. The user name is trimmed before
     * escaping but the password is not, and the client number is inserted as it is.
     */
    private String createAuthenticationBlock(String userName, String password, String clientName, String socialLogin) {

        return "<authentication>"
                + "<user-name>" + XmlHelper.XmlEncode(userName.trim()) + "</user-name>"
                + "<user-password>" + XmlHelper.XmlEncode(password) + "</user-password>"
                + "<client-number>" + GApp.sInstance.getGeneralInfo().getClientNumber() + "</client-number>"
                + "<device-username>" + XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName()) + "</device-username>"
                + socialLogin
                + "</authentication>"
                + "<client-name>" + XmlHelper.XmlEncode(clientName) + "</client-name>";
    }
}
