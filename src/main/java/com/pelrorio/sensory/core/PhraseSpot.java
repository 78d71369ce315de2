/*
 * Records 16 kHz mono 16-bit PCM from the microphone on a background thread and keeps every byte
 * in a shared buffer. Each chunk is also pushed into a speech session, whose result and NLU slot
 * events reach the listener. Listening ends when stop() sets the flag or when timeout seconds of
 * audio have been read, and the listener then gets onEvent with STOP or TIMED_OUT; an IO or
 * runtime failure goes to onError instead. setEventListener must come before start(), since
 * listen() calls the listener with no null check.
 */
package com.pelrorio.sensory.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.sensory.speech.snsr.Snsr;
import com.sensory.speech.snsr.SnsrRC;
import com.sensory.speech.snsr.SnsrSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Spots the model's phrases in microphone audio, on a thread of its own.
 */
public class PhraseSpot {

    private static final String TAG = PhraseSpot.class.getSimpleName();
    private static final int SAMPLE_RATE = 16000;

    /**
     * Session events, called on the session's thread.
     */
    public interface EventListener {
        void onEvent(SnsrSession s, String key, SnsrRC res);

        void onNLUEvent(SnsrSession s, String slotName, String slotValue);

        void onError(SnsrSession s, String msg);

        void onResult(SnsrSession s, String text);

        void onChangeProgress(SnsrSession s, double position, double duration);
    }

    private final String mModelPath;
    /**
     * Seconds of audio to read, not seconds of clock time.
     */
    private final double mTimeout;
    /**
     * Nothing here clears it, so it keeps all audio for the life of the object. Both the writer
     * and getAudioBytes() lock on it.
     */
    private final ByteArrayOutputStream mAudio = new ByteArrayOutputStream();
    private EventListener mListener;
    /**
     * Volatile so that the listen thread sees a stop() made from another thread. It is never
     * reset, so a start() after stop() reads no audio and reports STOP.
     */
    private volatile boolean mStopped;

    /**
     * Listens for the phrases of the model at modelPath for timeout seconds of audio.
     */
    public PhraseSpot(String modelPath, double timeout) {
        mModelPath = modelPath;
        mTimeout = timeout;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Starts listening on a new thread.
     */
    public void start() {
        // Every call makes a new thread and a new session. Listener callbacks run on that thread,
        // not the caller's.
        new Thread(this::listen, TAG).start();
    }

    /**
     * Ends the session at its next chunk of audio.
     */
    public void stop() {
        // The flag is checked only at the top of the loop, so a read already under way still
        // completes and is pushed before the session ends.
        mStopped = true;
    }

    /**
     * All the PCM heard in this session so far.
     */
    public byte[] getAudioBytes() {
        synchronized (mAudio) {
            return mAudio.toByteArray();
        }
    }

    /**
     * load() and setHandler() must succeed before the recorder is made, so a bad model path fails
     * with recorder still null.
     */
    private void listen() {
        SnsrSession s = new SnsrSession();
        AudioRecord recorder = null;
        try {
            s.load(mModelPath);
            s.setHandler(Snsr.RESULT_EVENT, (session, key) -> {
                mListener.onResult(session, session.getString(Snsr.RES_TEXT));
                return SnsrRC.OK;
            });
            s.setHandler(Snsr.NLU_SLOT_EVENT, (session, key) -> {
                mListener.onNLUEvent(session, session.getString(Snsr.RES_NLU_SLOT_NAME),
                    session.getString(Snsr.RES_NLU_SLOT_VALUE));
                return SnsrRC.OK;
            });
            int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
            // Time is audio heard, 2 bytes a sample, not the clock's.
            long limit = 2 * (long) (mTimeout * SAMPLE_RATE);
            // For example, a timeout of 1.5 gives 1.5 * 16000 = 24000 samples, which is a limit of
            // 48000 bytes; the cast drops any fraction of a sample.
            long heard = 0;
            byte[] chunk = new byte[size];
            while (!mStopped && heard < limit) {
                // The read never asks past the limit, so heard ends exactly at limit. If size were
                // 4096 and the limit 48000, the last read would ask for 48000 - 45056 = 2944
                // bytes.
                int read = recorder.read(chunk, 0, (int) Math.min(size, limit - heard));
                // AudioRecord.read returns negative error codes. A return of 0 is not treated as
                // an error and simply loops again.
                if (read < 0) {
                    throw new IOException("Microphone read failed: " + read);
                }
                synchronized (mAudio) {
                    mAudio.write(chunk, 0, read);
                }
                heard += read;
                // Position is heard bytes divided by 2 bytes a sample and then by the rate: 32000
                // bytes gives 1.0 s.
                mListener.onChangeProgress(s, heard / 2.0 / SAMPLE_RATE, mTimeout);
                // The copy holds exactly the bytes read, because chunk is overwritten on the next
                // pass. Handlers run inside push() on this thread, and its return code is ignored.
                s.push(Snsr.SOURCE_AUDIO_PCM, Arrays.copyOf(chunk, read));
            }
            // mStopped is read again here, so a stop() that lands after the limit is reached still
            // reports STOP.
            mListener.onEvent(s, Snsr.SOURCE_AUDIO_PCM, mStopped ? SnsrRC.STOP : SnsrRC.TIMED_OUT);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "listen " + mModelPath, e);
            // The message passed on can be null for exceptions that carry none.
            mListener.onError(s, e.getMessage());
        } finally {
            if (recorder != null) {
                // release() stops the recording first.
                recorder.release();
            }
            // This runs on every path, after the recorder is released.
            s.release();
        }
    }
}
