/*
 * Callback contract that reports progress and speed, and signals when playback ends.
 */
package com.miderio.fishingonline;

public interface VideoCallback {
	int GetProgress();
	String GetSpeed();
	void PlayEnd();
}
