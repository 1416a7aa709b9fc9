package com.melvivik.android.etext.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.melvivik.android.etext.R;

import java.io.IOException;

/**
 * A bound service that holds at most one MediaPlayer at a time; each playAudio() call with a
 * non-empty url replaces the previous player.
 */
public class MediaPlayerService extends Service {
    private static final String TAG = "MediaPlayerService";

    private final IBinder binder = new MediaPlayerBinder();
    private MediaPlayerProgressTask progressTask;
    private MediaPlayerProgressListener onMediaPlayerProgress;
    private volatile MediaPlayer mediaPlayer;
    private boolean started = false;
    private boolean paused = false;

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
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and cancels the progress task before the service goes away.
        stopAudio();
        super.onDestroy();
    }

    /**
     * Stops the audio currently playing, if there is any.
     */
    public void stopAudio() {
        paused = false;

        if (mediaPlayer != null) {
            try {
                // The prepared listener is cleared first so that an asynchronous prepare still
                // pending cannot call start() on this player.
                mediaPlayer.setOnPreparedListener(null);
                // stop() throws IllegalStateException in states such as idle or error. It is
                // caught so that release() and the null assignment below still run.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                com.melvivik.android.etext.util.Log.d(TAG,
                        "(stop) media player was in an illegal state, presumably in the southeast");
                // do nothing
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // cancel(false) does not interrupt the loop. The task ends at its next isCancelled() check
        // and then sends (0, 0) through onCancelled if a listener is set.
        stopProgressTask();
    }

    private void stopProgressTask() {
        if (progressTask != null) {
            progressTask.cancel(false);
            progressTask = null;
        }
    }

    /**
     * Pauses the audio that is currently playing, if there is any.
     * 
     * @return <code>true</code> if the audio was paused; <code>false</code>
     *         otherwise.
     */
    public boolean pause() {
        boolean result = true;
        // Returns false both when nothing is playing and when pause() throws.
        if (isPlayingAudio()) {
            try {
                mediaPlayer.pause();
                // paused is set only after pause() succeeds.
                paused = true;
            } catch (IllegalStateException e) {
                com.melvivik.android.etext.util.Log.d(TAG,
                        "(pause) media player was in an illegal state, presumably in the southeast");
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Resumes the audio that was previously paused, if any.
     * 
     * @return <code>true</code> if the audio was resumed; <code>false</code>
     *         otherwise.
     */
    public boolean resume() {
        boolean result = false;
        // paused is cleared even when nothing is resumed. Returns true whenever a player exists
        // and is not playing, whether or not it was paused.
        paused = false;
        if (mediaPlayer != null && !isPlayingAudio()) {
            mediaPlayer.start();
            result = true;
        }
        return result;
    }

    /**
     * Seeks to the given position in the audio, if there is a media player.
     * 
     * @param msec the target position in milliseconds to seek to
     */
    public void seekTo(int msec) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(msec);
            } catch (IllegalStateException e) {
                com.melvivik.android.etext.util.Log.d(TAG,
                        "(seekTo) media player was in an illegal state, presumably in the southeast");
                // do nothing
            }
        }
    }

    /**
     * Plays the audio file located at the given URL, stoping any audio that is
     * currently playing. This method does nothing if the given URL is
     * <code>empty</code> or <code>null</code>.
     * 
     * @param url the HTTP, HTTPS, or local filesystem URL of the audio file to
     *            play
     */
    public void playAudio(String url) {
        this.playAudio(url, null, null, 0);
    }

    /**
     * Plays the audio file located at the given URL, stoping any audio that is
     * currently playing, and providing progress updates to the given
     * {@link MediaPlayerProgressListener}. This method does nothing if the
     * given URL is <code>empty</code> or <code>null</code>.
     * 
     * @param url the HTTP, HTTPS, or local filesystem URL of the audio file to
     *            play
     * @param onMediaPlayerProgress an instance of
     *            {@link MediaPlayerProgressListener} to pass progress updates
     *            to
     */
    public void playAudio(String url,
            MediaPlayerProgressListener onMediaPlayerProgress) {
        this.playAudio(url, onMediaPlayerProgress, null, 0);
    }

    /**
     * Returns whether or not audio is currently playing.
     * 
     * @return <code>true</code> if there is audio playing; <code>false</code>
     *         otherwise
     */
    public boolean isPlayingAudio() {
        // An IllegalStateException from isPlaying() counts as not playing.
        boolean result = false;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                result = true;
            }
        } catch (IllegalStateException e) {
            com.melvivik.android.etext.util.Log.d(TAG,
                    "(isPlaying) media player was in an illegal state, presumably in the southeast");
            // do nothing
        }
        return result;
    }

    /**
     * Returns whether or not audio is currently playing or was paused.
     * 
     * @return <code>true</code> if there is audio playing or was paused;
     *         <code>false</code> otherwise
     */
    public boolean isPlayingOrPaused() {
        boolean result = false;
        try {
            // The volatile field is read once, so the null check and the calls use the same
            // instance even if stopAudio() clears the field on another thread.
            MediaPlayer player = mediaPlayer;
            if (player != null && (player.isPlaying() || paused)) {
                result = true;
            }
        } catch (IllegalStateException e) {
            com.melvivik.android.etext.util.Log.d(TAG,
                    "(isPlayingOrPaused) media player was in an illegal state, presumably in the southeast");
            // do nothing
        }
        return result;
    }

    /**
     * Returns the current playback position in milliseconds.
     * 
     * @return the current playback position in milliseconds, or <code>-1</code>
     *         if the audio is neither playing nor paused
     */
    public int getCurrentPosition() {
        // -1 means no audio is playing or paused, which is distinct from a real position of 0.
        return isPlayingOrPaused() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Returns the duration of the audio currently playing.
     * 
     * @return the duration of the currently playing audio
     */
    public int getDuration() {
        // Returns 0 when there is no player.
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Sets the {@link MediaPlayerProgressListener} to receive progress updates
     * for when the play button of a widget is pressed.
     * 
     * @param onMediaPlayerProgress the MediaPlayerProgressListener to receive
     *            progress updates for the play button of a widget
     */
    public void setMediaPlayerProgressListener(
            MediaPlayerProgressListener onMediaPlayerProgress) {
        // Replaces the listener used by progress, completion and cancellation callbacks. It does
        // not start a progress task.
        this.onMediaPlayerProgress = onMediaPlayerProgress;
    }

    /**
     * Plays the audio file located at the given URL, stoping any audio that is
     * currently playing, and providing progress updates to the given
     * {@link MediaPlayerProgressListener}. This method allows a parameter to be
     * passed to the {@link MediaPlayerProgressListener} when the media player
     * completes,  allows you to skip to a desired track position Don't forget to
     * convert from seconds to milliseconds ( mili = seconds * 1000 ) . This
     * method does nothing if the given URL is <code>empty</code> or
     * <code>null</code>.
     * 
     * @param url the HTTP, HTTPS, or local filesystem URL of the audio file to
     *            play
     * @param onMediaPlayerProgress an instance of
     *            {@link MediaPlayerProgressListener} to pass progress updates
     *            to
     * @param onCompleteParameter the parameter to pass to the
     *            {@link MediaPlayerProgressListener} when the audio completes
     *            playing
     * @param seekTo the exact location to advance media player to. Must be a
     *            positive integer or will be ignored.
     */
    public void playAudio(String url,
            MediaPlayerProgressListener onMediaPlayerProgress,
            final Object onCompleteParameter, final int seekTo) {
        if (TextUtils.isEmpty(url)) {
            com.melvivik.android.etext.util.Log.e(TAG, "Empty audio url, exiting call to playAudio()");

        } else {
            // The current player and progress task are released before a new player is built. An
            // empty or null url returns above without touching current playback.
            stopAudio();

            this.onMediaPlayerProgress = onMediaPlayerProgress;
            if (this.onMediaPlayerProgress != null) {
                // The task runs only when a listener is given. At each callback it reads the
                // listener field, not this argument.
                this.progressTask = new MediaPlayerProgressTask();
                this.progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // not the serial one: it runs as long as the audio
            }

            mediaPlayer = new MediaPlayer();
            try {
                // Paths under /data are played through a content provider URI. The authority comes
                // from the second string resource on SDK levels above KITKAT and from the first
                // otherwise.
                if (url.startsWith("/data")) {
                    Uri preuri = Uri.parse("content://"
                            + getResources().getString(R.string.file_content_provider_authorities));
                    Uri fileuri = Uri.withAppendedPath(preuri, url);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        preuri = Uri.parse("content://"
                                + getResources().getString(R.string.file_content_provider_authorities1));
                        fileuri = Uri.withAppendedPath(preuri, url);
                    }
                    mediaPlayer.setDataSource(this, fileuri);
                } else {
                    mediaPlayer.setDataSource(url);
                }

            } catch (IOException e) {
                // A failed data source is only logged. The player stays unprepared, so
                // prepareAsync() below throws IllegalStateException, which is caught there.
                com.melvivik.android.etext.util.Log.e(TAG, "Error setting data source.", e);
            }

            try {
                // Add completion listener for player
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion is reported only when a listener is set. The progress task is
                        // stopped first, which can also send (0, 0) through onCancelled.
                        if (MediaPlayerService.this.onMediaPlayerProgress != null) {
                            stopProgressTask();
                            MediaPlayerService.this.onMediaPlayerProgress.onMediaPlayerCompleted(onCompleteParameter);
                        }
                        return;
                    }
                });

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Make sure user didn't send junk seek position data.
                        if (seekTo > 0) {
                            // The seek position is in milliseconds, so 90 seconds is 90000. If the
                            // seek fails, playback still starts.
                            try {
                                mp.seekTo(seekTo);
                            } catch (IllegalStateException e) {
                                com.melvivik.android.etext.util.Log.d(TAG,
                                        "(playAudio) illegal state exception in media player");
                                // do nothing
                            }
                        }

                        // Playback begins here, after preparation finishes, not when playAudio()
                        // returns.
                        mp.start();
                    }
                });

                mediaPlayer.prepareAsync(); // asynchronous for streaming.
            } catch (IllegalArgumentException e) {
                com.melvivik.android.etext.util.Log.d(TAG,
                        "MediaPlayer failed due to IllegalArgumentException");
                e.printStackTrace();
            } catch (IllegalStateException e) {
                com.melvivik.android.etext.util.Log.d(TAG,
                        "MediaPlayer failed due to IllegalStateException");
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives clients in the same process this service object directly.
     */
    public class MediaPlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Mutable holder for one reading, in milliseconds.
     */
    private class MediaPlayerProgress {
        int position;
        int total;
    }

    public interface MediaPlayerProgressListener {
        void onMediaPlayerProgress(final int position, final int total);

        void onMediaPlayerCompleted(final Object onCompleteParameter);
    }

    private class MediaPlayerProgressTask extends AsyncTask<Void, MediaPlayerProgress, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            MediaPlayerProgress playerProgress = new MediaPlayerProgress();
            // This starts at 0, so a player at position 0 publishes nothing. Only changes are
            // sent: readings of 1200 then 1450 give two updates, and 1450 twice gives one.
            int lastPosition = 0;

            while (!this.isCancelled()) {
                MediaPlayer player = MediaPlayerService.this.mediaPlayer;
                // playAudio() starts this task before it creates the player, so the loop only
                // keeps checking until a player exists and is playing or paused.
                if (player != null && isPlayingOrPaused()) {
                    try {
                        playerProgress.position = player.getCurrentPosition();
                        playerProgress.total = player.getDuration();

                        if (playerProgress.position != lastPosition) {
                            // The same holder object is published on every update and is
                            // overwritten by the next reading.
                            this.publishProgress(playerProgress);
                            lastPosition = playerProgress.position;
                        }
                    } catch (IllegalStateException e) {
                        com.melvivik.android.etext.util.Log.e(TAG,
                                "Could not get media player progress; quitting progress task: ", e);
                        // Leaving the loop this way ends the task without onCancelled, so the
                        // listener gets no (0, 0).
                        break;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);

            if (onMediaPlayerProgress != null) {
                // Runs on the main thread after cancellation and reports progress as cleared.
                onMediaPlayerProgress.onMediaPlayerProgress(0, 0);
            }
        }

        @Override
        protected void onProgressUpdate(MediaPlayerProgress... values) {
            // publishProgress() is always called with a single holder, so only the first element
            // is read.
            MediaPlayerProgress progress = values[0];

            // The listener is read when the update arrives, so a listener set later receives it.
            if (onMediaPlayerProgress != null) {
                onMediaPlayerProgress.onMediaPlayerProgress(progress.position, progress.total);
            }
        }
    }
}
