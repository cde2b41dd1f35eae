/*
 * Delivers reading-map statistics to the primary service's ReadArticles/Add endpoint, or stores
 * them locally when the network is unavailable. Each public entry point checks connectivity on the
 * calling thread, then hands network posting or database insertion to the app thread pool as tasks
 * tagged with TAG. Stored rows keep the entity type and a JSON array of frames.
 * sendOfflineStatistics later reads them back, rebuilds an entity from each type with a fresh
 * date, posts it, and then clears the store. A post counts as delivered only when the server
 * answers 204.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool.TagedRunnable;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.analytics.readingmap.trx.ReadingMapDbAdapter;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.NetworkUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadingMapService {

    private static final String TAG = "ReadingMapService";

    /**
     * The endpoint signals success with an empty 204 reply; any other code is treated as not
     * pushed.
     */
    private static final int RESPONSE_CODE_NO_CONTENT = 204;

    public void processStatisticsAsync(final int statisticsType, final String statisticsMessage) {
        if (NetworkConnectionManager.isNetworkAvailable()) {
            final ReadingMapEntity entity = ReadingMapEntity.createEntity(statisticsType);
            // The date is refreshed on the caller's thread, before the task is queued.
            entity.updateDateBeforePush();
            // The single message goes out as a one-element list, the same shape the offline path
            // stores as a bracketed array.
            pushStatisticsAsync(entity.serialize(new ArrayList<String>() {{
                add(statisticsMessage);
            }}));
        } else {
            storeStatisticsAsync(statisticsType, statisticsMessage);
        }
    }

    public void processStatisticsAsync(final ReadingMapEntity entity) {
        // Invalid entities are dropped, neither posted nor stored, and are logged only in debug
        // mode.
        if (entity.isValid()) {
            if (NetworkConnectionManager.isNetworkAvailable()) {
                pushStatisticsAsync(entity);
            } else {
                storeStatisticsAsync(entity);
            }
        } else {
            if (GApp.sInstance.getUserSettings().isDebugMode()) {
                Log.w(TAG, "Not valid " + entity.serialize());
            }
        }
    }

    public void sendOfflineStatistics() {
        if (NetworkConnectionManager.isNetworkAvailable()) {
            // Runs on a pool thread, so the database reads and posts stay off the caller's thread.
            final TagedRunnable loadDataTask = new TagedRunnable(TAG) {
                @Override
                public void run() {
                    final Cursor cursor = ReadingMapDbAdapter.getData();
                    if (cursor != null) {
                        final int idxType = cursor.getColumnIndex("type");
                        final int idxMessage = cursor.getColumnIndex("message");
                        while (cursor.moveToNext()) {
                            try {
                                ReadingMapEntity readingMapEntity = ReadingMapEntity.createEntity(cursor.getInt(idxType));
                                readingMapEntity.updateDateBeforePush();
                                // Each stored message is parsed back as a JSON array; a row that
                                // does not parse throws JSONException and is skipped.
                                String finalStats = readingMapEntity.serialize(new JSONArray(cursor.getString(idxMessage)));
                                // The result of the post is not checked, so this loop does not
                                // keep a row whose post fails for a retry.
                                pushStatistics(finalStats);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        cursor.close();
                        // Called once after all rows, whatever the parse or post outcome of each
                        // row was.
                        ReadingMapDbAdapter.delete();
                    }
                }
            };
            GApp.sInstance.getThreadPool().execute(loadDataTask);
        }
    }

    private boolean pushStatistics(final ReadingMapEntity entity) {
        boolean isPushed = false;
        if (entity.isValid()) {
            // The validity check is repeated on the worker thread, and the date is set just before
            // serialization.
            entity.updateDateBeforePush();
            isPushed = pushStatistics(entity.serialize());
        }
        return isPushed;
    }

    private void pushStatisticsAsync(final ReadingMapEntity entity) {
        GApp.sInstance.getThreadPool().execute(pushStatisticsTask(entity));
    }

    private TagedRunnable pushStatisticsTask(final ReadingMapEntity entity) {
        return new TagedRunnable(TAG) {
            @Override
            public void run() {
                pushStatistics(entity);
            }
        };
    }

    private void pushStatisticsAsync(String data) {
        GApp.sInstance.getThreadPool().execute(pushStatisticsTask(data));
    }

    private TagedRunnable pushStatisticsTask(final String data) {
        return new TagedRunnable(TAG) {
            @Override
            public void run() {
                pushStatistics(data);
            }
        };
    }

    /**
     * Returns false without any network call when data is empty, there is no primary service, or
     * the online token or service URL is empty.
     */
    private boolean pushStatistics(String data) {
        boolean isPushed = false;
        if (!TextUtils.isEmpty(data)) {
            Service service = ServiceManager.getPrimaryService();
            if (service != null) {
                String token = PRRequests.getOnlineToken(service);
                if (!TextUtils.isEmpty(token)) {
                    String serviceUrl = ResourceUrl.ONLINE_SERVICES.getServiceUrl(service, token, "ReadArticles/Add");
                    if (!TextUtils.isEmpty(serviceUrl)) {
                        HttpURLConnection conn = null;
                        OutputStreamWriter outputStreamWriter = null;
                        try {
                            conn = NetworkUtils.createConnectionInstance(serviceUrl, "POST");
                            conn.setRequestProperty("Content-Type", "application/json");

                            outputStreamWriter = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                            if (GApp.sInstance.getUserSettings().isDebugMode()) {
                                Logger.sInstance.d(TAG, serviceUrl + " \n " + data);
                            }
                            outputStreamWriter.write(data);
                            // Closing the writer flushes the request body before getResponseCode
                            // sends the request and waits for the reply.
                            outputStreamWriter.close();
                            int code = conn.getResponseCode();
                            if (code == RESPONSE_CODE_NO_CONTENT) {
                                isPushed = true;
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                            if (outputStreamWriter != null) {
                                try {
                                    // A second close on the already closed writer has no effect;
                                    // it matters only when an exception occurred before the first
                                    // close.
                                    outputStreamWriter.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
            }
        }
        return isPushed;
    }

    private void storeStatisticsAsync(final ReadingMapEntity entity) {
        GApp.sInstance.getThreadPool().execute(storeStatisticsTask(entity));
    }

    private TagedRunnable storeStatisticsTask(final ReadingMapEntity entity) {
        return new TagedRunnable(TAG) {
            @Override
            public void run() {
                storeStatistics(entity);
            }
        };
    }

    private void storeStatistics(ReadingMapEntity entity) {
        // Stores the type plus the entity's frames. On send, a new entity of that type is created
        // and its date refreshed, and the stored frames are wrapped anew.
        ReadingMapDbAdapter.insert(entity.getType(), entity.serializeFrames());
    }

    private void storeStatisticsAsync(final int type, final String message) {
        GApp.sInstance.getThreadPool().execute(storeStatisticsTask(type, message));
    }

    private TagedRunnable storeStatisticsTask(final int type, final String message) {
        return new TagedRunnable(TAG) {
            @Override
            public void run() {
                storeStatistics(type, message);
            }
        };
    }

    private void storeStatistics(int type, String message) {
        // The brackets turn the message into a one-element JSON array, which sendOfflineStatistics
        // parses with new JSONArray, so the message must itself be a valid JSON value.
        ReadingMapDbAdapter.insert(type, "[" + message + "]");
    }
}
