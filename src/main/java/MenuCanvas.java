/*
 * Runs the front end: a canvas that steps through brand and maker splashes, the title image and a
 * loading wipe, plus the main menu, level list, settings, help and about screens. SplashTicker
 * advances the canvas state every 50 ms. The constructor loads music, cuts menu icons from one
 * sheet and reads the settings and highest-level records into GameCanvas static fields.
 * commandAction dispatches menu choices, and starting a game sets GameCanvas.startLevel and
 * switches to the loading state. The ticker then hands control to the midlet. saveSettings and
 * saveLevels write the two one-byte records back.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends Canvas implements CommandListener {
	
		
	//States
	static final byte STATE_BRAND_SPLASH = 0;
	static final byte STATE_MAKER_SPLASH = 1;
	static final byte STATE_SPLASH_IMG = 2;
	static final byte STATE_LOADING = 3;
	
	//State
	public byte state;
	
	//Images
	public Image makerLogo;
	public Image brandLogo = null;
	public Image splashImage;
	
	//Canvas
	public short screenHeight;
	public short screenWidth;
	
	//Menu
	public static Command backCommand = new Command("Back", Command.BACK, 1);
	public static Command okCommand = new Command("OK", Command.BACK, 1);
	
	public static List mainMenu;
	public static String menuItems[] = {"New game","Choose level","High scores","Settings","Help","About","Exit"};
	/**
	 * Becomes true once the title image is reached; until then key presses are ignored, so the
	 * splash screens cannot be skipped.
	 */
	public boolean menuReady = false;
	public static Image levelIcon = null;
	public static Image levelListIcon = null;
	public static Image highScoreIcon = null;
	public static Image newGameIcon = null;
	
	//Sub menus
	public static Form settingsForm;
	public static Form helpForm;
	public static Form aboutForm;
	public static ChoiceGroup settingsChoices;
	public List levelList = null;
	
	//References and timer management
	public CavemanMidlet midlet;
	public SplashTicker ticker;
	public Timer timer;
	
	//Loading
	public short wipeX = 0;
	public short wipeY = 0;
	public long elapsed = 0;
	public boolean active = true;
	
	public MenuCanvas(CavemanMidlet m,boolean startApp) throws Exception {
		
		midlet = m;
		// The size is read once here, and paint and SplashTicker use these cached values.
		screenHeight = (short)getHeight();
		screenWidth  = (short)getWidth();
				
		//Load the game music into memory
		GameCanvas.loadMusic();
							
		makerLogo = Image.createImage("/resources/ms_logo.png");
		splashImage = com.siemens.mp.ui.Image.createImageWithoutScaling("/resources/splash.png");
		
		// The brand logo is optional; if it fails to load, start-up goes straight to the maker
		// splash.
		try {
			brandLogo = Image.createImage("/resources/brand_logo.png");
		} catch(Exception e) {}	
		
		//Start up
		if(startApp) {
			if(brandLogo == null) 			
				state = STATE_MAKER_SPLASH;			
			else  			
				state = STATE_BRAND_SPLASH;			
		} else {
			 //Skip intro splash screens
			state = STATE_SPLASH_IMG;
		}
		
		// Menu
		Image iconSheet = Image.createImage("/resources/icons.png");
		Image[] menuIcons = new Image[7];
		// Each icon is a 12-by-12 cell on row 0 of the sheet, and the column picks the icon, so
		// menu order need not follow sheet order.
		menuIcons[0] = cropTile(iconSheet, 5,0,12,12,0,0);
		menuIcons[1] = cropTile(iconSheet, 6,0,12,12,0,0);
		menuIcons[2] = cropTile(iconSheet, 4,0,12,12,0,0);
		menuIcons[3] = cropTile(iconSheet, 0,0,12,12,0,0);
		menuIcons[4] = cropTile(iconSheet, 1,0,12,12,0,0);
		menuIcons[5] = cropTile(iconSheet, 3,0,12,12,0,0);
		menuIcons[6] = cropTile(iconSheet, 2,0,12,12,0,0);
		levelIcon = cropTile(iconSheet, 10,0,12,12,0,0);
		levelListIcon = menuIcons[1];
		highScoreIcon = menuIcons[2];
		newGameIcon = menuIcons[0];
		Image[] settingsIcons = new Image[3];
		settingsIcons[0] = cropTile(iconSheet, 7,0,12,12,0,0);
		settingsIcons[1] = cropTile(iconSheet, 8,0,12,12,0,0);
		settingsIcons[2] = cropTile(iconSheet, 9,0,12,12,0,0);
		
		//Initialise settings
		byte[] b = null;
		// Only the cropped copies are kept, so the sheet is released before the record stores are
		// opened.
		iconSheet = null;
		System.gc();		
		try {		
			RecordStore r = RecordStore.openRecordStore("settings", true);
			// On first run the stored byte is 7, with all three flag bits set, so music, sound and
			// vibration start enabled.
			if(r.getNumRecords()==0) {
				b = new byte[1];
				b[0] = 7;
				r.addRecord(b, 0, 1);			
			} else {
				b = r.getRecord(1);
			}
			r.closeRecordStore();
			// Bit 0 is music, bit 1 (value 2) is sound and bit 2 (value 4) is vibration;
			// saveSettings writes the same layout.
			GameCanvas.musicEnabled = (b[0] & 0x1) == 1;
			GameCanvas.soundEnabled = (b[0] & Byte.parseByte("00000010", 2)) == 2;
			GameCanvas.vibrationEnabled = (b[0] & Byte.parseByte("00000100", 2)) == 4;
			r = RecordStore.openRecordStore("levels", true);
			// The highest unlocked level starts at 0, so only the first level is offered until
			// saveLevels raises it.
			if(r.getNumRecords()==0) {
				b = new byte[1];
				b[0] = 0;
				r.addRecord(b, 0, 1);			
			} else {
				b = r.getRecord(1);
			}
			r.closeRecordStore();
			GameCanvas.highestLevel = b[0];
		} catch(Exception e) {}
		
		settingsForm = new Form("Settings");
		String[] p = {"Music", "Sound", "Vibrate"};
		// Choice indexes 0, 1 and 2 must stay in step with the flag order in saveSettings.
		settingsChoices = new ChoiceGroup("", Choice.MULTIPLE, p, settingsIcons);
		settingsChoices.setSelectedIndex(0, GameCanvas.musicEnabled);
		settingsChoices.setSelectedIndex(1, GameCanvas.soundEnabled);
		settingsChoices.setSelectedIndex(2, GameCanvas.vibrationEnabled);
		settingsForm.append(settingsChoices);
		settingsForm.addCommand(okCommand);
		settingsForm.setCommandListener(this);
		helpForm = new Form("Help");
		helpForm.append("Fred the Caveman has lost all his Christmas presents! Help him collect every present from each level. Watch out, though, as evil gingerbread men roam the forest, sleeping snowmen can be woken up and falling snowballs squash everything in their path! You can push snowballs to help you on your way.\nUse 2, 4, 6, 8 or the directional keys to move.\nUse 5 to bring up the mini-map which gives you an overview of the level.");
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		aboutForm = new Form("About");
		aboutForm.append("CaveMan X-mas Edition\n" + m.getAppProperty("MIDlet-Version") + "\nCaveMan X-mas Edition is a product of Brightfield Ltd. For more information, questions or feedback please email support@brightfield.example.\nCopyright Brightfield Ltd 2002. All Rights Reserved.");
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
		mainMenu = new List("Menu", Choice.IMPLICIT,menuItems,menuIcons);
	    mainMenu.setCommandListener(this);
		
		//Start timer
		timer = new Timer();
		ticker = new SplashTicker(this);
		timer.schedule(ticker, 50,50);
		
		//If we don't need the intros start music immediately
		if(state == STATE_SPLASH_IMG) {
			menuReady = true;
			GameCanvas.startMusic();
		}
		
	}

	/*
	 * CommandListener implementation
	 */
	public void  commandAction (Command c, Displayable d) {   
		if(c== backCommand) {
			Display.getDisplay(midlet).setCurrent(mainMenu);
		} else if(c == okCommand) {
			saveSettings();
			// OK is attached only to the settings form, so after saving, music is started or
			// stopped to match the new flag.
			if(!GameCanvas.musicEnabled) {
				GameCanvas.stopMusic();
			} else {
				GameCanvas.startMusic();
			}
			Display.getDisplay(midlet).setCurrent(mainMenu);
			
		} else if(c == List.SELECT_COMMAND) {
			//Which list has fired?
			if(d == levelList) {
				// A negative index means nothing is selected. The canvas is still shown, but
				// without a state change it stays on the title image.
				if(levelList.getSelectedIndex() >= 0) {
					GameCanvas.startLevel = (byte)levelList.getSelectedIndex();
					// The loading state makes the ticker run the wipe and then start the game at
					// startLevel.
					state = STATE_LOADING;
				}
				Display.getDisplay(midlet).setCurrent(this);
			} else {			
				// The entry is matched by its text against menuItems, the same array the list was
				// built from.
				String item = mainMenu.getString(mainMenu.getSelectedIndex());
				if(item.equals(menuItems[0])) {
					GameCanvas.startLevel = 0;
					Display.getDisplay(midlet).setCurrent(this);
					state = STATE_LOADING;
				} else if(item.equals(menuItems[1])) {
					// Offers levels 0 through highestLevel, shown 1-based: with highestLevel 2 the
					// list reads 1-, 2- and 3-, each followed by its level name.
					String[] levels = new String[GameCanvas.highestLevel+1];
					Image images[] = new Image[GameCanvas.highestLevel+1];
					for(int i=0;i<GameCanvas.highestLevel+1;i++) {
						images[i] = levelListIcon;
						levels[i] = (i + 1) + "-" + GameCanvas.levelNames[i];
					}
					levelList = new List("Choose Level", Choice.IMPLICIT, levels, images);
					levelList.addCommand(backCommand);
					levelList.setCommandListener(this);
					Display.getDisplay(midlet).setCurrent(levelList);
				} else if(item.equals(menuItems[2])) {
					midlet.highScores.returnTo(mainMenu);
				} else if(item.equals(menuItems[3])) {
					Display.getDisplay(midlet).setCurrent(settingsForm);
				} else if(item.equals(menuItems[4])) {
					Display.getDisplay(midlet).setCurrent(helpForm);
				} else if(item.equals(menuItems[5])) {
					Display.getDisplay(midlet).setCurrent(aboutForm);
				} else if(item.equals(menuItems[6])) {	
					timer.cancel();
					midlet.exitApp();
				}
			}
		}
	}
	
	
	/*
	 * Paint
	 */
	public void paint(Graphics g) {
		try {
			Font big; Font normal; int centreX;
			switch(state) {
			case STATE_BRAND_SPLASH:
				g.setColor(255,255,255);
				g.fillRect(0,0,screenWidth,screenHeight);
				g.drawImage(brandLogo, screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case STATE_MAKER_SPLASH:
				big = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
				normal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g.setFont(big);
				g.setColor(255,255,255);
				g.fillRect(0,0,screenWidth, screenHeight);
				g.setColor(0,0,0);
				centreX = screenWidth/2;
				int y = screenHeight/2;
				// Centres the logo, maker line and presents line vertically by starting half their
				// combined height above the middle.
				y -= (makerLogo.getHeight() + big.getHeight() + normal.getHeight()) / 2;
				
				//Draw Logo
				g.drawImage(makerLogo, centreX, y, Graphics.HCENTER | Graphics.TOP);
				y += makerLogo.getHeight();
				
				//Draw maker text
				g.drawString("brightfield", screenWidth/2, y, Graphics.HCENTER | Graphics.TOP);
				y += big.getHeight();
				
				//Draw Presents text
				g.setFont(normal);
				g.drawString("presents", centreX, y, Graphics.HCENTER | Graphics.TOP);
				break;
			case STATE_LOADING:
				g.setColor(255,255,255);
				g.fillRect(0,0,screenWidth,screenHeight);
				// The clip shrinks from every side as the insets grow, closing the title image
				// towards the centre. Once either inset passes half the screen, the loading text
				// is drawn instead.
				if((wipeX < screenWidth/2) && (wipeY < screenHeight/2)) {
					g.setClip(wipeX, wipeY, screenWidth-(wipeX*2),screenHeight-(wipeY*2));
					g.drawImage(splashImage,0,0,Graphics.TOP | Graphics.LEFT);				
				} else {
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
					g.setClip(0,0,screenWidth,screenHeight);
					g.setColor(0,0,0);
					g.drawString("Loading", screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.BOTTOM);
					g.drawString("Please Wait...", screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.TOP);
				}
				break;
			case STATE_SPLASH_IMG:
				g.setColor(0,0,0);
				g.fillRect(0,0,screenWidth,screenHeight);
				g.drawImage(splashImage, screenWidth/2, screenHeight/2,  Graphics.HCENTER | Graphics.VCENTER);
			}
		}catch(Exception e) {
			midlet.showError("paint error");
		}
	}
	
	/*
	 * Key presses
	 */
	 public void keyPressed(int code) {	
		if(menuReady)
			Display.getDisplay(midlet).setCurrent(mainMenu);
	 }
	 
	/*
	 * Idle
	 */
	 public void idle() {}
	 
	 /*
	  * Helper functions
	  */
	 public Image cropTile(Image in,int left,int top,int tileWidth, int tileHeight, int offsetX, int offsetY) {
		 // Draws the sheet offset so the wanted cell lands at 0,0 of a blank tile, then returns an
		 // immutable copy. For example, left 5 with 12-pixel tiles draws at x -60, exposing sheet
		 // columns 60 to 71.
		 Image out = Image.createImage(tileWidth,tileHeight);
		 Graphics g = out.getGraphics();
		 g.drawImage(in, -offsetX-(left*tileWidth), -offsetY-(top*tileHeight), Graphics.TOP | Graphics.LEFT);
		 out = Image.createImage(out);
		 return out;
	 }
	 
	public static void saveSettings() {
		// Writes only when a checkbox differs from the current flags, so pressing OK without a
		// change does no storage work.
		if(settingsChoices.isSelected(0) != GameCanvas.musicEnabled || 
			settingsChoices.isSelected(1) != GameCanvas.soundEnabled ||
			settingsChoices.isSelected(2) != GameCanvas.vibrationEnabled)
		{
			GameCanvas.musicEnabled = settingsChoices.isSelected(0);
			GameCanvas.soundEnabled = settingsChoices.isSelected(1);
			GameCanvas.vibrationEnabled = settingsChoices.isSelected(2);
			//Save to to RMS and set global vars
			try {		
				RecordStore r = RecordStore.openRecordStore("settings", true);
				byte[] b = new byte[1];
				b[0] = 0;
				// Rebuilds the byte with the bit layout the constructor reads.
				if(GameCanvas.musicEnabled) b[0] |= 1;
				if(GameCanvas.soundEnabled) b[0] |= Byte.parseByte("00000010",2);
				if(GameCanvas.vibrationEnabled) b[0] |= Byte.parseByte("00000100",2);	
				r.setRecord(1,b,0,1);
				r.closeRecordStore();
				b = null;
					
			} catch (Exception e) {
					e.printStackTrace();
			} 
		}
	}
	
	 public static void saveLevels() {
		 try {		
				RecordStore r = RecordStore.openRecordStore("levels", true);
				// Record 1 was created by the constructor; highestLevel is stored as a single
				// byte.
				r.setRecord(1,new byte[] {GameCanvas.highestLevel},0,1);
				r.closeRecordStore();
		} catch(Exception e) {
			e.printStackTrace();
		}
	 }
}
