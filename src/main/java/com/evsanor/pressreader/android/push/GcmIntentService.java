/*
 * Handles incoming push messages: unwraps an "aps" bundle when present, starts a message fetch
 * when the content-available or do-get-messages-only flag is "1", and for regular GCM messages
 * checks an optional command URI before posting a notification. The URI must use the app's scheme,
 * and its path, with slashes removed, can be rejected by feature flags or server settings. Every
 * return path still runs the finally block, which releases the wake lock held by
 * GcmBroadcastReceiver.
 */
package com.evsanor.pressreader.android.push;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class GcmIntentService extends IntentService {

    /**
     * Command names are matched case-insensitively against the command URI's path with every slash
     * removed.
     */
    public static final String COMMAND_CHANNEL = "channel";
    public static final String COMMAND_DOWNLOAD = "download";
    public static final String COMMAND_OPEN = "open";

    public static final String COMMAND_OPINION = "opinion";
    public static final String COMMAND_OPINION_TRENDS = "opinion_trends";

    public static final String COMMAND_PUBLICATIONS = "publications";
    public static final String COMMAND_ORDER = "order";
    public static final String COMMAND_REGISTER_GIFTED_ACCESS = "register-gifted-access";
    public static final String COMMAND_REGISTER_OFFLINE_SERVER = "register-offline-server";
    public static final String COMMAND_HOTSPOT_MAP = "hotspot_map";
    public static final String COMMAND_SIGN_IN = "sign-in";

    public static final String RELOAD_CATALOG = "reloadCatalog";

    /**
     * Payload keys for the notification title, the command URI and the notification text.
     */
    private static final String CONTENT_TITLE = "content_title";

    private static final String COMMAND = "command";
    private static final String CONTENT_TEXT = "content_text";

    /**
     * Either flag with value "1" triggers the message fetch; do-get-messages-only also ends
     * handling after that.
     */
    public static final String CONTENT_AVAILABLE = "content-available";
    public static final String DO_GET_MESSAGES_ONLY = "do-get-messages-only";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // If "aps" is present but is not a bundle, getBundle returns null, and nothing below runs
        // except the wake-lock release.
        if (extras != null && extras.containsKey("aps"))
            extras = extras.getBundle("aps");

        try {

            if (extras != null && !extras.isEmpty()) {

                // content-available wins when both keys exist, but the presence of
                // do-get-messages-only still causes the early return below.
                Object contentAvailable = null;
                if (extras.containsKey(CONTENT_AVAILABLE)) {
                    contentAvailable = extras.get(CONTENT_AVAILABLE);
                } else if (extras.containsKey(DO_GET_MESSAGES_ONLY)) {
                    contentAvailable = extras.get(DO_GET_MESSAGES_ONLY);
                }

                // Comparing toString() to "1" accepts both an integer 1 and the string "1".
                if (contentAvailable != null && "1".equals(contentAvailable.toString())) {
                    GApp.sInstance.getMyLibraryCatalog().getMessagesAsync();
                }
                // This returns whatever the flag's value is, so such a push never produces a
                // notification.
                if (extras.containsKey(DO_GET_MESSAGES_ONLY)) {
                    return;
                }
            }

            GoogleCloudMessaging gcm = null;

            try {
                gcm = GoogleCloudMessaging.getInstance(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (gcm == null) {
                return;
            }

            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);
            // Here extras may be the nested "aps" bundle, so title and text are read from it.
            if (extras != null && !extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                String command = extras.getString(COMMAND);

                Uri commandUri = null;
                if (!TextUtils.isEmpty(command)) {

                    try {

                        commandUri = Uri.parse(command);
                        String scheme = commandUri.getScheme();
                        // A command with a different scheme drops the whole push, not just the
                        // link.
                        if (!GApp.sInstance.getString(R.string.scheme).equalsIgnoreCase(scheme)) {
                            return;
                        }

                        String authority = commandUri.getPath();
                        if (!TextUtils.isEmpty(authority)) {
                            authority = authority.replace("/", "");
                            if (COMMAND_OPINION.equalsIgnoreCase(authority) || COMMAND_OPINION_TRENDS.equalsIgnoreCase(authority)) {
                                // Opinion and trends links are posted only when opinion trends are
                                // enabled; otherwise nothing is shown.
                                if (!GApp.sInstance.getAppConfiguration().isOpinionTrends()) {
                                    return;
                                }
                            } else if (COMMAND_HOTSPOT_MAP.equalsIgnoreCase(authority)) {
                                if (!GApp.sInstance.getAppConfiguration().isHotSpotMapEnabled()) {
                                    return;
                                }
                            } else if (COMMAND_SIGN_IN.equalsIgnoreCase(authority)) {
                                if (GApp.sInstance.getAppConfiguration().isOfflineMode()) {
                                    return;
                                }
                            } else if (COMMAND_REGISTER_OFFLINE_SERVER.equalsIgnoreCase(authority)) {

                                // The server query parameter is only checked for presence here;
                                // the URI itself goes on to the notification.
                                String server = commandUri.getQueryParameter("server");

                                // The resource must read "true", ignoring case; any other value
                                // drops the push.
                                if (!"true".equalsIgnoreCase(GApp.sInstance.getString(R.string.allow_change_server_url)))
                                    return;

                                if (TextUtils.isEmpty(server)) {
                                    return;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                Bundle alertBundle = extras;
                // If the bundle has an "alert" entry that is a bundle, title and text are read from
                // that nested bundle instead.
                if (alertBundle.containsKey("alert") && alertBundle.getBundle("alert") != null)
                    alertBundle = alertBundle.getBundle("alert");

                String title = alertBundle.getString(CONTENT_TITLE);
                String content = alertBundle.getString(CONTENT_TEXT);
                // A notification needs a title or a text; one of them may still be empty or null.
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
                    return;
                }

                // commandUri is null when the payload has no command.
                GApp.sInstance.getUserNotification().createNotification(this, commandUri, title, content);

            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
