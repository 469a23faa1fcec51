// Stand-in for Nuance SpeechKit's RecognitionType (recognition options; this stand-in only speaks).
package com.nuance.speechkit;

public enum RecognitionType { DICTATION }
