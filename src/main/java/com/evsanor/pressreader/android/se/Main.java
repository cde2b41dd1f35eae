/*
 * Splash activity variant. It hides the slogan, makes the root view transparent, and sets the
 * splash image on create and again on each configuration change. It always starts LocalStore,
 * whatever activity name is requested.
 */
package com.evsanor.pressreader.android.se;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import com.evsanor.pressreader.android.hc.R;

public class Main extends com.evsanor.pressreader.android.Main {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.slogan).setVisibility(View.GONE);
        findViewById(R.id.main_root_view).setBackgroundResource(R.color.transparent);
        setSplash();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setSplash();
    }

    private void setSplash() {
        final Resources resources = getResources();
        // The drawable is looked up by name in the app package each time, so decoding again after
        // a configuration change picks the resource matching the new configuration.
        mSplash.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(resources,
                resources.getIdentifier("splash_screen", "drawable", com.evsanor.pressreader.android.GApp.sInstance.getPackageName()))));
    }

    @Override
    protected Intent selectStartActivity(String activityName) throws ClassNotFoundException {
        // activityName is ignored; the target is always this package's LocalStore.
        return new Intent(com.evsanor.pressreader.android.GApp.sInstance,
                LocalStore.class);
    }
}
