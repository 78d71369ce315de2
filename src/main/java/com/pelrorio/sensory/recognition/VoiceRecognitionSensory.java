/*
 * Adapts a Sensory phrase-spotting session to the IVoiceRecognition interface. start() posts
 * creation of a PhraseSpot to a main-looper handler, and engine callbacks reach an inner listener
 * that tracks per-session state and re-posts each notification to that handler before calling the
 * listener. The audio of the latest result is held in a byte buffer that getStreamAudio() copies
 * out. stop() clears the session field at once and posts the real stop, so later onResult calls
 * find no session. The response time, set directly or through setParameters, becomes the detection
 * timeout.
 */
package com.pelrorio.sensory.recognition;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrorio.adman.recognition.IVoiceRecognition;
import com.pelrorio.adman.recognition.IVoiceRecognitionListener;
import com.pelrorio.sensory.core.PhraseSpot;
import com.sensory.speech.snsr.Snsr;
import com.sensory.speech.snsr.SnsrRC;
import com.sensory.speech.snsr.SnsrSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Recognition sensory phrase from audio.
 */
public class VoiceRecognitionSensory implements IVoiceRecognition {

    private static final String TAG = VoiceRecognitionSensory.class.getSimpleName();
    /**
     * Response time used until a caller sets one; it passes through to the timeout unchanged,
     * since only values above 1 are reduced.
     */
    private final Integer DEFAULT_RESPONSE_TIME = 1;
    Handler tHandler;
    private PhraseSpot mPhraseSpot;
    private IVoiceRecognitionListener listener;
    private Integer responseTime;
    private ByteArrayOutputStream baAudio;
    private String mPhraseFile;

    /**
     * Constructor.
     * <p>
     * Initialized Sensory system.
     *
     * @param ctx   Used context
     */
    public VoiceRecognitionSensory(Context ctx) {
        /**
         * Init Sensory engine
         */
        Snsr.init(ctx);
        responseTime = DEFAULT_RESPONSE_TIME;
        if (tHandler == null) {
            // Every session start and stop, and every listener call, is posted here, so they all
            // run on the main thread.
            tHandler = new Handler(Looper.getMainLooper());
        }

    }

    @Override
    public void setListener(IVoiceRecognitionListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        Log.d(TAG, "start, mPhraseSpot: " + (mPhraseSpot == null));
        // Drops audio from an earlier session, so getStreamAudio() returns null until this session
        // delivers a result.
        baAudio = null;
        tHandler.post(new Runnable() {
            @Override
            public void run() {
                // Values above 1 are reduced by one: a response time of 5 gives a 4-second-style
                // timeout of 4, while 1, 0 or negatives pass unchanged.
                startDetectPhrase(
                    (responseTime > 1) ? responseTime - 1 : responseTime
                );
            }
        });
    }

    @Override
    public void stop(final boolean abort) {
        Log.d(TAG, "stop");
        if (mPhraseSpot != null) {
            // The field is cleared before the stop runs, so a second stop() does nothing and
            // onResult stops saving audio; the local copy keeps the session reachable for the
            // posted stop.
            final PhraseSpot phraseSpot = mPhraseSpot;
            mPhraseSpot = null;
            tHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopDetectPhrase(phraseSpot, abort);
                }
            });
        }
    }

    @Override
    public void setParameters(Bundle params) {
        if (params == null) {
            return;
        }

        // When the key is absent, the current response time is kept.
        responseTime = params.getInt("adman.vast.ResponseTime", responseTime);
    }

    @Override
    public InputStream getStreamAudio() {
        // Each call builds a new stream over a copy of the bytes, so repeated calls each read from
        // the start.
        return (baAudio == null)
            ? null
            : new ByteArrayInputStream(baAudio.toByteArray());
    }

    /**
     * Not used in this implementation.
     */
    @Override
    public void setStreamAudio(InputStream audio) {
        // STUB
    }

    /**
     * Setter for the parameter - response time to VAST request.
     * <p>
     * Used for set timeout detection
     */
    public void setResponseTime(Integer value) {
        this.responseTime = value;
    }

    /**
     * Getter for the parameter - response time to VAST request.
     */
    public Integer getResponseTime() {
        return this.responseTime;
    }

    /**
     * Getter for phrase file, used in current session.
     */
    public String getModelPhraseFile() {
        return mPhraseFile;
    }

    /**
     * Setter for phrase file, used in current session.
     */
    public void setModelPhraseFile(String mPhraseFile) {
        this.mPhraseFile = mPhraseFile;
    }

    private void startDetectPhrase(double timeout) {
        // Keeps a second posted start from replacing a running session.
        if (mPhraseSpot != null) {
            return;
        }
        Log.d(TAG, "Phrase from: '" + mPhraseFile + "' among other speech; timeout: " + timeout);
        // The model is looked up under the relative path assets/models, so the phrase file must be
        // set before start() runs.
        String triggerPath = new File("assets/models", mPhraseFile).toString();
        mPhraseSpot = new PhraseSpot(triggerPath, timeout);
        mPhraseSpot.setEventListener(phraseSpotEventListener);
        mPhraseSpot.start();
    }

    private void stopDetectPhrase(PhraseSpot phraseSpot, boolean abort) {
        Log.d(TAG, "stop detect phrase");
        if (phraseSpot != null) {
            // Lets the first progress callback of the next session report onRecordingStarted
            // again.
            phraseSpotEventListener.isStarting = false;
            phraseSpot.stop();
            // abort picks which single callback the listener gets: onAbort when true,
            // onRecordingStopped otherwise.
            if (abort) {
                if (listener != null) {
                    listener.onAbort();
                }
            } else {
                if (listener != null) {
                    listener.onRecordingStopped();
                }
            }
        }
    }

    /**
     * Save audio buffer
     */
    private void saveBufferToStream(byte[] buffer) {
        if (buffer == null) {
            return;
        }
        int sizeAudio = 0;
        try {
            // A new buffer on every call means only the latest result's audio is kept, not an
            // accumulation; if the write fails, the logged size stays 0.
            baAudio = new ByteArrayOutputStream();
            baAudio.write(buffer);
            sizeAudio = baAudio.size();
        } catch (Exception e) {
            Log.e(TAG, "saveBufferToStream ", e);
        }
        Log.d(TAG, "Audio to buffer, size: " + sizeAudio);
    }

    private PhraseSpotEventListener phraseSpotEventListener = new PhraseSpotEventListener();

    class PhraseSpotEventListener implements PhraseSpot.EventListener {

        private final String ActionSilence = "silence";
        private final String ActionUnknown = "unknown";
        boolean isStarting = false;
        private String lastTranscription;
        boolean isNLUEvent = false;

        @Override
        public void onEvent(SnsrSession s, String key, SnsrRC res) {
            // STOP or TIMED_OUT ends the session. When no NLU slot arrived, the listener gets
            // "silence" with an empty transcript if nothing was transcribed, or "unknown" with the
            // last transcription, for example "unknown" with the text "hello there".
            if (res == SnsrRC.STOP || res == SnsrRC.TIMED_OUT) {
                isStarting = false;
                if (!isNLUEvent) {
                    // Captured now because the next session's first progress callback resets
                    // lastTranscription.
                    final String transcript = (lastTranscription != null && !lastTranscription.isEmpty()) ? lastTranscription : "";
                    tHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String action = transcript.isEmpty() ? ActionSilence : ActionUnknown;
                            if (listener != null) {
                                listener.onResponse(action, transcript);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onNLUEvent(SnsrSession s, final String slotName, final String slotValue) {
            // Set before posting so the end-of-session event skips its silence/unknown response.
            isNLUEvent = true;
            tHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null slot name is reported as the literal action "null"; others are
                    // lower-cased.
                    final String action = (slotName == null) ? "null" : slotName.toLowerCase();
                    if (listener != null) {
                        listener.onResponse(action, slotValue);
                    }
                }
            });
        }

        @Override
        public void onError(SnsrSession snsrSession, final String msg) {
            isStarting = false;
            tHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(new Throwable(msg));
                    }
                }
            });
        }

        @Override
        public void onResult(SnsrSession s, final String text) {
            // Null or empty results do not overwrite the kept transcription, though they are still
            // forwarded as transcription updates below.
            if (text != null && !text.isEmpty()) {
                lastTranscription = text;
            }
            // Results that arrive after stop() cleared the field are only logged. Their audio is
            // not saved and the listener is not updated. The field is read once, as stop() may
            // clear it on another thread.
            final PhraseSpot phraseSpot = mPhraseSpot;
            if (phraseSpot == null) {
                Log.d(TAG, "onResult (mPhraseSpot == null), text: " + text);
                return;
            }
            saveBufferToStream(phraseSpot.getAudioBytes());
            tHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTranscriptionUpdate(text);
                    }
                }
            });
        }

        @Override
        public void onChangeProgress(SnsrSession s, double position, double duration) {
            // Only the first progress callback of a session resets the NLU flag and transcription
            // and reports recording started; later ones are ignored until an end event, an error
            // or a stop clears isStarting.
            if (!isStarting) {
                isNLUEvent = false;
                isStarting = true;
                lastTranscription = "";
                tHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRecordingStarted();
                        }
                    }
                });
            }
        }
    }
}
