/*
 * Checks the menus of the running MIDlet: the splash screens, and the settings saved in the
 * settings record store and read back. It also checks the high-score table of a new store, the
 * Choose level list built from the levels store, and Help and About. A MenuCanvas built with true
 * starts at the maker splash; the tests build one with false to read the stores again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	private static CavemanMidlet midlet;

	@BeforeClass
	public static void startGame() throws Exception {
		midlet = Emulator.start();
	}

	@Test
	public void aKeyAfterTheSplashOpensTheMainMenu() throws Exception {
		// A key during the maker splash must leave this canvas on screen. Only after menuReady, at
		// the splash picture, does a key open the main menu, whose seven items must match
		// menuItems in order.
		MenuCanvas canvas = new MenuCanvas(midlet, true);
		assertEquals(MenuCanvas.STATE_MAKER_SPLASH, canvas.state);
		Emulator.show(canvas);
		canvas.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(100);
		assertEquals(canvas, Emulator.current());

		Emulator.waitFor(() -> canvas.menuReady);
		assertEquals(MenuCanvas.STATE_SPLASH_IMG, canvas.state);
		canvas.keyPressed(Canvas.KEY_NUM5);
		Emulator.showing(MenuCanvas.mainMenu);
		assertEquals(7, MenuCanvas.mainMenu.size());
		for (int i = 0; i < 7; i++)
			assertEquals(MenuCanvas.menuItems[i], MenuCanvas.mainMenu.getString(i));
	}

	@Test
	public void settingsAreSavedAndReadBackOnTheNextStart() throws Exception {
		new MenuCanvas(midlet, false);
		Emulator.show(MenuCanvas.mainMenu);
		Emulator.select(MenuCanvas.mainMenu, "Settings");
		Emulator.showing(MenuCanvas.settingsForm);
		// Unchecking all three choices and leaving with SOFT1 saves them, with record 1 starting
		// with 0. A new MenuCanvas must then turn all three flags off, though they were just set
		// true, and leave the first choice unchecked.
		for (int i = 0; i < 3; i++)
			MenuCanvas.settingsChoices.setSelectedIndex(i, false);
		Emulator.press("SOFT1");
		Emulator.showing(MenuCanvas.mainMenu);

		RecordStore r = RecordStore.openRecordStore("settings", false);
		assertEquals(0, r.getRecord(1)[0]);
		r.closeRecordStore();

		GameCanvas.musicEnabled = GameCanvas.soundEnabled = GameCanvas.vibrationEnabled = true;
		new MenuCanvas(midlet, false);
		assertEquals(false, GameCanvas.musicEnabled || GameCanvas.soundEnabled || GameCanvas.vibrationEnabled);
		assertEquals(false, MenuCanvas.settingsChoices.isSelected(0));
	}

	@Test
	public void highScoresOfANewStoreAreThreeNewEntries() throws Exception {
		// A store with no scores yet must list three NEW entries with a score of 0; KEY_NUM1 goes
		// back to the main menu.
		Emulator.show(MenuCanvas.mainMenu);
		Emulator.select(MenuCanvas.mainMenu, "High scores");
		Emulator.showing(midlet.highScores);
		Emulator.Screen screen = new Emulator.Screen();
		midlet.highScores.paint(screen);
		for (int i = 1; i <= 3; i++)
			assertTrue(screen.shows(i + ". NEW"));
		assertTrue(screen.shows("0"));

		midlet.highScores.keyPressed(Canvas.KEY_NUM1);
		Emulator.showing(MenuCanvas.mainMenu);
	}

	@Test
	public void chooseLevelOffersTheLevelsReachedAndStartsTheChosenOne() throws Exception {
		// Storing 2 in record 1 of the levels store gives three choosable levels, numbered from 1
		// in the list, so the stored value counts from 0.
		RecordStore r = RecordStore.openRecordStore("levels", true);
		r.setRecord(1, new byte[] {2}, 0, 1);
		r.closeRecordStore();
		MenuCanvas canvas = new MenuCanvas(midlet, false);
		Emulator.show(MenuCanvas.mainMenu);
		Emulator.select(MenuCanvas.mainMenu, "Choose level");
		Emulator.waitFor(() -> Emulator.current() instanceof List && Emulator.current() != MenuCanvas.mainMenu);
		List levels = (List) Emulator.current();
		assertEquals(3, levels.size());
		assertEquals("1-Easy Peasy", levels.getString(0));
		assertEquals("3-Lost In The Woods", levels.getString(2));

		// Choosing a level passes through STATE_LOADING into the game; the timer is cancelled so
		// that the intro stays put while it is painted.
		Emulator.select(levels, "3-Lost In The Woods");
		Emulator.waitFor(() -> canvas.state == MenuCanvas.STATE_LOADING);
		Emulator.waitFor(() -> Emulator.current() instanceof GameCanvas);
		midlet.timer.cancel();
		Emulator.Screen screen = new Emulator.Screen();
		midlet.gameCanvas.paintIntro(screen);
		assertTrue(screen.shows("Level 3"));
		assertTrue(screen.shows("Lost In The Woods"));
	}

	@Test
	public void helpAndAboutGoBackToTheMenu() throws Exception {
		Emulator.show(MenuCanvas.mainMenu);
		Emulator.select(MenuCanvas.mainMenu, "Help");
		Emulator.showing(MenuCanvas.helpForm);
		Emulator.press("SOFT1");
		Emulator.showing(MenuCanvas.mainMenu);

		Emulator.select(MenuCanvas.mainMenu, "About");
		Emulator.showing(MenuCanvas.aboutForm);
		// The About text must hold the MIDlet-Version from the built manifest on a line of its
		// own.
		String version = new Manifest(new FileInputStream("target/classes/META-INF/MANIFEST.MF"))
				.getMainAttributes().getValue("MIDlet-Version");
		assertTrue(((StringItem) MenuCanvas.aboutForm.get(0)).getText().contains("\n" + version + "\n"));
		Emulator.press("SOFT1");
		Emulator.showing(MenuCanvas.mainMenu);
	}
}
