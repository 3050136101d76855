/*
 * Plays one local audio file at a time for list items, driving each item's play button, seek bar
 * and time label. The single shared instance holds the one MediaPlayer and the views of the item
 * now loaded, so pause and stop can reset that item without being handed its views again. play
 * loads a new file only when the path changes and otherwise resumes the paused player. A Handler
 * ticks every 500 ms while playing, and pause, stop and completion cancel the ticks.
 */
package com.sytelor.app.charsoogh.activity;

import android.animation.ObjectAnimator;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sytelor.app.charsoogh.R;

public class PlaybackManager {
    /**
     * Created on the first getInstance call. Every caller shares it, so starting a second file
     * stops the first.
     */
    private static PlaybackManager instance;

    private MediaPlayer mediaPlayer;
    /**
     * Path of the loaded file, or null once stop has released the player. play compares it to
     * choose between resuming and loading.
     */
    private String currentFilePath;

    /**
     * One Handler for all seek-bar ticks, so removeCallbacksAndMessages(null) cancels every
     * pending tick at once.
     */
    private Handler seekBarUpdateHandler = new Handler();

    private ImageView currentPlayButton;
    private SeekBar currentSeekBar;
    private TextView currentTvAudioDuration;

    private PlaybackManager() {}

    public static PlaybackManager getInstance() {
        if (instance == null) {
            instance = new PlaybackManager();
        }
        return instance;
    }

    public void play(String filePath, ImageView playButton, SeekBar seekBar, TextView tvAudioDuration, Runnable onCompletion) {
        // A different file is loaded: stop releases it and resets the old item's button and seek
        // bar before the new one is set up.
        if (mediaPlayer != null && !filePath.equals(currentFilePath)) {
            stop();
        }

        // Same path with a live player means a paused file. This block is skipped and start
        // resumes from the paused position.
        if (mediaPlayer == null || !filePath.equals(currentFilePath)) {
            mediaPlayer = new MediaPlayer();
            currentFilePath = filePath;
            currentPlayButton = playButton;
            currentSeekBar = seekBar;
            currentTvAudioDuration = tvAudioDuration;

            try {
                mediaPlayer.setDataSource(filePath);
                // prepare is synchronous. getDuration gives milliseconds, so the seek bar's
                // progress is in milliseconds too.
                mediaPlayer.prepare();
                tvAudioDuration.setText(formatDuration(mediaPlayer.getDuration()));
                seekBar.setMax(mediaPlayer.getDuration());
            } catch (Exception e) {
                e.printStackTrace();
                // The unprepared player is dropped, so the next tap on this file sets it up again.
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }

            // stop runs before onCompletion, so the player is already released and the UI reset
            // when the caller's code runs.
            mediaPlayer.setOnCompletionListener(mp -> {
                stop();
                if (onCompletion != null) {
                    onCompletion.run();
                }
            });
        }

        mediaPlayer.start();
        // A 90-degree rotation marks the playing state. pause and stop turn the button back to 0.
        playButton.setImageResource(R.drawable.pause_ic);
        rotateButton(playButton, 90f);
        updateSeekBar(seekBar, tvAudioDuration);
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (currentPlayButton != null) {
                currentPlayButton.setImageResource(R.drawable.baseline_play_arrow_24);
                rotateButton(currentPlayButton, 0f);
            }
            // Ticks stop while paused. The next play posts them again.
            seekBarUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                // The finally block runs even when stop throws. Duration is read before release so
                // the label goes back to the full length.
                if (currentTvAudioDuration != null) {
                    currentTvAudioDuration.setText(formatDuration(mediaPlayer.getDuration()));
                }
                mediaPlayer.release();
                mediaPlayer = null;
                currentFilePath = null;

                if (currentPlayButton != null) {
                    currentPlayButton.setImageResource(R.drawable.baseline_play_arrow_24);
                    rotateButton(currentPlayButton, 0f);
                    currentPlayButton = null;
                }
                if (currentSeekBar != null) {
                    // Progress and max both go to 0, so the bar shows empty until a file is
                    // prepared again.
                    currentSeekBar.setProgress(0);
                    currentSeekBar.setMax(0);
                }

                seekBarUpdateHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    public boolean isPlaying(String filePath) {
        // True only for the file that is loaded and actively playing. A paused file gives false.
        return mediaPlayer != null && mediaPlayer.isPlaying() && filePath.equals(currentFilePath);
    }

    private void updateSeekBar(SeekBar seekBar, TextView tvAudioDuration) {
        seekBarUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After stop sets the player to null, the runnable does not post itself again, so
                // the loop ends.
                if (mediaPlayer != null) {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    tvAudioDuration.setText(formatDuration(mediaPlayer.getCurrentPosition()));
                    seekBarUpdateHandler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    private void rotateButton(ImageView button, float angle) {
        // Starts from the button's current rotation, so a tap during a running animation turns on
        // from where it is.
        ObjectAnimator animator = ObjectAnimator.ofFloat(button, "rotation", button.getRotation(), angle);
        animator.setDuration(300);
        animator.start();
    }

    private String formatDuration(int duration) {
        // Example: 125000 ms gives 125 s, so 5 seconds and 2 minutes, shown as "02:05". Minutes
        // are not capped at 59.
        int seconds = (duration / 1000) % 60;
        int minutes = (duration / 1000) / 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
}
