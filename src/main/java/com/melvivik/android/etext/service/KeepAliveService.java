/*
 * Runs a background loop that, once the service is started, calls the application's data store
 * keepAlive every five minutes until the service is destroyed. onStartCommand fetches the data
 * store from the application and launches the task on the shared thread pool, onDestroy cancels
 * it, and binding only hands out the service instance.
 */
package com.melvivik.android.etext.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;

public class KeepAliveService extends Service {
    private static final String TAG = "KeepAliveService";

    private final IBinder binder = new KeepAliveBinder();
    private KeepAliveTask keepAliveTask;
    private DataStore dataStore;
    private boolean started = false;

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The task only exists if the service was started, not just bound
        if (this.keepAliveTask != null) {
            // cancel(false) does not interrupt the thread, so the loop exits only after its
            // current sleep ends and keepAlive has been called once more.
            this.keepAliveTask.cancel(false);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The started flag turns repeat start commands into no-ops, so only one loop runs per
        // service instance.
        if (!this.started) {
            this.started = true;
            PearsonApplication app = (PearsonApplication) getApplication();
            this.dataStore = app.getDataStore();
            this.keepAliveTask = new KeepAliveTask();
            this.keepAliveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public class KeepAliveBinder extends Binder {
        public KeepAliveService getService() {
            return KeepAliveService.this;
        }
    }

    private class KeepAliveTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            while (!this.isCancelled()) {
                try {
                    // 1000 * 60 * 5 = 300000 ms, which is five minutes between keep-alives.
                    Thread.sleep(1000 * 60 * 5);
                    com.melvivik.android.etext.util.Log.d(TAG, "sending keep alive");
                    KeepAliveService.this.dataStore.keepAlive();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
