/*
 * Stand-in for Google+ sharing (not served here): the builder makes a plain text share intent, which any
 * installed app that shares text may handle.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    private PlusShare() {
    }

    public static class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND);
        private String mText = "";
        private Uri mContentUrl;

        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            mIntent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            mText = text == null ? "" : text.toString();
            return this;
        }

        public Builder setContentUrl(Uri url) {
            mContentUrl = url;
            return this;
        }

        public Intent getIntent() {
            String text = mText;
            if (mContentUrl != null && !text.contains(mContentUrl.toString())) {
                text = text.isEmpty() ? mContentUrl.toString() : text + " " + mContentUrl;
            }
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return mIntent;
        }
    }
}
