/*
 * Records microphone audio to a file through one MediaRecorder. start creates and starts it, stop
 * ends the recording, and release frees it and clears the field, after which stop and release do
 * nothing.
 */
package com.sytelor.app.charsoogh.activity;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records the microphone as AAC (ADTS stream) into a file.
 */
public class AudioRecorder {
    private MediaRecorder mediaRecorder;

    public void start(String filePath) throws IOException {
        // Each start overwrites the field with a new recorder, so release the previous one before
        // starting again.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(filePath);
        mediaRecorder.prepare();
        mediaRecorder.start();
    }

    public void stop() {
        if (mediaRecorder != null)
            mediaRecorder.stop();
    }

    public void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
