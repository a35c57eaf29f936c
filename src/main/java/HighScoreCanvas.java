/*
 * Keeps a three-entry score table in descending order, stored as one record of int score and UTF
 * name pairs. addScore inserts a qualifying score and opens a name-entry form. That form's OK
 * command stores the name, rewrites the whole record and shows the table. returnTo and keyPressed
 * switch between this canvas and the screen that called it. Images are held only while the canvas
 * is visible.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends Canvas implements CommandListener {
	
	//RMS
	public final String title = "Caveman HighScore";
	public final int maxEntries = 3;
	
	//GFX
	public Image backgroundImage;
	public Image tileImage;
	
	//Data
	public String[] names;
	public int[] scores;

	private Command okCommand = new Command("OK", Command.BACK, 1);
	
	//Inserting new highscore
	public CavemanMidlet midlet;
	public Displayable previous = null;
	public int editIndex;
	public TextField nameField;
	
	public HighScoreCanvas(CavemanMidlet m) {
		
		midlet = m;
		
		//Load from RMS
		names = new String[maxEntries];
		scores = new int[maxEntries];
		RecordStore r = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			r = RecordStore.openRecordStore(title, true);
			// Any record count other than one is treated as missing. The store is deleted and
			// recreated with three zero scores named NEW, so record id 1 exists for the later
			// setRecord in commandAction.
			if(r.getNumRecords() != 1) {
				//Create a new RMS with some default records
				r.closeRecordStore();
				RecordStore.deleteRecordStore(title);
				r = RecordStore.openRecordStore(title, true);							
				// Convert an empty highscore data object into bytes
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				byte[] bytes;
				String defaultName = "NEW";
				for(int i=0;i<maxEntries;i++) {
					scores[i] = 0;
					names[i] = defaultName;
					dos.writeInt(0);
					dos.writeUTF(defaultName);
				}
				bytes = bos.toByteArray();
				// Store the bytes in the RMS
				r.addRecord(bytes,0,bytes.length);
				r.closeRecordStore();			 
			} else {						
				//Read from RMS
				bais = new ByteArrayInputStream(r.getRecord(1));
				dis = new DataInputStream(bais);				
				for(int i=0;i<maxEntries;i++) {
					scores[i] = dis.readInt();
					names[i] = dis.readUTF();
				}
				r.closeRecordStore();
			}			
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		} 
	}
	
	public void showNotify() {
		//Load images
		try {
			backgroundImage = Image.createImage("/resources/highscores.png");
			tileImage = Image.createImage("/resources/highScoreTile.png");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Images are dropped when the canvas is hidden to free memory; paint relies on showNotify
	 * reloading them before the next draw.
	 */
	public void hideNotify() {
		backgroundImage = null;
		tileImage = null;
		System.gc();
	}
	
	public void commandAction(Command c, Displayable s) {	
		//Only other commands are to save new high score
		if(c==okCommand) {
			try {
				// editIndex and nameField are set by addScore, which must have opened the form
				// before OK can arrive here.
				if(nameField.getString().length() > 0) {
					names[editIndex] = nameField.getString();
				} else {
					names[editIndex] = " ";
				}
				RecordStore r = RecordStore.openRecordStore(title, true);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				byte[] bytes;
				
				//Write all entries
				for(byte i=0;i<maxEntries;i++) {
					dos.writeInt(scores[i]);
					dos.writeUTF(names[i]);
				}
				bytes = bos.toByteArray();
				r.setRecord(1, bytes,0,bytes.length);
				r.closeRecordStore();
			} catch (Exception e) {
				System.out.println(e.toString());
				e.printStackTrace();
			} 	
			
			Display.getDisplay(midlet).setCurrent(this);
		}
	}
	
	public void paint(Graphics g) {
		//Draw background tiles
		g.setColor(0);
		g.fillRect(0,0,getWidth(),getHeight());
		int columns,rows,tileX=0,tileY=0;
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int x = 5;
		int y = 5;
		// Entries start at y 33, which is 28 pixels below the 5-pixel top margin.
		y += 28;
		// Tiles cover the area below the background image in 12-pixel steps, rounded up. A
		// 101-pixel-wide screen gives 8 whole columns plus 1 for the 5-pixel remainder, so the
		// right edge is filled.
		columns = getWidth() / 12;
		rows = (getHeight()-backgroundImage.getHeight()) / 12;
    	if (getWidth()%12!=0) ++columns;
    	if ((getHeight()-backgroundImage.getHeight())%12!=0) ++rows;
		for(byte i=0;i<columns;i++) {
			tileY = backgroundImage.getHeight();
			for(byte j=0;j<rows;j++) {
				g.drawImage(tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
				tileY+=12;
			}
			tileX+=12;
		}
		g.setColor(0,0,0);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for(byte i=0;i<maxEntries;i++) {
			g.drawString((i+1) + ". " + names[i], x, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(scores[i] + "", getWidth()-x, y, Graphics.TOP | Graphics.RIGHT);
			y+=15;
		}
	}
	
	public void addScore(int score,Displayable d) {
		//Check if score qualifies
		previous = d;
		for(byte i=0;i<maxEntries;i++) {
			// The first slot with a lower score is the insertion point, and equal scores do not
			// displace. With scores 500, 300, 100 and a new 400, index 1 is chosen, 300 moves to
			// index 2 and 100 drops off.
			if(score > scores[i]) {
				//Shift down fill
				for(byte j=maxEntries-1;j>i;j--) {
					scores[j] = scores[j-1];
					names[j] = names[j-1];
				}
				editIndex = i;
				scores[i] = score;
				
				Form mForm = new Form("New high score!");
				// The prompt shows the 1-based rank and the score, and names are limited to 10
				// characters.
				nameField = new TextField("No." + (i+1) + " Score " + score, "", 10, TextField.ANY);
				mForm.append(nameField);
				mForm.addCommand(okCommand);
				mForm.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(mForm);
				break;
			}
		}
	}
	
	/**
	 * Uses the same strict test as addScore. Because the table is sorted, this is true exactly
	 * when the score beats the last entry.
	 */
	public boolean qualifies(int score) {
		for(byte i=0;i<maxEntries;i++) {
			if(score > scores[i]) {
				return true;
			}
		}
		return false;
	}
	
	public void returnTo(Displayable d) {
		previous = d;
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	/**
	 * Any key goes back to the screen last passed to addScore or returnTo.
	 */
	public void keyPressed(int code) {
		Display.getDisplay(midlet).setCurrent(previous);
	}
	
}
