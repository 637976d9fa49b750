/*
 * Runs a maze game on a full-screen 128x160 canvas. The constructor loads images, the per-level
 * record store, saved settings and MIDI players, then starts a thread. That thread's run loop
 * draws one frame per pass for the current gameState, flushes it, and sleeps 20 ms when the frame
 * took less than that. keyPressed and keyReleased run on the system event thread and only change
 * shared fields such as keyAction, name and letterIndex, which the loop reads on its next frame.
 * buildMaze sets a level's tiles and planet name, placeLevelObjects positions the dock, ship,
 * portals and blocks, and loadRecord fetches that level's holder and best time. Most screen
 * changes pass through STATE_LIFTING, which slides the /cs.png image down to y 240 before
 * switching to returnState.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the whole game as a single state machine on its own thread: logo, menus, help
 * pages, level selection, the lift transition, name entry and play. Key handlers only set flags
 * such as keyAction, and the run loop acts on them on its next frame.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	
	/**
	 * Replaced by buildMaze with the name of levels 1 to 10. It is shown on level selection and
	 * spliced into the name-entry prompt.
	 */
	private String planetName = "robin";
	
	/**
	 * One 10x10 sprite per maze cell, built together with maze in buildMaze. STATE_PLAYING
	 * animates them from scattered spots into their grid places before play starts.
	 */
	private Sprite cellSprites[][];
	
	/**
	 * Set by hideNotify and on entering the pause menu. While it is true, the title state does not
	 * restart the menu music. Any menu selection clears it.
	 */
	private boolean mediaPaused;
	/**
	 * True while the pause menu is shown inside STATE_TITLE. Submenus and the quit confirmation
	 * then return to pauseMenu instead of the main menu.
	 */
	private boolean paused;
	/**
	 * Owning midlet, used here for vibration and for shutting down on exit.
	 */
	private PirateInvasion128 midlet;
	
	/**
	 * Shared off-screen buffer of this canvas. Every draw call goes here and becomes visible only
	 * at flushGraphics.
	 */
	public static Graphics graphics;
	/**
	 * Current level, kept in 1..10 by every change. It is also the record id read and written in
	 * the per-level store.
	 */
	private int level = 1;
	/**
	 * Stored in bit 2 of the settings byte. When true, docking vibrates for 1000 ms.
	 */
	private boolean vibrationOn = true;
	/**
	 * One of 0, 33, 66 or 100, set from the sound menu. A value of 0 silences all players.
	 */
	public static int volume;
	
	/**
	 * timerStart is the millisecond start of the running level. Resuming from pause moves it
	 * forward by the time elapsed since pauseStart.
	 */
	private long 	timerStart,
					pauseStart;

	/**
	 * Both are in tenths of a second. A bestTime of 0 means the level has no record yet.
	 */
	private int 	recordTime,
					bestTime;
	
	/**
	 * Cleared to end the run loop, either on exit or when its sleep is interrupted.
	 */
	private boolean running = true;
	
	/**
	 * Picks backdrop tile frames and the scattered start spots of the cell sprites.
	 */
	private Random random;
	
	/**
	 * 13x13 grid of 10-pixel cells, created once and refilled for each level. Only the value 1 is
	 * ever placed; every other cell stays 0. It is handed to ship.update and also drawn as the
	 * level minimap.
	 */
	private TiledLayer maze;
	
	/**
	 * Two linked portal sprites: touching one moves the ship onto the other. Both are shown or
	 * hidden together.
	 */
	private GridSprite port[];
	 
	
	/**
	 * Sixteen Arrow sprites. updateGame handles them from index 0 only up to the first hidden one,
	 * so shown blocks must sit at the front.
	 */
	private Arrow block[];
	
	/**
	 * Landing target. Touching it ends the level in updateGame.
	 */
	private GridSprite dock;
	
	private Missile ship;
	
	/**
	 * Portals and blocks animate 4-5-6-7-6-5 and repeat, so they pulse without a jump. The dock
	 * cycles frames 0 to 3.
	 */
	private int portalFrames[] = {4,5,6,7,6,5};
	private int blockFrames[] = {4,5,6,7,6,5};
	private int dockFrames[] = {0,1,2,3};
	
	/**
	 * One of the STATE_ constants, read once per frame by run.
	 */
	private int gameState;
	/**
	 * Where STATE_LIFTING switches once its slide ends.
	 */
	private int returnState;
	
	/**
	 * Frame counter for the logo sequence. Afterwards updateBackdrop reuses it as a countdown from
	 * 40 to 1.
	 */
	private int cnt;
	/**
	 * Frames spent on the cell assembly animation. placeLevelObjects resets it.
	 */
	private int assemblyFrame;
	
	private Sprite smallFont;
	private Sprite font;
	private Sprite font1;
	private Sprite tile;
	private Sprite left;
	private Sprite right;
	
	/**
	 * Which menu current holds: 0 main, 1 pause, 2 help, 3 options, 4 sound, 5 vibration, 7 quit
	 * confirmation.
	 */
	private int msIndex;
	/**
	 * Selected row in current. updateMenu keeps it in 0..current.length-1 by wrapping.
	 */
	private int cursor;
	private String[] current;
	
	//Main Menu Items
	private String[] mainMenu = {
			"START",
			"OPTIONS",
			"HELP",
			"EXIT"
	};
	
	//HELP menu items
	private String[] help = {
			"STORY",
			"INSTRUCTIONS",
			"CONTROLS",
			"BACK"
	};
	
	//OPTIONS menu items
	private String[] opt = {
			"SOUNDS",
			"VIBRATIONS",
			"BACK"
	};
	
	/**
	 * Row index times 33 gives the volume set on select, so row 3 gives 100. BACK leaves the
	 * volume unchanged.
	 */
	private String[] sound = {
			"OFF",
			"LOW",
			"MEDIUM",
			"HIGH",
			"BACK"
	};
	/**
	 * Row 0 turns vibration on and row 1 turns it off, matching the cursor chosen from vibrationOn
	 * when this menu opens.
	 */
	private String[] vib = {
			"ON",
			"OFF",
			"BACK"
	};
	
	/**
	 * Row 0 cancels; any other row confirms.
	 */
	private String[] areusure = {
			"NO",
			"YES"
	};
	
	//PAUSE Menu items
	private String[] pauseMenu = {
			"RESUME",
			"SOUNDS",
			"VIBRATIONS",
			"MAIN MENU"
	};
	
	/**
	 * Loaded in run and drawn in rows on the logo screen.
	 */
	private Image back = null;
	
	private int backdropFrames[][];
	
	
	/**
	 * gameState values handled by run. Any other value lands in its default case, which prints the
	 * value.
	 */
	private final static int STATE_LOGO = 0;
	private final static int STATE_TITLE = 1;
	private final static int STATE_PLAYING = 2;
	private final static int STATE_CONFIRMATION = 3;
	private final static int STATE_HELP_STORY = 4;
	private final static int STATE_HELP_HOWTO = 5;
	private final static int STATE_HELP_CONTROLS = 6;
	private final static int STATE_LEVEL_SELECTION = 8;
	private final static int STATE_LIFTING = 9;
	private final static int STATE_READY = 10;
	
	/**
	 * ts and bs are letter spacings for drawCenteredText and drawCenteredBigText. Each call widens
	 * them by one, up to 6 and 10, so titles spread out from the centre. Level changes reset them
	 * to 0.
	 */
	private int ts;
	private int bs;
	/**
	 * Characters already revealed by drawWrappedText and drawWrappedSmallText. Each call reveals
	 * one more, giving a typing effect, and setting a counter to 0 restarts it.
	 */
	private int textPos;
	private int smallTextPos;
	
	/**
	 * Handle shared by every record-store method. Each method opens a store, does its work and
	 * closes it again.
	 */
	private RecordStore rs2;
	/**
	 * Level record layout: bytes 0 to 5 hold the name characters and bytes 7 to 9 hold the record
	 * time, least significant byte first.
	 */
	private byte[] temp = new byte[10];
	/**
	 * Number of slots in name. The letter cursor stops at nameLength-1.
	 */
	private static int nameLength = 6;
	/**
	 * True from a new best time until the player confirms the name. keyReleased edits the name
	 * only while it is set.
	 */
	private boolean enteringName;
	
	/**
	 * Holder's name for the current level, with a space marking an empty slot. loadRecord fills it
	 * and name entry rewrites it.
	 */
	private char[] name = {' ',' ',' ',' ',' ',' '};
	/**
	 * Pending input from keyPressed: 1 or -1 move, -5 selects, -6 and -7 are the soft keys, and 0
	 * means none. The run loop consumes it.
	 */
	private int keyAction;
	/**
	 * Slot of name being edited.
	 */
	private int letterIndex;
	/**
	 * Extra presses of lastKey on the same slot, which choose the letter of that key that is
	 * shown.
	 */
	private int tapCount;
	private int lastKey = -1;
	
	/**
	 * Time after which the run loop commits the current letter and moves on. Each multi-tap press
	 * sets it tapTimeout ms ahead.
	 */
	private long letterDeadline;
	private static long tapTimeout = 1000;
	
	/**
	 * Five MIDI players in slots 0 to 4, shared statically. Slot 0 is the looping menu music and
	 * slot 3 plays while the ship moves.
	 */
	public static Player players[];
	
	/**
	 * Help pages use '~' as a line break for the wrapped-text drawers. A leading '~' leaves the
	 * first line empty.
	 */
	private String story =
		"~    STORY~~YOU NEED TO~GAIN CONTROL~ON ALL THE~15 PORTS.~FOR THAT~YOU NEED TO~REACH EACH~PORT IN A~RECORD TIME.";
	private String howTo =
		"~HOW TO PLAY :~YOU NEED TO~LAND YOUR~SHIP~SAFELY ON THE~DOCK BY~CLEVERLY~MANEUVERING~YOUR PATH~THROUGH THE~MAZE. THE~MAZE CONTAINS~";
	private String teleports =
		"~TWO-WAY~PORTALS:~~THE SHIP~TELEPORTS TO~ANOTHER MARKED~LOCATION IN~THE MAZE ON~ENTERING THEM.";
	private String funnels =
		"~  FUNNELS:~~THEY ARE UNI~DIRECTIONAL~PATHS THROUGH~WHICH SHIPS~CAN PASS IN~DIRECTION OF~THE FUNNEL.";
	private String movingBlocks =
		"~  BLOCKS:~WHEN A ~SHIP COMES~CLOSE TO ONE~OF THESE,IT~COMES TO A~HALT AND THEN~CAN GO LEFT,~RIGHT OR BACK~IN THE DIRECT~-ION WHERE IT~CAME FROM.";
	private String storms =
		"~BEWARE OF~FALLING IN~THE SEASTORMS,~WHERE YOU~LOSE CONTROL~OF THE SHIP~AND THE SHIP~MOVES IN AN~INFINITE CURL.";
	private String controls =
		"~CONTROLS:~~MOVE LEFT : 4~MOVE RIGHT : 6~MOVE UP : 2~MOVE DOWN : 8~PAUSE : RSK~RESTART : LSK";
	/**
	 * Text shown above name entry after a new best time, built in updateGame.
	 */
	private String prompt;
	
	
public GameScreen( PirateInvasion128 midlet) {

		// Key events are not suppressed, so keyPressed and keyReleased keep receiving presses;
		// menus and name entry rely on them.
		super( false );
		this.midlet = midlet;
		
		setFullScreenMode( true );
		
		// All later drawing, from this thread and the game thread, uses this one buffer.
		graphics = this.getGraphics();
		graphics.setColor( 0x00000000 );
		graphics.fillRect( 0, 0, 128, 160 );
		
		Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
		Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
		Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		
		current = mainMenu;
		backdropFrames = new int[6][8];
		// backdropFrames holds frame indices 0..9 for the 6x8 scrolling backdrop. Math.abs of the remainder
		// keeps them non-negative.
		if ( random == null ) {
			
			random = new Random();
			graphics.setColor( random.nextInt() );

			for( int i=0; i<6; i++ ) for( int j=0; j<8; j++ ) backdropFrames[i][j] = Math.abs(random.nextInt() % 10);
		}
		
		
		// The ship and all sixteen blocks share the image from /a.png. The dock and both portals
		// share /b.png with 12x12 frames.
		Image temp;
		try {
			
			temp = Image.createImage( "/a.png" );
			ship = new Missile( temp );
			ship.setFrame( 3 );
			block = new Arrow[16];
			for( int i=0; i<16; i++ ) {
				block[i] = new Arrow( temp, 10 );
				block[i].setFrameSequence( blockFrames );
			}
			
			temp = Image.createImage( "/b.png" );
			dock = new GridSprite( temp, 12, 12, 10);
			dock.setFrameSequence( dockFrames );
			 
			port = new GridSprite[2];
			port[0] = new GridSprite( temp, 12, 12, 10);
			port[0].setFrameSequence( portalFrames );
			port[1] = new GridSprite( temp, 12, 12, 10);
			port[1].setFrameSequence( portalFrames );
			
			// The first call creates maze and cellSprites and fills the level 1 layout, which
			// level selection shows first.
			buildMaze();
			
			// Frame sizes set the glyph grids: 6x6 small font, 8x12 big font, 14x14 label font and
			// 48x48 backdrop tiles. The left cursor is the right one mirrored.
			tile = new Sprite( Image.createImage( "/c.png" ), 48, 48 );
			smallFont = new Sprite( Image.createImage( "/sfont.png" ), 6, 6 );
			font = new Sprite( Image.createImage( "/fon1.png" ), 8, 12 );
			font1 = new Sprite( Image.createImage( "/font1.png" ), 14, 14 );
			left = new Sprite( Image.createImage( "/sl.png" ), 15, 19 );
			left.setTransform( Sprite.TRANS_MIRROR );
			right = new Sprite( Image.createImage( "/sl.png" ), 15, 19 );
		
		} catch ( IOException e ) {
			System.out.println( "can't find art assests..." );
			e.printStackTrace();
			// If any image is missing, the constructor stops here. Records, settings and music are
			// then never set up and no game thread starts.
			return;
		}
		
		// Records must exist before loadRecord or the save in STATE_CONFIRMATION uses ids 1 to 10.
		// Settings must load before initMusic so the players get the stored volume.
		initRecords();
		
		loadSettings();
		
		initMusic();
		
		graphics.setColor( 0x00000000 );
		graphics.fillRect( 0, 0, 128, 160 );
		
		running = true;
		
		// Started last, so the loop never sees half-built fields.
		new Thread(this).start();
	}		

	
	/**
	 * Game loop. Each pass renders the frame for gameState, consumes keyAction and flushes the
	 * buffer. After the logo, it changes screens by setting gameState directly or by routing
	 * through STATE_LIFTING with returnState.
	 */
	public final void run() {
		
		// Image.createImage(Image) turns the loaded hud and cs images into immutable copies.
		Image img = null, hud = null, cs = null;
		try {
			img = Image.createImage( "/lg.png" );
			hud = Image.createImage(Image.createImage( "/hud1.png" ) );
			cs = Image.createImage( Image.createImage( "/cs.png" ) );
		} catch ( IOException e ) {
			System.out.println( "cant find logo" );
			e.printStackTrace();
		}
		// fade counter on the logo screen, later reused as the help page index
		int temp = 20;
		try {
			this.back = Image.createImage( "/b2.png" );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
			while ( running ) {
				long timerBegin = System.currentTimeMillis(); 
				switch ( gameState ) {
				
					case STATE_LOGO:
						
						
						cnt++;
						
						// Frames 1 to 39 draw the logo. For the first 20 frames the back image is
						// also drawn over it in 8 rows, temp times, with temp falling 20, 19 and
						// so on down to 1; later frames draw the logo alone.
						if ( cnt < 40 ) {
							
							graphics.drawImage( img, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
							
							for( int i=temp; i>0; i-- ) for( int j=0; j<8; j++ ) {
								graphics.drawImage( this.back, 64, j*20+20, Graphics.HCENTER | Graphics.TOP );
							}
							
							
							
							temp--;
							
						} else if ( cnt >= 40 && cnt <= 70 ){
							
							// Frames 40 to 70 draw only the rows of the back image.
							for( int j=0; j<8; j++ ) {
								graphics.drawImage( this.back, 64, j*20+20, Graphics.HCENTER | Graphics.TOP );
							}
							
							
						} else if ( cnt == 71) {
							
							try {
								// Frame 71 swaps in the first splash image, which is shown for
								// frames 72 to 120.
								img = Image.createImage( "/splash1.png" );
							} catch (IOException e) {
								e.printStackTrace();
								System.out.println( "cant create splash the new one " + e);
							}
						} else if ( cnt >= 72 && cnt <= 120 ) {
							
							graphics.drawImage( img, 0, 0, 0 );
							
						} else {
							// Frame 121 loads the title background, resets cnt and temp to 0 and
							// opens the main menu with no pending key.
							System.out.println( "progress to mainmenu:" + cnt );
							try {
								img = Image.createImage( "/splash.png" );
							} catch (IOException e) {
								e.printStackTrace();
								System.out.println( "cant create splash" + e);
							}
							cnt = 0;
							temp = 0;
							current = mainMenu;
							msIndex = 0;
							gameState = STATE_TITLE;
							keyAction = 0;
						}
					break;
					
					case STATE_TITLE:
						
						// Menu music restarts only if sound is on, nothing has paused it and it is
						// not already playing.
						if ( volume > 0 && !mediaPaused && players[0].getState() != Player.STARTED) {
							
							 try {
								players[0].start();
							} catch (MediaException e) {
								e.printStackTrace();
							}
						}

						graphics.drawImage( img, 0, 0, 0 );
						// Each frame redraws the background and the menu. msIndex 7 adds the quit
						// question and a pause adds its banner.
						if ( msIndex == 7 ) drawCenteredText( "ARE U SURE?", 50);
						else if ( paused ) drawCenteredText( "GAME PAUSED", 50);
						
						updateMenu();
						
					break;
						
					case STATE_PLAYING:
						
						
						updateBackdrop();
						
						for ( int i=12; i>=0; i-- ) for ( int j=12; j>=0; j-- ) if ( cellSprites[i][j].isVisible() ) {
							
							int x = cellSprites[i][j].getX(), y = cellSprites[i][j].getY(), dx = i*10, dy = j*10;
							
							// Each visible cell sprite moves toward its grid spot (i*10, j*10) by
							// a fifth of the gap plus one pixel. Going from x 100 to 20 gives
							// 100-(80/5+1)=83, then 83-(63/5+1)=70. A sprite already on its spot
							// steps one pixel away and then back.
							if ( x < dx ) x += ((dx-x)/5+1);
							else x -= ((x-dx)/5+1);
							
							if ( y < dy ) y += ((dy-y)/5+1);
							else y -= ((y-dy)/5+1);
							
							cellSprites[i][j].setPosition( x, y );
							cellSprites[i][j].paint(graphics);
						}
						
						graphics.drawImage( cs, 4, 130, 0 );
						graphics.drawImage( hud, 0, 130, 0 );
						
						assemblyFrame++;
						
						// After 16 frames every cell is snapped to its grid spot, the level is
						// reset and the timer is started.
						if ( assemblyFrame > 15 ) {
							
							for ( int i=12; i>=0; i-- ) for ( int j=12; j>=0; j-- ) {
								
								int dx = i*10, dy = j*10;
								
								cellSprites[i][j].setPosition( dx, dy );
								cellSprites[i][j].paint(graphics);
							}
							
							// Puts the ship and dock back in their start places and scatters the
							// cell sprites again. STATE_READY does not draw those sprites; play
							// draws maze instead.
							placeLevelObjects();
							
							try {
								// The menu music stops as play begins.
								players[0].stop();
							} catch (MediaException e) {
								e.printStackTrace();
							}
							
							timerStart = System.currentTimeMillis();
							gameState = STATE_READY;
						}
						
					break;
					
					case STATE_CONFIRMATION:
						
						updateBackdrop();
						
						// The ship's ref y serves as the slide position of the /cs.png image. Each
						// frame it closes a fifth of the gap to 5, plus one: 240 → 192 → 154.
						int y = ship.getRefPixelY();
						
						if ( y < 5 ) y += ((5-y)/5+1);
						else if ( y > 5 ) y -= ((y-5)/5+1);
						
						ship.setRefPixelPosition( 20, y );
						
						graphics.drawImage( cs, 4, y, 0 );
						graphics.drawImage( hud, 0, 130, 0 );
						
						
						// Text and name entry appear only once the slide has finished.
						if ( y == 5 ) {
							
							drawWrappedSmallText( prompt, 18, 24);
							
							// The name field shows once the prompt has been typed out to its last
							// character.
							if ( smallTextPos >= prompt.length()-1 ) {
								
								if ( letterIndex > 0 ) {
									drawSmallText( "CLEAR", 10, 152 );
									drawSmallText( "CONTINUE", 80, 154 );
								}
								
								// The underscore sits under the current slot, at 6 pixels per slot
								// like the letters.
								drawSmallText( new String( name ), 46, 90 );
								drawSmallText( "_", 46+6*letterIndex, 92 );
								
								// When the multi-tap letterDeadline passes, the cursor moves past a
								// filled slot, so the next press of the same key starts a new
								// letter. The cursor stops at the last of the nameLength slots.
								if ( letterIndex < nameLength-1 && name[letterIndex] != ' ' && letterDeadline < System.currentTimeMillis() ) {
									letterIndex++;
									tapCount = 0;
								}
								// enteringName is cleared by keyReleased on confirm once at least one
								// character has been entered. This saves the name and time, then
								// moves on to the next level.
								if ( !enteringName ) {
									
									// Parks the slide position at 240, so the lift finishes on its
									// first frame and level selection slides in from the bottom.
									ship.setRefPixelPosition( 20, 240 );
									
									// Each name character keeps only its low 8 bits. recordTime
									// goes into three bytes, low byte first: 453 gives 0xC5, 0x01
									// and 0x00 in bytes 7, 8 and 9.
									this.temp[0] = (byte) name[0];
									this.temp[1] = (byte) name[1];
									this.temp[2] = (byte) name[2];
									this.temp[3] = (byte) name[3];
									this.temp[4] = (byte) name[4];
									this.temp[5] = (byte) name[5];
									this.temp[7] = (byte) recordTime;
									this.temp[8] = (byte) (recordTime >>> 8);
									this.temp[9] = (byte) (recordTime >>> 16);
									
									System.out.println( "writing to persistence storage level: " + level + " score:"+ "timeleft:" );
									
									try {
										// setRecord works only on existing ids, and initRecords
										// creates ids 1 to 10 so every level has one. A failure is
										// only logged and the level still advances.
										rs2 = RecordStore.openRecordStore( "LostDB", true );
										rs2.setRecord( level, this.temp, 0, 10 );
										rs2.closeRecordStore();
									} catch ( Exception e ) {
										System.out.println( "cant write into rs : " + e );
									}
									
									// On level 10 the level stays at 10, so the last level is
									// offered again.
									level++;
									if ( level > 10 ) level = 10;
									
									cursor = 0;
									
									ship.setRefPixelPosition( 20, 240 );
									
									// The next level's maze and record are loaded now, so level
									// selection shows its name and holder on arrival.
									buildMaze();
									loadRecord();
									
									returnState = STATE_LEVEL_SELECTION;
									gameState = STATE_LIFTING;
									keyAction = 0;
								}
							}
						}
						
					break;
					
					case STATE_HELP_STORY:
						
						updateBackdrop();
						
						y = ship.getRefPixelY();
						
						if ( y < 5 ) y += ((5-y)/5+1);
						else if ( y > 5 ) y -= ((y-5)/5+1);
						
						ship.setRefPixelPosition( 20, y );
						
						graphics.drawImage( cs, 4, y, 0 );
						graphics.drawImage( hud, 0, 130, 0 );
						
						drawLabel( "BACK", 45, 148 );
						left.setPosition( 25, 148 );
						left.nextFrame();
						left.paint( graphics );
						right.setPosition( 84, 148 );
						right.nextFrame();
						right.paint( graphics );
						
						if ( y == 5 ) {
							
							// The story has one page, so temp stays 0 and only page 0 is drawn.
							switch ( temp ) {
								case 0: drawWrappedSmallText( this.story, 18, 12); break;
							}
							if ( keyAction == 1 && temp < 0 ) {
								
								temp += keyAction;
								textPos = 0;
								smallTextPos = 0;
								
							} else if ( keyAction == -1 && temp > 0 ) {
								
								temp += keyAction;
								textPos = 0;
								smallTextPos = 0;
							}
						}
						
						// Select leaves help. msIndex 2 brings back the help list, which current
						// still holds, via the lift to the title.
						if ( keyAction == -5 ) {
							keyAction = 0;
							msIndex = 2;
							cursor = 0;
							returnState = STATE_TITLE;
							gameState = STATE_LIFTING;
							temp = 0;
							textPos = 0;
						}
						
					break;
					
					case STATE_HELP_HOWTO:
						
						updateBackdrop();
						
						y = ship.getRefPixelY();
						
						if ( y < 5 ) y += ((5-y)/5+1);
						else if ( y > 5 ) y -= ((y-5)/5+1);
						
						ship.setRefPixelPosition( 20, y );
						
						graphics.drawImage( cs, 4, y, 0 );
						graphics.drawImage( hud, 0, 130, 0 );
						
						drawLabel( "BACK", 45, 148 );
						left.setPosition( 25, 148 );
						left.nextFrame();
						left.paint( graphics );
						right.setPosition( 84, 148 );
						right.nextFrame();
						right.paint( graphics );
						
						if ( y == 5 ) {
							
							graphics.setColor( 153, 193, 204 );
							
							// The arrows show that a previous or next page exists.
							if ( temp != 0 ) graphics.fillTriangle( 9, 40, 12, 37, 12, 43 );
							if ( temp != 4 ) graphics.fillTriangle( 119, 40, 116, 37, 116, 43 );
							
							switch ( temp ) {
								case 0: drawWrappedSmallText( this.howTo, 18, 12); break;
								case 1: drawWrappedSmallText( this.teleports, 18, 12); break;
								case 2: drawWrappedSmallText( this.funnels, 18, 12); break;
								case 3: drawWrappedSmallText( this.movingBlocks, 18, 12); break;
								case 4: drawWrappedSmallText( this.storms, 18, 12); break;
							}

							// The how-to text has pages 0..4, and keyAction is cleared after one step
							// so a single press turns one page.
							if ( keyAction == 1 && temp < 4 ) {
								temp += keyAction;
								keyAction = 0;
								smallTextPos = 0;
								textPos = 0;
							} else if ( keyAction == -1 && temp > 0 ) {
								temp += keyAction;
								keyAction = 0;
								textPos = 0;
								smallTextPos = 0;
							}
						}
						
						if ( keyAction == -5 ) {
							keyAction = 0;
							msIndex = 2;
							cursor = 0;
							gameState = STATE_LIFTING;
							returnState = STATE_TITLE;
							temp = 0;
							textPos = 0;
							smallTextPos = 0;
						}
						
					break;
					
					case STATE_HELP_CONTROLS:
						
						updateBackdrop();
						
						y = ship.getRefPixelY();
						
						if ( y < 5 ) y += ((5-y)/5+1);
						else if ( y > 5 ) y -= ((y-5)/5+1);
						
						ship.setRefPixelPosition( 20, y );
						
						graphics.drawImage( cs, 4, y, 0 );
						graphics.drawImage( hud, 0, 130, 0 );
						
						drawLabel( "BACK", 45, 148 );
						left.setPosition( 25, 148 );
						left.nextFrame();
						left.paint( graphics );
						right.setPosition( 84, 148 );
						right.nextFrame();
						right.paint( graphics );
						
						if ( y == 5 ) {
							
							graphics.setColor( 153, 193, 204 );
							
							switch ( temp ) {
								case 0: drawWrappedSmallText( this.controls, 18, 12); break;
							}
							// The controls also have a single page; the move tests keep temp at 0.
							if ( keyAction == 1 && temp < 0 ) {
								temp += keyAction;
								textPos = 0;
							} else if ( keyAction == -1 && temp > 0 ) {
								temp += keyAction;
								textPos = 0;
							}
						}
						
						if ( keyAction == -5 ) {
							keyAction = 0;
							msIndex = 2;
							cursor = 0;
							returnState = STATE_TITLE;
							gameState = STATE_LIFTING;
							temp = 0;
							textPos = 0;
						}
						
					break;
					
					case STATE_LEVEL_SELECTION:
						
						updateBackdrop();
						
						y = ship.getRefPixelY();
						
						if ( y < 5 ) y += ((5-y)/5+1);
						else if ( y > 5 ) y -= ((y-5)/5+1);
						
						ship.setRefPixelPosition( 20, y );
						
						graphics.drawImage( cs, 4, y, 0 );
						graphics.drawImage( hud, 0, 130, 0 );
						
						// Input is read and cleared only after the slide-in ends, so a key pressed
						// during the slide acts on arrival.
						if ( y == 5 ) {
							
							graphics.setColor( 153, 193, 204 );
							
							if ( level != 1 ) graphics.fillTriangle( 9, 142, 12, 139, 12, 145 );
							if ( level != 10 ) graphics.fillTriangle( 119, 142, 116, 139, 116, 145 );
							
							drawCenteredText( planetName, 15 );
							
							// bestTime is in tenths of a second, so 453 shows as "45:3 SECS".
							if ( bestTime > 0 ) {
								drawWrappedSmallText("REIGNED BY:~~~RECORD TIME: ~   ", 18, 60);
								drawWrappedText(new String( name ), 30, 70 );
								drawCenteredBigText("" + (bestTime/10) + ":" + (bestTime%10) + " SECS", 100 );
							} else {
								drawWrappedText( "UNCHARTED", 24, 100 );
							}
								
							// Minimap: each non-empty cell becomes a 3x3 dot at (i*10/3+24,
							// j*10/3+15), so column 12 lands at x 64.
							for( int i=12; i>=0; i-- ) for( int j=12; j>=0; j-- ) if ( maze.getCell(i,j) != 0 ) {
								int dx = i*10, dy = j*10;
								graphics.fillRect( dx/3+64-4*10, dy/3+65-5*10, 3, 3 );
							}
							
							drawSmallText( "BACK", 12, 154 );
							drawSmallText( "GO", 112, 154 );
							
							// -5 and -7 start the level. 1 and -1 step the level within 1 to 10,
							// reload its maze and record, and restart the text animations. -6 goes
							// back to the main menu.
							if ( keyAction != -5 && keyAction != -7 ) {
								if ( keyAction == 1 ) {
									
									level++;
									
									if ( level > 10 ) {
										level = 10;
									} else {
										buildMaze();
										loadRecord();
										textPos = 0;
										smallTextPos = 0;
										ts = 0;
										bs = 0;
									}
									
								} else if ( keyAction == -1 ) {
									
									level--;
									
									if ( level < 1 ) {
										level = 1;
									} else {
										buildMaze();
										loadRecord();
										textPos = 0;
										ts = 0;
										bs = 0;
										smallTextPos = 0;
									}
								} else if ( keyAction == -6 ) {
									
									cursor = 0;
									current = mainMenu;
									msIndex = 0;
									
									gameState = STATE_LIFTING;
									returnState = STATE_TITLE;
								}
							} else {
								
								// Scatters the cell sprites now, so the assembly animation in
								// STATE_PLAYING starts from random spots after the lift.
								placeLevelObjects();
								gameState = STATE_LIFTING;
								returnState = STATE_PLAYING;
								temp = 0;
							}
							keyAction = 0;
						}
						
					break;
					
					case STATE_LIFTING:
						
						updateBackdrop();
						
						y = ship.getRefPixelY();
						
						// Eases toward 240, below the 160-pixel screen: from 5 it goes to 53, then
						// 91, then 121. It switches to returnState when y reaches 240 exactly; the
						// +1 step guarantees that it gets there.
						if ( y < 240 ) y += ((240-y)/5+1);
						else if ( y > 240 ) y -= ((y-240)/5+1);
						
						ship.setRefPixelPosition( 20, y );
						
						graphics.drawImage( cs, 4, y, 0 );
						graphics.drawImage( hud, 0, 130, 0 );
						
						
						if ( y == 240 ) {
							
							gameState = returnState;
						}
						
					break;
					
					case STATE_READY:
						
						// The left soft key restarts the level: objects go back to their start
						// places and the timer restarts from zero.
						if ( keyAction == -6 ) { keyAction = 0; placeLevelObjects(); timerStart = System.currentTimeMillis(); }
						
						updateGame();
						
						graphics.drawImage( cs, 4, 130, 0 );
						graphics.drawImage( hud, 0, 130, 0 );
						
						drawSmallText( "RESTART", 10, 154 );
						drawSmallText( "PAUSE", 98, 154 );
						
						// Elapsed ms are shown as seconds and tenths, so 12345 shows "TIMER 12:3".
						long t = System.currentTimeMillis() - timerStart;
						
						drawSmallText( "TIMER "+(t / 1000)+":"+((t % 1000) / 100), 42, 140 );

						
					break;
						
					default:
						
						graphics.setColor( 0x00000000 );
						graphics.fillRect( 0, 0, 128, 160 );
						graphics.setColor( 0x00ffff00 );
						graphics.drawString( "INVALID CASE........"+gameState, 64, 80, 0 );
						
				}
				
				flushGraphics();
				
				long timerEnd = System.currentTimeMillis();
				// A fixed 20 ms sleep follows any frame that took less than 20 ms; slower frames
				// run straight on. An interruption ends the loop.
				int dif = (int)(timerEnd-timerBegin);
				
				if ( dif < 20 ) {
					try {
						Thread.sleep( 20 );
					} catch (InterruptedException e) {
						running = false;
					}
				}
				
			}
	}
	
	/**
	 * Scrolls the tile backdrop diagonally. cnt counts 40 down to 1 and tile (i,j) sits at
	 * (i*40-cnt, j*40-cnt), so the grid moves one pixel right and down per frame. When cnt runs
	 * out it returns to 40 and each frame index shifts one cell down and right, which cancels the
	 * 40-pixel jump and keeps the scroll smooth.
	 */
	private final void updateBackdrop() {
		
		cnt--;
		if ( cnt <= 0 ) {
			
			cnt = 40;
			
			// Runs from high indices down so each cell is read before it is overwritten. Row 0 and
			// column 0 then get fresh random frames 0 to 9.
			for( int i=5; i>0; i-- ) for( int j=7; j>0; j-- ) backdropFrames[i][j] = backdropFrames[i-1][j-1];

			for( int i=0; i<6; i++ ) backdropFrames[i][0] = Math.abs(random.nextInt() % 10);
			for( int j=0; j<8; j++ ) backdropFrames[0][j] = Math.abs(random.nextInt() % 10);
		}

		for( int i=0; i<6; i++ ) for( int j=0; j<8; j++ ) {
			
			tile.setPosition( (((i*10)<<2)-cnt), (((j*10)<<2)-cnt) );
			tile.setFrame( backdropFrames[i][j] );
			tile.paint( graphics );
		}
	}
	
	/**
	 * Runs one frame of play. It checks the dock, portals and blocks against the ship, draws
	 * blocks, maze, ship, dock and portals in that order, and moves the ship either from key
	 * states or by its own update.
	 */
	private final void updateGame() {
		
		updateBackdrop();
		
		int keyState;
		
		keyState = getKeyStates();
		
		if ( ship.collidesWith( dock, true ) ) {
			
			
			if ( vibrationOn ) midlet.vibra( 1000 );
			// Elapsed time in tenths: 12345 ms gives 123.
			recordTime = (int)(System.currentTimeMillis() - timerStart) / 100;
			System.out.println( "record time set:" + recordTime );
			
			// A first finish or a faster time goes to name entry; otherwise play returns straight
			// to level selection.
			if ( bestTime == 0 || bestTime > recordTime ) {
				
				enteringName = true;
				name[0] = ' ';
				name[1] = ' ';
				name[2] = ' ';
				name[3] = ' ';
				name[4] = ' ';
				name[5] = ' ';
				letterIndex = 0;
				gameState = STATE_CONFIRMATION;
				prompt = "~WELL DONE~~WELCOME~TO " + planetName + "!!~~ENTER UR NAME";
				textPos = 0;
				smallTextPos = 0;
				ts = 0;
				
				ship.setRefPixelPosition( 20, 240 );
				
				return;
			}
			else {
				ship.setRefPixelPosition( 20, 240 );
				gameState = STATE_LEVEL_SELECTION;
				return;
			}
		}
		
		// The else-if allows at most one portal jump per frame.
		if ( port != null ) {
			
			if ( level != 14 ) {
				if ( ship.collidesWith( port[0], true ) ) {
					
					ship.alignTo( port[1] );
				}
				else if ( ship.collidesWith( port[1], true ) ) {
					ship.alignTo( port[0] );
				}
			} else {
				if ( ship.collidesWith( port[0], true ) ) {
					
					ship.alignTo( port[1] );
				}
				else if ( ship.collidesWith( port[1], true ) ) {
					ship.alignTo( port[0] );
					ship.setPosition( ship.getX()+10, ship.getY()-10 );
				}
			}
		}
		
		int k = 0;
		
		while( k < block.length && block[k].isVisible() ) {
			
			if ( ship.collidesWith( block[k], true )) {
				ship.handleArrow( block[k] );
			}
			block[k].nextFrame();
			block[k].paint( graphics );
			
			k++;
		}
		
		
		
		maze.paint( graphics );
		
		// While landed, the ship waits for a direction (0 up, 1 down, 2 left, 3 right) from held
		// or latched keys. Once moving, it advances through ship.update with the maze, and the
		// movement sound starts if sound is allowed.
		if ( ship.landed ) {
			
			if( ( ( keyState = getKeyStates() ) & GameCanvas.UP_PRESSED ) != 0 ) 					
				ship.setDirection( 0 );
			else if ( ( keyState & GameCanvas.DOWN_PRESSED ) != 0 )
				ship.setDirection( 1 );
			else if ( ( keyState & GameCanvas.LEFT_PRESSED) != 0 )
				ship.setDirection( 2 );
			else if ( ( keyState & GameCanvas.RIGHT_PRESSED ) != 0 )
				ship.setDirection( 3 );
		} else {
			if ( volume > 0 && !paused && !mediaPaused && players[3].getState() != Player.STARTED ) {
				
				 try {
					players[3].start();
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}
			ship.update( maze );
		}
		ship.paint( graphics );
		
		dock.nextFrame();
		dock.paint( graphics );
		
		// Both portals are drawn only when the first one is visible.
		if( port[0].isVisible() ) {
			port[0].nextFrame();
			port[0].paint( graphics );
			port[1].nextFrame();
			port[1].paint( graphics );
		}
		
		// getKeyStates clears latched presses, so this read drops any press latched during this
		// frame.
		keyState = getKeyStates();   
	}
	
	/**
	 * Menu logic for every msIndex. On select it acts on the current row. It then moves the cursor
	 * on up or down and draws the list with two animated arrows that ease toward the selected row.
	 */
	private final void updateMenu() {
		
		if ( keyAction == -5 ) {
			
			mediaPaused = false;
			keyAction = 0;
			
			// Select actions per menu: the main menu starts a game, opens options or help, or asks
			// to quit. The pause menu resumes or opens submenus. Sound and vibration save the
			// choice and return to the menu they came from.
			switch ( msIndex ) {
			
				case 0:
					paused = false;
					switch( cursor ) {
						case 0:
							
							try {
								players[0].stop();
							} catch (MediaException e) {
								e.printStackTrace();
							}
							
							ship.setRefPixelPosition( 20, 240 );
							level = 1;
							buildMaze();
							loadRecord();
							// A new game always starts from level 1 on level selection. Ship y 240
							// makes that screen slide in from the bottom.
							gameState = STATE_LEVEL_SELECTION;
							
						break;
						
						case 1:
							
							current = opt;
							msIndex = 3;
							
						break;
						
						case 2:
							
							current = help;
							msIndex = 2;
							
						break;
						
						default:
						
							cursor = 0;
							current = areusure;
							msIndex = 7;
						
						break;

					}
				break;
				
				case 1:
					
					switch( cursor ) {
						
						case 0: 
							mediaPaused = false;
							paused = false;
							try {
								players[0].stop();
							} catch (MediaException e) {
								e.printStackTrace();
							}
							
							// Paused time is added to timerStart. A 3000 ms pause shifts it by
							// 3000 ms, so the timer resumes where it stopped.
							timerStart += (System.currentTimeMillis() - pauseStart);
							pauseStart = 0;
							gameState = STATE_READY;
						break;
						case 1: 
							
							// Preselects the current volume: 66/33 = 2, which is MEDIUM.
							cursor = volume/33;
							current = sound;
							msIndex = 4;
						break;
						case 2: 
							
							if ( vibrationOn ) cursor = 0;
							else cursor = 1;
							current = vib;
							msIndex = 5;
						break;
						
						case 3: 
							
							cursor = 0;
							current = areusure;
							msIndex = 7;
						break;
						
					}
					
				break;
				
				case 2:
					
					// Entering a help page parks the slide at 240, so the page slides up from
					// below and its text types out afresh.
					ship.setRefPixelPosition( 20, 240 );
					textPos = 0;
					ts = 0;
					smallTextPos = 0;
					switch( cursor ) {
				
						case 0:
							gameState = STATE_HELP_STORY;
						break;
						case 1:
							gameState = STATE_HELP_HOWTO;
						break;
						case 2:
							gameState = STATE_HELP_CONTROLS;
						break;
						case 3:
							
							current = mainMenu;
							msIndex = 0;
						break;
					}
				break;
				
				case 3:
					
					switch( cursor ) {
						
						case 0:
							cursor = volume/33;
							current = sound;
							msIndex = 4;
						break;
						case 1:
							if ( vibrationOn ) cursor = 0;
							else cursor = 1;
							current = vib;
							msIndex = 5;
						break;
						case 2:
							cursor = 0;
							
							if ( paused ) {
								
								current = pauseMenu;
								msIndex = 1;
							} else {
								current = mainMenu;
								msIndex = 0;
							}
						break;
					}
					
				break;
				
				case 4:
					
					switch( cursor ) {
					
						case 0:
							
							volume = 0;
							saveSettings();
							initMusic();
							
						break;
						
						case 1:
							
							volume = 33;
							saveSettings();
							initMusic();
						
						break;
						
						case 2:
							
							volume = 66;
							saveSettings();
							initMusic();
						
						break;
						
						case 3:
							
							volume = 100;
							saveSettings();
							initMusic();
						
						break;
					
					}
					
					// During a pause, sound choices return to the pause menu; otherwise they
					// return to options.
					if ( paused ) {
						
						current = pauseMenu;
						msIndex = 1;
					} else {
						current = opt;
						msIndex = 3;
					}
					
				break;
				
				case 5:
					
					switch ( cursor ) {
						
						case 0:
							vibrationOn = true;
							midlet.vibra( 1000 );
							saveSettings();
						break;
						
						case 1:
							vibrationOn = false;
							saveSettings();
						break;
					}
					
					if ( paused ) {
						
						current = pauseMenu;
						msIndex = 1;
					} else {
						current = opt;
						msIndex = 3;
					}
					
				break;
				
				case 7:
					
					graphics.drawString( "Quit, ARE U SURE?", 10, 20, 0 );
					
					switch ( cursor ) {
						
						case 0:
							
							if ( paused ) {
								cursor = 0;
								current = pauseMenu;
								msIndex = 1;
							}else {
								cursor = 0;
								current = mainMenu;
								msIndex = 0;
							}
						break;
						
						default:
							
							// Confirming from pause abandons the level and returns to the main
							// menu. From the main menu it stops the music and ends the midlet.
							if ( paused ) {
								paused = false;
								current = mainMenu;
								msIndex = 0;
							} else {
							
							try {
								players[0].stop();
								
							} catch ( MediaException me ) {
								me.printStackTrace();
							}
							
							running = false;
							
							midlet.destroyApp( true );
							midlet.notifyDestroyed();
							}
						break;
					}
				break;
			}
			
			// Here msIndex is already the menu just opened. Menus 4 and 5 keep the cursor just set
			// from volume or vibration; every other menu starts at the top row.
			if ( msIndex != 4 && msIndex != 5) cursor = 0;
		}
		 
		// keyAction of +1 or -1 moves the cursor with wrap-around. Entries starting with '*' are
		// skipped, so at least one entry must not start with '*' or this loop never ends.
		if ( keyAction != 0 ) {
		 
			do {
				// With keyAction at 1, a cursor on the last row becomes current.length and wraps to 0.
				cursor += keyAction;
				if ( cursor == -1 ) cursor = current.length-1;
				else if ( cursor == current.length ) cursor = 0;
			} while( current[cursor].charAt(0) == '*' );
		}
		keyAction = 0;
		
		graphics.setColor( 0x00ffffff );
	
		// Labels are centred on x 64 at 10 pixels per character, with rows 20 pixels apart
		// starting at y 60.
		for ( int i=0; i<current.length; i++ ) 
		
			drawLabel( current[i], 64-((current[i].length()*10)/2), 60+20*i );
		
		// Arrow targets: for "START" (5 letters), left_x is 64-25-7=32 and right_x is
		// 64+25-10+5=84, on row y 60+20*cursor.
		int x = left.getX(), y,
			left_x = 64-((current[cursor].length()*10)/2)-7, 
			mx = 0, my = 0,
			right_x = 64+((current[cursor].length()*10)/2)-10+5,
			t = 60+20*cursor;
		
		// Each arrow closes a third of the gap plus one pixel per frame. The right arrow reuses y
		// for its x and x for its y.
		if ( x < left_x ) mx = x + (((left_x-x)/3)+1);
		else if ( x > left_x ) mx = x - (((x-left_x)/3)+1);
		else mx = x;
		
		y = left.getY();
		
		if ( y < t ) my = y + (((t-y)/3)+1);
		else if ( y > t ) my = y - (((y-t)/3)+1);
		else my = y;
		
		left.setPosition( mx-4, my-2 );
		left.nextFrame();
		left.paint(graphics);
		
		y = right.getX();
		
		if ( y < right_x ) y += ((right_x-y)/3)+1;
		else if ( y > right_x ) y -= ((y-right_x)/3)+1;
		
		x = right.getY();
		
		if ( x < t ) x += ((t-x)/3)+1;
		else if ( x > t ) x -= ((x-t)/3)+1;
		
		right.setPosition( y+1, x-2 );
		right.nextFrame();
		right.paint( graphics );
	}
	
	/**
	 * Resets the ship and places the per-level objects: the dock and portals by grid cell, the
	 * ship and blocks by pixel. Then each maze cell's sprite either takes frame cellValue-1 and a
	 * random spot in 0..129, or is hidden for an empty cell.
	 */
	private void placeLevelObjects() {
		
		ship.speed = 4;
		// landed true makes updateGame wait for a direction key before the ship moves.
		ship.landed = true;
		assemblyFrame = 0;
		
		// All blocks are hidden first, so a level that shows none leaves updateGame with no blocks
		// to handle.
		for ( int i=0; i<16; i++ ) block[i].setVisible( false );
		
		switch ( level ) {
			case 1: 
				port[0].setVisible( false );
				port[1].setVisible( false );
				dock.setGridPosition( 11, 6 );
				ship.setPosition( 40, 60 );
			break;
			
			case 2: 
				
				port[0].setVisible( false );
				port[1].setVisible( false );
				dock.setGridPosition( 2, 1 );
				ship.setPosition( 30, 60 );
				
			break;
			
			case 3: 
				port[0].setVisible( false );
				port[1].setVisible( false );
				dock.setGridPosition( 2, 1 );
				ship.setPosition( 70, 0 );
				
			break;
			
			case 4: 
				port[0].setVisible( false );
				port[1].setVisible( false );
				dock.setGridPosition( 4, 4 );
				ship.setPosition( 50, 30 );
				
			break;
			
			case 5: 
				
				port[0].setVisible( false );
				port[1].setVisible( false );
				dock.setGridPosition( 3, 8 );
				ship.setPosition( 60, 70 );
			break;
			
			case 6: 
				
				port[0].setVisible( true );
				port[1].setVisible( true );
				dock.setGridPosition( 11, 11 );
				ship.setPosition( 10, 10 );
				port[0].setGridPosition( 11, 1 );
				port[1].setGridPosition( 3, 11 );
			break;
			
			case 7: 
				
				port[0].setVisible( false );
				port[1].setVisible( false );
				dock.setGridPosition( 6, 12 );
				ship.setPosition( 120, 60 );
				
			break;
			
			case 8: 
				
				port[0].setVisible( false );
				port[1].setVisible( false );
				dock.setGridPosition( 3, 6 );
				ship.setPosition( 90, 20 ); 
			break;
			
			case 9: 
				
				port[0].setVisible( true );
				port[1].setVisible( true );
				dock.setGridPosition( 3, 12 );
				ship.setPosition( 110, 10 );
				port[0].setGridPosition( 2, 3 );
				port[1].setGridPosition( 11, 12 );
			break;
			
			case 10: 
				
				port[0].setVisible( false );
				port[1].setVisible( false );

				block[0].setOrientation( 0 );
				block[1].setOrientation( 1 );
				block[2].setOrientation( 2 );
				block[3].setOrientation( 3 );
				
				dock.setGridPosition( 9, 5 );
				ship.setPosition( 20, 20 );
				block[3].setPosition( 90, 20 );
				block[1].setPosition( 110, 70 );
				block[0].setPosition( 60, 60 );
				block[2].setPosition( 70, 80 );
				
			break;
				
		}
		
		for ( int i=12; i>=0; i-- ) for ( int j=12; j>=0; j-- ) {
			
			// Cell value 1 maps to frame 0; value 0 gives -1 and hides the sprite.
			int tile = maze.getCell(i, j)-1;
			
			if ( tile < 0 ) cellSprites[i][j].setVisible( false );
			else {
				cellSprites[i][j].setVisible( true );
				cellSprites[i][j].setFrame( tile );
				cellSprites[i][j].setPosition( Math.abs(random.nextInt() % 130), Math.abs(random.nextInt() % 130) );
			}	
		}

	}
	
	/**
	 * Creates maze and cellSprites on the first call. It then clears every cell to 0 and sets the
	 * current level's cells to 1, along with its planetName. A level outside 1..10 gets an empty
	 * maze and keeps the previous name.
	 */
	private void buildMaze() {
		
		if ( maze == null ) {

			Image temp = null;
			try {
				temp = Image.createImage( "/a.png" );
				maze = new TiledLayer( 13, 13, temp, 10, 10 );
				
				cellSprites = new Sprite[13][13];
				
				for ( int i=12; i >=0 ; i-- ) for ( int j=12; j>=0; j-- ) {
					
					cellSprites[i][j] = new Sprite( temp, 10, 10 );
				}
				
			} catch (IOException e) {
				System.out.println( "Caught in create obstacles layer: "+e );
			}
		}
		
		maze.fillCells( 0, 0, 13, 13, 0 );
		
		switch( level ) {
			
			case 1:
				
				planetName = "BIANCA";
				
				// setCell takes the column first, then the row.
				maze.setCell( 2, 2, 1 );
				maze.setCell( 12, 3, 1 );
				maze.setCell( 1, 6, 1 );
				maze.setCell( 9, 6, 1 );
				maze.setCell( 5, 12, 1 );
				maze.setCell( 12, 8, 1 );
				
			break;
			
			case 2:
				
				planetName = "AMALTHA";
				
				maze.setCell( 5, 2, 1 );
				maze.setCell( 9, 2, 1 );
				maze.setCell( 7, 2, 1 );
				maze.setCell( 8, 2, 1 );
				maze.setCell( 4, 3, 1 );

				maze.setCell( 9, 4, 1 );
				maze.setCell( 9, 5, 1 );
				maze.setCell( 9, 4, 1 );
				maze.setCell( 9, 5, 1 );
				maze.setCell( 9, 6, 1 );
				maze.setCell( 9, 7, 1 );
				maze.setCell( 8, 7, 1 );
				
				maze.setCell( 2, 5, 1 );
				maze.setCell( 2, 6, 1 );
				maze.setCell( 2, 7, 1 );
				maze.setCell( 3, 5, 1 );
				maze.setCell( 2, 8, 1 );
				maze.setCell( 3, 10, 1 );
				
			break;
			
			case 3:
				
				planetName = "METIS";
				
				maze.setCell( 1, 1, 1 );
				maze.setCell( 8, 0, 1 );
				maze.setCell( 4, 2, 1 );
				maze.setCell( 5, 5, 1 );
				maze.setCell( 9, 4, 1 );
				maze.setCell( 0, 0, 1 );
				
			break;
			
			case 4:
				
				planetName = "ADRASTEA";
				
				maze.setCell( 3, 1, 1 );
				maze.setCell( 1, 3, 1 );
				maze.setCell( 7, 2, 1 );
				maze.setCell( 8, 5, 1 );
				maze.setCell( 6, 6, 1 );
				maze.setCell( 2, 7, 1 );
				
			break;
			
			case 5:
				
				planetName = "CRESSIDA";
				
				maze.setCell( 8, 4, 1 );
				maze.setCell( 5, 3, 1 );
				maze.setCell( 4, 5, 1 );
				
				maze.setCell( 9, 6, 1 );
				maze.setCell( 7, 7, 1 );
				maze.setCell( 3, 9, 1 );
				maze.setCell( 8, 10, 1 );
				maze.setCell( 5, 11, 1 );
				
			break;
			
			case 6:
				
				planetName = "DESDEMONA";
				
				maze.setCell( 0, 0, 1 );
				maze.setCell( 0, 1, 1 );
				maze.setCell( 0, 2, 1 );
				maze.setCell( 1, 2, 1 );
				maze.setCell( 1, 0, 1 );
				
			break;
			
			case 7:
				
				planetName = "IAPETUS";
				
				maze.setCell( 4, 1, 1 );
				maze.setCell( 3, 5, 1 );
				maze.setCell( 4, 6, 1 );
				maze.setCell( 6, 8, 1 );
				maze.setCell( 5, 12, 1 );
				maze.setCell( 9, 7, 1 );
				maze.setCell( 7, 4, 1 );
				maze.setCell( 10, 3, 1 );
				maze.setCell( 11, 6, 1 );
				maze.setCell( 10, 9, 1 );
				maze.setCell( 12, 9, 1 );
				maze.setCell( 10, 11, 1 );
				maze.setCell( 1, 12, 1 );
				maze.setCell( 3, 10, 1 );
				
			break;
			
			case 8:
				
				planetName = "SINOPE";
				
				maze.setCell( 2, 6, 1 );
				maze.setCell( 3, 7, 1 );
				maze.setCell( 3, 5, 1 );
				maze.setCell( 7, 7, 1 );
				maze.setCell( 8, 4, 1 );
				maze.setCell( 10, 2, 1 );
				maze.setCell( 12, 3, 1 );
				maze.setCell( 11, 6, 1 );
				maze.setCell( 10, 9, 1 );
				maze.setCell( 12, 10, 1 );
				
			break;
			
			case 9:
				
				planetName = "HELENE";
				
				maze.setCell( 5, 2, 1 );
				maze.setCell( 0, 4, 1 );
				maze.setCell( 2, 5, 1 );
				maze.setCell( 6, 6, 1 );
				maze.setCell( 5, 8, 1 );
				maze.setCell( 3, 10, 1 );
				maze.setCell( 4, 12, 1 );
				maze.setCell( 10, 0, 1 );
				maze.setCell( 12, 1, 1 );
				maze.setCell( 12, 4, 1 );
				maze.setCell( 11, 5, 1 );
				maze.setCell( 12, 7, 1 );
				maze.setCell( 12, 8, 1 );
				maze.setCell( 12, 11, 1 );
				maze.setCell( 1, 12, 1 );
				maze.setCell( 6, 10, 1 );
				maze.setCell( 8, 9, 1 );
				
				
			break;
			
			case 10:
				
				planetName = "JANUS";
				
				maze.setCell( 12, 2, 1 );
				maze.setCell( 11, 12, 1 );
				maze.setCell( 2, 8, 1 );
				maze.setCell( 6, 3, 1 );
				
			break;
				
		}
	}
	
	/**
	 * Draws txt in the 6x6 font, one glyph per 6 pixels starting at x-3. 'A' to 'Z', '[' and '\\'
	 * use frames 0 to 27 (ch-65). '0' to ';' use ch-22, so '0' is frame 26 and '9' is 35. '.',
	 * ',', '!', '-' and '_' have their own frames. Other characters, including spaces, draw
	 * nothing but still take their 6 pixels.
	 */
	private void drawSmallText( String txt, int x, int y ) {
		
		char ch;
		
		for ( int i=0; i<txt.length(); i++ ) {
			
			ch = txt.charAt(i);
			
			if ( ch >= 'A' && ch <= '\\' ) {
				
				smallFont.setFrame( ch-65 );
				smallFont.setPosition( (x+i*6)-3, y );
				smallFont.paint( graphics );
			}
			else if ( ch >= '0' && ch <= ';' ) {
				
				smallFont.setPosition( (x+i*6)-3, y );
				smallFont.setFrame( ch-22 );
				smallFont.paint( graphics );
			}
			else {
				
				switch ( ch ) {
				
					case '.':
						
						smallFont.setPosition( (x+i*6)-3, y );
						smallFont.setFrame( 38 );
						smallFont.paint( graphics );
						
					break;
					
					case ':':
						
						smallFont.setPosition( (x+i*6)-3, y );
						smallFont.setFrame( 36 );
						smallFont.paint( graphics );
						
					break;
					
					case ',':
						
						smallFont.setPosition( (x+i*6)-3, y );
						smallFont.setFrame( 40 );
						smallFont.paint( graphics );
						
					break;
					
					case '!':
						
						smallFont.setPosition( (x+i*6)-3, y );
						smallFont.setFrame( 41 );
						smallFont.paint( graphics );
						
					break;
					
					case '-':
						
						smallFont.setPosition( (x+i*6)-3, y );
						smallFont.setFrame( 37 );
						smallFont.paint( graphics );
						
					break;
					
					case '_':
						
						smallFont.setPosition( (x+i*6)-3, y );
						smallFont.setFrame( 39 );
						smallFont.paint( graphics );
						
					break;
				}
			}
		}
	}
	
	/**
	 * Uses the same glyph mapping with the 14x14 font at 10-pixel spacing. Of the punctuation,
	 * only '_' is drawn.
	 */
	private void drawLabel( String txt, int x, int y ) {
		
		char ch;
		
		for ( int i=0; i<txt.length(); i++ ) {
			
			ch = txt.charAt(i);
			
			if ( ch >= 'A' && ch <= '\\' ) {
				
				font1.setFrame( ch-65 );
				font1.setPosition( (x+i*10)-3, y );
				font1.paint( graphics );
			}
			else if ( ch >= '0' && ch <= ';' ) {
				
				font1.setPosition( (x+i*10)-3, y );
				font1.setFrame( ch-22 );
				font1.paint( graphics );
			}
			else {
				
				if ( ch == '_' ) {
					
					font1.setPosition( (x+i*10)-3, y );
					font1.setFrame( 39 );
					font1.paint( graphics );
				}
			}
		}
	}
	
	/**
	 * Splits txt at half its length. The first half is placed left of x 64 at (half-i)*ts, and the
	 * rest from 64 rightward at (i-half)*ts. With ts 6, "BIANCA" puts 'B' at 46 and 'N' at 64.
	 * Only letters and digits are drawn.
	 */
	private void drawCenteredText(String txt, int y) {
		
		char ch;
		
		int ab = txt.length()/2;
		
		for ( int i=0; i<ab; i++ ) {
			
			ch = txt.charAt(i);
			
			if ( ch >= 'A' && ch <= '\\' ) {
				
				smallFont.setFrame( ch-65 );
				smallFont.setPosition( (64-(ab-i)*ts), y );
				smallFont.paint( graphics );
			}
			else if ( ch >= '0' && ch <= '9' ) {
				
				smallFont.setPosition( (64-(ab-i)*ts), y );
				smallFont.setFrame( ch-22 );
				smallFont.paint( graphics );
			}
		}

		for ( int i=ab; i<txt.length(); i++ ) {
			
			ch = txt.charAt(i);
			
			if ( ch >= 'A' && ch <= '\\' ) {
				
				smallFont.setFrame( ch-65 );
				smallFont.setPosition( (64+(i-ab)*ts), y );
				smallFont.paint( graphics );
			}
			else if ( ch >= '0' && ch <= '9' ) {
				
				smallFont.setPosition( (64+(i-ab)*ts), y );
				smallFont.setFrame( ch-22 );
				smallFont.paint( graphics );
			}
		}
		
		if ( ts < 6 ) ts++;
	}
	/**
	 * Uses the same centred layout with the 8x12 font and spacing bs, which grows to 10, always at
	 * y 100. ':' uses the small font's frame 36.
	 */
	private void drawCenteredBigText(String txt, int y ) {
		
		char ch;
		
		int ab = txt.length()/2;
		
		for ( int i=0; i<ab; i++ ) {
			
			ch = txt.charAt(i);
			
			if ( ch >= 'A' && ch <= '\\' ) {
				
				font.setFrame( ch-65 );
				font.setPosition( (64-(ab-i)*bs), 100 );
				font.paint( graphics );
			}
			else if ( ch >= '0' && ch <= '9' ) {
				
				font.setPosition( (64-(ab-i)*bs), 100 );
				font.setFrame( ch-22 );
				font.paint( graphics );
			} else {
				if ( ch == ':' ) {
					smallFont.setPosition( (64-(ab-i)*bs), 100 );
					smallFont.setFrame( 36 );
					smallFont.paint( graphics );
				}
			}
		}

		for ( int i=ab; i<txt.length(); i++ ) {
			
			ch = txt.charAt(i);
			
			if ( ch >= 'A' && ch <= '\\' ) {
				
				font.setFrame( ch-65 );
				font.setPosition( (64+(i-ab)*bs), 100 );
				font.paint( graphics );
			}
			else if ( ch >= '0' && ch <= '9' ) {
				
				font.setPosition( (64+(i-ab)*bs), 100 );
				font.setFrame( ch-22 );
				font.paint( graphics );
			} else {
				if ( ch == ':' ) {
					smallFont.setPosition( (64+(i-ab)*bs), 100 );
					smallFont.setFrame( 36 );
					smallFont.paint( graphics );
				}
			}
		}
		
		if ( bs < 10 ) bs++;
	}
	
	private void drawWrappedText(String txt, int x, int y) {
		
		char ch = 0;
		int dy = 0, idx = 0;
		
		for ( int i=0; i<textPos; i++ ) {
			
			try {
				ch = txt.charAt(i);
			} catch(StringIndexOutOfBoundsException sie ) {
				// If textPos is beyond txt, for example after a shorter string is drawn with the
				// same counter, textPos drops to i-1. The loop then ends after redrawing the
				// previous character at that slot.
				textPos = i-1;
				System.out.println( "not good exception ..."+sie+" settin msindex:"+textPos);
			}
			
			if ( ch >= 'A' && ch <= '\\' ) {
				
				font.setFrame( ch-65 );
				font.setPosition( x+i*10-idx*10, y+dy*10 );
				font.paint( graphics );
			}
			else if ( ch >= '0' && ch <= '9' ) {
				
				font.setPosition( x+i*10-idx*10, y+dy*10 );
				font.setFrame( ch-22 );
				font.paint( graphics );
			}
			else if ( ch == '~' ) {
				
				idx = (i+1);
				++dy;
			} else {
				
				switch ( ch ) {
				
					case '.':
						
						smallFont.setPosition( x+i*10-idx*10, y+dy*10 );
						smallFont.setFrame( 38 );
						smallFont.paint( graphics );
						
					break;
					
					case ':':
						
						smallFont.setPosition( x+i*10-idx*10, y+dy*10 );
						smallFont.setFrame( 36 );
						smallFont.paint( graphics );
						
					break;
					
					case ',':
						
						smallFont.setPosition( x+i*10-idx*10, y+dy*10 );
						smallFont.setFrame( 40 );
						smallFont.paint( graphics );
						
					break;
					
					case '!':
						
						smallFont.setPosition( i*10-idx*10, y+dy*10 );
						smallFont.setFrame( 41 );
						smallFont.paint( graphics );
						
					break;
					
					case '-':
						
						smallFont.setPosition( x+i*10-idx*10, y+dy*10 );
						smallFont.setFrame( 37 );
						smallFont.paint( graphics );
						
					break;
					
					case '_':
						
						smallFont.setPosition( x+i*10-idx*10, y+dy*10 );
						smallFont.setFrame( 39 );
						smallFont.paint( graphics );
						
					break;
				}
			}
		}
		if ( textPos < txt.length() ) textPos++;
	}
	
	/**
	 * Uses the same reveal and '~' handling with the 6x6 font on an 8-pixel grid, with each line
	 * starting at x 18.
	 */
	private void drawWrappedSmallText(String txt, int x, int y) {
		
		char ch = 0;
		int dy = 0, idx = 0;
		
		for ( int i=0; i<smallTextPos; i++ ) {
			
			try {
				ch = txt.charAt(i);
			} catch(StringIndexOutOfBoundsException sie ) {
				smallTextPos = i-1;
				System.out.println( "not good exception ..."+sie+" settin msindex:"+smallTextPos);
			}
			
			if ( ch >= 'A' && ch <= '\\' ) {
				
				smallFont.setFrame( ch-65 );
				smallFont.setPosition( 18+((i)<<3)-(idx<<3), y+(dy<<3) );
				smallFont.paint( graphics );
			}
			else if ( ch >= '0' && ch <= '9' ) {
				
				smallFont.setPosition( 18+((i)<<3)-(idx<<3), y+(dy<<3) );
				smallFont.setFrame( ch-22 );
				smallFont.paint( graphics );
			}
			else if ( ch == '~' ) {
				
				idx = (i+1);
				++dy;
			} else {
				
				switch ( ch ) {
				
					case '.':
						
						smallFont.setPosition( 18+((i)<<3)-(idx<<3), y+(dy<<3) );
						smallFont.setFrame( 38 );
						smallFont.paint( graphics );
						
					break;
					
					case ':':
						
						smallFont.setPosition( 18+((i)<<3)-(idx<<3), y+(dy<<3) );
						smallFont.setFrame( 36 );
						smallFont.paint( graphics );
						
					break;
					
					case ',':
						
						smallFont.setPosition( 18+((i)<<3)-(idx<<3), y+(dy<<3) );
						smallFont.setFrame( 40 );
						smallFont.paint( graphics );
						
					break;
					
					case '!':
						
						smallFont.setPosition( 18+((i)<<3)-(idx<<3), y+(dy<<3) );
						smallFont.setFrame( 41 );
						smallFont.paint( graphics );
						
					break;
					
					case '-':
						
						smallFont.setPosition( 18+((i)<<3)-(idx<<3), y+(dy<<3) );
						smallFont.setFrame( 37 );
						smallFont.paint( graphics );
						
					break;
					
					case '_':
						
						smallFont.setPosition( 18+((i)<<3)-(idx<<3), y+(dy<<3) );
						smallFont.setFrame( 39 );
						smallFont.paint( graphics );
						
					break;
				}
			}
		}
		if ( smallTextPos < txt.length() ) smallTextPos++;
	}
	
	/**
	 * Packs the settings into one byte: bits 0 and 1 hold volume/33 and bit 2 holds vibration.
	 * Volume 66 with vibration on gives 2|4 = 6. Record 1 of the settings store is overwritten, or
	 * added when the store is empty.
	 */
	private void saveSettings() {
		
		byte[] current = new byte[1];
		
		current[0] = (byte)(volume / 33);
		
		if ( vibrationOn == true ) current[0] |= (1 << 2);
		
		try {
			rs2 = RecordStore.openRecordStore( "LostSTDB", true );
			
			if ( rs2.getNumRecords() > 0 ) rs2.setRecord( 1, current, 0, 1 );
			else rs2.addRecord( current, 0, 1 );
			
			rs2.closeRecordStore();
		} catch ( Exception e ) {
			System.out.println( "cant write settings into rs : " + e );
		}
		
		System.out.println( "written..."+Integer.toBinaryString(current[0]) );
	}
	
	/**
	 * Reads the current level's record. On any failure, including a missing record, it sets an
	 * empty name and bestTime 0.
	 */
	private void loadRecord() {
		
		System.out.println( "reading rms" );
		
		try {
			
			rs2 = RecordStore.openRecordStore( "LostDB", true );
			// The returned array replaces temp, which the name-entry save later fills and writes
			// back.
			temp = rs2.getRecord(level);
			rs2.closeRecordStore();
		} catch ( Exception e ) {
		
			try { rs2.closeRecordStore(); } catch ( Exception e2 ) {}
			System.out.println( "cant open recordStore for reading" + e );
			name[0] = ' ';
			name[1] = ' ';
			name[2] = ' ';
			name[3] = ' ';
			name[4] = ' ';
			name[5] = ' ';
			bestTime = 0;
			return;
		}
		
		// The masks strip the sign that the byte carries into the int: byte 7 holding 0xC5 reads
		// as -59, and & 0xff gives 197 again.
		bestTime =  (( temp[9] << 16) & 0xff0000) | (( temp[8] << 8) & 0x00ff00) | (temp[7] & 0x0000ff);
		// A fresh record holds zeros, which become name characters of value 0 that drawSmallText
		// skips.
		name[0] = (char)temp[0];
		name[1] = (char)temp[1];
		name[2] = (char)temp[2];
		name[3] = (char)temp[3];
		name[4] = (char)temp[4];
		name[5] = (char)temp[5];
		System.out.println( "got..." + bestTime + " for levelno:"+level );
	}
	
	/**
	 * In a new store, creates ten zeroed 10-byte records with ids 1 to 10, so every level has a
	 * record to set and read. An existing store is left as it is.
	 */
	private void initRecords() {
		
		System.out.println( "filling details" );
		
		try {
			
			rs2 = RecordStore.openRecordStore( "LostDB", true );
			if ( rs2.getNumRecords() > 0 ) {
				
				rs2.closeRecordStore();
				return;
				
			} else {
	
				byte[] temp = new byte[10];
				
				for( int i=0; i<10; i++ )
					rs2.addRecord( temp, 0, 10 );
				
				rs2.closeRecordStore();
			}
		} catch ( Exception e ) {
			System.out.println( "cant write into rs : " + e );
		}
	}
	
	/**
	 * Maps raw key codes per state. In play only the two soft keys count, since movement uses
	 * getKeyStates. In menus, '2' or -1 moves up, '8' or -2 moves down, and '5' or -5 selects. In
	 * level selection and help, '4' or -3 and '6' or -4 step left and right. Keys in any other
	 * state are ignored.
	 */
	public final void keyPressed( int keyCode ) {
		
		if ( gameState == STATE_READY ) {
			
			if ( keyCode == -7 && !paused ) {
				
				// The pause menu reuses the title state. paused makes the menus return to pauseMenu, and
				// pauseStart is later used to leave the paused time out of the timer.
				current = pauseMenu; cursor = 0; msIndex = 1; gameState = STATE_TITLE; pauseStart = System.currentTimeMillis(); paused = true; mediaPaused = true;
				
				return;
			} else if ( keyCode == -6 ) {
				
				keyAction = -6;
				return;
			}
		}
		else if ( gameState == STATE_TITLE ) {
			if ( keyCode == KEY_NUM2 || keyCode == -1 ) {

				keyAction = -1;
				return;
			}
			else if ( keyCode == KEY_NUM8 || keyCode == -2 ) {
				keyAction = 1;
				return;
			}
			else if ( keyCode == KEY_NUM5 || keyCode == -5 ) {
				keyAction = -5;
				return;
			}
		}
		else if ( gameState == STATE_LEVEL_SELECTION || gameState == STATE_HELP_STORY || gameState == STATE_HELP_HOWTO || gameState == STATE_HELP_CONTROLS ) {

			if ( keyCode == KEY_NUM4 || keyCode == -3 ) {
				keyAction = -1;
				return;
			}
			else if ( keyCode == KEY_NUM6 || keyCode == -4 ) {
				keyAction = 1;
				return;
			}
			else if ( keyCode == KEY_NUM5 || keyCode == -5 ) {
				keyAction = -5;
				return;
			}
			else if ( keyCode == -7 || keyCode == -6 ) {
				// The soft-key codes -6 and -7 are passed through as keyAction. Level selection reads
				// -6 as back and -7 (like -5) as go. The help screens act only on -5.
				keyAction = keyCode;

				return;
			}
		}
	}
	
	// multi-tap entry of the record holder's name
	public final void keyReleased( int keyCode ) {
		
		// Letters are entered on key release. A repeat press of lastKey on a filled slot cycles
		// that key's letters. A different key, or a press on an empty slot, steps past a filled
		// slot and starts a new letter there.
		if ( enteringName ) {
			
			// Only digit keys '2'..'9' reach this branch, because KEY_NUM1 fails the > KEY_NUM1
			// test. As a result, the KEY_NUM1 case below is never taken.
			if ( keyCode > KEY_NUM1 && keyCode <= KEY_NUM9 ) {
				if ( lastKey == keyCode && name[letterIndex] != ' ' )
				{
					tapCount++;
					letterDeadline = System.currentTimeMillis()+tapTimeout;
					lastKey = keyCode;
					
					switch ( lastKey ) {
						
						case KEY_NUM7:
							if ( tapCount < 4 ) {
								// Multi-tap letter for keys 2..7. The key code is the ASCII digit,
								// so 65+3*(digit-2) gives the first letter on that key: '2'→'A',
								// '5'→'J'. tapCount then steps through the later letters. The step after
								// the last letter gives the digit itself, and the step after that
								// wraps back to the first letter. Key 7 has four letters, so its
								// cut-off is tapCount 4 rather than 3.
								name[letterIndex] = (char)(keyCode+15+2*(keyCode-50)+tapCount);
							} else if ( tapCount == 4 ) name[letterIndex] = (char)keyCode;
							else {
								tapCount = 0;
								name[letterIndex] = (char)(keyCode+15+2*(keyCode-50));
							}
							break;
						case KEY_NUM8:
							if ( tapCount < 3 ) {
								// Key 8 gives 'T', 'U', 'V' (84 plus taps), then '8', then back to
								// 'T'.
								name[letterIndex] = (char)(84+tapCount);
							} else if ( tapCount == 3 ) name[letterIndex] = (char)keyCode;
							else {
								tapCount = 0;
								name[letterIndex] = 'T';
							}
							break;
						case KEY_NUM9:
							if ( tapCount < 4 ) {
								// Key 9 gives 'W' to 'Z' (87 plus taps), then '9', then back to
								// 'W'.
								name[letterIndex] = (char)(87+tapCount);
							} else if ( tapCount == 4 ) name[letterIndex] = (char)keyCode;
							else {
								tapCount = 0;
								name[letterIndex] = 'W';
							}
							break;
						default:
							if ( tapCount < 3 ) {
								name[letterIndex] = (char)(keyCode+15+2*(keyCode-50)+tapCount);
							} else if ( tapCount == 3 ) name[letterIndex] = (char)keyCode;
							else {
								tapCount = 0;
								name[letterIndex] = (char)(keyCode+15+2*(keyCode-50));
							}
							break;
					}
				}
				else {
					if ( letterIndex < nameLength ) {
						
						// A new key moves on only if the current slot holds a letter, and never
						// past the last slot, where it overwrites instead.
						if ( name[letterIndex] != ' ' && letterIndex < nameLength-1 ) letterIndex++;
						tapCount = 0;
						letterDeadline = System.currentTimeMillis()+tapTimeout;
						lastKey = keyCode;
						
						switch ( lastKey ) {
							
							case KEY_NUM1:
								name[letterIndex] = '-';
								break;
							case KEY_NUM8:
								name[letterIndex] = 'T';
								break;
							case KEY_NUM9:
								name[letterIndex] = 'W';
								break;
							default:
								name[letterIndex] = (char)(keyCode+15+2*(keyCode-50));
								break;
						}
						
					}
				}
			}
			else if ( keyCode == -8 || keyCode == -6 ) {
				
				// Clear (-8 or the left soft key) blanks the current slot or, if it is already
				// blank, steps back and blanks the previous one. It does nothing on the first
				// slot. Expiring the deadline lets the loop step forward again once a slot
				// refills.
				if ( letterIndex > 0 ) {
					if ( name[letterIndex] != ' ' ) {
						name[letterIndex] = ' ';
						letterDeadline = System.currentTimeMillis();
					} else {
						letterIndex--;
						name[letterIndex] = ' ';
						letterDeadline = System.currentTimeMillis();
					}
				}
			}
			else if ( keyCode == -4 ) {
					
				// The right key ends the letter at once. The loop commits it on its next frame,
				// and the next press starts fresh because lastKey no longer matches.
				letterDeadline = System.currentTimeMillis();
				tapCount = 0;
				lastKey = 0;
			} else if ( keyCode == -5 || keyCode == -7 ) {
				
				if ( letterIndex >= 1 )
					enteringName = false;
			}
		}
	}
	
	/**
	 * Called when the canvas leaves the screen. It stops the menu music and, during play, opens
	 * the pause menu and records pauseStart just as the pause key does.
	 */
	protected final void hideNotify() {
		
		System.out.println( "in hide notify with gameState:"+gameState );
		
		try {
			mediaPaused = true;
			players[0].stop();
		} catch (MediaException e1) {
			e1.printStackTrace();
		}
		
		if ( gameState == STATE_READY ) {
			
			cursor = 0;
			paused = true;
			current = pauseMenu; msIndex = 1; gameState = STATE_TITLE; pauseStart = System.currentTimeMillis();
		}
	}
	
	/**
	 * Reads record 1 of the settings store; if there is none, volume is 33 and vibration is on. A
	 * stored 6 gives volume (6&3)*33 = 66 with vibration on.
	 */
	private void loadSettings() {
		
		byte[] record;
		
		try {
			
			rs2 = RecordStore.openRecordStore( "LostSTDB", true );
			record = rs2.getRecord(1);
			rs2.closeRecordStore();
		} catch ( Exception e ) {
		
			try { rs2.closeRecordStore(); } catch ( Exception e2 ) {}
			System.out.println( "cant open recordStore for settings" + e );
			
			volume = 33;
			vibrationOn = true;
			return;
		}
		
		volume = (record[0] & 0x0003) * 33;
		
		if ( (record[0] & 0x0004) != 0 ) vibrationOn = true;
		else vibrationOn = false;
		
		System.out.println( "applying settings SV:" + volume + " vib:"+vibrationOn);
	}
	

	/**
	 * Creates the MIDI players once, realizes them and makes slot 0 loop forever; a resource that
	 * fails leaves its slot null. Each later call sets all five volumes from volume, or stops all
	 * five when volume is 0.
	 */
	private void initMusic() {

		System.out.println( "In initMedia ..." );
		
		if ( players == null ) {

			String loc[] = {"/bg.mid", "/lc.mid", "/tpt.mid", "/mv.mid", "/rst.mid"};
			
			players = new Player[6];
			
			for( int i=0; i<players.length; i++ )
				try{
					InputStream is = this.getClass().getResourceAsStream( loc[i] );
					
					if ( loc[i].endsWith( "mid" ) ) players[i] = Manager.createPlayer( is, "audio/midi" );
					else players[i] = Manager.createPlayer( is, "audio/X-wav" );
	
					players[i].realize();
				} catch (Exception e) {
					System.out.println( " " + e.getMessage() );
				}
			
			players[0].setLoopCount( -1 );
		}
		
		if ( volume > 0 ) {
			
			VolumeControl vol = (VolumeControl) players[0].getControl( "VolumeControl" );
	        // VolumeControl levels run from 0 to 100, the same scale as volume.
	        vol.setLevel( volume );
	        
	        vol = (VolumeControl) players[0].getControl( "VolumeControl" );
	        vol.setLevel( volume );
	        vol = (VolumeControl) players[1].getControl( "VolumeControl" );
	        vol.setLevel( volume );
	        vol = (VolumeControl) players[2].getControl( "VolumeControl" );
	        vol.setLevel( volume );
	        vol = (VolumeControl) players[3].getControl( "VolumeControl" );
	        vol.setLevel( volume );
	        vol = (VolumeControl) players[4].getControl( "VolumeControl" );
	        vol.setLevel( volume );
	        
		} else {
			
			try {
				
				players[0].stop();
				players[1].stop();
				players[2].stop();
				players[3].stop();
				players[4].stop();
				
			} catch ( MediaException me ) {
				me.printStackTrace();
			}
		}
	}
}
