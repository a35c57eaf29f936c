/* Stand-in for the Siemens phone API: hands on to an MMAPI VolumeControl of the emulator. */
package com.siemens.mp.media.control;

import javax.microedition.media.Control;

public class VolumeControl implements Control {

	private javax.microedition.media.control.VolumeControl control;

	public VolumeControl(javax.microedition.media.control.VolumeControl control) {
		this.control = control;
	}

	public int setLevel(int level) {
		return control.setLevel(level);
	}
}
