/*
 * Shares a newspaper article through several services and shows the dialogs and progress that go
 * with it. share() picks the route by ShareService: Facebook and Twitter open an editable prompt,
 * Evernote posts the title at once, Copy puts the article on the clipboard, and the other services
 * first fetch a bookmark in the background. Posts go through sendText(), which builds an XML
 * "share" request and reads the result code. An unrecognised code triggers OAuth authorization
 * through tryAuthorize(), which stores the tokens and calls sendText() again. mType must be set by
 * share() before any other path runs, since every later step branches on it.
 */
package com.evsanor.pressreader.android.core.sharing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import androidx.core.app.ShareCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.XmlHelper;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds one article and one activity. The fields carry state between an async post, a later OAuth
 * authorization and the retry, so one instance is meant to serve one share flow at a time.
 */
public class Sharing {

    private final Activity mActivity;
    /**
     * Chosen service. share() sets it, and sendText(), showSharingDialog() and getShareTitle()
     * read it.
     */
    private ShareService mType;

    /**
     * OAuth token and secret from tryAuthorize(). They stay null until an authorization completes,
     * and they are sent as empty strings while null.
     */
    private String mAccessToken;
    private String mAccessSecret;
    private ProgressDialog mProgressDialog;
    private final Article mArticle;
    /**
     * Last text passed to sendText(). It is kept so that tryAuthorize() can resend the same
     * message after authorizing.
     */
    private String mMessage;

    public Sharing(Activity activity, Article article) {
        mActivity = activity;
        mArticle = article;
    }

    /**
     * Posts text to the share endpoint on a pool thread. A null or empty text is ignored, so
     * nothing is sent and no dialog appears.
     */
    private void sendText(final String text) {
        this.mMessage = text;

        if (TextUtils.isEmpty(mMessage)) return;

        // Set to true when the user cancels the progress dialog. onPostExecute then shows nothing,
        // even if the request finished.
        final NDWrapper<Boolean> flag = new NDWrapper<>(false);

        final Context context = GApp.sInstance;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            // Error text from the server, or from a response exception, shown to the user when the
            // result code is "4".
            final NDWrapper<String> message = new NDWrapper<>();

            @Override
            protected void onPreExecute() {
                // The dialog is created in onPreExecute so it appears on the UI thread before the
                // request starts, and the cancel listener below can reach the running task.
                mProgressDialog = ProgressDialog.show(mActivity, "", context.getString(
                        R.string.dlg_processing), false, true);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        flag.value = true;
                        // Cancelling interrupts the background request and marks the task
                        // cancelled, which onPostExecute also checks.
                        if (!isCancelled()) {
                            cancel(true);
                        }
                        if (mProgressDialog.isShowing() && !mActivity.isFinishing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            protected String doInBackground(Void... params) {

                int rightPageNumber;
                int leftPageNumber;

                // Works out the spread that holds the current page. First and last pages stand
                // alone, so both numbers are that page. Otherwise the spread starts at the left
                // page. For example, right page 5 gives left 4 and right 5, and left page 4 gives
                // left 4 and right 5.
                if (mArticle.getPage().isFirstPage() || mArticle.getPage().isLastPage()) {
                    leftPageNumber = mArticle.getPage().getNumber();
                    rightPageNumber = mArticle.getPage().getNumber();

                } else {
                    if (mArticle.getPage().isLeftPage()) {
                        leftPageNumber = mArticle.getPage().getNumber();
                    } else {
                        leftPageNumber = mArticle.getPage().getNumber() - 1;
                    }
                    rightPageNumber = leftPageNumber + 1;
                }

                MyLibraryItem item = mArticle.getIssue().getMyLibraryItem();
                final NDWrapper<String> result = new NDWrapper<>();

                HttpRequestHelper helper = new HttpRequestHelper("share");
                // Builds the XML body. The token and secret are XML-encoded and the message is
                // HTML-encoded, so markup characters in user text cannot break the document.
                // which-pages is "2" for a right page and "1" otherwise.
                helper.setRequestBody(
                        "<cid>" + item.getCid() + "</cid>" +
                        "<current-page-number>" + mArticle.getPage().getNumber() +
                        "</current-page-number>" +
                        "<left-page-number>" + leftPageNumber + "</left-page-number>" +
                        "<right-page-number>" + rightPageNumber + "</right-page-number>" +
                        "<which-pages>" +
                        (mArticle.getPage().isRightPage() ? "2" : "1") + "</which-pages>" +
                        "<article-id>" + mArticle.getArticleUID() + "</article-id>" +
                        "<issue-date>" + item.getIssueDateString("yyyy-MM-dd") + "</issue-date>" +
                        "<share-type>" + ShareService.getShare(mType) + "</share-type>" +
                        "<access-token>" + XmlHelper.XmlEncode(mAccessToken == null ? "" : mAccessToken)
                        + "</access-token>" +
                        "<access-token-secret>" +
                        XmlHelper.XmlEncode(mAccessSecret == null ? "" : mAccessSecret) +
                        "</access-token-secret>" +
                        "<message>" + TextUtils.htmlEncode(mMessage) + "</message>"
                );

                // Response parsing is callback based. Each listener fills a wrapper when its
                // element closes, so fields that never appear leave the values null.
                helper.getResponseElement().getChild("result-code").setEndTextElementListener(new
                        EndTextElementListener() {

                    @Override
                    public void end(String body) {
                        result.value = body;
                    }
                });

                // Both provider error elements write to the same wrapper, so whichever closes last
                // wins.
                helper.getResponseElement().getChild("service-provider-error").
                        setEndTextElementListener(new EndTextElementListener() {

                            @Override
                            public void end(String body) {
                                message.value = body;
                            }
                        });

                helper.getResponseElement().getChild("service-provider-error-message").
                        setEndTextElementListener(new EndTextElementListener() {

                            @Override
                            public void end(String body) {
                                message.value = body;
                            }
                        });

                // Each network failure has its own user feedback. A timeout shows a retry dialog,
                // socket and DNS failures show a toast, and a server error response becomes result
                // "4" carrying the exception text. Other failures are only logged and leave the
                // result null.
                try {
                    helper.sendRequest(ServiceManager.getByNameOrDefault(mArticle.getIssue()
                            .getMyLibraryItem().getServiceName()));
                } catch (SocketTimeoutException e) {
                    noConnectivity(flag, mProgressDialog);
                } catch (SocketException e) {
                    limitedOrNowConnectivity();
                } catch (UnknownHostException e) {
                    limitedOrNowConnectivity();
                } catch (HttpRequestHelper.ResponseException e) {
                    result.value = "4";
                    message.value = e.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (AssertionError e) {
                    e.printStackTrace();
                } finally {
                    if (mProgressDialog.isShowing() && !mActivity.isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                }

                // Null when no result-code element was parsed or the request failed. onPostExecute
                // then shows nothing.
                return result.value;
            }

            @Override
            protected void onPostExecute(String result) {

                // Skipped when the user cancelled or the task was cancelled, so a late result
                // cannot pop a toast or start authorization.
                if (!flag.value && !isCancelled()) {
                    if (mProgressDialog.isShowing() && !mActivity.isFinishing()) {
                        mProgressDialog.dismiss();
                    }

                    if (!TextUtils.isEmpty(result)) {

                        // "0" means the post went through. "4" shows the server's message, or a
                        // generic error when the message is empty. Any other non-empty code is
                        // treated as needing authorization.
                        if (result.equals("0")) {
                            Toast.makeText(context, mActivity.getString(R.string.post_sent),
                                    Toast.LENGTH_SHORT).show();
                        } else if (result.equals("4")) {
                            Toast.makeText(context, TextUtils.isEmpty(message.value)
                                            ? mActivity.getString(R.string.share_server_error)
                                            : message.value,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // any other result code: (re)authorize and resend
                            tryAuthorize();
                        }
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the OAuth flow for the current service. On success it saves the token pair into the
     * fields and resends mMessage, which makes sendText() include the new credentials. Errors show
     * a toast on the UI thread, and cancellation does nothing.
     */
    private void tryAuthorize() {
        OAuthAuthorization svc = new OAuthAuthorization(mType);
        svc.authorize(mActivity, new OAuthAuthorization.OAuthListener() {

            @Override
            public void onComplete(Bundle values) {
                mAccessToken = svc.getAccessToken();
                mAccessSecret = svc.getAccessTokenSecret();
                sendText(mMessage);
            }

            @Override
            public void onError(String e) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mActivity.getApplicationContext(),
                                mActivity.getString(R.string.error_network_error),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancel() {}
        });
    }

    /**
     * Entry point for one chosen service. It records the type and then dispatches. Email and
     * Instapaper, and any other type not named here, first create a bookmark on a pool thread. The
     * server's bookmark response is then used as the email body or the Instapaper text.
     */
    public void share(final ShareService type) {
        mType = type;

        if (mType == ShareService.Facebook || mType == ShareService.Twitter) {
            showSharingDialog(null);
        } else if (mType == ShareService.Evernote) {
            // Evernote skips the prompt and posts the title text directly.
            sendText(mArticle.getTitle().getText());
        } else if (mType == ShareService.Copy) {
            ArticleUtils.copyClipDataArticle(mArticle);
        } else {
            final NDWrapper<Boolean> flag = new NDWrapper<>(false);
            final Context context = GApp.sInstance;
            // Shown before the task starts. It is shared with the catch blocks and the cancel
            // listener below through the final local.
            final ProgressDialog progressDialog = ProgressDialog.show(mActivity, "",
                    context.getString(
                            R.string.dlg_processing), false, true);
            final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        // A successful call returns here. Every failure path falls through to
                        // return null.
                        return PRRequests.createBookmark(mArticle);

                    } catch (SocketTimeoutException e) {
                        noConnectivity(flag, progressDialog);
                    } catch (SocketException | UnknownHostException e) {
                        limitedOrNowConnectivity();
                    } catch (final HttpRequestHelper.ResponseException e) {
                        // A server error response is shown in full as a long toast, and that is
                        // done on the UI thread because this runs on the pool thread.
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(mActivity.getApplicationContext(), e.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (progressDialog.isShowing() && !mActivity.isFinishing()) {
                            progressDialog.dismiss();
                        }
                    } catch (AssertionError e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    // On cancel or timeout the method returns early, so no email chooser or
                    // Instapaper post follows.
                    if (!flag.value && !isCancelled()) {
                        if (progressDialog.isShowing() && !mActivity.isFinishing()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        return;
                    }

                    if (mType == ShareService.Email) {

                        // A null result means the bookmark call failed, so no email is composed.
                        if (result != null) {
                            // Opens the system chooser for an email. The subject is the article
                            // title and the HTML body is built from the bookmark response.
                            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(mActivity);
                            builder.setType("message/rfc822");
                            builder.setSubject(mArticle.getTitle().getText());
                            builder.setHtmlText("<html><body>" +
                                    mArticle.generatePlainArticleText(result) + "</body><html>");
                            builder.setChooserTitle(GApp.sInstance.getResources().getString(R
                                    .string.btn_share));
                            builder.startChooser();
                        }
                    } else if (mType == ShareService.Instapaper) {
                        // The bookmark response itself is posted as the Instapaper message, which
                        // goes through the same sendText() path as the other services.
                        sendText(result);
                    }
                }
            };

            // The cancel listener is attached after execute(). That is still in time, because the
            // dialog can only be cancelled later by user input on this UI thread.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    flag.value = true;
                    if (!task.isCancelled()) {
                        task.cancel(true);
                    }

                    if (progressDialog.isShowing() && !mActivity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Shows an editable prompt with a suggested message and posts the edited text on Send. A null
     * or empty shareText builds the suggestion from the article. It runs on the UI thread and does
     * nothing if the activity is finishing.
     */
    private void showSharingDialog(String shareText) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mActivity.isFinishing()) {
                    return;
                }

                Context wrapper = new ContextThemeWrapper(mActivity, R.style
                        .Theme_Pressreader_Light);

                LayoutInflater li = LayoutInflater.from(wrapper);
                View view = li.inflate(R.layout.dialog_prompt, null);
                final EditText editText = (EditText) view.findViewById(R.id.dialog_prompt_editText);
                boolean facebookOrTwiter;

                String text = shareText;
                facebookOrTwiter = mType == ShareService.Facebook || mType == ShareService.Twitter;
                final int maxLength;
                // Twitter allows 113 characters and every other type allows 500. Both the trimming
                // below and the input filter use this value.
                if (mType == ShareService.Twitter) {
                    maxLength = 113;
                } else {
                    maxLength = 500;
                }

                // The base text is the first of title, annotation, or first text line that is
                // present. Any failure to read the first line leaves an empty string.
                if (TextUtils.isEmpty(text)) {

                    // prepare share text = title + annotation + date + byline
                    if (mArticle.getTitle() != null && mArticle.getTitle().getText() != null) {
                        text = mArticle.getTitle().getText();
                    }

                    if (TextUtils.isEmpty(text) && mArticle.getAnnotation() != null && mArticle
                            .getAnnotation().getText() != null) {
                        text = mArticle.getAnnotation().getText();
                    }

                    if (TextUtils.isEmpty(text)) {
                        text = "";
                        try {
                            text = mArticle.getTextLines().get(0);
                        } catch (Exception e) {

                        }
                    }
                    StringBuilder sb = new StringBuilder();

                    // type of share and annotation in text
                    if (mType == ShareService.Facebook && mArticle.getAnnotation() != null &&
                            mArticle.getAnnotation().getText() != null && !mArticle.getAnnotation()
                            .getText
                                    ().equals(text)) {
                        // For Facebook, the annotation is appended when it differs from the base
                        // text, so a title-less article whose annotation became the base is not
                        // repeated.
                        sb.append(" ").append(mArticle.getAnnotation().getText());
                    }

                    // type of share and first text line in text
                    if (mType == ShareService.Facebook && mArticle.getAnnotation() == null) {
                        try {
                            if (!text.equals(mArticle.getTextLines().get(0))) {
                                sb.append(" ").append(mArticle.getTextLines().get(0));
                            }
                        } catch (Exception e) {

                        }
                    }

                    // issue date
                    if (!mArticle.getIssue().getDate().equals(new Date(0))) {
                        sb.append(" ").append(new SimpleDateFormat("MMM d yyyy").format(mArticle
                                .getIssue()
                                .getDate()));
                    }

                    // byline
                    if (mArticle.getByline() != null && mArticle.getByline().getText() != null) {
                        sb.append(" ").append(mArticle.getByline().getText());
                    }

                    if (mType == ShareService.Twitter) {
                        sb.append(" ").append(mActivity.getString(R.string.twitter_tag));
                    }

                    //check if overflow and cut text

                    final int charNumberForDots = 4;

                    // Trims the base text so the suffix always fits. For example, with maxLength
                    // 500, a suffix of 40 and text of 480, cut is 456, giving 456 + 3 dots + 40 =
                    // 499 characters. When cut is 10 or less the text is left whole, and the hard
                    // trim below still applies.
                    if (sb.length() + text.length() > maxLength) {
                        int cut = maxLength - charNumberForDots - sb.length();
                        if (cut > 10) {
                            text = text.substring(0, cut) + "..." + sb.toString();
                        }

                    } else {
                        text += sb.toString();
                    }
                }

                final TextView charsLeft = (TextView) view.findViewById(R.id.dialog_prompt_chars_left);

                InputFilter[] filters = new InputFilter[1];

                // Only Facebook and Twitter get a hard limit. The prefilled text is cut to
                // maxLength first, so it fits within the filter's bound.
                if (facebookOrTwiter) {
                    if (text.length() > maxLength) {
                        text = text.substring(0, maxLength);
                    }
                    filters[0] = new InputFilter.LengthFilter(maxLength);
                    editText.setFilters(filters);
                }

                editText.setText(text);
                // The counter starts at the remaining allowance. For example, 480 characters under
                // a 500 limit shows 20.
                charsLeft.setText(String.format(mActivity.getString(R.string.chars_left), maxLength - editText.length()));
                final boolean isFacebookOrTwitter = facebookOrTwiter;
                final int finalMaxLength = maxLength;
                // Updates the counter after each edit for Facebook and Twitter, and warns with a
                // toast once the text reaches exactly the limit.
                editText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {

                        if (isFacebookOrTwitter) {
                            charsLeft.setText(String.format(mActivity.getString(R.string.chars_left), finalMaxLength - editText.length()));
                            if (editText.length() == finalMaxLength) {
                                Toast.makeText(mActivity, String.format(mActivity.getString(R.string.share_message_limit), finalMaxLength), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                // Places the cursor at the end. This uses text.length(), which matches the
                // EditText content because text was cut to maxLength before setText.
                editText.setSelection(text.length());

                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style
                        .Theme_Pressreader_Light_Dialog);
                builder.setTitle(getShareTitle())
                        .setNegativeButton(R.string.btn_cancel, null)
                        .setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The edited text is what gets posted. An emptied field is dropped
                                // by sendText()'s empty check.
                                String shareText = editText.getText().toString();
                                sendText(shareText);
                                dialog.dismiss();
                            }
                        })
                        .setView(view)
                        .show();
            }
        });
    }

    /**
     * Maps the service to the prompt title string. Types without a title here return 0.
     */
    private int getShareTitle() {
        int title = 0;
        switch (mType) {
            case Twitter:
                title = R.string.tweet_new;
                break;
            case Facebook:
                title = R.string.facebook_new;
                break;
            case Instapaper:
                title = R.string.instapaper_new;
                break;
            case Evernote:
                title = R.string.evernote_new;
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Toast for socket and DNS failures. It posts to the UI thread because it is called from
     * background work.
     */
    private void limitedOrNowConnectivity() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(mActivity.getApplicationContext(),
                        mActivity.getString(R.string.error_contacting_server),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Handles a timeout. It shows an error dialog on the UI thread and dismisses the progress
     * dialog. The OK button sets the shared flag, so a later onPostExecute from the same task does
     * nothing.
     */
    private void noConnectivity(final NDWrapper<Boolean> flag, final ProgressDialog
            progressDialog) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!mActivity.isFinishing()) {
                    new AlertDialog.Builder(mActivity).setTitle(R.string.error_dialog_title)
                            .setMessage(R.string.error_contacting_server_retry)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!flag.value) {
                                        flag.value = true;
                                        dialog.dismiss();
                                    }
                                }
                            }).show();
                }
            }
        });

        if (progressDialog.isShowing() && !mActivity.isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Lists the services allowed for an issue by removing the ones the library item disables.
     * Restrictions are only collected when isBookmarksRestricted() is false, so otherwise every
     * enum value is returned.
     */
    public static ShareService[] getServicesSupported(final MyLibraryItem item) {
        ArrayList<ShareService> restrictions = new ArrayList<>();
        if (!item.isBookmarksRestricted()) {

            if (item.isArticleEmailSharingDisabled()) {
                restrictions.add(ShareService.Email);
            }

            if (item.isFacebookDisabled()) {
                restrictions.add(ShareService.Facebook);
            }

            if (item.isTwitterDisabled()) {
                restrictions.add(ShareService.Twitter);
            }

            if (item.isEvernoteDisabled()) {
                restrictions.add(ShareService.Evernote);
            }

            if (item.isInstapaperDisabled()) {
                restrictions.add(ShareService.Instapaper);
            }

            if (item.isCopyArticleDisabled()) {
                restrictions.add(ShareService.Copy);
            }

        }

        return ShareService.valuesExcept(restrictions);
    }

    /**
     * Opens the service picker, or with sharing disabled goes straight to email sharing. An empty
     * service list shows nothing.
     */
    public void showSelectorDialog(boolean enableSharing) {
        final ShareService[] services = getServicesSupported(mArticle.getIssue().getMyLibraryItem());

        if (services.length == 0) return;

        if (!enableSharing) {
            share(ShareService.Email);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.btn_share);
            // Custom row view adding an icon per service. Copy and Email also replace the enum
            // name with a localized label, while the other services keep their enum names as text.
            final ArrayAdapter<ShareService> adapter = new ArrayAdapter<ShareService>(mActivity, android
                    .R.layout.select_dialog_item, android.R.id.text1, services) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(android.R.id.text1);
                    ShareService service = getItem(position);
                    switch (service) {
                        case Twitter:
                            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_twitter, 0, 0, 0);
                            break;
                        case Facebook:
                            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_facebook, 0, 0, 0);
                            break;
                        case Instapaper:
                            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_instapaper, 0, 0, 0);
                            break;
                        case Evernote:
                            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_evernote, 0, 0, 0);
                            break;
                        case Copy:
                            tv.setText(R.string.menu_copy);
                            tv.setCompoundDrawablesWithIntrinsicBounds(R
                                    .drawable.share_copy, 0, 0, 0);
                            break;
                        case Email:
                            tv.setText(R.string.email);
                            tv.setCompoundDrawablesWithIntrinsicBounds(R
                                    .drawable.share_email, 0, 0, 0);
                            break;
                        default:
                            break;
                    }

                    // 8dp converted to pixels.
                    int dp = (int) (8 * GApp.sInstance.getResources().getDisplayMetrics().density);
                    tv.setCompoundDrawablePadding(dp);

                    return tv;
                }
            };

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped row's service comes from the adapter, so it matches the filtered
                    // list rather than the full enum order.
                    share(adapter.getItem(which));
                }
            });

            // The dialog is shown through runOnUiThread so this method can be called from a
            // background thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Share targets. Declaration order is the picker's order, because valuesExcept() walks
     * values() in sequence.
     */
    public enum ShareService {

        Copy,
        Email,
        Twitter,
        Facebook,
        Evernote,
        Instapaper,
        Google
        ;

        /**
         * Gives the share-type value for the request XML. Copy and Email have no value and return
         * null.
         */
        public static String getShare(ShareService type) {
            String share = null;
            switch (type) {
                case Twitter:
                    share = "twitter";
                    break;
                case Facebook:
                    share = "facebook";
                    break;
                case Instapaper:
                    share = "instapaper";
                    break;
                case Evernote:
                    share = "evernote";
                    break;
                case Google:
                    share = "google";
                    break;
                default:
                    break;
            }
            return share;
        }

        /**
         * Returns all values, in declaration order, that are not in except. A null or empty list
         * returns values() unchanged.
         */
        public static ShareService[] valuesExcept(ArrayList except) {
            ShareService[] shared;
            if (except == null || except.size() == 0) {
                shared = values();
            } else {
                ArrayList<ShareService> shares = new ArrayList<>();
                for (ShareService shareService : values()) {
                    if (!except.contains(shareService)) {
                        shares.add(shareService);
                    }
                }
                shared = shares.toArray(new ShareService[shares.size()]);
            }
            return shared;
        }
        
        /**
         * Reverse of getShare() for lower-case names, plus "email". Unknown strings, null and
         * "copy" all return null.
         */
        public static ShareService tryParse(String parse) {
            if ("evernote".equals(parse)) {
                return Evernote;
            } else if ("facebook".equals(parse)) {
                return Facebook;
            } else if ("twitter".equals(parse)) {
                return Twitter;
            } else if ("email".equals(parse)) {
                return Email;
            } else if ("instapaper".equals(parse)) {
                return Instapaper;
            } else if ("google".equals(parse)) {
                return Google;
            }
            return null;
        }
    }
}
