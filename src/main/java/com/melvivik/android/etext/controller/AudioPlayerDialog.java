/*
 * An activity that works as a small audio control panel. It plays the location passed in its
 * launching intent through MediaPlayerService. onCreate starts and binds the service and wires the
 * play/pause button, the stop button and the scrubber. When the connection arrives, this activity
 * registers as the progress listener and either resumes playback or starts it from the beginning.
 * The seekTo field carries the restart position between these handlers. Progress callbacks drive
 * the scrubber and time labels, and completion, the back key or a touch released outside the
 * window stops the audio.
 */
package com.melvivik.android.etext.controller;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;

import java.util.concurrent.TimeUnit;

import roboguice.activity.RoboActivity;

public class AudioPlayerDialog extends RoboActivity implements MediaPlayerService.MediaPlayerProgressListener {

    private static final String TAG = "Audio Player Dialog";

    private ImageButton audioPlay;
    private ImageButton audioStop;
    private SeekBar audioScrubber;
    private ProgressBar audioLoading;
    private TextView audioTimeElapsed;
    private TextView audioTimeTotal;

    /**
     * Read once in onCreate and passed unchanged to every playAudio call on the service; it is
     * null if the intent lacks the extra.
     */
    private String audioUrl;
    /**
     * Position handed to the service whenever playback is restarted. Pausing sets it from
     * getCurrentPosition and dragging the scrubber sets it too; stop and fresh starts reset it to
     * 0.
     */
    private int seekTo;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every handler
     * checks it and does nothing while it is null.
     */
    private MediaPlayerService mediaPlayerService;

    private ServiceConnection mediaPlayerServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service's onBind returns a MediaPlayerBinder; any other binder
            // would throw ClassCastException here.
            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
            AudioPlayerDialog.this.mediaPlayerService = binder.getService();
            // Registered before playback is started below, so progress and completion callbacks
            // from that playback reach this activity.
            AudioPlayerDialog.this.mediaPlayerService.setMediaPlayerProgressListener(AudioPlayerDialog.this);

            // Playback starts as soon as the service connects. The pause icon is shown up front
            // because audio is about to play, either resumed or restarted from 0.
            if (AudioPlayerDialog.this.mediaPlayerService != null && !AudioPlayerDialog.this.mediaPlayerService.isPlayingAudio()) {
                AudioPlayerDialog.this.audioPlay.setImageResource(R.drawable.audio_controls_pause);
                if (!AudioPlayerDialog.this.mediaPlayerService.resume()) {
                    // this means current media content is no longer playing (i.e. service stopped due to teardown)
                    // or that we never played anything before to begin with. either way, start a track.
                    AudioPlayerDialog.this.seekTo = 0;
                    playAudio();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // With the reference cleared, the button and scrubber handlers become no-ops until a
            // new connection arrives.
            AudioPlayerDialog.this.mediaPlayerService = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.audioUrl = getIntent().getStringExtra(AssetViewer.ASSET_LOCATION);
        Intent serviceIntent = new Intent(this, MediaPlayerService.class);
        // The service is started as well as bound, so under Android's service rules it keeps
        // running after the unbind in onStop.
        startService(serviceIntent);

        // The connection callback runs later on the main thread, so the views below are already
        // set up when it touches them.
        bindService(serviceIntent, this.mediaPlayerServiceConnection ,BIND_AUTO_CREATE);

        final Window window = getWindow();
        // requestFeature must come before setContentView or Android throws; setFeatureInt can only
        // apply the title layout after the content is set.
        window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.audio_controls);
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.audio_player_title);

        final RelativeLayout audioControls = (RelativeLayout) findViewById(R.id.audio_controls);
        audioControls.setVisibility(View.VISIBLE);
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) audioControls.getLayoutParams();
        // Sets a 10-pixel margin on each side of the controls.
        params.setMargins(10, 10, 10, 10);
        audioControls.setLayoutParams(params);

        this.audioLoading = (ProgressBar) findViewById(R.id.audio_loading);
        // Stays hidden until playAudio shows it; the first progress callback hides it again.
        this.audioLoading.setVisibility(View.INVISIBLE);

        this.audioPlay = (ImageButton) findViewById(R.id.audio_play_pause);
        this.audioPlay.setVisibility(View.VISIBLE);
        // Toggles playback. While audio plays, it pauses and saves the position. Otherwise it
        // tries resume and, if that fails, starts again from 0.
        this.audioPlay.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (AudioPlayerDialog.this.mediaPlayerService != null) {
                    if (mediaPlayerService.isPlayingAudio()) {
                        if(AudioPlayerDialog.this.mediaPlayerService !=null) {
                            mediaPlayerService.pause();
                            seekTo = mediaPlayerService.getCurrentPosition();
                            audioPlay.setImageResource(R.drawable.audio_controls_play);
                        }
                    } else {
                        audioPlay.setImageResource(R.drawable.audio_controls_pause);
                        if (!mediaPlayerService.resume()) {
                            // this means current media content is no longer playing (i.e. service stopped due to teardown)
                            // or that we never played anything before to begin with. either way, start a track.
                            seekTo = 0;
                            playAudio();
                        }
                    }
                }
            }
        });

        this.audioStop = (ImageButton) findViewById(R.id.audio_stop);
        this.audioStop.setVisibility(View.VISIBLE);
        this.audioStop.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                stopAudio();
            }
        });

        this.audioScrubber = (SeekBar) findViewById(R.id.audio_scrubber);
        this.audioScrubber.setVisibility(View.VISIBLE);
        this.audioScrubber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. onMediaPlayerProgress calls setProgress on every tick,
                // which also fires this with fromUser false; seeking then would jump the player to
                // where it already is.
                if (fromUser) {
                    seekTo = progress;
                    if (mediaPlayerService != null) {
                        mediaPlayerService.seekTo(progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayerService != null) {
                    // Playback stays paused for the whole drag and is resumed in
                    // onStopTrackingTouch.
                    mediaPlayerService.pause();
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "Stopped tracking touch, resuming");
                resumeAudio();
            }
        });

        this.audioTimeElapsed = (TextView) findViewById(R.id.audio_time_elapsed);
        this.audioTimeElapsed.setVisibility(View.VISIBLE);
        // Both labels show the placeholder until the first progress callback arrives.
        this.audioTimeElapsed.setText(R.string.default_audio_time);

        this.audioTimeTotal = (TextView) findViewById(R.id.audio_time_total);
        this.audioTimeTotal.setVisibility(View.VISIBLE);
        this.audioTimeTotal.setText(R.string.default_audio_time);

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.mediaPlayerService != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not
                // registered, hence the catch.
                unbindService(this.mediaPlayerServiceConnection);
            } catch (IllegalArgumentException e) {
                // the service may already be unbound; ignore
            }
        }
    }

    /**
     * Hides the play button behind the loading spinner until the first progress callback. It
     * resets the scrubber and elapsed label, then starts the stored location at seekTo; the
     * callers that start fresh set seekTo to 0 first.
     */
    private void playAudio() {
        if (mediaPlayerService != null) {
            audioLoading.setVisibility(View.VISIBLE);
            audioPlay.setVisibility(View.INVISIBLE);
            audioPlay.setImageResource(R.drawable.audio_controls_pause);
            if (audioTimeElapsed != null) {
                audioTimeElapsed.setText(formatTime(0));
            }
            if (audioScrubber != null) {
                audioScrubber.setProgress(0);
            }

            mediaPlayerService.playAudio(audioUrl, this, null, seekTo);
        }
    }

    /**
     * Falls back to restarting the location at the saved position when resume fails. For example,
     * after a drag to 30000, a false resume leads to playAudio(audioUrl, this, null, 30000). If
     * seekTo is 0 and resume fails, nothing plays and the icon is left unchanged.
     */
    private void resumeAudio() {
        if (mediaPlayerService != null) {
            boolean resumed = false;
            if (mediaPlayerService.resume()) {
                Log.d(TAG, "was able to resume audio");
                resumed = true;
            } else if (seekTo > 0) {
                Log.d(TAG, "was not able to resume audio, using start/seek");
                mediaPlayerService.playAudio(audioUrl, this, null, seekTo);
                resumed = true;
            }
            if (resumed && audioPlay != null) {
                audioPlay.setImageResource(R.drawable.audio_controls_pause);
            }
        }
    }

    /**
     * Does nothing while the service is disconnected, so the controls are reset only when the
     * service actually stops.
     */
    private void stopAudio() {
        if (mediaPlayerService != null) {
            seekTo = 0;
            mediaPlayerService.stopAudio();
            audioPlay.setImageResource(R.drawable.audio_controls_play);
            audioScrubber.setProgress(0);
            audioTimeElapsed.setText(formatTime(0));
        }
    }

    /**
     * Zero gives the placeholder string; any other value is split into minutes and leftover
     * seconds. For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05".
     * Minutes are not wrapped into hours, so 3725000 ms shows "62:05".
     */
    private String formatTime(final long ms) {
        if (ms == 0) {
            return getString(R.string.default_audio_time);
        } else {
            final long minutes = TimeUnit.MILLISECONDS.toMinutes(ms);
            final long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(minutes);
            return formatTime(minutes, seconds);
        }
    }

    private static String formatTime(final long minutes, final long seconds) {
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Every event is consumed by returning true; on release, a touch outside the window size
     * closes the player.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int xToUse = getWindow().getAttributes().x;
            int yToUse = getWindow().getAttributes().y;
            int[] locationInView = { xToUse, yToUse };
            // getLocationOnScreen overwrites both array entries, so the window attribute values
            // placed there first are discarded.
            getWindow().getDecorView().getLocationOnScreen(locationInView);
            if (!isPointInsideView(locationInView[0], locationInView[1], getWindow().getDecorView().getWidth(), getWindow()
                    .getDecorView().getHeight(), (int) event.getX(), (int) event.getY())) {
                done();
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event still goes to super after the audio is stopped and the activity is finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            done();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Audio is stopped before finishing because the started service would otherwise keep playing
     * after the dialog closes.
     */
    private void done() {
        stopAudio();
        finish();
    }

    // touch coordinates are relative to the window, so only the size is checked
    private boolean isPointInsideView(int x, int y, int width, int height, int x2, int y2) {
        if ((x2 >= 0 && x2 <= width) && (y2 >= 0 && y2 <= height)) {
            return true;
        }
        return false;
    }


    /**
     * The first callback after playAudio swaps the spinner back for the play/pause button. The max
     * is set before the progress because SeekBar clamps progress to its current max. The elapsed
     * time is capped at the duration: position 61000 with duration 60000 shows "01:00".
     */
    public void onMediaPlayerProgress(int currentPosition, int duration) {
        if (this.audioLoading.isShown()) {
            this.audioLoading.setVisibility(View.INVISIBLE);
            this.audioPlay.setVisibility(View.VISIBLE);
        }

        this.audioScrubber.setMax(duration);
        this.audioScrubber.setProgress(currentPosition);
        this.audioTimeElapsed.setText(formatTime(Math.min(currentPosition, duration)));
        this.audioTimeTotal.setText(formatTime(duration));
    }

    @Override
    public void onMediaPlayerCompleted(Object arguments) {
        stopAudio();
    }
}
