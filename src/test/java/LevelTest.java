/*
 * Checks level handling on one shared game driven only by Emulator.tick: the intro, walking and
 * digging, presents that lead on to level 2, the mini-map, pause and the menu, and the end of the
 * last level. Emulator.play restarts a level and runs its intro until state 1, so each test starts
 * with the caveman at 24, 24.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {

	private static GameCanvas game;

	@BeforeClass
	public static void newGame() throws Exception {
		game = Emulator.newGame();
	}

	@Test
	public void theIntroEndsInPlayWithRestartLevelInTheMenu() throws Exception {
		Emulator.show(game);
		game.startFromLevel(0);
		// startFromLevel counts from 0 while the intro names levels from 1, so index 0 is drawn as
		// Level 1.
		assertEquals(5, game.state);
		Emulator.Screen screen = new Emulator.Screen();
		game.paintIntro(screen);
		assertTrue(screen.shows("Level 1"));
		assertTrue(screen.shows("Easy Peasy"));

		// The intro passes through state 6, with the caveman at his start row, y 24. It then
		// reaches state 4, where the menu's first item has become Restart level and the ready
		// picture shows, and only after that comes play.
		Emulator.tickUntil(game, () -> game.state == 6);
		assertEquals(24, game.playerPos[1]);
		Emulator.tickUntil(game, () -> game.state == 4);
		assertEquals("Restart level", MenuCanvas.mainMenu.getString(0));
		screen = new Emulator.Screen();
		game.paintOverlay(screen);
		assertTrue(screen.shows(game.readyImage));
		Emulator.tickUntil(game, () -> game.state == 1);
	}

	@Test
	public void walkingDigsSnowAndAWallStopsTheCaveman() throws Exception {
		Emulator.play(game, 0);
		// Eight steps right from x 24 end at 84, cell 7, because tile 2 in cell 8 stops him; the
		// snow he crossed in cells 2 to 6 is now floor, and cell 7 is unchecked because he stands
		// there.
		Emulator.walk(game, Canvas.RIGHT, 8);
		assertEquals(7 * 12, game.playerPos[0]);
		for (int x = 2; x < 7; x++)
			assertEquals(6, game.map[x][2]);
		assertEquals(2, game.map[8][2]);
	}

	@Test
	public void presentsOpenTheExitWhichLeadsToTheNextLevel() throws Exception {
		// The reset makes the Choose level list hold exactly two entries once this level is done.
		GameCanvas.highestLevel = 0;
		Emulator.play(game, 0);
		Emulator.walk(game, Canvas.DOWN, 2);
		Emulator.walk(game, Canvas.RIGHT, 1);
		Emulator.Screen screen = new Emulator.Screen();
		game.paintOverlay(screen);
		// Down two and right one reach the present at (3,4): the overlay must show one of three
		// taken, a score of 20, and one rising flag.
		assertTrue(screen.shows("1/3"));
		assertTrue(screen.shows("20"));
		assertEquals(1, game.popups.size());

		Emulator.walk(game, Canvas.UP, 3);
		Emulator.walk(game, Canvas.RIGHT, 7);
		Emulator.walk(game, Canvas.DOWN, 2);
		Emulator.walk(game, Canvas.DOWN, 5);
		Emulator.walk(game, Canvas.LEFT, 5);
		assertEquals(3, game.map[10][7]);
		Thread.sleep(200);
		game.paintGame(new Emulator.Screen());

		Emulator.walk(game, Canvas.RIGHT, 5);
		Emulator.walk(game, Canvas.UP, 1);
		// Stepping up onto the last cell must start level 2's intro (state 5, Iceland), with a
		// score of 110 shown once play begins.
		assertEquals(5, game.state);
		screen = new Emulator.Screen();
		game.paintIntro(screen);
		assertTrue(screen.shows("Iceland"));
		Emulator.tickUntil(game, () -> game.state == 1);
		screen = new Emulator.Screen();
		game.paintOverlay(screen);
		assertTrue(screen.shows("110"));

		// SOFT1 opens the menu, Choose level shows a second List, and SOFT1 on that list and then
		// on the menu leads back to the game.
		Emulator.press("SOFT1");
		Emulator.select(MenuCanvas.mainMenu, "Choose level");
		Emulator.waitFor(() -> Emulator.current() instanceof List && Emulator.current() != MenuCanvas.mainMenu);
		List levels = (List) Emulator.current();
		assertEquals(2, levels.size());
		assertEquals("2-Iceland", levels.getString(1));
		Emulator.press("SOFT1");
		Emulator.showing(MenuCanvas.mainMenu);
		Emulator.press("SOFT1");
		Emulator.showing(game);
	}

	@Test
	public void theMiniMapShowsTheWholeLevelAndPans() throws Exception {
		// KEY_NUM5 and a tick open the mini-map (state 8), a 191 by 83 frame wider than the
		// 176-pixel screen; one tick of RIGHT pans it 6 pixels left, and KEY_NUM5 again returns to
		// play.
		Emulator.play(game, 6);
		game.keyPressed(Canvas.KEY_NUM5);
		Emulator.tick(game, 1);
		assertEquals(8, game.state);
		Emulator.Screen screen = new Emulator.Screen();
		game.paintMiniMap(screen);
		assertTrue(screen.shows("0,39 191x83"));

		int right = game.getKeyCode(Canvas.RIGHT);
		game.keyPressed(right);
		Emulator.tick(game, 1);
		game.keyReleased(right);
		screen = new Emulator.Screen();
		game.paintMiniMap(screen);
		assertTrue(screen.shows("-6,39 191x83"));

		game.keyPressed(Canvas.KEY_NUM5);
		Emulator.tick(game, 1);
		assertEquals(1, game.state);
	}

	@Test
	public void pauseAndTheMenuHoldTheGameUntilResumed() throws Exception {
		Emulator.play(game, 0);
		// KEY_STAR toggles pause: a step taken while paused leaves x at 24, and the step after the
		// menu trip moves a whole cell, 24 to 36, so that trip must come back in play.
		game.keyPressed(Canvas.KEY_STAR);
		assertEquals(2, game.state);
		Emulator.Screen screen = new Emulator.Screen();
		game.paintOverlay(screen);
		assertTrue(screen.shows("Paused"));
		Emulator.walk(game, Canvas.RIGHT, 1);
		assertEquals(24, game.playerPos[0]);
		game.keyPressed(Canvas.KEY_STAR);
		assertEquals(1, game.state);

		game.keyPressed(Canvas.KEY_STAR);
		Emulator.press("SOFT1");
		Emulator.showing(MenuCanvas.mainMenu);
		Emulator.press("SOFT1");
		Emulator.showing(game);
		assertEquals(1, game.state);
		Emulator.walk(game, Canvas.RIGHT, 1);
		assertEquals(36, game.playerPos[0]);
	}

	@Test
	public void theLastLevelEndsWithTheEndPictureAndTheNameForm() throws Exception {
		// Level index 14, with its present taken: after completeLevel, the ticks must set
		// endImage, which paint then draws, and a key leads to the high-score form.
		Emulator.play(game, 14);
		Emulator.walk(game, Canvas.DOWN, 2);
		Emulator.walk(game, Canvas.RIGHT, 1);
		game.completeLevel();
		Emulator.tickUntil(game, () -> game.endImage != null);
		Emulator.Screen screen = new Emulator.Screen();
		game.paint(screen);
		assertTrue(screen.shows(game.endImage));

		game.keyPressed(Canvas.KEY_NUM5);
		Emulator.tick(game, 1);
		Emulator.waitFor(() -> Emulator.current() instanceof Form);
		assertEquals("New high score!", Emulator.current().getTitle());
	}
}
