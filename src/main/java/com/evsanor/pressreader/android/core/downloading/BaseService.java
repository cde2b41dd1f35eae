/*
 * Base for the app's services that makes every subclass load resources through the shared GApp
 * instance rather than its own context.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.app.Service;
import android.content.res.Resources;

import com.evsanor.pressreader.android.GApp;

public abstract class BaseService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Resources getResources() {
        return GApp.sInstance.getResources();
    }
}
