/*
 * Builds the high-score screen, composes the melodies and shows the menu at start-up. When the
 * menu asks, it creates or reuses the game canvas and drives it with a GameTask on a Timer every
 * 50 ms. A static instance lets other screens exit the application or report errors. exitApp and
 * showError both cancel and clear that shared timer, so game ticks stop before the display
 * changes.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CavemanMidlet extends MIDlet {

	//Singleton
	public static CavemanMidlet instance = null;
	
	public GameCanvas gameCanvas = null;
	public GameTask gameTask;
	public HighScoreCanvas highScores;
	
	public Timer timer = null;
	
	public CavemanMidlet() {
		//Store instance so other classes can access e.g. to exit
		instance = this;		
	}
	
	public void startApp() {		
		try {
			highScores = new HighScoreCanvas(this);
			GameCanvas.composeMelodies();
			Display.getDisplay(this).setCurrent(new MenuCanvas(this, true));						
		} catch(Exception e) {
			showError(e.toString() + "\nError initialising.");
		}
	}

	public void destroyApp(boolean unconditional) {}
	public void pauseApp() {}
	
	public static void exitApp() {	
		
		//Clean up timer
		if(instance.timer != null) {
			instance.timer.cancel();			
			instance.timer = null;
		}
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
		
	}
	
	public void startGame() {
		try {
			//If first time the game has been run create the game canvas otherwise reuse
			if(gameCanvas == null)
				gameCanvas = new GameCanvas(this);				
			else 
				gameCanvas.startFromLevel(GameCanvas.startLevel);
			
			//Start up game		
			gameTask = new GameTask(gameCanvas);
			// A fresh Timer is made for each game run, because showError and exitApp cancel the
			// old one and a cancelled Timer cannot schedule new tasks.
			timer = new Timer();
			timer.schedule(gameTask, 50, 50);
					
			Display.getDisplay(this).setCurrent(gameCanvas);
		} catch(Exception e) {
			e.printStackTrace();
			showError(e.toString() + "\nError starting game");
		}
	}
	
	public static void showError(String description) {
		Alert a = new Alert("An exception has occured",description, null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		Display.getDisplay(instance).setCurrent(a);
		if(instance.timer != null){
			instance.timer.cancel();
			instance.timer = null;
		}
		//Destroy things so memory is freed
		instance.gameCanvas = null;
		instance.gameTask = null;
	}
}
