/*
 * Checks, through SensoryExample.session, the callback sequence and captured audio in several
 * cases: a spotted phrase, silence, unmatched speech, abort, response times, and a model that
 * fails to load. Each expected string is the lines list joined by List.toString, or a single line
 * taken by its index.
 */
package com.pelrorio.sensory.recognition;

import static com.pelrorio.sensory.recognition.SensoryExample.session;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

/**
 * The tests run the example's session as the ad SDK runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionSensoryTest {

    private static final String MODEL = "answers.txt";

    @Test
    public void spotsPhrase() throws Exception {
        // 8000 bytes are 4000 samples of 16-bit audio, a quarter second at 16 kHz.
        assertEquals("[onRecordingStarted, onTranscriptionUpdate well yes please, onResponse positive yes,"
            + " onRecordingStopped, getStreamAudio: 8000 bytes]",
            session("well yes please".getBytes(), MODEL, 1, false).toString());
    }

    @Test
    public void reportsSilenceOrUnknownWithoutPhrase() throws Exception {
        // The empty value after "silence" leaves a trailing space in the line. With no speech, no
        // transcription is sent and there is no audio stream.
        assertEquals("[onRecordingStarted, onResponse silence , onRecordingStopped, getStreamAudio: null]",
            session(new byte[0], MODEL, 1, false).toString());
        // Index 2 is the response because onTranscriptionUpdate takes index 1.
        assertEquals("onResponse unknown maybe later", session("maybe later".getBytes(), MODEL, 1, false).get(2));
    }

    @Test
    public void abortReplacesStopped() throws Exception {
        // With abort, onAbort takes the place that onRecordingStopped has after started,
        // transcription and response.
        assertEquals("onAbort", session("no".getBytes(), MODEL, 1, true).get(3));
    }

    @Test
    public void listensResponseTimeLessOneSecond() throws Exception {
        // "yes" after 1.5 s of silence.
        byte[] speech = ByteBuffer.allocate(48003).put(48000, "yes".getBytes()).array();
        // The 48000 zero bytes are 1.5 s at 32000 bytes a second. A response time of 1 or 2 hears
        // only silence, while 3 reaches the "yes", which fits listening one second less than the
        // response time.
        assertEquals("onResponse silence ", session(speech, MODEL, 1, false).get(1));
        assertEquals("onResponse silence ", session(speech, MODEL, 2, false).get(1));
        assertEquals("onResponse positive yes", session(speech, MODEL, 3, false).get(2));

        // A null bundle, or one without the key, changes nothing.
        VoiceRecognitionSensory recognition = new VoiceRecognitionSensory(RuntimeEnvironment.getApplication());
        recognition.setResponseTime(5);
        recognition.setParameters(null);
        recognition.setParameters(new Bundle());
        assertEquals(Integer.valueOf(5), recognition.getResponseTime());
    }

    @Test
    public void reportsModelThatCantBeLoaded() throws Exception {
        // The error message is the asset path "models/missing.txt", so models are looked up under
        // models/. onRecordingStarted is never sent when the load fails.
        assertEquals("[onError models/missing.txt, onRecordingStopped, getStreamAudio: null]",
            session(new byte[0], "missing.txt", 1, false).toString());
    }
}
