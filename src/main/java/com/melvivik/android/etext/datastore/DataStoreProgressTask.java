/*
 * Runs a data store operation as an AsyncTask, posting its progress to the UI thread and handing
 * the final Boolean to deliverResult whether the task completes or is cancelled.
 */
package com.melvivik.android.etext.datastore;

import android.os.AsyncTask;

public abstract class DataStoreProgressTask extends AsyncTask<Void, Integer, Boolean> implements DataStore.ProgressListener, DataStore.RunningTaskChecker {

    @Override
    public boolean onProgress(int progress) {
        publishProgress(progress);

        return !isCancelled();
    }

    @Override
    protected void onCancelled(Boolean result) {
        // A cancelled task may have no result, so null is delivered as false.
        deliverResult(result == null ? false : result);
        super.onCancelled(result);
    }

    // Methods of RunningTaskChecker

    @Override
    public boolean IsTaskCancelled() {
        return isCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        deliverResult(result);
    }

    protected abstract void deliverResult(Boolean result);

}
