/*
 * Stand-in for the Facebook SDK (not served here): holds the callback a login registered; the stand-in
 * login reports its failure directly, so activity results carry nothing for it.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here; the SDK returns true when it handles the result.
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
