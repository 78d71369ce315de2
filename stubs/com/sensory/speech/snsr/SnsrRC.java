// Plain stand-in for Sensory's speech engine, with no acoustic model.
package com.sensory.speech.snsr;

/**
 * Return codes of the engine.
 */
public enum SnsrRC {
    OK,
    STOP,
    TIMED_OUT
}
