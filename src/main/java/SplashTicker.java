/*
 * A TimerTask that MenuCanvas runs every 50 ms. It moves each splash state on after 1500 ms.
 * During loading it grows the wipe until it covers the screen width, then frees menu resources and
 * starts the game.
 */
import java.util.TimerTask;

/** Displays the brand then maker splash screens and then either moves onto a loading screen or the menu */
public class SplashTicker extends TimerTask {


	public MenuCanvas canvas;
	public int elapsed;

	public SplashTicker(MenuCanvas c) {
		canvas = c;		
		elapsed = 0;
	}
	
	public void run() {
		elapsed+=50;
		switch(canvas.state) {
		case MenuCanvas.STATE_BRAND_SPLASH:
			if(elapsed >= 1500) {
				canvas.brandLogo = null;
				canvas.state = MenuCanvas.STATE_MAKER_SPLASH;
				canvas.repaint();	
				// Resetting here gives the maker splash its own full 1500 ms.
				elapsed = 0;
			}
			break;
		case MenuCanvas.STATE_MAKER_SPLASH:
			if(elapsed >= 1500) {
				canvas.makerLogo = null;
				canvas.state = MenuCanvas.STATE_SPLASH_IMG;
				canvas.menuReady = true;
				canvas.repaint();	
				GameCanvas.startMusic();
			}
			break;
		case MenuCanvas.STATE_SPLASH_IMG:
			canvas.idle();		
			break;
		case MenuCanvas.STATE_LOADING:
			if(canvas.wipeX >= canvas.screenWidth) {
				//Clean up
				GameCanvas.closeMusic();
				// Cancels its own timer before the game starts, so menu ticks stop running
				// alongside the game timer.
				canvas.timer.cancel();
				canvas.splashImage = null;
				canvas.levelList = null;			
				canvas.ticker = null;
				canvas.timer = null;
				System.gc();
				
				canvas.midlet.startGame();
			} else {
				// The step is the screen size divided by 35 with integer division. On a 128-wide
				// screen that is 3 pixels, so wipeX reaches 128 after 43 ticks, about 2.15
				// seconds.
				canvas.wipeX += canvas.screenWidth/35;
				canvas.wipeY += canvas.screenHeight/35;
				canvas.repaint();
			}
			break;
		}
	}

}
