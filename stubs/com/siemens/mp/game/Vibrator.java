/* Stand-in for the Siemens phone API: the emulator has no vibration motor, so it prints one line. */
package com.siemens.mp.game;

public class Vibrator {

	public static void triggerVibrator(int duration) {
		System.out.println("Vibrator: " + duration + " ms");
	}
}
