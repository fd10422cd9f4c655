package com.iflytek.cloud;

/**
 * Stand-in for the speech cloud SDK (outside code; no speech engine runs here): answers SpeechRecognizer.updateLexicon, with a null error on success.
 */
public interface LexiconListener {

	void onLexiconUpdated(String lexiconId, SpeechError error);
}
