package com.iflytek.cloud;

/**
 * Stand-in for the speech cloud SDK (outside code; no speech engine runs here): called with 0 once a recognizer or synthesizer has started.
 */
public interface InitListener {

	void onInit(int code);
}
