/*
 * Registers three listeners with NetworkConnectionManager, the first of which removes itself from
 * inside its own callback. It then sends two connectivity broadcasts and checks who heard each
 * one, and in what order. Listeners left behind by other tests are set aside first and put back
 * afterwards, through reflection into the manager's static observable, so the heard list holds
 * only this test's calls.
 */
package com.evsanor.pressreader.android.core;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionManagerTest {

    /**
     * A listener that removes itself when the network changes (as the trial offer's does) neither
     * breaks the dispatch nor keeps the listeners after it from hearing the change.
     */
    @Test
    public void listenerRemovingItselfDuringAChange() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        // Only this test's listeners hear its change: those of the earlier tests' applications
        // in this JVM (their screens are never closed) are set aside meanwhile.
        List<Object> others = setAsideListeners();
        final List<String> heard = new ArrayList<>();
        NetworkConnectionManager.addListener(new NetworkConnectionManager.NetworkConnectionListener() {
            @Override
            public void onChanged(boolean isConnected) {
                heard.add("self-removing");
                // Removed during dispatch, so it hears only the first broadcast.
                NetworkConnectionManager.removeListener(this);
            }
        });
        // addListener returns the listener it was given; it is kept so the finally block can
        // remove it.
        NetworkConnectionManager.NetworkConnectionListener second = NetworkConnectionManager.addListener(
                new NetworkConnectionManager.NetworkConnectionListener() {
                    @Override
                    public void onChanged(boolean isConnected) {
                        heard.add("second");
                    }
                });
        NetworkConnectionManager.NetworkConnectionListener third = NetworkConnectionManager.addListener(
                new NetworkConnectionManager.NetworkConnectionListener() {
                    @Override
                    public void onChanged(boolean isConnected) {
                        heard.add("third");
                    }
                });
        try {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Runs the main looper's pending work, so the broadcast is delivered and every
            // listener is called before the next step.
            shadowOf(Looper.getMainLooper()).idle();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // The first broadcast reaches all three in registration order; the second reaches only
            // the two that stayed.
            assertEquals("[self-removing, second, third, second, third]", heard.toString());
        } finally {
            NetworkConnectionManager.removeListener(second);
            NetworkConnectionManager.removeListener(third);
            // The other listeners go back only after this test's own have been removed, under the
            // same lock that setAsideListeners takes.
            List<Object> listeners = listeners();
            synchronized (listeners) {
                listeners.addAll(others);
            }
        }
    }

    private static List<Object> setAsideListeners() throws ReflectiveOperationException {
        List<Object> listeners = listeners();
        synchronized (listeners) {
            // The copy is taken first, because clear empties the very list that is also returned
            // by listeners().
            List<Object> others = new ArrayList<>(listeners);
            listeners.clear();
            return others;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listeners() throws ReflectiveOperationException {
        Field observable = NetworkConnectionManager.class.getDeclaredField("mObservable");
        observable.setAccessible(true);
        Field observers = android.database.Observable.class.getDeclaredField("mObservers");
        observers.setAccessible(true);
        // get(null) reads the static field; the list returned is the live one, so changing it
        // changes who is notified.
        return (List<Object>) observers.get(observable.get(null));
    }
}
