/* Stand-in for the Siemens phone API: the emulator's MIDP LayerManager does the work. */
package com.siemens.mp.color_game;

public class LayerManager extends javax.microedition.lcdui.game.LayerManager {
}
