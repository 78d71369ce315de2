// Plain stand-in for Sensory's speech engine, with no acoustic model.
package com.sensory.speech.snsr;

import android.content.Context;

/**
 * Engine set-up and the keys of its streams, events and values.
 */
public class Snsr {

    public static final String SOURCE_AUDIO_PCM = "->audio-pcm";
    public static final String RESULT_EVENT = "^result";
    public static final String NLU_SLOT_EVENT = "^nlu-slot";
    public static final String RES_TEXT = "text";
    public static final String RES_NLU_SLOT_NAME = "nlu-slot-name";
    public static final String RES_NLU_SLOT_VALUE = "nlu-slot-value";

    // Sessions read models from this context's assets.
    static Context sContext;

    /**
     * Keeps the application context.
     */
    public static void init(Context ctx) {
        sContext = ctx.getApplicationContext();
    }
}
