package com.guogee.sdk.voicecontrol;

/**
 * Voice control of the wider app; CameraFullScreenFragment only names the type.
 */
public class VoiceControl {
}
