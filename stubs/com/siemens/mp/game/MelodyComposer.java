/*
 * Stand-in for the Siemens phone API: collects notes into a Melody. A note counts semitones up
 * from the C two octaves below middle C; a length counts 32nd notes at the set tempo.
 */
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {

	private int bpm = 120;
	private Vector notes = new Vector();

	public void setBPM(int bpm) {
		this.bpm = bpm;
	}

	public void resetMelody() {
		notes = new Vector();
	}

	public void appendNote(int note, int length) {
		notes.addElement(new int[] {36 + note, length * 7500 / bpm});
	}

	public Melody getMelody() {
		return new Melody(notes);
	}
}
