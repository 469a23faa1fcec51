// Stand-in for Nuance SpeechKit's DetectionType (end-of-speech detection option; this stand-in only speaks).
package com.nuance.speechkit;

public enum DetectionType { Long }
