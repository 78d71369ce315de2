// Plain stand-in for the ad SDK's interface: the SDK is the host that loads this plug-in.
package com.pelrorio.adman.recognition;

/**
 * Callbacks from a voice recognition plug-in to the ad SDK.
 */
public interface IVoiceRecognitionListener {

    void onRecordingStarted();

    void onRecordingStopped();

    void onAbort();

    void onResponse(String action, String value);

    void onTranscriptionUpdate(String text);

    void onError(Throwable e);
}
