package com.iflytek.cloud;

/**
 * Stand-in for the speech cloud SDK (outside code; no speech engine runs here): the type of SpeechSynthesizer.startSpeaking's listener.
 */
public interface SynthesizerListener {
}
