/*
 * Registers the app with a remote service in one of three ways: as an anonymous device account,
 * with a user name and password, or with a ticket key. It can also remove such registrations
 * again. Each registering method builds an XML request body, hooks android.sax listeners onto the
 * expected response elements so parsed text lands in NDWrapper holders, sends the request through
 * HttpRequestHelper, then checks the captured values before calling Service.create. The
 * registering methods first look the service up by name in ServiceManager and only contact the
 * server when no suitable registration exists, and they share mLock so these sequences run one at
 * a time. getAvailableServices lists the service names a user's credentials can reach, and
 * isAuthorized reports whether any online registered-user service exists.
 */
package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceAuthorizationManager {
    /**
     * Sent unencoded as the client name for device-account registrations and stored in the
     * resulting Service; the credential and key flows use the caller's clientName instead.
     */
    protected final String CLIENT_NAME = "My Phone";
    /**
     * Serializes the lookup-then-register sequence of the three registering methods, so a second
     * caller's ServiceManager lookup runs only after the first caller's request has finished.
     */
    protected final Object mLock = new Object();

    /**
     * Registers a device account for the service name from the app's general info, passing a null
     * URL through to sendRequest.
     */
    public Service authorize() throws HttpRequestHelper.InvalidResponseException {
        return authorize(null, GApp.sInstance.getGeneralInfo().getServiceName());
    }

    /**
     * Returns the existing Service when it is already a device account; otherwise registers this
     * device with the server and returns the newly created Service. Throws
     * InvalidResponseException when the response lacks required values or names a different
     * service.
     */
    public Service authorize(String serviceUrl, String serviceName) throws HttpRequestHelper.InvalidResponseException {
        synchronized (mLock) {
            Service result = ServiceManager.getByName(serviceName);

            // A service that exists under this name but isn't a device account, such as one
            // registered with user credentials, still leads to a new device registration here.
            if (result == null || !result.isDeviceAccount()) {

                HttpRequestHelper requestHelper = new HttpRequestHelper("register-device");

                // Mutable holders are needed because the anonymous listeners can only capture
                // final locals; each listener writes its element's text into one holder when the
                // parser reaches that element's end.
                final NDWrapper<String> service_name = new NDWrapper<String>();
                final NDWrapper<String> activation_number = new NDWrapper<String>();
                final NDWrapper<String> activation_id = new NDWrapper<String>();
                final NDWrapper<String> service_url = new NDWrapper<String>();
                final NDWrapper<String> application_url = new NDWrapper<String>();
                final NDWrapper<String> user_name = new NDWrapper<String>();
                final NDWrapper<String> first_name = new NDWrapper<String>();
                final NDWrapper<String> last_name = new NDWrapper<String>();
                final NDWrapper<String> logon_name = new NDWrapper<String>();
                final NDWrapper<String> profile_photo_url = new NDWrapper<String>();

                // Listeners must be attached before sendRequest, because the holders are read
                // right after that call returns.
                Element response = requestHelper.getResponseElement();
                response.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        service_name.value = body;
                    }
                });
                response.getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        activation_number.value = body;
                    }
                });
                response.getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        activation_id.value = body;
                    }
                });
                response.getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        service_url.value = body;
                    }
                });
                response.getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        application_url.value = body;
                    }
                });
                // Both this top-level user-name and the one inside user-profile write the same
                // holder, so whichever element closes later in the response wins.
                response.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        user_name.value = body;
                    }
                });

                // Children registered on this element are matched only when nested under
                // user-profile, not at the top level of the response.
                Element user_profile = response.getChild("user-profile");
                user_profile.getChild("first-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        first_name.value = body;
                    }
                });
                user_profile.getChild("last-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        last_name.value = body;
                    }
                });
                user_profile.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        user_name.value = body;
                    }
                });
                user_profile.getChild("logon-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        logon_name.value = body;
                    }
                });
                user_profile.getChild("profile-photo-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        profile_photo_url.value = body;
                    }
                });

                // A pending activation device id is read from custom settings and removed before
                // any request is sent, so it is used only by this registration attempt even if the
                // request fails. The local copy is still sent on every retry below.
                String activationDeviceId = GApp.sInstance.getUserSettings().getCustom().getString("activationDeviceId", null);

                if (!TextUtils.isEmpty(activationDeviceId)) {
                    GApp.sInstance.getUserSettings().getCustom().edit().remove("activationDeviceId").apply();
                }

                // Error 206 resets the device id and sends the request again
                int repeat = 0;
                // The loop leaves through the break after one attempt unless the server answers
                // with error 206. In that case the counter takes whatever resetDeviceId returns,
                // and the request repeats only while that value stays below 5.
                while (repeat < 5) {
                    // The body is rebuilt on each pass so that a device id reset on the previous
                    // pass is picked up.
                    StringBuilder sb = new StringBuilder()
                            .append("<service-name>").append(XmlHelper.XmlEncode(serviceName)).append("</service-name>")
                            .append("<authentication>")
                            .append("<user-name>").append(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())).append("</user-name>")
                            .append("<user-password>").append(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().createDevicePassword())).append("</user-password>")
                            .append("<client-number>").append(GApp.sInstance.getGeneralInfo().getClientNumber()).append("</client-number>")
                            .append("<device-id>").append(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceId())).append("</device-id>");

                    // The activation-device-id element is added only when a pending id was found
                    // above.
                    if (!TextUtils.isEmpty(activationDeviceId)) {
                        sb.append("<activation-device-id>").append(XmlHelper.XmlEncode(activationDeviceId)).append("</activation-device-id>");
                    }

                    sb.append("</authentication>")
                            .append("<client-name>").append(CLIENT_NAME).append("</client-name>")
                            .append("<resend-issues>0</resend-issues>");

                    requestHelper.setRequestBody(sb.toString());
                    try {
                        // Failures other than 206 are only printed. The holders then keep whatever
                        // had been parsed, and the check after the loop decides whether to throw.
                        requestHelper.sendRequest((Service) null, serviceUrl);
                    } catch (HttpRequestHelper.ResponseException re) {
                        if (re.getResponseErrorCode() == 206) {
                            repeat = GApp.sInstance.getGeneralInfo().resetDeviceId();
                            continue;
                        }
                        re.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached after success or after a non-206 failure; only a 206 skips it
                    // through continue.
                    break;
                }

                // The response must name the requested service, compared ignoring case (requesting
                // Abc accepts abc), and must carry an activation number and a service URL.
                // Anything else, including a request that failed before any value was parsed, ends
                // in InvalidResponseException.
                if (service_name.value == null || !service_name.value.equalsIgnoreCase(serviceName) || activation_number.value == null || service_url.value == null) {
                    throw new HttpRequestHelper.InvalidResponseException();
                }

                // The new Service takes the requested name rather than the one echoed back, the
                // fixed CLIENT_NAME, and the caller's serviceUrl, which is null when reached
                // through authorize().
                result = Service.create(serviceName, CLIENT_NAME, service_url.value, application_url.value, user_name.value, activation_number.value, Service.ActivationTypes.DeviceAccount, activation_id.value, serviceUrl, logon_name.value, first_name.value, last_name.value, profile_photo_url.value);
            }

            return result;
        }
    }

    /**
     * Builds the authentication and client-name fragment shared by credential registration and
     * getAvailableServices. The user name is trimmed before encoding but the password isn't, so "
     * bob " is sent as "bob"; a null username throws NullPointerException from trim.
     */
    private String createAuthenticationBlock(String username, String password, String clientName) {
        StringBuilder sb = new StringBuilder();
        sb.append("<authentication>");
        sb.append("<user-name>").append(XmlHelper.XmlEncode(username.trim())).append("</user-name>");
        sb.append("<user-password>").append(XmlHelper.XmlEncode(password)).append("</user-password>");
        sb.append("<client-number>").append(GApp.sInstance.getGeneralInfo().getClientNumber()).append("</client-number>");
        sb.append("<device-username>").append(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())).append("</device-username>");
        sb.append("</authentication>");
        sb.append("<client-name>").append(XmlHelper.XmlEncode(clientName)).append("</client-name>");
        return sb.toString();
    }

    /**
     * Asks the universal-register endpoint which services the credentials give access to. Every
     * service-name element in the response is appended to the list. An empty result comes back as
     * null rather than an empty list; otherwise the names are sorted ignoring case, so beta, Alpha
     * becomes Alpha, beta. Request failures propagate to the caller.
     */
    public List<String> getAvailableServices(String authServiceUrl, String username, String password, String clientName) throws Exception {
        List<String> result = new ArrayList<String>(1);

        HttpRequestHelper h = new HttpRequestHelper("universal-register");
        h.setAppendAuthInfo(false);
        h.setRequestBody(new StringBuilder()
                .append(createAuthenticationBlock(username, password, clientName))
                .append("<resend-issues>0</resend-issues>")
                .toString());

        // The listener appends to the same list object that is returned; result is only reassigned
        // after sendRequest has finished.
        final List<String> list = result;
        h.getResponseElement().getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                list.add(body);
            }
        });

        h.sendRequest((Service) null, authServiceUrl);

        if (result.isEmpty()) {
            result = null;
        } else {
            Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        }

        return result;
    }

    /**
     * Registers with a user name and password unless a registered-user service with this name
     * already exists. Unlike the device flow, request errors propagate, there is no retry, and the
     * response's service name isn't compared with the requested one.
     */
    public Service authorize(String serviceUrl, String serviceName, String username, String password, String clientName) throws Exception {
        synchronized (mLock) {
            Service result = ServiceManager.getByName(serviceName);

            // A device-account service under this name doesn't satisfy the check, so the
            // credentials are still sent.
            if (result == null || !result.isRegisteredUser()) {
                // The body is the service-name element, followed by the shared authentication
                // block and a resend-issues value of 0.
                String request = new StringBuilder()
                        .append("<service-name>").append(XmlHelper.XmlEncode(serviceName)).append("</service-name>")
                        .append(createAuthenticationBlock(username, password, clientName))
                        .append("<resend-issues>0</resend-issues>")
                        .toString();

                final NDWrapper<String> activation_number = new NDWrapper<String>();
                final NDWrapper<String> activation_id = new NDWrapper<String>();
                final NDWrapper<String> service_url = new NDWrapper<String>();
                final NDWrapper<String> application_url = new NDWrapper<String>();
                final NDWrapper<String> service_name = new NDWrapper<String>();
                final NDWrapper<String> user_name = new NDWrapper<String>();
                final NDWrapper<String> first_name = new NDWrapper<String>();
                final NDWrapper<String> last_name = new NDWrapper<String>();
                final NDWrapper<String> logon_name = new NDWrapper<String>();
                final NDWrapper<String> profile_photo_url = new NDWrapper<String>();

                HttpRequestHelper requestHelper = new HttpRequestHelper("universal-register");
                requestHelper.setAppendAuthInfo(false);
                requestHelper.setRequestBody(request);

                Element response = requestHelper.getResponseElement();

                response.getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        activation_number.value = body;
                    }
                });
                response.getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        activation_id.value = body;
                    }
                });
                response.getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        service_url.value = body;
                    }
                });
                response.getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        application_url.value = body;
                    }
                });
                response.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        service_name.value = body;
                    }
                });
                response.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        user_name.value = body;
                    }
                });

                Element user_profile = response.getChild("user-profile");
                user_profile.getChild("first-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        first_name.value = body;
                    }
                });
                user_profile.getChild("last-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        last_name.value = body;
                    }
                });
                user_profile.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        user_name.value = body;
                    }
                });
                user_profile.getChild("logon-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        logon_name.value = body;
                    }
                });
                user_profile.getChild("profile-photo-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        profile_photo_url.value = body;
                    }
                });

                // Values are read as soon as this call returns; any exception it throws leaves the
                // method before a Service is created.
                requestHelper.sendRequest((Service) null, serviceUrl);

                // Only the activation number and service URL are required. The Service is marked
                // RegisteredUser and takes its name from the response, so the name passed is null
                // if no service-name element arrived.
                if (activation_number.value != null && service_url.value != null) {
                    result = Service.create(service_name.value, clientName, service_url.value, application_url.value, user_name.value, activation_number.value, Service.ActivationTypes.RegisteredUser, activation_id.value, serviceUrl, logon_name.value, first_name.value, last_name.value, profile_photo_url.value);
                } else {
                    throw new HttpRequestHelper.InvalidResponseException();
                }
            }

            return result;
        }
    }

    /**
     * Unregisters and deletes the service with notification turned on.
     */
    public void deauthorize(Service service) {
        deauthorize(service, true);
    }

    /**
     * Sends an unregister request for the service and prints any failure without rethrowing it.
     * The finally block deletes the local service in every case, so a server error still removes
     * it locally. A null service does nothing.
     */
    public void deauthorize(Service service, boolean notify) {
        if (service != null) {
            try {
                HttpRequestHelper requestHelper = new HttpRequestHelper("unregister");
                requestHelper.sendRequest(service);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                service.delete(notify);
            }
        }
    }

    /**
     * Returns true as soon as one service is a registered user and not offline. Device accounts
     * never count, and with no services the result is false.
     */
    public boolean isAuthorized() {
        for (Service service : ServiceManager.getServices()) {
            if (service.isRegisteredUser() && !service.isOffline()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers with a ticket key instead of a user name and password, using the register-by-key
     * endpoint. The existing-service check, response listeners and validation match the credential
     * flow.
     */
    public Service authorizeByKey(String serviceUrl, String serviceName, String ticketKey, String clientName) throws Exception {
        synchronized (mLock) {
            Service result = ServiceManager.getByName(serviceName);

            if (result == null || !result.isRegisteredUser()) {

                // The request is the service-name element followed directly by the authentication
                // block; unlike the other flows, no resend-issues element is sent.
                String serviceNameXML = "<service-name>" + XmlHelper.XmlEncode(serviceName) + "</service-name>";

                String ticketKeyXML = new StringBuilder()
                        .append("<authentication>")
                        .append("<ticket-key>").append(XmlHelper.XmlEncode(ticketKey)).append("</ticket-key>")
                        .append("<client-number>").append(GApp.sInstance.getGeneralInfo().getClientNumber()).append("</client-number>")
                        .append("<device-username>").append(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())).append("</device-username>")
                        .append("</authentication>")
                        .append("<client-name>").append(XmlHelper.XmlEncode(clientName)).append("</client-name>")
                        .toString();

                String request = serviceNameXML + ticketKeyXML;

                final NDWrapper<String> activation_number = new NDWrapper<String>();
                final NDWrapper<String> activation_id = new NDWrapper<String>();
                final NDWrapper<String> service_url = new NDWrapper<String>();
                final NDWrapper<String> application_url = new NDWrapper<String>();
                final NDWrapper<String> service_name = new NDWrapper<String>();
                final NDWrapper<String> user_name = new NDWrapper<String>();
                final NDWrapper<String> first_name = new NDWrapper<String>();
                final NDWrapper<String> last_name = new NDWrapper<String>();
                final NDWrapper<String> logon_name = new NDWrapper<String>();
                final NDWrapper<String> profile_photo_url = new NDWrapper<String>();

                HttpRequestHelper requestHelper = new HttpRequestHelper("register-by-key");
                requestHelper.setAppendAuthInfo(false);
                requestHelper.setRequestBody(request);

                Element response = requestHelper.getResponseElement();

                response.getChild("activation-number").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        activation_number.value = body;
                    }
                });
                response.getChild("activation-id").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        activation_id.value = body;
                    }
                });
                response.getChild("service-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        service_url.value = body;
                    }
                });
                response.getChild("baseapplication-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        application_url.value = body;
                    }
                });
                response.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        service_name.value = body;
                    }
                });
                response.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        user_name.value = body;
                    }
                });

                Element user_profile = response.getChild("user-profile");
                user_profile.getChild("first-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        first_name.value = body;
                    }
                });
                user_profile.getChild("last-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        last_name.value = body;
                    }
                });
                user_profile.getChild("user-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        user_name.value = body;
                    }
                });
                user_profile.getChild("logon-name").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        logon_name.value = body;
                    }
                });
                user_profile.getChild("profile-photo-url").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        profile_photo_url.value = body;
                    }
                });

                // Exceptions from the request propagate, and no retry is attempted.
                requestHelper.sendRequest((Service) null, serviceUrl);

                // Validated like the credential flow: only the activation number and service URL
                // are required, and the name comes from the response.
                if (activation_number.value != null && service_url.value != null) {
                    result = Service.create(service_name.value, clientName, service_url.value, application_url.value, user_name.value, activation_number.value, Service.ActivationTypes.RegisteredUser, activation_id.value, serviceUrl, logon_name.value, first_name.value, last_name.value, profile_photo_url.value);
                } else {
                    throw new HttpRequestHelper.InvalidResponseException();
                }
            }

            return result;
        }
    }
}
