// Plain stand-in for Sensory's speech engine, with no acoustic model: each non-zero byte of
// audio is one character of what was said, zero bytes are silence. A model is plain text, one
// "Slot: phrase" a line.
package com.sensory.speech.snsr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One recognition session: a model, event handlers and the audio pushed into it.
 */
public class SnsrSession {

    /**
     * Handles an event that the session raises.
     */
    public interface Listener {
        SnsrRC apply(SnsrSession s, String key);
    }

    private final Map<String, Listener> mHandlers = new HashMap<>();
    private final Map<String, String> mValues = new HashMap<>();
    // Slot name and phrase pairs not spotted yet.
    private final List<String[]> mPending = new ArrayList<>();
    private final StringBuilder mHeard = new StringBuilder();

    /**
     * Loads the model at path, read from the app's assets where it starts with "assets/".
     */
    public void load(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            Snsr.sContext.getAssets().open(path.replaceFirst("^assets/", ""))))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] slot = line.trim().split("\\s*:\\s*", 2);
                if (slot.length == 2) {
                    mPending.add(slot);
                }
            }
        }
    }

    public void setHandler(String key, Listener listener) {
        mHandlers.put(key, listener);
    }

    /**
     * Hears the audio. When it holds speech, raises the result event with all the text heard so
     * far, then the NLU slot event for each new phrase that the text holds as whole words.
     */
    public SnsrRC push(String key, byte[] pcm) {
        String said = new String(pcm, StandardCharsets.ISO_8859_1).replace("\0", "");
        if (said.isEmpty()) {
            return SnsrRC.OK;
        }
        String text = mHeard.append(said).toString().trim();
        mValues.put(Snsr.RES_TEXT, text);
        SnsrRC rc = raise(Snsr.RESULT_EVENT);
        String words = " " + String.join(" ", text.toLowerCase().split("\\W+")) + " ";
        for (Iterator<String[]> it = mPending.iterator(); it.hasNext() && rc == SnsrRC.OK; ) {
            String[] slot = it.next();
            if (words.contains(" " + slot[1].toLowerCase() + " ")) {
                it.remove();
                mValues.put(Snsr.RES_NLU_SLOT_NAME, slot[0]);
                mValues.put(Snsr.RES_NLU_SLOT_VALUE, slot[1]);
                rc = raise(Snsr.NLU_SLOT_EVENT);
            }
        }
        return rc;
    }

    /**
     * A value of the event being raised.
     */
    public String getString(String key) {
        return mValues.get(key);
    }

    public void release() {
        mHandlers.clear();
    }

    private SnsrRC raise(String key) {
        Listener handler = mHandlers.get(key);
        return (handler == null) ? SnsrRC.OK : handler.apply(this, key);
    }
}
