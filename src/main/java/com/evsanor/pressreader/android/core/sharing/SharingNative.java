/*
 * Hands article sharing off to outside apps. share builds one text line from the description and
 * link, then sends it by service: to the Facebook share dialog, to the Twitter composer with a
 * generic send as fallback, or to a Google+ share intent. shareEmail turns a server JSON reply
 * into an article and downloads its images as JPEG files into the attachment directory. It then
 * opens a chooser for a multi-attachment send intent with an HTML body. isInsideDirectory checks
 * the file names built from image titles.
 */
package com.evsanor.pressreader.android.core.sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharingNative {

    /**
     * Holds the last Facebook dialog created by share; each Facebook share replaces it.
     */
    private ShareDialog shareDialog;

    /**
     * The Facebook and Twitter branches catch failures and print them. The Google branch has no
     * catch, so a failure starting its intent reaches the caller. Any other service value does
     * nothing.
     */
    public void share(Sharing.ShareService service, Activity a, String title, String desc, String url) {
        // The shared text is the description, a space, then the link, and an empty part is
        // dropped: desc "Read this" with url "u" gives "Read this u", and url alone gives "u".
        StringBuffer text = new StringBuffer();
        if (!TextUtils.isEmpty(desc)) {
            text.append(desc + " ");
        }

        if (!TextUtils.isEmpty(url)) {
            text.append(url);
        }

        if (service.equals(Sharing.ShareService.Facebook)) {
            try {
                // The SDK is initialised with the application instance before any share content or
                // dialog is built.
                FacebookSdk.sdkInitialize(GApp.sInstance);
                // Title, description and link go into separate fields, and no content link is set
                // when url is empty.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentTitle(title)
                        .setContentDescription(desc)
                        .setContentUrl(!TextUtils.isEmpty(url) ? Uri.parse(url) : null)
                        .build();
                shareDialog = new ShareDialog(a);
                shareDialog.show(content);

            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else if (service.equals(Sharing.ShareService.Twitter)) {
            // Set only after the composer activity starts; any failure above leaves it false and
            // triggers the generic fallback.
            boolean success = false;
            try {
                // Throws if the Twitter app is not installed
                a.getPackageManager().getPackageInfo("com.twitter.android", 0);
                Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                // Targets the composer activity directly, so the text opens as a new tweet instead
                // of going through a chooser.
                tweetIntent.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
                tweetIntent.setType("text/plain");
                tweetIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                a.startActivity(tweetIntent);
                success = true;
            } catch (Throwable t) {
                // fall back to a generic share intent below
            }
            if (!success) {
                try {
                    Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                    tweetIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                    // A generic send with no component, so the system picks the receiving app; if
                    // nothing handles it, the exception is only printed.
                    tweetIntent.setType("application/twitter");
                    a.startActivity(tweetIntent);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

        } else if (service.equals(Sharing.ShareService.Google)) {
            // The url goes both into the text and into the content link.
            Intent shareIntent = new PlusShare.Builder(a)
                    .setType("text/plain")
                    .setText(text.toString())
                    .setContentUrl(!TextUtils.isEmpty(url) ? Uri.parse(url) : null)
                    .getIntent();

            a.startActivity(shareIntent);

        }
    }

    /**
     * Expects response to hold an "article" object and optional "link", "to", "comment" and
     * "subject" strings. Every failure is caught and printed, so on bad input no chooser appears
     * and nothing is thrown.
     */
    public static void shareEmail(Activity a, JSONObject response) {
        try {
            JSONObject article = response.getJSONObject("article");
            String url = response.optString("link");

            Article.Loader loader = new Article.Loader(article, Issue.create(article), null);
            // Only the first article the loader yields supplies the title and body.
            Article articleObj = loader.getArticles().get(0);

            JSONArray images = article.optJSONArray("Images");
            ArrayList<Uri> uris = new ArrayList<Uri>();
            if (images != null) {
                File attachmentDir = DataStorageHelper.createAttachmentDirectory();
                // Counts images that fell back to the article title, so their names differ:
                // article title "Budget" gives Budget.jpg, Budget1.jpg, Budget2.jpg.
                int imgOffset = 0;
                for (int i = 0; i < images.length(); i++) {
                    // Each image has its own try, so a failed name, file or download skips only
                    // that image and the loop goes on.
                    try {
                        JSONObject imgItem = images.getJSONObject(i);
                        String title = imgItem.optString("Title");
                        // Names are chosen in this order: the image Title, then the nested
                        // Text.Text caption, then the article title, then the current time in
                        // milliseconds.
                        if (TextUtils.isEmpty(title)) {
                            JSONObject tp = imgItem.optJSONObject("Text");
                            if (tp != null) {
                                title = tp.optString("Text");
                            }
                        }

                        if (TextUtils.isEmpty(title) && articleObj.getTitle() != null && !TextUtils.isEmpty(articleObj.getTitle().getText())) {
                            title = articleObj.getTitle().getText() + (imgOffset == 0 ? "" : imgOffset);
                            imgOffset++;
                        }

                        if (TextUtils.isEmpty(title)) {
                            title = "" + System.currentTimeMillis();
                        }

                        File attachment = new File(attachmentDir, title + ".jpg");
                        // A title holding path parts such as "../" could resolve outside the
                        // attachment directory. Such a name is replaced by a timestamp name.
                        if (!isInsideDirectory(attachmentDir, attachment)) {
                            attachment = new File(attachmentDir, System.currentTimeMillis() + ".jpg");
                        }
                        // Removes any file left by an earlier share under the same name.
                        attachment.delete();

                        // createNewFile serves as a probe that the name can be created on disk; if
                        // it returns false, a timestamp name is used instead.
                        if (!attachment.createNewFile()) {
                            attachment = new File(attachmentDir, System.currentTimeMillis() + ".jpg");
                        }
                        // The empty probe file is removed, so only the download can leave a file
                        // for the exists check below.
                        attachment.delete();

                        JSONObject o = images.optJSONObject(i);
                        HttpRequestHelper.downloadContent(o.optString("Url"), attachment);

                        // An image is attached only when the download left a file at that path.
                        if (attachment.exists()) {
                            uris.add(Uri.fromFile(attachment));
                        }

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }

            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

            String to = response.optString("to");
            if (!TextUtils.isEmpty(to)) {
                // Brackets are blanked and the ends trimmed, so "[x]" becomes "x"; the result is
                // passed as a single recipient.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to.replace("[", " ").replace("]", " ").trim()});
            }

            emailIntent.setType("plain/text");

            String userComment = response.optString("comment");
            if (!TextUtils.isEmpty(userComment)) {
                // A non-empty comment is followed by an HTML line break, so it sits on its own
                // line above the article text.
                userComment += " <br></br>";
            } else {
                userComment = "";
            }

            String emailBodyPrefix =  userComment;

            String subject = response.optString("subject");

            // Newlines in the comment and article text become HTML breaks, then Html.fromHtml
            // turns the markup into styled text for the body.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<html><body>" + (emailBodyPrefix + articleObj.generatePlainArticleText(url)).replace("\n", "<br></br>") + "</body><html>"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // This list is empty when there were no images or every image failed.
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            try {
                a.startActivity(Intent.createChooser(emailIntent, "Email:"));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. A null dir stands for the working directory through new File(""). Throws IOException
     * when a path can't be resolved.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/att2/x.jpg from matching the base
        // /data/att.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
