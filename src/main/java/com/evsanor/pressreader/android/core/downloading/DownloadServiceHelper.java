/*
 * Client-side wrapper that binds to DownloadService and talks to it through a pair of Messengers.
 * Once connected, it registers its own reply messenger with the service and then calls the
 * connected listener; progress messages from the service go to the progress listener.
 * startDownloading retries every second until the service messenger is set, while stopDownloading
 * does nothing before connection. bindService must come before the download calls, and
 * unbindService unregisters from the service before unbinding.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadServiceHelper {
   
   private Messenger mService;
   private final Messenger mMessenger = new Messenger(new IncomingHandler());
   /**
    * Created during field initialization, before the constructor sets mContext; it reads fields
    * only when its callbacks fire after binding.
    */
   private final ServiceConnection mConnection = initServiceConnection();
   /**
    * Holds bindService's result; unbindService acts only while this is true, so repeated calls
    * unbind once.
    */
   private boolean mIsBound;
   private final Context mContext;
   private OnDownloadProgressListener mOnDownloadProgressListener;
   private OnServiceConnectedListener mServiceConnectedListener;
   
      
    public void setOnDownloadProgressListener(OnDownloadProgressListener listener) {
        mOnDownloadProgressListener = listener;
    }
    
    public void removeOnDownloadProgressListener() {
    	mOnDownloadProgressListener = null;
    }
    
    public void setServiceConnectedListener(OnServiceConnectedListener listener) {
    	mServiceConnectedListener = listener;
    }

    public DownloadServiceHelper(Context context) {
    	mContext = context;
    }
	
	private ServiceConnection initServiceConnection() {
        return new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                mService = new Messenger(service);              
                try {
                    Message msg = Message.obtain(null,DownloadService.MSG_REGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);        
                    
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                	// The connected listener runs even when registration fails.
                	if (mServiceConnectedListener != null) {
                		mServiceConnectedListener.onServiceConnected();
                	}
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                // After a disconnect, start requests keep retrying until the service reconnects,
                // and stop requests are dropped.
                mService = null;
            }
        };
	}
    
	public void bindService () {
		// BIND_AUTO_CREATE creates the service if it is not already running.
		mIsBound = mContext.bindService(new Intent(mContext, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void unbindService() {
		if (mIsBound) {                
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, DownloadService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mContext.unbindService(mConnection);
            mIsBound = false;
		}
	}
	
	/**
	 * Until connected, each attempt creates a new Timer whose thread calls this method again after
	 * one second, with no limit on retries. The id is narrowed to int for arg1, and a negative
	 * value asks the service to start every pending item.
	 */
	public void startDownloading(final long item) {
		if (mService == null) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startDownloading(item);
                }
            }, 1000);
			return;
		}
        try {
            Message msg = Message.obtain(null,DownloadService.MSG_START_DOWNLOADING, (int)item, 0);
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}
	
	public void stopDownloading(long item) {
		if (mService == null) {
			return;
		}
        try {
            Message msg = Message.obtain(null, DownloadService.MSG_STOP_DOWNLOADING, (int)item, 0);
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}
	
    private class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloadService.MSG_DOWNLOAD_PROGRESS:
                	if (mOnDownloadProgressListener != null) {
                		// Only arg1, the item id, reaches the listener; the progress value in arg2
                		// is not passed on.
                		mOnDownloadProgressListener.onDownloadProgress(msg.arg1);
                	}
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
	}
    
    /**
     * Receives the id of the item whose download progressed, not the progress value.
     */
    public interface OnDownloadProgressListener {
        void onDownloadProgress(long myLibraryItemId);
    }
    
    public interface OnServiceConnectedListener {
    	void onServiceConnected();
    }
}
