// Plain stand-in for the ad SDK's interface: the SDK is the host that loads this plug-in.
package com.pelrorio.adman.recognition;

import android.os.Bundle;

import java.io.InputStream;

/**
 * Voice recognition plug-in, as the ad SDK drives it.
 */
public interface IVoiceRecognition {

    void setListener(IVoiceRecognitionListener listener);

    void start();

    void stop(boolean abort);

    void setParameters(Bundle params);

    InputStream getStreamAudio();

    void setStreamAudio(InputStream audio);
}
