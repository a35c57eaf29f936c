/* Stand-in for the Siemens phone API: plays its notes one after another as MIDP tones. */
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.media.Manager;

public class Melody implements Runnable {

	private Vector notes;

	Melody(Vector notes) {
		this.notes = notes;
	}

	/** Returns at once; the notes play on their own thread. */
	public void play() {
		new Thread(this).start();
	}

	public void run() {
		try {
			for (int i = 0; i < notes.size(); i++) {
				int[] note = (int[]) notes.elementAt(i);
				Manager.playTone(note[0], note[1], 100);
				Thread.sleep(note[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
