/*
 * Drives VoiceRecognitionSensory under Robolectric as the ad SDK would, with a fake microphone,
 * and records every listener callback as a line of text. session() sets the model and response
 * time, starts recognition, and pumps the main looper until an onResponse or onError line appears
 * or about 5 s pass. It then stops recognition and adds a line giving the size of the captured
 * audio. run() takes the speech file from the "speech" property, with "model", "responseTime" and
 * "abort" as optional properties.
 */
package com.pelrorio.sensory.recognition;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.pelrorio.adman.recognition.IVoiceRecognitionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the ad SDK's part under Robolectric: one session on the speech of a file, printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SensoryExample {

    @Test
    public void run() throws Exception {
        // Without -Dspeech the property is null and Paths.get throws, so run() needs it.
        byte[] speech = Files.readAllBytes(Paths.get(System.getProperty("speech")));
        // Integer.getInteger falls back to 1. Boolean.getBoolean is true only for the string
        // "true" in any case.
        System.out.println(String.join("\n", session(speech, System.getProperty("model", "answers.txt"),
            Integer.getInteger("responseTime", 1), Boolean.getBoolean("abort"))));
    }

    /**
     * Runs one session on a microphone that plays speech, then silence, and returns the
     * callbacks, a line each.
     */
    static List<String> session(byte[] speech, String model, int responseTime, boolean abort)
        throws Exception {
        final ByteBuffer played = ByteBuffer.wrap(speech);
        final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // This gives the remaining speech first and zeros after it, so once the speech
                // runs out the microphone yields endless silence.
                int n = Math.min(size, played.remaining());
                played.get(data, offset, n);
                Arrays.fill(data, offset + n, offset + size, (byte) 0);
                // It always reports a full read, never a short one or an end. For example, with 5
                // bytes left and size 4096, it gives 5 speech bytes and 4091 zeros.
                return size;
            }
        };
        ShadowAudioRecord.setSource(source);

        VoiceRecognitionSensory recognition =
            new VoiceRecognitionSensory(RuntimeEnvironment.getApplication());
        recognition.setModelPhraseFile(model);
        Bundle params = new Bundle();
        params.putInt("adman.vast.ResponseTime", responseTime);
        recognition.setParameters(params);
        final List<String> lines = new ArrayList<>();
        // The proxy turns each listener call into its method name followed by its arguments. A
        // Throwable is shown by its message, and args is null for methods that take none.
        recognition.setListener((IVoiceRecognitionListener) Proxy.newProxyInstance(
            SensoryExample.class.getClassLoader(), new Class<?>[]{IVoiceRecognitionListener.class},
            (proxy, method, args) -> {
                StringBuilder line = new StringBuilder(method.getName());
                for (Object arg : (args == null) ? new Object[0] : args) {
                    line.append(' ').append((arg instanceof Throwable) ? ((Throwable) arg).getMessage() : arg);
                }
                lines.add(line.toString());
                return null;
            }));
        recognition.start();
        // 500 passes of 10 ms sleep bound the wait to about 5 s. idle() runs whatever recognition
        // has posted to the main looper.
        for (int i = 0; i < 500 && lines.stream().noneMatch(l -> l.matches("onResponse.*|onError.*")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        recognition.stop(abort);
        // Runs what stop() may have posted, so those callbacks appear in lines before the audio
        // line.
        shadowOf(Looper.getMainLooper()).idle();
        InputStream audio = recognition.getStreamAudio();
        lines.add("getStreamAudio: " + (audio == null ? "null" : audio.available() + " bytes"));
        return lines;
    }
}
