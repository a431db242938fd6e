/*
 * Runs a puzzle-board game's screens on a surface view. updateFrame must run first: it creates the
 * sprite and bird pools and the bitmap tables, fixes a 320-wide virtual resolution and starts the
 * splash in state 39. renderFrame then switches each frame on the integer gameState through the
 * splash, menus, tutorial, intro banners, level-up, time-up, no-moves, high-score and achievement
 * screens. renderPaused runs live play and draws it when gameState is 43. All drawing goes through
 * static helpers that target offscreenCanvas when useOffscreen is set, and that 320-wide image is
 * then scaled onto lockedCanvas; the shared rectangles, paint and boardBitmap tie the methods
 * together.
 */
package com.elnotix.piyo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.galsaria.audio.MusicTrack;
import com.galsaria.game.ArcadeCanvas;
import com.galsaria.text.TextWrapper;

import java.util.Calendar;

public class myCanvas extends ArcadeCanvas implements SurfaceHolder.Callback 
{
	final Handler uiHandler;
	
	/**
	 * Read only through get, so the hour and weekday come from the moment this instance was
	 * created; loadCommonAssets takes the hour and loadDayGirl the weekday.
	 */
	public Calendar calendar;
	
	TextWrapper textRenderer;
	/**
	 * Hour from 0 to 23, copied by loadCommonAssets; below 6 it also lets drawWorld pick from the
	 * two extra night-only bird sheets.
	 */
	int hourOfDay;
	/**
	 * Splash fade level, stepped by 32 per frame toward splashTarget in state 39; splashHold
	 * counts the frames it stays at full strength, and splashStage picks which of the two splash
	 * images shows.
	 */
	int splashAlpha;	

	public String profileId;
	/**
	 * Set by updateFrame when the physical width is not 320; drawSprite, drawSpriteScaled and the
	 * fade code then draw into offscreenCanvas instead of lockedCanvas. prepareTutorial and
	 * resetInput switch it on briefly to capture a frame into boardBitmap, then put back the
	 * previous value.
	 */
	static boolean useOffscreen;
	/**
	 * The 320-wide frame buffer in offscreen mode; the end of renderFrame and the in-game path
	 * stretch it over the whole physical screen.
	 */
	static Bitmap offscreenBitmap;
	static Canvas offscreenCanvas;
	
	/**
	 * Virtual screen size that all layout code uses: the width is fixed at 320 and the height
	 * follows the screen's aspect ratio.
	 */
	static int screenWidth2;
	static int screenHeight2;
	
	/**
	 * Half of the virtual height beyond 480, used to centre a 480-tall layout. A virtual height of
	 * 568 gives 44; screens shorter than 480 virtual rows give a negative value, so 426 gives -27.
	 */
	int topOffset;
	
	/**
	 * boardX and boardY place the cell grid on screen; boardY moves toward boardTargetY by
	 * boardSpeed to slide the board in or out, and boardLocked stops touch input and the timer.
	 */
	PuyoField board;
	int boardX;
	int boardY;
	int boardSpeed;
	int boardTargetY;
	boolean boardLocked;
		
	/**
	 * Fixed pool of effect sprites reused through their inactive flag. spriteCount is the
	 * high-water mark that loops scan up to, and it grows only when a sprite lands in the slot
	 * right at that mark.
	 */
	static Sprite[] sprites = new Sprite[256];
	static int spriteCount;
	
	/**
	 * Pool of menu birds with the same reuse scheme as sprites, scanned up to dropCount.
	 */
	static Drop[] drops = new Drop[256];
	static int dropCount;
	
	/**
	 * Scratch rectangles shared by every drawing helper; each draw sets both right before it uses
	 * them, so no value carries from one call to the next.
	 */
	static Rect srcRect = new Rect();
	static Rect dstRect = new Rect();
	/**
	 * fadeAlpha steps 32 per frame toward fadeTarget. 255 means the screen is fully shown, and the
	 * screen is covered with black at alpha 255 minus fadeAlpha, so 0 is fully black.
	 */
	int fadeAlpha;
	int fadeTarget;
	/**
	 * Counts drawing frames; the scrolling tiles and the parallax layers take their offsets from
	 * it.
	 */
	int frameCount;
	/**
	 * Meaning depends on the screen: the menu sub-screen (1 main, 2 options, 3 help, 4 play, 5
	 * blocks, 6 time, 52 pause), the first high-score row shown, or the selected achievement icon
	 * with -1 for none.
	 */
	int selectedIndex;
	/**
	 * Step to run once a fade-out reaches 0 or the pause panel has left the screen; -1 means
	 * nothing is pending.
	 */
	int pendingAction;
	/**
	 * Button under the finger, -1 for none; an action fires only on a frame where touchUp is set
	 * while this still names a button.
	 */
	int hoverButton;
	
	/**
	 * slideOffset moves 32 px per frame toward slideTarget, which is plus or minus screenWidth2
	 * while pages change and 0 otherwise.
	 */
	int slideOffset;
	int slideTarget;
	/**
	 * Picture drawn under the current help page, -1 for none; prevHelpIndex keeps the outgoing
	 * page's picture while both pages slide.
	 */
	int helpIndex;
	int prevHelpIndex;
	int page;
	/**
	 * Achievement shown in the popup, or -1 when the popup is free; unlocks that arrive while it
	 * is set are stored in the profile without a popup.
	 */
	int unlockedIndex;
	/**
	 * dragStartX is -1 while no drag runs. dragVelocity becomes 1 after a swipe more than 32 px to
	 * the left and -1 after one to the right, and picks the page change on release.
	 */
	float dragStartX;
	float dragVelocity;
	
	/**
	 * Tutorial arrow position; arrowOffset moves by arrowDir each frame and turns back past plus
	 * or minus 8.
	 */
	int arrowX;
	int arrowY;
	int arrowOffset;
	int arrowDir;
		
	/**
	 * Vertical position and goal of the achievement popup; achieveDelay counts the frames the
	 * popup holds before it slides back up.
	 */
	int panelY;
	int panelTarget;
	int achieveDelay;
	
	/**
	 * Level-up character slide; girlSpeed also serves as a hold counter once the character has
	 * arrived.
	 */
	int girlY;
	int girlTarget;
	int girlSpeed;
	
	/**
	 * Logo slide in the pause and options screens, and the upper intro banner in state 54;
	 * menuDelay counts that banner's hold frames.
	 */
	int menuY;
	int menuTarget;
	int menuSpeed;
	int menuDelay;
	
	/**
	 * Panel slide in the pause and options screens, and the lower intro banner in state 54;
	 * pauseDelay counts its hold frames.
	 */
	int pauseY;
	int pauseTarget;
	int pauseSpeed;
	int pauseDelay;
	
	/**
	 * Set when the high-score screen opens after a finished game: the mode arrows and mode
	 * dragging are hidden and a play-again button appears.
	 */
	boolean hideButtons;
	/**
	 * Row to highlight on the high-score screen; set to -1 when the screen is opened from the
	 * menu, and to the new rank by recordHighScore.
	 */
	int lastRank;
	static Handler sharedHandler = new Handler();
	Long startTime;

	/**
	 * Typeface loaded from the app assets and applied to the shared paint in updateFrame.
	 */
	static Typeface font;
	/**
	 * Reused for each sprite's rotation and then its scaling in updateSprites.
	 */
	static Matrix matrix = new Matrix();
	
	/**
	 * Source corner of the current clock frame, stepped 50 px at a time by renderPaused;
	 * startDelay holds the clock before its animation starts.
	 */
	int clockFrameX;
	int clockFrameY;
	int startDelay;
	
	/**
	 * Digit buffers filled by splitDigits: six places for scores, two for levels, counts and
	 * multipliers.
	 */
	int[] scoreDigits;
	int[] countDigits;
	TextWrapper textHelper;
	/**
	 * Target, hold frames and stage of the splash fade in state 39.
	 */
	int splashTarget;
	int splashHold;
	int splashStage;
		
	//entities
	SaveData profile;
    /**
     * SoundPool ids by effect number; slots 1 to 14 are loaded in the constructor and playSound
     * indexes the array directly.
     */
    public int[] soundIds;
    /**
     * Current music player; playMusicTrack replaces it and releaseMusic frees it and sets it to
     * null.
     */
    public static MusicTrack musicTrack;
	public static SoundPool soundPool;
	/**
	 * Loaded images kept in static fields. updateFrame allocates uiBitmaps and spriteSheets, and
	 * their slots take different art per screen, so each screen's load method must run before the
	 * state that draws from them.
	 */
	static Bitmap splashBitmap;
	static Bitmap girlBitmap;
	static Bitmap[] spriteSheets;
	static Bitmap[] uiBitmaps;
	/**
	 * Shared off-screen image: the high-score, achievement and help pages, the tutorial frame, the
	 * pause capture and the achievement popup are each rendered into it by the code that needs it;
	 * prevBoardBitmap holds the outgoing page during a slide.
	 */
	static Bitmap boardBitmap;
	static Bitmap prevBoardBitmap;
		
	/**
	 * Scratch drawing position shared by every method; each sets it just before drawing.
	 */
	static int drawX;
	static int drawY;
	/**
	 * Block art set: 3 loads the disco sheets, 2 the fruit sheets and any other value the default
	 * set. It is static, so a choice carries over to the next game.
	 */
	static int themeId;
	
	/**
	 * Loads the saved profile under the key "piyo", the first splash image and all sound effects.
	 * The drawing tables and pools are not created here, so updateFrame must run before any frame
	 * is drawn.
	 */
	public myCanvas(Context context, AttributeSet attrs) 
	{
		super(context,attrs);
		uiHandler = new Handler();
		calendar = Calendar.getInstance();
		textRenderer = new TextWrapper();
		achieveDelay = 0;
        this.soundIds = new int[15];
        this.profile = new SaveData();
		this.profile.load(this.getContext(), "piyo");
		this.scoreDigits = new int[6];
		this.countDigits = new int[2];
		this.textHelper = new TextWrapper();
        splashBitmap = BitmapFactory.decodeResource(resources, R.drawable.spl0);
		
		// The first splash starts invisible, fades in to 255 and holds for 33 frames.
		splashAlpha = 0;
		splashTarget = 255;
		splashHold = 33;
		splashStage = 1;

		// sounds
		soundPool = new SoundPool(14, AudioManager.STREAM_MUSIC, 0);
        // The pool allows 14 simultaneous streams on the music stream; each load returns the id
        // playSound later looks up, and slot 0 stays 0.
        this.soundIds[1] = soundPool.load(this.getContext(), R.raw.piyo_selected, 1);
        this.soundIds[2] = soundPool.load(this.getContext(), R.raw.piyo_swap_1, 1);
        this.soundIds[3] = soundPool.load(this.getContext(), R.raw.pop_long, 1);
        this.soundIds[4] = soundPool.load(this.getContext(), R.raw.happy_win, 1);
        this.soundIds[5] = soundPool.load(this.getContext(), R.raw.piyo_show_moves, 1);
        this.soundIds[6] = soundPool.load(this.getContext(), R.raw.disco_oh_yeah, 1);
        this.soundIds[7] = soundPool.load(this.getContext(), R.raw.disco_change, 1);
        this.soundIds[8] = soundPool.load(this.getContext(), R.raw.time_up, 1);
        this.soundIds[9] = soundPool.load(this.getContext(), R.raw.metal_block, 1);
        this.soundIds[10] = soundPool.load(this.getContext(), R.raw.meow2, 1);
        this.soundIds[11] = soundPool.load(this.getContext(), R.raw.no_moves, 1);
        this.soundIds[12] = soundPool.load(this.getContext(), R.raw.piyo_die, 1);
        this.soundIds[13] = soundPool.load(this.getContext(), R.raw.new_hint, 1);
		this.soundIds[14] = soundPool.load(this.getContext(), R.raw.fxsplash, 1);
	}

	/**
	 * Inserts the current score into the mode's ten-entry table, which is kept in descending
	 * order, then saves the profile whether or not the score ranked.
	 */
	private void recordHighScore()
	{
		int slot = 10;
		int score = this.board.score;
		
		// check local high scores
		int mode = this.board.gameMode - 1;
		int rank;
		// The table row is gameMode minus 1, so mode 1 uses row 0. rank ends at the first slot
		// whose score is not greater than this one, so a tie goes above the older entry: with 500,
		// 300, 100 a score of 300 stops at rank 1.
		for (rank = 0; rank < 10 && score < this.profile.scores[mode][rank]; rank++) { }
		if (rank < 10)
		{
			// Entries move down one slot starting from slot 9, so each is copied before it is
			// overwritten and the old tenth entry drops off. With rank 1, slots 9 down to 2 take
			// the value above them and slot 1 gets the new score.
			while(--slot > rank)
			{
				this.profile.scores[mode][slot] = this.profile.scores[mode][slot - 1];
			}
			//store score at this spot
			this.profile.scores[mode][rank] = score;
			// lastRank keeps its earlier value when the score ranks below all ten.
			lastRank = rank;
		}
		
		// save profile and highscores
		this.profile.save(this.getContext(), "piyo");
	}
	
	/**
	 * Draws every non-empty board cell with the grid's top-left at (x, y), clipped to the board's
	 * column strip between y 65 and 62 px above the virtual bottom, so cells sliding in or out are
	 * cut off at those edges.
	 */
	private void drawBoard(int x,int y)
	{
		int boardWidth = this.board.cellWidth * this.board.columns;
			
		//adjust clip
		if (useOffscreen)
		{
			// REPLACE discards any earlier clip, so the strip is exactly the board width.
			offscreenCanvas.clipRect(x, 65.0F, boardWidth + x, screenHeight2 - 62, Region.Op.REPLACE);
		}
		else
		{
			lockedCanvas.clipRect(x, 65.0F, boardWidth + x, screenHeight2 - 62, Region.Op.REPLACE);
		}
		
		// Cells are walked column by column; each step adds the cell pitch, and each cell's art
		// starts 2 px inside its slot.
		int cx = x+2;
		for (int i=0;i<this.board.columns;i++)
		{
			int cy = y+2;
			for (int j = 0; j < this.board.rows; j++)
			{		
				// Types 0 and below are empty. The sheet index is type plus 1 because slots 0 and
				// 1 hold the HUD and effect sheets, so type 1 uses sheet 2; cells are stored row
				// by row, at columns times row plus column.
				if(this.board.getTypeAt(i,j)>0)
				{
					//draw sprite
					GameState cell = this.board.cells[(this.board.columns*j)+i];
					// The cell under the cursor shows a fixed frame at source x 44, except type
					// 16 cells which always animate.
					if(this.board.cursorX==i && this.board.cursorY==j && cell.type!=16)
					{
						//hide blend
						drawSprite(spriteSheets[cell.type+1], cell.offsetX+cx, cell.offsetY+cy, 44, 0 , 44, 44);
					}
					else if (cell.type==16)
					{
						// Type 16 cells take their sheet from shownColor instead of type, so their
						// look follows a different field.
						drawSprite(spriteSheets[cell.shownColor+1], cell.offsetX+cx, cell.offsetY+cy, cell.frameX, cell.frameY , 44, 44);
					}
					else
					{
						drawSprite(spriteSheets[cell.type+1], cell.offsetX+cx, cell.offsetY+cy, cell.frameX, cell.frameY , 44, 44);
					}
				}
				cy=cy+this.board.cellHeight;
			}
			cx=cx+this.board.cellWidth;
		}
			
		//reset clip after we draw the board
		if (useOffscreen)
		{
			// A full-screen clip is restored; the offscreen case uses the virtual size and the
			// direct case the physical size.
			offscreenCanvas.clipRect(0.0F, 0.0F, screenWidth2, screenHeight2,Region.Op.REPLACE);
		}
		else
		{
			lockedCanvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight,Region.Op.REPLACE);
		}
	}
	
	/**
	 * Takes the first inactive pool slot up to spriteCount, resets its fields to defaults, then
	 * fills them by type. variant and phase carry type-specific values such as size, number or
	 * direction. The loop reads pool entries, so updateFrame must have filled the pool.
	 */
	public static void spawnSprite(int x,int y,int type,int variant, int phase)
	{
		int i=0;
		while (!sprites[i].inactive && i<spriteCount)
		{
			i++;
		}
		
		if (i<sprites.length)
		{
			Sprite sprite = sprites[i];
			/* Set up all fields we need */
			sprite.inactive=false;
			sprite.sheet=1;
			sprite.x=x;
			sprite.y=y;
			sprite.type=type;
			sprite.variant=variant;
			// -1 marks the source size as unset; after the switch it defaults to the drawn size,
			// so explosions are the only type that stretch their 44 px frames to another display
			// size.
			sprite.srcWidth=-1;
			sprite.srcHeight=-1;
			
			sprite.dy=0;
			sprite.dx=0;
			// timer restarts from period after each count-down; when it expires, srcX advances by
			// step and every type except explosions is marked finished, so a period of 999 keeps a
			// sprite alive until its own fade or movement rule ends it.
			sprite.period=2;
			sprite.step=0;
			sprite.alpha=255;
			sprite.angle=0;
			sprite.visible=true;
			sprite.scale=1.0f;
			sprite.flipped=false;
			sprite.group=0;
			
			switch(sprite.type)
			{
				// Explosion: variant is the on-screen size. Frames are 44 px cells advanced every
				// 2 frames, five on the first row and three on the second before it ends.
				case 1:	//explosion
					sprite.width=sprite.variant;
					sprite.height=sprite.variant;
					sprite.srcX=0;
					sprite.srcY=0;
					sprite.period=2;
					sprite.step=44;
					sprite.srcWidth=44;
					sprite.srcHeight=44;
					break;
				// Particle: it becomes type 9 below, so it moves with that type's fixed-point
				// physics while keeping sheet 1 art.
				case 2:	//particles
					sprite.width=21;
					sprite.height=21;
					sprite.srcX=(sprite.variant-1)*21;
					sprite.srcY=220;
					sprite.alpha=255;
					sprite.angle=phase;
					switch(sprite.angle)
					{
						case 0:
							// Velocities are in 1/16 px. Unary minus binds before the shift, so
							// nextInt(8) returning 5 gives -40, about 2.5 px per frame. Phase 0,
							// 90, 180 and 270 pick up-left, up-right, down-right and down-left,
							// and value is the spin per frame.
							sprite.dx=-random.nextInt(8)<<3;
							sprite.dy=-random.nextInt(8)<<3;
							sprite.value=-random.nextInt(8);
							break;
						case 90:
							sprite.dx=random.nextInt(8)<<3;
							sprite.dy=-random.nextInt(8)<<3;
							sprite.value=random.nextInt(8);
							break;
						case 180:
							sprite.dx=random.nextInt(8)<<3;
							sprite.dy=random.nextInt(8)<<3;
							sprite.value=random.nextInt(8);
							break;
						case 270:
							sprite.dx=-random.nextInt(8)<<3;
							sprite.dy=random.nextInt(8)<<3;
							sprite.value=-random.nextInt(8);
							break;
						default:
							break;
					}
					// Fixed-point position with 4 fraction bits, from which updateSprites derives
					// x and y each frame.
					sprite.fixedX=(sprite.x<<4);
					sprite.fixedY=(sprite.y<<4);
					sprite.period=999;
					sprite.type=9;
					break;
				// Score popup: variant is the points before the tenfold value shown, and phase the
				// multiplier, kept in srcY because the drawing code reads it from there.
				case 3:	//score splash	
					sprite.value=sprite.variant;
					sprite.srcY=phase;
					// Width estimate for centring: 14 px per digit, plus 14 for the multiplier
					// sign and 14 or 28 for its digits. For variant 12 and phase 3 the width is 56
					// and x moves 28 px left.
					if (sprite.value>9){sprite.width=28;}else{sprite.width=14;}
					if(phase>1)
					{
						sprite.width=sprite.width+14;
						if (phase>9){sprite.width=sprite.width+28;}else{sprite.width=sprite.width+14;}
					}				
					// Holds 16 frames at full strength, then updateSprites fades it by 8 per
					// frame.
					sprite.delay=16;
					sprite.value=sprite.value*10;
					sprite.group=1;
					
					sprite.x=sprite.x-(sprite.width>>1);
					sprite.height=16;
					sprite.period=99;
					sprite.alpha=255;
					break;
				// Banner: variant 0 shows phase as a number beside the art, variant 1 is spawned
				// at time-up and variant 2 when no moves remain. Each starts at half size and
				// grows before it rises and fades.
				case 4:	//banner splash
					sprite.group=2;
					switch(sprite.variant)
					{
						case 0:
							sprite.width=174;
							sprite.height=32;
							sprite.srcY=38;
							sprite.srcX=0;
							sprite.value=phase;
							break;
						case 1:
							sprite.width=218;
							sprite.height=38;
							sprite.srcY=218;
							sprite.srcX=0;
							break;
						case 2:
							sprite.width=201;
							sprite.height=32;
							sprite.srcY=256;
							sprite.srcX=0;
							break;
						default:
							break;
					}
					sprite.scale=0.5f;
					sprite.sheet=14;
					sprite.dy=0;
					sprite.alpha=255;
					sprite.delay=16;
					sprite.period=999;
					break;
				// Level popup: variant picks one of three 66x44 cells; it grows from half size,
				// then rises and fades by 4 per frame.
				case 5:	//level splash
					sprite.width=66;
					sprite.height=44;
					
					switch(sprite.variant)
					{
						case 0:
							sprite.srcX=0;
							sprite.srcY=88;
							break;
						case 1:
							sprite.srcX=66;
							sprite.srcY=88;
							break;
						case 2:
							sprite.srcX=0;
							sprite.srcY=132;
							break;
						default:
							break;
					}
					sprite.scale=0.5f;
					sprite.dy=0;
					sprite.alpha=255;
					sprite.period=999;
					sprite.group=2;
					break;
				// Thrown jewel: it starts moving up 6 px per frame, updateSprites pulls it down at
				// up to 8, and the period of 32 ends it. Its y is not shifted by the board
				// position.
				case 6:	//falling block explosion
					sprite.width=58;
					sprite.height=26;
					sprite.srcX=178;
					sprite.srcY=117;
					sprite.dy=-6;
					sprite.dx=2;
					sprite.period=32;
					sprite.group=3;
					break;
				// Converted to a drifting particle (type 2) at alpha 200 with a small random
				// velocity and angle; variants of 14 and up use 32 px cells at row variant times
				// 32, lower ones 18 px cells.
				case 7:
					sprite.width=32;
					sprite.height=32;
					sprite.srcX=232;
					if (sprite.variant>=14)
					{
						sprite.srcY=(sprite.variant<<5);
					}
					else
					{
						sprite.width=18;
						sprite.height=18;
						sprite.srcY=((sprite.variant-1)*18)+123;
						sprite.srcX=237;
					}
						
					sprite.alpha=200;
					sprite.dx=random.nextInt(8)-4;
					sprite.dy=random.nextInt(8)-4;
					sprite.angle=random.nextInt(350);	
					sprite.period=999;
					sprite.type=2;
					break;
				// Debris piece from sheet 18: variants 0 to 3 use the first row, 4 to 7 the
				// second, and above 7 one cell drawn in group 3 over the HUD and not shifted down
				// by the board. The phase sets the direction as for particles and moves the start
				// left or up by one piece size.
				case 9:
					sprite.width=26;
					sprite.height=26;
					sprite.sheet=18;
					if (sprite.variant>7)
					{
						sprite.srcY=52;
						sprite.srcX=0;
						sprite.group=3;
					}
					else if (sprite.variant>3)
					{
						sprite.srcY=26;
						sprite.srcX=(sprite.variant-4)*26;
					}
					else
					{
						sprite.srcX=sprite.variant*26;
						sprite.srcY=0;
					}
					sprite.alpha=255;
					sprite.angle=phase;		
					switch(sprite.angle)
					{
						case 0:
							sprite.dx=-random.nextInt(8)<<3;
							sprite.dy=-random.nextInt(8)<<3;
							sprite.value=-random.nextInt(8);
							break;
						case 90:
							sprite.x-=sprite.width;
							sprite.dx=random.nextInt(8)<<3;
							sprite.dy=-random.nextInt(8)<<3;
							sprite.value=random.nextInt(8);
							break;
						case 180:
							sprite.y-=sprite.height;
							sprite.dx=random.nextInt(8)<<3;
							sprite.dy=random.nextInt(8)<<3;
							sprite.value=random.nextInt(8);
							break;
						case 270:
							sprite.x-=sprite.width;
							sprite.y-=sprite.height;
							sprite.dx=-random.nextInt(8)<<3;
							sprite.dy=random.nextInt(8)<<3;
							sprite.value=-random.nextInt(8);
							break;
						default:
							break;
					}
					
					sprite.fixedX=(sprite.x<<4);
					sprite.fixedY=(sprite.y<<4);
					sprite.period=999;
					break;
				// Coin: variant is its size and phase the y at which it stops; it stays hidden for
				// 18 frames, then falls 22 px per frame until it passes that y.
				case 10: //coin
					sprite.delay=18;
					sprite.phase=0;
					sprite.width=sprite.variant;
					sprite.height=sprite.variant;
					sprite.x++;
					sprite.sheet=16;
					sprite.srcX=0;
					sprite.srcY=176;
					sprite.period=999;
					sprite.fixedY=phase; //target
					sprite.group=1;
					break;
				default:
					break;
			}
			
			if (sprite.srcWidth<0 | sprite.srcHeight<0)
			{
				sprite.srcWidth=sprite.width;
				sprite.srcHeight=sprite.height;
			}
			// Arms the first count-down and clears the end flag left from the slot's previous use.
			sprite.timer=sprite.period;
			sprite.finished=false;
		}
		// Only a sprite placed at the high-water mark grows spriteCount; reused lower slots leave
		// it unchanged.
		if (i==spriteCount && spriteCount<sprites.length)
		{
			spriteCount++;
		}
	}
	
	/**
	 * Maps a size given in 640-wide units onto the 320-wide virtual screen.
	 */
	static int scale(int value)
	{
		// Multiplying before dividing keeps precision: with screenWidth2 at 320, scale(100) is 50
		// and scale(3) is 1.
		return value * screenWidth2 / 640;
	}
	
	/**
	 * Writes value's decimal digits right-aligned into array, zero-filled on the left: 507 into
	 * six places gives 0,0,0,5,0,7, and 123 into two places keeps only 2 and 3.
	 */
	private static void splitDigits(int value, int[] array)
	{
		// always capped to max digits in array
		for (int i = 0; i < array.length; i++)
		{
			array[i] = 0;
		}
		
		// assign individual digits to array
		for (int i = array.length - 1; i >= 0; i--)
		{
			array[i] = (value % 10);
			value = value / 10;
			if (value == 0)
			{
				// Setting i to -1 ends the loop once no digits remain, leaving the zeros written
				// by the first pass.
				i = -1;
			}
		}
	}
	
	/**
	 * Copies a width by height cell at (srcX, srcY) of bmp, unscaled, to (x, y) with the shared
	 * paint, whose alpha the caller sets. It draws into offscreenCanvas in offscreen mode and
	 * skips drawing when the chosen canvas is null.
	 */
	private static void drawSprite(Bitmap bmp,int x,int y,int srcX, int srcY, int width, int height)
	{
		dstRect.set(x, y, x + width, y + height);
		srcRect.set(srcX, srcY, srcX + width, srcY + height);
		
		if (useOffscreen)
		{
			if (offscreenCanvas!=null)
			{	
				offscreenCanvas.drawBitmap(bmp, srcRect, dstRect, paint);	
			}
		}
		else if (lockedCanvas!=null)
		{
			lockedCanvas.drawBitmap(bmp, srcRect, dstRect, paint);
		}
	}
	
	/**
	 * Like drawSprite, but the source size is separate from the drawn size, so the image is
	 * stretched; the sky uses it to fit a 320x480 picture onto the whole virtual screen.
	 */
	private static void drawSpriteScaled(Bitmap bmp,int x,int y,int srcX, int srcY, int width, int height,int srcWidth,int srcHeight)
	{
		dstRect.set(x, y, x + width, y + height);
		srcRect.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
			
		if (useOffscreen)
		{
			offscreenCanvas.drawBitmap(bmp, srcRect, dstRect, paint);
		}
		else
		{
			lockedCanvas.drawBitmap(bmp, srcRect, dstRect, paint);
		}	
	}
	
	/**
	 * Renders one mode's table into the given canvas, normally the 293x357 page bitmap:
	 * background, title, the banner for page, then six rows starting at selectedIndex, or a
	 * message when the mode has no score.
	 */
	private void drawHighscoreScreen(Canvas canvas)
	{
		// The page bitmap is reused, so it is cleared to transparent first.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		dstRect.set(0, 0, 293, 357);
		srcRect.set(0, 0, 293, 357);
		canvas.drawBitmap(uiBitmaps[9], srcRect, dstRect, paint);
		
		// draw logo
		dstRect.set(124, 45, 286, 75);
		srcRect.set(0, 0, 162, 30);
		canvas.drawBitmap(uiBitmaps[12], srcRect, dstRect, paint);
		
		// draw banner of the current mode
		switch (this.page)
		{
			case 0:
				dstRect.set(28, 13, 105, 46);
				srcRect.set(0, 0, 77, 33);
				canvas.drawBitmap(uiBitmaps[13], srcRect, dstRect, paint);
				break;
			case 1:
				dstRect.set(12, 13, 121, 48);
				srcRect.set(0, 34, 109, 69);
				canvas.drawBitmap(uiBitmaps[13], srcRect, dstRect, paint);
				break;
			case 2:
				dstRect.set(6, 13, 128, 65);
				srcRect.set(0, 69, 122, 121);
				canvas.drawBitmap(uiBitmaps[13], srcRect, dstRect, paint);
				break;
			case 3:
				dstRect.set(6, 13, 128, 65);
				srcRect.set(0, 121, 122, 173);
				canvas.drawBitmap(uiBitmaps[13], srcRect, dstRect, paint);
				break;
			case 4:
				dstRect.set(6, 13, 128, 65);
				srcRect.set(0, 173, 122, 225);
				canvas.drawBitmap(uiBitmaps[13], srcRect, dstRect, paint);
				break;
			case 5:
				dstRect.set(16, 13, 119, 59);
				srcRect.set(0, 225, 103, 271);
				canvas.drawBitmap(uiBitmaps[13], srcRect, dstRect, paint);
				break;				
			case 6:
				dstRect.set(15, 13, 119, 47);
				srcRect.set(0, 271, 104, 305);
				canvas.drawBitmap(uiBitmaps[13], srcRect, dstRect, paint);
				break;
			default:
				break;
		}
		
		paint.setARGB(255, 255, 255, 255);
		
		// An empty top slot means the mode has no scores at all, since the table is sorted from
		// high to low.
		if (this.profile.scores[this.page][0] != 0)
		{
			paint.setTextSize(24.0F);
			paint.setAntiAlias(true);
			drawY = 84;
			drawX = 16;
			
			// Six row slots 42 px apart; with selectedIndex 5 they show ranks 6 to 10, and the
			// sixth slot stays blank because index 10 is outside the table. Empty rows still
			// advance drawY.
			for (int i = 0; i < 6; i++)
			{
				drawX = 16;
				if (this.selectedIndex+i < 10 && this.profile.scores[this.page][this.selectedIndex+i] > 0)
				{
					if (this.selectedIndex+i == this.lastRank)
					{
						// highlighted row for the last score
						dstRect.set(drawX, drawY, drawX+263, drawY+36);
						srcRect.set(0, 207, 263, 253);
						canvas.drawBitmap(uiBitmaps[12], srcRect, dstRect, paint);
					}
					else
					{
						dstRect.set(drawX, drawY, drawX + 263, drawY + 36);
						srcRect.set(0, 30, 263, 76);
						canvas.drawBitmap(uiBitmaps[12], srcRect, dstRect, paint);
					}
					
					// draw text
					canvas.drawText(Integer.toString(this.selectedIndex+i+1) + ".", drawX + 6, drawY + 26, paint);
					// Right-aligns the formatted score so it ends at x 279.
					drawX = 279-(int)paint.measureText(String.format(this.getResources().getString(R.string.high_score),Integer.valueOf(this.profile.scores[this.page][this.selectedIndex+i])));
					canvas.drawText(String.format(this.getResources().getString(R.string.high_score),Integer.valueOf(this.profile.scores[this.page][this.selectedIndex+i])),drawX,drawY+26,paint);
				}
				drawY = drawY + 42;
			}
			paint.setAntiAlias(false);
		}
		else
		{
			paint.setTextSize(18.0F);
			paint.setAntiAlias(true);
			new TextWrapper();
			// TextWrapper is used through static setArea and drawWrapped, so the wrap area set
			// here stays in effect for the next caller.
			TextWrapper.setArea(10, 96, 273, 214);
			TextWrapper.drawWrapped(new StringBuffer(this.getResources().getString(R.string.high_noscores)), canvas, paint);
			paint.setAntiAlias(false);
		}
			
		paint.setTextSize(16.0F);
	}

	/**
	 * Draws a help page title in orange, centred on x 137 of the 275 px page; the orange stays on
	 * the shared paint until the caller resets it.
	 */
	private void drawHelpTitle(Canvas canvas, int stringId)
	{
		paint.setARGB(255, 255, 121, 35);
		drawX = 137-(int)(paint.measureText(this.getResources().getString(stringId))/2.0F);
		drawY = 20;
		canvas.drawText(this.getResources().getString(stringId), drawX, drawY, paint);
	}
		
	/**
	 * Returns to the main menu: clears all sprites and birds, reloads the time-of-day art, resets
	 * menu state, saves the profile and fades in from black. The menu track is restarted only when
	 * startMusic is true.
	 */
	private void showMainMenu(boolean startMusic)
	{
		clearSprites();
		this.loadCommonAssets();
		menuDown = false;	
		this.board.score = 0;
		fadeAlpha = 0;
		fadeTarget = 255;				
		frameCount = 0;
		selectedIndex = 1;
		hoverButton = -1;
		pendingAction = -1;
		this.profile.save(this.getContext(), "piyo");
		// State 42 with selectedIndex 1 is the top menu; fadeAlpha 0 with a target of 255 makes it
		// fade in.
		gameState = 42;
		menuDown = false;
		
		if (startMusic)
		{
			this.playMusicTrack(42);	//menu music
			this.startMusic();
		}
		
		System.gc();
	}
	
	/**
	 * Draws only the achievement page frame and title into the given canvas; state 59 draws the
	 * icon grid live on top, so the page bitmap does not change when an icon is selected.
	 * Resetting selectedIndex clears the selection on every page change.
	 */
	private void drawAchievementScreen(Canvas canvas)
	{
		selectedIndex = -1;
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		dstRect.set(0, 10, 293, 367);
		srcRect.set(0, 0, 293, 357);
		canvas.drawBitmap(uiBitmaps[9], srcRect, dstRect, paint);
				
		// draw logo
		dstRect.set(23, 0, 270, 49);
		srcRect.set(0, 0, 247, 49);
		canvas.drawBitmap(uiBitmaps[12], srcRect, dstRect, paint);
				
		paint.setARGB(255, 255, 255, 255);		
		paint.setTextSize(18.0F);
	}
	
	/**
	 * Advances and draws the active sprites of one group. Callers run groups 0, 1 and 2, then draw
	 * the HUD, then group 3, so group 3 appears above the HUD. While menuDown is set, sprites are
	 * drawn but not advanced.
	 */
	private void updateSprites(int group)
	{
		for (int i=0;i<spriteCount;i++)
		{
			if (!sprites[i].inactive && sprites[i].group==group)
			{
				if (!menuDown)
				{
					Sprite sprite = sprites[i];
					// Frame timer: when it runs out, srcX steps to the next cell.
					sprite.timer--;
					if (sprite.timer==0)
					{
						sprite.timer=sprite.period;
						sprite.srcX = sprite.srcX + sprite.step;
						
						switch(sprite.type)
						{
							case 1: //explosion
								// Explosion frames wrap from the end of the first row to the start
								// of the second, and the sprite ends after the third cell there.
								if (sprite.srcX>176)
								{
									sprite.srcX=176;
									sprite.srcX=0;
									sprite.srcY=sprite.srcY+44;
								}
								
								if (sprite.srcX>88 && sprite.srcY==44)
								{
									sprite.finished=true;
								}
								break;
							default:
								sprite.finished=true;
								break;
						}
					}
					
					// Per-frame motion and fading, which runs every frame whether or not the timer
					// expired.
					switch(sprite.type)
					{
						case 2:	//particles
							// A period of 999 keeps the timer from ending the particle; fading by
							// 8 ends it after about 32 frames from full alpha. Spin follows the
							// drift direction and is kept within 0 to 359.
							sprite.period=999;
							sprite.alpha=sprite.alpha-8;
							if (sprite.alpha<=0)
							{
								sprite.alpha=0;
								sprite.finished=true;
							}
							if (sprite.dx>0)
							{
								sprite.angle=sprite.angle+8;
								if (sprite.angle>359)
								{
									sprite.angle=sprite.angle-360;
								}
								break;
							}
							if (sprite.dx<0)
							{
								sprite.angle=sprite.angle-8;
								if (sprite.angle<0)
								{
									sprite.angle=sprite.angle+360;
								}
							}
							break;
						case 3:	//score splash
							if (sprite.delay>0)
							{
								sprite.delay=sprite.delay-1;
							}
							else
							{
								sprite.alpha=sprite.alpha-8;
								if (sprite.alpha<=0)
								{
									sprite.alpha=0;
									sprite.finished=true;
								}
							}
							sprite.period=999;
							break;
						case 4: //banner splash
							// Setting timer to 999 every frame keeps the expiry path from firing.
							// The banner grows by 0.1 per frame to full size, then drifts up 1 px
							// per frame, waits out delay and fades by 8.
							sprite.timer=999;
							if (sprite.scale<1.0f)
							{
								sprite.scale=sprite.scale+0.1f;
								break;
							}
							sprite.dy=-1;
							if (sprite.delay>0)
							{
								sprite.delay=sprite.delay-1;
								break;
							}
							sprite.alpha=sprite.alpha-8;
							if (sprite.alpha<=0)
							{
								sprite.alpha=0;
								sprite.finished=true;
							}
							break;
						case 5: //level splash
							// Like the banner but with no hold and a slower fade of 4 per frame,
							// about 64 frames from full alpha.
							sprite.timer=999;
							if (sprite.scale<1.0f)
							{
								sprite.scale=sprite.scale+0.1f;
								break;
							}
							sprite.dy=-1;
							sprite.alpha=sprite.alpha-4;
							if (sprite.alpha<=0)
							{
								sprite.alpha=0;
								sprite.finished=true;
							}
							break;
						case 6:
							// Gravity: dy rises by 1 per frame up to 8.
							if (sprite.dy<8)
							{
								sprite.dy++;
							}
							break;
						case 9:
							// Position lives in fixedX and fixedY with 4 fraction bits, and x and
							// y are the whole-pixel part. Gravity adds 2/16 px per frame up to
							// 96/16, which is 6 px; horizontal speed decays by 1/16 toward 0, spin
							// subtracts value, and fading by 12 ends the piece after about 22
							// frames.
							sprite.fixedX=sprite.fixedX+sprite.dx;
							sprite.fixedY=sprite.fixedY+sprite.dy;
							sprite.x=sprite.fixedX>>4;
							sprite.y=sprite.fixedY>>4;
								
							if (sprite.dy<96)
							{
								sprite.dy=sprite.dy+2;
							}
							
							if (sprite.dx<0)
							{
								sprite.dx++;
							}
							else if (sprite.dx >0)
							{
								sprite.dx--;
							}
							
							sprite.angle=sprite.angle-sprite.value;	
							if (sprite.angle<0)
							{
								sprite.angle=sprite.angle+360;
							}
							else if (sprite.angle>359)
							{
								sprite.angle=sprite.angle-360;
							}
							sprite.period=999;
							
							sprite.alpha=sprite.alpha-12;
							if (sprite.alpha<=0)
							{
								sprite.alpha=0;
								sprite.finished=true;
							}
							break;
						case 10: //coin drop
							// Phase 0 is the hidden wait; phase 1 shows the coin falling by dy
							// until y passes the target kept in fixedY.
							sprite.timer=999;
							if (sprite.phase==0)
							{		
								sprite.visible=false;
								if (sprite.delay>0)
								{
									sprite.delay=sprite.delay-1;
									break;
								}
								sprite.phase=1;
								sprite.dy=22;
								break;
							}
							sprite.visible=true;
							sprite.timer=999;
							if(sprite.y>sprite.fixedY)
							{
								sprite.finished=true;	
							}
							break;
						default:
							break;
					}
					
					// Type 9 has already set x and y from its fixed-point position, so adding dx
					// here would move it twice.
					if (sprite.type !=9)
					{
						sprite.x=sprite.x+sprite.dx;
						sprite.y=sprite.y+sprite.dy;
					}
				}
				
				// A finished sprite frees its slot without being drawn this frame.
				if (sprites[i].finished)
				{
					sprites[i].inactive=true;
				}
				else if(sprites[i].visible)
				{
					// x always adds boardX; y adds boardY for the board-relative types listed, so
					// those effects follow the board as it slides, while banners, type 6 and type
					// 9 pieces above variant 7 keep unshifted rows.
					drawX=sprites[i].x+boardX;
					switch(sprites[i].type)
					{
						case 1:	//explosion
							drawY=sprites[i].y+boardY;
							break;
						case 2:	//particles
							drawY=sprites[i].y+boardY;
							break;
						case 3:	//score splash
							drawY=sprites[i].y+boardY;
							break;
						case 5: //level splash
							drawY=sprites[i].y+boardY;
							break;
						case 7:
							drawY=sprites[i].y+boardY;
							break;
						case 9:
							if (sprites[i].variant<8)
							{
								drawY=sprites[i].y+boardY;
								break;
							}
							drawY=sprites[i].y; //top-screen
							break;
						case 10: //coin drop
							drawY=sprites[i].y+boardY;
							break;
						default:
							drawY=sprites[i].y;
							break;
					}
					
					// The sprite's alpha goes on the shared paint; it is reset to 255 after the
					// loop.
					paint.setAlpha(sprites[i].alpha);
					
					matrix.reset();
					// Rotation and scale each push a canvas save and concat a matrix about the
					// sprite centre, and the restores below pop them in reverse order. Every spawn
					// sets scale to 1.0, so the scale save and restore run for every drawn sprite.
					if (sprites[i].angle!=0)
					{
						matrix.setRotate(sprites[i].angle, drawX+(sprites[i].width>>1), drawY+(sprites[i].height>>1));
						
						if (useOffscreen)
						{
							offscreenCanvas.save();
							offscreenCanvas.concat(matrix);
						}
						else
						{
							lockedCanvas.save();
							lockedCanvas.concat(matrix);
						}
					}
					
					if (sprites[i].scale!=0.0f)
					{
						matrix.setScale(sprites[i].scale, sprites[i].scale, drawX+(sprites[i].width>>1), drawY+(sprites[i].height>>1));
						
						if (useOffscreen)
						{
							offscreenCanvas.save();
							offscreenCanvas.concat(matrix);
						}
						else
						{
							lockedCanvas.save();
							lockedCanvas.concat(matrix);
						}
					}
					
					boolean digitShown;
					if (sprites[i].type==3)
					{
						// Score popup digits: only the last three of the six places are drawn,
						// with leading zeros skipped, and a multiplier above 1 adds a sign and up
						// to two digits. Digit cells sit 16 px apart in the source at x digit
						// times 16 but are drawn 14 px apart.
						splitDigits(sprites[i].value, this.scoreDigits);
						digitShown = false;
						
						// skip leading zeros
						for (int j = 3; j < 6; j++)
						{
							if (this.scoreDigits[j] != 0 || digitShown)
							{
								drawSprite(spriteSheets[0], drawX, drawY, this.scoreDigits[j] << 4, 150, 16, 16);
								drawX = drawX + 14;
								digitShown = true;
							}
						}
						
						if (sprites[i].srcY>1)
						{
							// multiplier
							drawSprite(spriteSheets[0], drawX, drawY, 160,150,15,16);
							drawX = drawX + 14;
							splitDigits(sprites[i].srcY, this.countDigits);
							digitShown = false;
							
							for (int j = 0; j < 2; j++)
							{
								if (this.countDigits[j] != 0 || digitShown)
								{
									drawSprite(spriteSheets[0], drawX, drawY, this.countDigits[j] << 4, 150, 16, 16);
									drawX = drawX + 14;
									digitShown = true;
								}
							}
						}
					}
					else if(sprites[i].type==4)
					{
						drawSpriteScaled(spriteSheets[sprites[i].sheet], drawX, drawY, sprites[i].srcX, sprites[i].srcY, sprites[i].width, sprites[i].height,sprites[i].srcWidth,sprites[i].srcHeight);
						// Variant 0 banners show their value in the large 30 px digits just right
						// of the art.
						if (sprites[i].variant == 0)
						{
							drawX = drawX+sprites[i].width+2;
							splitDigits(sprites[i].value, this.countDigits);
							digitShown = false;
							
							for (int j = 0; j < 2; j++)
							{
								if (this.countDigits[j] != 0 || digitShown)
								{
									drawSprite(spriteSheets[14], drawX, drawY, this.countDigits[j] * 30,0,30,32);
									drawX = drawX + 28;
									digitShown = true;
								}
							}
						}
					}
					else
					{
						drawSpriteScaled(spriteSheets[sprites[i].sheet], drawX, drawY, sprites[i].srcX, sprites[i].srcY, sprites[i].width, sprites[i].height,sprites[i].srcWidth,sprites[i].srcHeight);			
					}
					
					if (sprites[i].scale!=0.0f)
					{
						if (useOffscreen)
						{
							offscreenCanvas.restore();
						}
						else
						{
							lockedCanvas.restore();
						}
					}
					
					if (sprites[i].angle!=0)
					{
						if (useOffscreen)
						{
							offscreenCanvas.restore();
						}
						else
						{
							lockedCanvas.restore();
						}
					}
				}
			}
		}
		
		paint.setAlpha(255);		
	}
	
	/**
	 * Renders help page number page into the given canvas: panel, centred title, wrapped body
	 * text, and on pages 4 and 5 icons with a narrowed text area. It also sets helpIndex: pages 0
	 * to 3 use pictures 0 to 3, pages 8 to 13 use 4 to 9, and the rest have none.
	 */
	private void drawHelpScreen(Canvas canvas)
	{				
		paint.setTextSize(16.0F);
		paint.setAntiAlias(true);
				
		helpIndex = -1;
		
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// draw the panel background
		dstRect.set(0, 0, 275, 275);
		srcRect.set(0, 70, 275, 345);
		canvas.drawBitmap(uiBitmaps[7], srcRect, dstRect, paint);
			
		new TextWrapper();
		// Default text area for the page body; pages 4 and 5 replace it.
		TextWrapper.setArea(10, 26, 250, 276);
		
		// draw the help message
		switch (this.page)
		{
			case 0:
				helpIndex = 0;
				this.drawHelpTitle(canvas, R.string.help_1a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_1b)), canvas, paint);					
				break;
			case 1:
				helpIndex = 1;
				this.drawHelpTitle(canvas, R.string.help_2a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_2b)), canvas, paint);					
				break;					
			case 2:
				helpIndex = 2;
				this.drawHelpTitle(canvas, R.string.help_3a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_3b)), canvas, paint);					
				break;
			case 3:
				helpIndex = 3;
				this.drawHelpTitle(canvas, R.string.help_4a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_4b)), canvas, paint);					
				break;
			case 4:
				this.drawHelpTitle(canvas, R.string.help_5a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.setArea(55, 26, 210, 276);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_5b)), canvas, paint);
				dstRect.set(10, 26, 55, 56);
				srcRect.set(80, 0, 125, 30);
				canvas.drawBitmap(uiBitmaps[9], srcRect, dstRect, paint);
				dstRect.set(10, 100, 55, 130);
				srcRect.set(0, 138, 45, 168);
				canvas.drawBitmap(uiBitmaps[9], srcRect, dstRect, paint);
				break;
			case 5:
				this.drawHelpTitle(canvas, R.string.help_6a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.setArea(55, 26, 210, 276);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_6b)), canvas, paint);
				dstRect.set(10, 26, 55, 56);
				srcRect.set(44, 138, 89, 168);
				canvas.drawBitmap(uiBitmaps[9], srcRect, dstRect, paint);
				break;				
			case 6:
				this.drawHelpTitle(canvas, R.string.help_7a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_7b)), canvas, paint);
				break;
			case 7:
				this.drawHelpTitle(canvas, R.string.help_8a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_8b)), canvas, paint);
				break;
			case 8:
				helpIndex = 4;
				this.drawHelpTitle(canvas, R.string.help_9a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_9b)), canvas, paint);					
				break;				
			case 9:
				helpIndex = 5;
				this.drawHelpTitle(canvas, R.string.help_10a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_10b)), canvas, paint);					
				break;				
			case 10:
				helpIndex = 6;
				this.drawHelpTitle(canvas, R.string.help_11a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_11b)), canvas, paint);
				break;
			case 11:
				helpIndex = 7;
				this.drawHelpTitle(canvas, R.string.help_12a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_12b)), canvas, paint);						
				break;					
			case 12:
				helpIndex = 8;
				this.drawHelpTitle(canvas, R.string.help_13a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_13b)), canvas, paint);					
				break;					
			case 13:
				helpIndex = 9;
				this.drawHelpTitle(canvas, R.string.help_14a);
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.help_14b)), canvas, paint);					
				break;
			default:
				break;
		}
		
		paint.setAntiAlias(false);		
	}
	
	/**
	 * Marks achievement id as earned by storing 100 when it is still 0, so repeated calls after
	 * the first do nothing. If no popup is showing it renders one into boardBitmap and starts its
	 * slide; otherwise the unlock is recorded with no popup.
	 */
	private void unlockAchievement(int id)
	{
		if (this.profile.achievements[id] == 0)
		{
			this.profile.achievements[id] = 100;
			
			if (this.unlockedIndex < 0)
			{
				this.unlockedIndex = id;
				this.panelTarget = 4;
				this.achieveDelay = 32;
				
				// render the popup panel
				boardBitmap = Bitmap.createBitmap(307, 89, Bitmap.Config.ARGB_8888);
				// The 307x89 popup gets the frame from sheet 20 at alpha 200, then the icon, a
				// heading and the achievement name.
				Canvas canvas = new Canvas(boardBitmap);
				paint.setAlpha(200);
				canvas.drawBitmap(spriteSheets[20], 0.0F, 0.0F, paint);
				paint.setAlpha(255);
			
				dstRect.set(10, 18, 60, 68);
				// Icons sit six to a row in 50 px cells, offset by two cells that hold the locked
				// icon and the selection frame; id 4 uses cell 6, which is column 0 of row 1 at
				// (0, 50).
				srcRect.set((this.unlockedIndex + 2) % 6 * 50, (this.unlockedIndex + 2) / 6 * 50, (this.unlockedIndex + 2) % 6 * 50 + 50, (this.unlockedIndex + 2) / 6 * 50 + 50);
				canvas.drawBitmap(spriteSheets[21], srcRect, dstRect, paint);
				
				paint.setTextSize(18.0F);
				paint.setAntiAlias(true);
				
				paint.setARGB(255, 255, 255, 255);
				TextWrapper.setArea(64, 22, 232, 20);
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.achievementunlocked)), canvas, paint);
				
				paint.setARGB(255, 255, 176, 0);
				TextWrapper.setArea(64, 38, 232, 20);
				// The name's string id is achievementunlocked_0 plus id, so those strings must
				// have consecutive resource ids in achievement order.
				TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.achievementunlocked_0 + id)), canvas, paint);

				paint.setAntiAlias(false);
			}
		}
	}
	
	/**
	 * Copies the current page into prevBoardBitmap, moves page by shift and redraws the new page
	 * into boardBitmap. A non-zero shift also returns the scroll to the top and starts a slide,
	 * with a positive shift sliding left so the new page enters from the right; a shift of 0 only
	 * redraws after a scroll.
	 */
	private void shiftHighscorePage(int shift)
	{
		Canvas canvas = new Canvas(boardBitmap);
		Canvas prevCanvas = new Canvas(prevBoardBitmap);
		prevCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		prevCanvas.drawBitmap(boardBitmap, 0.0F, 0.0F, paint);
		
		if (shift != 0) { this.selectedIndex = 0; }
		page = page + shift;
		drawHighscoreScreen(canvas);
		
		if (shift != 0)
		{
			this.slideOffset = 0;
			if (shift > 0) { this.slideTarget = -screenWidth2; }
			else { this.slideTarget = screenWidth2; }
		}		
	}
	
	/**
	 * Same page-swap scheme as shiftHighscorePage, for the achievement pages.
	 */
	private void shiftAchievementPage(int shift)
	{
		Canvas canvas = new Canvas(boardBitmap);
		Canvas prevCanvas = new Canvas(prevBoardBitmap);
		prevCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		prevCanvas.drawBitmap(boardBitmap, 0.0F, 0.0F, paint);
		
		if (shift != 0) { this.selectedIndex = 0; }
		page = page + shift;
		drawAchievementScreen(canvas);
		
		if (shift != 0)
		{
			this.slideOffset = 0;
			if (shift > 0) { this.slideTarget = -screenWidth2; }
			else { this.slideTarget = screenWidth2; }
		}		
	}
	
	/**
	 * Same page swap for the help pages, saving the outgoing picture in prevHelpIndex; a slide
	 * always starts, and any shift not above 0 slides to the right.
	 */
	private void shiftHelpPage(int shift)
	{
		Canvas canvas = new Canvas(boardBitmap);
		Canvas prevCanvas = new Canvas(prevBoardBitmap);
		prevCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		prevCanvas.drawBitmap(boardBitmap, 0.0F, 0.0F, paint);
				
		this.prevHelpIndex = this.helpIndex;
		page = page + shift;
		drawHelpScreen(canvas);
		
		this.slideOffset = 0;
		if (shift > 0) { this.slideTarget = -screenWidth2; }
		else { this.slideTarget = screenWidth2; }
	}

	/**
	 * Plays effect id from soundIds when sound effects are on: left volume 0.6, right 1.0,
	 * priority 1, no loop, normal rate.
	 */
	private void playSound(int id)
	{
		if (this.profile.sfxOn)
		{
			soundPool.play(this.soundIds[id], 0.6f, 1f, 1, 0, 1f);
		}
	}
	
	public static void releaseMusic()
	{
		if (musicTrack != null)
		{
			musicTrack.release();
			musicTrack = null;
		}
	}
	
	/**
	 * Marks every sprite and bird slot free and resets both high-water marks, so the next spawns
	 * start at slot 0.
	 */
	private static void clearSprites()
	{
		spriteCount=0;
		dropCount=0;
		for (int i = sprites.length - 1; i >= 0; i--)
		{
			sprites[i].inactive=true;
		}
		for (int i = drops.length - 1; i >= 0; i--)
		{
			drops[i].inactive=true;
		}
		System.gc();
	}
	
	/**
	 * Eases the achievement popup toward panelTarget by half the distance each frame, capped at 32
	 * px, and draws it while it has not reached the target. From -89 to 4 it passes -57, -27, -12,
	 * -4, 0, 2 and 3; at 3, half of the remaining 1 px is 0, so it stays there, still drawn, while
	 * achieveDelay counts down.
	 */
	private void animatePanel()
	{
		int newSpeed;
		
		if (this.panelY < this.panelTarget)
		{
			newSpeed = this.panelTarget - this.panelY;
			newSpeed = newSpeed >> 1;
			if (newSpeed > 32) { newSpeed = 32; }
			if (newSpeed < -32) { newSpeed = -32; }			
			
			this.panelY = this.panelY + newSpeed;
			if (this.panelY > this.panelTarget-2)
			{
				// After the hold the target moves above the screen and the popup slides back up.
				if (this.achieveDelay > 0) { this.achieveDelay--; }
				else { this.panelTarget = -96; }
			}
		}
		else if (this.panelY > this.panelTarget)
		{
			newSpeed = this.panelY - this.panelTarget;
			newSpeed = newSpeed >> 1;
			if (newSpeed < -32) { newSpeed = -32; }
			if (newSpeed > 32) { newSpeed = 32; }
			
			this.panelY = this.panelY - newSpeed;
			if (this.panelY < this.panelTarget+2)
			{
				// Snapping once within 2 px and clearing unlockedIndex lets the next unlock show a
				// popup.
				this.panelY = this.panelTarget;
				this.unlockedIndex = -1;
			}
		}
		
		// draw the achievement popup while it moves
		if (this.panelY != this.panelTarget)
		{
			// Centres the 307 px popup horizontally.
			drawX = (screenWidth2>>1)-153;
			drawY = this.panelY;
			drawSprite(boardBitmap, drawX, drawY, 0, 0, 307, 89);
		}
	}
	
	/**
	 * Fills the play area with 90 px tiles that scroll up and left 1 px every two frames. Unary
	 * minus binds before %, so the start offset runs from 0 down to -89 and wraps back with no
	 * jump.
	 */
	private void drawBackgroundTiles()
	{
		frameCount++;
		
		//draw background
		drawX = -(frameCount>>1) % 90;
		while (drawX < screenWidth2)
		{
			drawY = 65 - (frameCount>>1) % 90;
			while (drawY < (screenHeight2-62))
			{
				drawSprite(uiBitmaps[1], drawX, drawY, 0, 0, 90, 90);
				drawY = drawY + 90;
			}
			drawX = drawX + 90;
		}
	}
	
	/**
	 * Draws the in-game HUD and handles its two touch controls: top and bottom frames, time bar,
	 * clock, spare-jewel button, pause button, score, level and per-colour progress. Touch is
	 * recomputed here from the raw pointer, so the jewel button reacts while a finger is down
	 * rather than on release.
	 */
	private void drawHud()
	{
		// Both HUD frames move inward by topOffset, so on tall screens they frame the centred
		// 480-row layout.
		drawSprite(uiBitmaps[0], 0, topOffset-109, 0, 0, 320, 172); //draw title bg
		drawSprite(uiBitmaps[0], 0, screenHeight2-62-topOffset, 0, 173, 320, 169); //draw bottom
		
		//time bar
		if (this.board.gameMode !=8 )
		{
			drawX = 52;
			drawY = topOffset+19;
			// The bar shrinks with the time left: with a limit of 3600 and 1800 left it is 109 of
			// 218 px wide.
			int timeWidth = (int)(218.0f/this.board.timeLimit*this.board.timeLeft);
			drawSprite(uiBitmaps[3], drawX, drawY, 0,0,timeWidth,19);
		}
			
		// Mode 8 has no timer, so it shows neither bar nor clock; at 0 time a still frame from the
		// HUD sheet replaces the animated clock.
		if (this.board.gameMode !=8)
		{
			if (this.board.timeLeft==0) 
			{ 
				drawX = 4;
				drawY = topOffset+3;
				drawSprite(spriteSheets[0],drawX,drawY,clockFrameX,clockFrameY,38,44);
			}
			else
			{
				drawX = -2;
				drawY = topOffset+0;
				drawSprite(spriteSheets[19],drawX,drawY,clockFrameX,clockFrameY,50,50);
			}
		}
	
		//big jewels
		drawX = screenWidth2-70;
		drawY = screenHeight2-76-topOffset;
		// The frame is chosen by the number of spares, one 66 px cell per count.
		drawSprite(spriteSheets[0],drawX,drawY,this.board.extraLives*66,91,66,59);
		
		//are we clicking?
		touchY = screenHeight2/100.0f*(100.0f/screenHeight*this.pointerY[0]);
		// The hit area has no right or bottom bound, so it reaches the screen corner. Using a
		// spare throws a jewel sprite, calls findMoves(true), plays sound 5 and sets cooldown to
		// 48.
		if((touchX = screenWidth2/100.0f*(100.0f/screenWidth*this.pointerX[0]))>=drawX && touchY>=drawY && this.board.cooldown==0)
		{
			touchUp=false;
			if (this.board.extraLives>0)
			{
				//spawn jewel at board
				spawnSprite(drawX,drawY,6,0,0);
				this.board.findMoves(true);
				playSound(5);
				this.board.extraLives--;
				this.board.cooldown=48;
			}
		}
		
		// pause button
		drawX = screenWidth2-34;
		drawY = topOffset+10;
		drawSprite(spriteSheets[0],drawX,drawY,228,0,30,30);
		// Pause needs a tap, over an area from 48 px left of the button to the right edge and from
		// the top to 48 px below the button's top; menuDown makes renderPaused open the pause
		// screen.
		if(touchUp && touchX>=(drawX-48) && touchY>0.0f && touchX<=screenWidth2 && touchY<=(drawY+48))
		{
			touchUp=false;
			menuDown=true;
		}

		drawSprite(spriteSheets[0],drawX,drawY,228,0,30,30);
		
		drawX = 22;
		drawY = topOffset+51;
		drawSprite(spriteSheets[0], drawX, drawY, 190, 75, 60, 16);
		
		// Six score digits, leading zeros included, drawn 14 px apart.
		splitDigits(this.board.score, this.scoreDigits);
		drawX = drawX + 64;
		
		for (int i = 0; i < 6; i++)
		{
			drawSprite(spriteSheets[0], drawX, drawY, this.scoreDigits[i] << 4, 150, 16, 16);
			drawX += 14;
		}
		
		// The level number and the colour counters appear only in modes with a colour quota.
		if (this.board.colorLimit > 0)
		{
			// level number
			drawX = 212;
			drawY = topOffset +51;
			drawSprite(spriteSheets[0], drawX, drawY, 190, 60, 60, 16);
			splitDigits(this.board.level, this.countDigits);
			drawX += 64;
			
			for (int i = 0; i < 2; i++)
			{
				drawSprite(spriteSheets[0], drawX, drawY, this.countDigits[i] << 4, 150, 16, 16);
				drawX += 14;
			}		
		}
				
		if (this.board.colorLimit>0)
		{
			drawX=4;
			drawY=screenHeight2-76-topOffset;
			
			// per-color counters
			for (int i = 1; i <= 7; i++)
			{
				// A colour in play and still under its quota uses the top row of sheet 13; colours
				// that are done or not in play use the row at y 64.
				if (i <= this.board.colorCount && this.board.colorCounts[i] < this.board.colorLimit)
				{
					drawSprite(spriteSheets[13], drawX, drawY, ((i-1) << 5), 0, 32, 32);
				}
				else
				{
					drawSprite(spriteSheets[13], drawX, drawY, ((i-1) << 5), 64, 32, 32);
				}
				splitDigits(this.board.colorCounts[i], this.countDigits);
				
				// Counts below 10 get a leading 0, so 7 reads 07 and 12 reads 12.
				if (this.board.colorCounts[i] > 9)
				{
					drawSprite(spriteSheets[0], drawX+1, drawY+34, this.countDigits[0] << 4, 150, 16, 17);
				}
				else
				{
					drawSprite(spriteSheets[0], drawX, drawY+34, 0, 150, 16, 17);
				}
				drawSprite(spriteSheets[0], drawX+14, drawY+34, this.countDigits[1] << 4, 150, 16, 17);
				drawX = drawX + 35;
			}
		}
	}
	
	/**
	 * Loads the high-score art, sets up a fade-in, opens the table on the mode just played,
	 * renders the first page into a new 293x357 bitmap and switches to state 58.
	 */
	private void loadHighscoreAssets()
	{
		// load all assets
		this.loadCommonAssets();
		girlBitmap = BitmapFactory.decodeResource(resources, R.drawable.piyogirl_hs);
		uiBitmaps[7] = BitmapFactory.decodeResource(resources, R.drawable.logo);
		uiBitmaps[8] = BitmapFactory.decodeResource(resources, R.drawable.uimenu);
		uiBitmaps[9] = BitmapFactory.decodeResource(resources, R.drawable.hs_table_bg);
		uiBitmaps[10] = BitmapFactory.decodeResource(resources, R.drawable.hs_bottom_fade);
		uiBitmaps[11] = BitmapFactory.decodeResource(resources, R.drawable.hs_nav);
		uiBitmaps[12] = BitmapFactory.decodeResource(resources, R.drawable.hs_logo);
		uiBitmaps[13] = BitmapFactory.decodeResource(resources, R.drawable.hs_table);
		spriteSheets[0] = BitmapFactory.decodeResource(resources, R.drawable.uititles);
		
		// set other variables and transient game state
		fadeAlpha = 0;
		fadeTarget = 255;				
		frameCount = 0;
		slideOffset = 0;
		slideTarget = 0;
		// Starts on the second half of the table when the highlighted row would fall below the
		// first six.
		if (this.lastRank > 5) { this.selectedIndex = 5; } else { this.selectedIndex = 0; }
		// The page is the table row, mode minus 1, the same row recordHighScore writes.
		this.page = this.board.gameMode - 1;
		hoverButton = -1;
		pendingAction = -1;
	
		// render and assign board bitmap for rendering
		boardBitmap = Bitmap.createBitmap(293, 357, Bitmap.Config.ARGB_8888);
		prevBoardBitmap = Bitmap.createBitmap(293, 357, Bitmap.Config.ARGB_8888);
		this.drawHighscoreScreen(new Canvas(boardBitmap));
		this.dragStartX = -1.0F;
		this.dragVelocity = 0.0f;
		gameState = 58;
	}
	
	/**
	 * Same setup as loadHighscoreAssets for the achievement pages, starting at page 0 with 293x367
	 * page bitmaps, and switches to state 59.
	 */
	private void loadAchievementAssets()
	{
		// load all assets
		this.loadCommonAssets();
		girlBitmap = BitmapFactory.decodeResource(resources, R.drawable.piyogirl_hs);
		uiBitmaps[7] = BitmapFactory.decodeResource(resources, R.drawable.logo);
		uiBitmaps[8] = BitmapFactory.decodeResource(resources, R.drawable.uimenu);
		uiBitmaps[9] = BitmapFactory.decodeResource(resources, R.drawable.hs_achieve_bg);
		uiBitmaps[10] = BitmapFactory.decodeResource(resources, R.drawable.hs_bottom_fade);
		uiBitmaps[11] = BitmapFactory.decodeResource(resources, R.drawable.hs_nav);
		uiBitmaps[12] = BitmapFactory.decodeResource(resources, R.drawable.hs_achieve);
		uiBitmaps[13] = BitmapFactory.decodeResource(resources, R.drawable.hs_achieveicons);
		spriteSheets[0] = BitmapFactory.decodeResource(resources, R.drawable.uititles);
		
		// set other variables and transient game state
		fadeAlpha = 0;
		fadeTarget = 255;				
		frameCount = 0;
		slideOffset = 0;
		slideTarget = 0;
		this.page = 0;
		hoverButton = -1;
		pendingAction = -1;
	
		// render and assign board bitmap for rendering
		boardBitmap = Bitmap.createBitmap(293, 367, Bitmap.Config.ARGB_8888);
		prevBoardBitmap = Bitmap.createBitmap(293, 367, Bitmap.Config.ARGB_8888);
		this.drawAchievementScreen(new Canvas(boardBitmap));
		this.dragStartX = -1.0F;
		this.dragVelocity = 0.0f;
		gameState = 59;
	}
	
	/**
	 * Creates the 275x275 help page bitmaps and renders page 0; state 42 with selectedIndex 3
	 * draws them.
	 */
	private void loadHelpAssets()
	{					
		boardBitmap = Bitmap.createBitmap(275, 275, Bitmap.Config.ARGB_8888);
		prevBoardBitmap = Bitmap.createBitmap(275, 275, Bitmap.Config.ARGB_8888);
		Canvas helpCanvas = new Canvas(boardBitmap);

		this.page = 0;
		this.slideOffset = 0;
		this.slideTarget = 0;
		this.helpIndex = -1;
		this.prevHelpIndex = -1;
		this.dragStartX = -1.0F;
		this.dragVelocity = 0.0f;
		
		this.drawHelpScreen(helpCanvas);
	}
	
	/**
	 * Places the logo above the screen and the panel at the bottom so state 52 slides them to y 24
	 * and y 120, and loads the options button art into slot 9.
	 */
	private void loadOptionsAssets()
	{	
		menuY = -128;
		menuTarget = 24;
		pauseY = screenHeight2;
		pauseTarget = 120;
		uiBitmaps[9] = BitmapFactory.decodeResource(resources, R.drawable.uioptions);
	}

	/**
	 * Same slide start as loadOptionsAssets, with the pause button art.
	 */
	private void loadPauseAssets()
	{
		menuY=-128;
		menuTarget=24;
		pauseY=screenHeight2;
		pauseTarget=120;
		uiBitmaps[9] = BitmapFactory.decodeResource(resources, R.drawable.uipause);
	}
	
	/**
	 * Plays musicTrack when music is on; playMusicTrack must have created the track first.
	 */
	private void startMusic()
	{
		if (this.profile.musicOn)
		{
			musicTrack.play();
			musicTrack.duck();
		}
	}
	
	/**
	 * Only pauses a playing track; the player object is kept.
	 */
	private void stopMusic()
	{
		if (this.profile.musicOn && musicTrack != null && musicTrack.isPlaying()) 
		{
			musicTrack.pause();
		}
	}
	
	/**
	 * Draws the menu landscape: a stretched sky, five scrolling layers at different speeds, the
	 * tappable birds on the top menu and a fast foreground. Each layer repeats its 256 px image
	 * across the width from an offset that wraps every 256 or 512 px.
	 */
	private void drawWorld()
	{
		final int screenWidth2 = myCanvas.screenWidth2;
		final int screenHeight2 = myCanvas.screenHeight2;
	
		frameCount++;	
		
		// draw the sky
		drawX = 0;
		drawY = 0;
		drawSpriteScaled(uiBitmaps[6], drawX, drawY, 0, 0, screenWidth2, screenHeight2, 320, 480);

		// parallax layers, each scrolling at its own speed
		drawX = -(frameCount >> 1) % 256;
		// Speeds are 0.5, 1, 2, 1 and 3 px per frame for these layers and 4 for the foreground,
		// which gives the parallax.
		drawY = screenHeight2 - 298;
		while (drawX < screenWidth2)
		{
			drawSprite(uiBitmaps[0], drawX, drawY, 0, 0, 256, 298);
			drawX = drawX + 256;
		}

		drawX = -frameCount % 512;
		drawY = screenHeight2 - 270;
		while (drawX < screenWidth2)
		{
			drawSprite(uiBitmaps[1], drawX, drawY, 0, 0, 256, 270);
			drawX = drawX + 256;
		}
		
		drawX = -(frameCount << 1) % 512;
		drawY = screenHeight2 - 139;
		while (drawX < screenWidth2)
		{
			drawSprite(uiBitmaps[2], drawX, drawY, 0, 0, 256, 139);
			drawX = drawX + 256;
		}

		drawX = -frameCount % 512;
		drawY = 80;
		while (drawX < screenWidth2)
		{
			drawSprite(uiBitmaps[3], drawX, drawY, 0, 0, 256, 109);
			drawX = drawX + 256;
		}

		drawX = -(frameCount * 3) % 512;
		drawY = screenHeight2 - 113;
		while (drawX < screenWidth2)
		{
			drawSprite(uiBitmaps[4], drawX, drawY, 0, 0, 256, 113);
			drawX = drawX + 256;
		}

		if (selectedIndex==1 && gameState==42) // flying birds on the main menu
		{
			// randomly spawn a drop
			if (frameCounter % 48 == 0 && random.nextInt(24) < 18)
			{
				// Every 48th frame a bird appears with chance 18 in 24, at x -64 and a random y
				// from -60 to 61 px above the virtual bottom, in the first free slot up to
				// dropCount; a slot at dropCount grows the count.
				int y = random.nextInt(myCanvas.screenHeight2) - 60;
				int i;
				
				// attempt to find empty slot to spawn drop
				for (i = 0; !drops[i].inactive && i < dropCount && i < drops.length; i++) { }
				
				// check if possible
				if (i < drops.length)
				{
					Drop drop = drops[i];
					boolean night = this.hourOfDay < 6;
					
					// initialize drop attributes
					drop.inactive = false;
					drop.x = -64;
					drop.y = y;
					drop.hit = false;
					drop.width = 50;
					drop.height = 52;
					drop.srcX = 0;
					drop.srcY = 0;					
					drop.timer = 1;
					drop.state = 0;
					drop.dx = random.nextInt(2) + 1;
					if (night)
					{
						// Night allows sheets 2 to 9 and day only 2 to 7; sheet 9 counts as the
						// ghost bird when hit.
						drop.sprite = random.nextInt(8) + 2;
					}
					else
					{
						drop.sprite = random.nextInt(6) + 2;
					}
					if (i == dropCount)
					{
						dropCount++;
					}
				}
			}	
			
			for (int i = 0; i < dropCount; i++)
			{
				if (!drops[i].inactive)
				{
					Drop drop = drops[i];
					float tX = touchX;
					float tY = touchY;
					
					switch (drop.state)
					{
						case 0: //flying
							// Flying frames are 50x52 cells, five per row, advanced every other
							// frame; reaching the cell at (150, 104) restarts the loop, giving 13
							// frames.
							drop.x += drop.dx;	
							if (drop.timer > 0)
							{
								drop.timer--;
							}
							else
							{
								drop.timer = 1;
								drop.srcX += 50;
								if (drop.srcX > 200)
								{
									drop.srcX = 0;
									drop.srcY += 52;
								}
								if (drop.srcX == 150 && drop.srcY == 104)
								{
									drop.srcX = 0;
									drop.srcY = 0;
								}
							}
							
							// The hit test uses the current press, so a bird is caught as soon as
							// a finger touches it.
							if (tX > 0.0f && tY > 0.0f && tX >= drop.x && tY >= drop.y && tX <= drop.x + drop.width
									&& tY <= drop.y + drop.height)
							{
								drop.state = 1;
								drop.dy = 0;
								drop.srcX = 200;
								drop.srcY = 104;
								drop.timer = 1;
								drop.hit = true;
							}
							break;
						// Falling: gravity adds 1 every two frames up to 8, and the animation
						// stops on the last cell at (200, 156).
						case 1: //falling
							drop.y += drop.dy;
							if (drop.timer > 0)
							{
								drop.timer--;
								break;
							}
							drop.timer = 1;
							if (drop.dy < 8)
							{
								drop.dy++;
							}
							drop.srcX += 50;
							if (drop.srcX > 200)
							{
								drop.srcX = 0;
								drop.srcY += 52;
								
								if (drop.srcY > 156)
								{
									drop.srcY = 156;
									drop.srcX = 200;
								}
							}
							break;
						default:
							break;
					}
					
					// A bird past the right edge or the bottom frees its slot but is still drawn
					// this frame.
					if (drop.x > myCanvas.screenWidth2+16 || drop.y > myCanvas.screenHeight2)
					{
						drop.inactive = true;
					}
					
					// Each hit is counted once and the flag cleared: achievement 37 on a hit, 39
					// from 50 hits, and 40 for a ghost bird.
					if (drops[i].hit)
					{
						drops[i].hit = false;
						this.playSound(12);
						if (drops[i].sprite==9)
						{
							this.profile.ghostBirds++;
							unlockAchievement(40);
						}
						this.profile.splashBirds++;
						unlockAchievement(37);
						if(this.profile.splashBirds>=50){unlockAchievement(39);}
					}
					
					drawX = drops[i].x;
					drawY = drops[i].y;
					drawSprite(spriteSheets[drops[i].sprite], drawX, drawY, drops[i].srcX, drops[i].srcY, drops[i].width, drops[i].height);
				}
			}
		}
		
		// foreground layer
		drawX = -(frameCount << 2) % 512;
		drawY = screenHeight2 - 93;
		while (drawX < screenWidth2)
		{
			drawSprite(uiBitmaps[5], drawX, drawY, 0, 0, 256, 93);
			drawX = drawX + 256;
		}	
	}
	
	/**
	 * Loads art shared by the menus: bird sheets into slots 2 to 9, the menu panel into 10, the
	 * weekday character, and the landscape for the hour, which is night before 6, morning before
	 * 10, day before 18 and evening after. Night, morning and evening each unlock their own
	 * achievement; day has none.
	 */
	private void loadCommonAssets()
	{		
		spriteSheets[2] = BitmapFactory.decodeResource(resources, R.drawable.splash_01);
		spriteSheets[3] = BitmapFactory.decodeResource(resources, R.drawable.splash_02);
		spriteSheets[4] = BitmapFactory.decodeResource(resources, R.drawable.splash_03);
		spriteSheets[5] = BitmapFactory.decodeResource(resources, R.drawable.splash_04);
		spriteSheets[6] = BitmapFactory.decodeResource(resources, R.drawable.splash_05);
		spriteSheets[7] = BitmapFactory.decodeResource(resources, R.drawable.splash_06);
		spriteSheets[8] = BitmapFactory.decodeResource(resources, R.drawable.splash_07);
		spriteSheets[9] = BitmapFactory.decodeResource(resources, R.drawable.splash_08);
		spriteSheets[10] = BitmapFactory.decodeResource(resources, R.drawable.splash_background);
		this.loadDayGirl();
		
		this.hourOfDay = this.calendar.get(Calendar.HOUR_OF_DAY);
		
		if (this.hourOfDay<6)
		{
			uiBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.night_bg1);
			uiBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.night_bg2);
			uiBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.night_bg3_1);
			uiBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.night_bg3);
			uiBitmaps[4] = BitmapFactory.decodeResource(resources, R.drawable.night_bg4);
			uiBitmaps[5] = BitmapFactory.decodeResource(resources, R.drawable.night_bg5);
			uiBitmaps[6] = BitmapFactory.decodeResource(resources, R.drawable.night_sky);
			this.unlockAchievement(2); //night
		}
		else if(this.hourOfDay<10)
		{
			uiBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.morning_bg1);
			uiBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.morning_bg2);
			uiBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.day_bg3_1);
			uiBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.day_bg3);
			uiBitmaps[4] = BitmapFactory.decodeResource(resources, R.drawable.day_bg4);
			uiBitmaps[5] = BitmapFactory.decodeResource(resources, R.drawable.morning_bg5);
			uiBitmaps[6] = BitmapFactory.decodeResource(resources, R.drawable.morning_sky);		
			this.unlockAchievement(0); //morning
		}
		else if(this.hourOfDay<18)
		{
			uiBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.day_bg1);
			uiBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.day_bg2);
			uiBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.day_bg3_1);
			uiBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.day_bg3);
			uiBitmaps[4] = BitmapFactory.decodeResource(resources, R.drawable.day_bg4);
			uiBitmaps[5] = BitmapFactory.decodeResource(resources, R.drawable.day_bg5);
			uiBitmaps[6] = BitmapFactory.decodeResource(resources, R.drawable.day_sky);
		}
		else
		{
			uiBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.evening_bg1);
			uiBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.evening_bg2);
			uiBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.evening_bg3_1);
			uiBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.evening_bg3);
			uiBitmaps[4] = BitmapFactory.decodeResource(resources, R.drawable.evening_bg4);
			uiBitmaps[5] = BitmapFactory.decodeResource(resources, R.drawable.evening_bg5);
			uiBitmaps[6] = BitmapFactory.decodeResource(resources, R.drawable.evening_sky);
			this.unlockAchievement(1); //evening
		}
		
		uiBitmaps[7] = BitmapFactory.decodeResource(resources, R.drawable.logo);
		uiBitmaps[8] = BitmapFactory.decodeResource(resources, R.drawable.uimenu);
		spriteSheets[0] = BitmapFactory.decodeResource(resources, R.drawable.uititles);
	}
	
	/**
	 * Picks the character image for the weekday held in calendar.
	 */
	private void loadDayGirl()
	{
		switch(calendar.get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY:
				girlBitmap = BitmapFactory.decodeResource(resources, R.drawable.sunday_girl);
				break;
			case Calendar.MONDAY:
				girlBitmap = BitmapFactory.decodeResource(resources, R.drawable.monday_girl);
				break;
			case Calendar.TUESDAY:
				girlBitmap = BitmapFactory.decodeResource(resources, R.drawable.tuesday_girl);
				break;
			case Calendar.WEDNESDAY:
				girlBitmap = BitmapFactory.decodeResource(resources, R.drawable.wednesday_girl);
				break;
			case Calendar.THURSDAY:
				girlBitmap = BitmapFactory.decodeResource(resources, R.drawable.thursday_girl);
				break;
			case Calendar.FRIDAY:
				girlBitmap = BitmapFactory.decodeResource(resources, R.drawable.friday_girl);
				break;
			case Calendar.SATURDAY:
				girlBitmap = BitmapFactory.decodeResource(resources, R.drawable.saturday_girl);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Loads in-game art: the HUD, background tile and time bar by game mode, with unlisted modes
	 * using set 3, then the block sheets by themeId into slots 2 to 8, matching drawBoard's type
	 * plus 1 lookup, plus the digit, clock and popup sheets. Disco also replaces the character
	 * image.
	 */
	private void loadThemeAssets()
	{
		//load theme based on game mode
		switch (this.board.gameMode)
		{
			case 1:
				uiBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.hud01);
				uiBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.bg01);
				uiBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.uitimebar01);
				break;
			case 2:
				uiBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.hud02);
				uiBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.bg02);
				uiBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.uitimebar01);
				break;
			case 6:
				uiBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.hud04);
				uiBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.bg04);
				uiBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.uitimebar04);
				break;
			case 7: //disco
				uiBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.hud05);
				uiBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.bg05);
				uiBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.uitimebar05);
				break;
			case 8:
				uiBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.hud06);
				uiBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.bg06);
				uiBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.uitimebar01);
				break;
			default:
				uiBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.hud03);
				uiBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.bg03);
				uiBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.uitimebar01);
				break;
		}
		
		spriteSheets[0] = BitmapFactory.decodeResource(resources, R.drawable.uihud);
		spriteSheets[1] = BitmapFactory.decodeResource(resources, R.drawable.fx);
		switch(themeId)
		{
			case 2:
				spriteSheets[2] = BitmapFactory.decodeResource(resources, R.drawable.fruit_01);
				spriteSheets[3] = BitmapFactory.decodeResource(resources, R.drawable.fruit_02);
				spriteSheets[4] = BitmapFactory.decodeResource(resources, R.drawable.fruit_03);
				spriteSheets[5] = BitmapFactory.decodeResource(resources, R.drawable.fruit_04);
				spriteSheets[6] = BitmapFactory.decodeResource(resources, R.drawable.fruit_05);
				spriteSheets[7] = BitmapFactory.decodeResource(resources, R.drawable.fruit_06);
				spriteSheets[8] = BitmapFactory.decodeResource(resources, R.drawable.piyo_07);
				spriteSheets[13] = BitmapFactory.decodeResource(resources, R.drawable.uihudjewel);
				spriteSheets[15] = BitmapFactory.decodeResource(resources, R.drawable.melon);
				spriteSheets[16] = BitmapFactory.decodeResource(resources, R.drawable.metal);
				break;
			case 3:
				spriteSheets[2] = BitmapFactory.decodeResource(resources, R.drawable.disco_01);
				spriteSheets[3] = BitmapFactory.decodeResource(resources, R.drawable.disco_02);
				spriteSheets[4] = BitmapFactory.decodeResource(resources, R.drawable.disco_03);
				spriteSheets[5] = BitmapFactory.decodeResource(resources, R.drawable.disco_04);
				spriteSheets[6] = BitmapFactory.decodeResource(resources, R.drawable.disco_05);
				spriteSheets[7] = BitmapFactory.decodeResource(resources, R.drawable.disco_06);
				spriteSheets[8] = BitmapFactory.decodeResource(resources, R.drawable.piyo_07);
				spriteSheets[13] = BitmapFactory.decodeResource(resources, R.drawable.uihudpiyo);
				spriteSheets[15] = BitmapFactory.decodeResource(resources, R.drawable.melon_disco);
				spriteSheets[16] = BitmapFactory.decodeResource(resources, R.drawable.metal_disco);
				girlBitmap = BitmapFactory.decodeResource(resources, R.drawable.disco_girl);
				break;
			default:
				spriteSheets[2] = BitmapFactory.decodeResource(resources, R.drawable.piyo_01);
				spriteSheets[3] = BitmapFactory.decodeResource(resources, R.drawable.piyo_02);
				spriteSheets[4] = BitmapFactory.decodeResource(resources, R.drawable.piyo_03);
				spriteSheets[5] = BitmapFactory.decodeResource(resources, R.drawable.piyo_04);
				spriteSheets[6] = BitmapFactory.decodeResource(resources, R.drawable.piyo_05);
				spriteSheets[7] = BitmapFactory.decodeResource(resources, R.drawable.piyo_06);
				spriteSheets[8] = BitmapFactory.decodeResource(resources, R.drawable.piyo_07);
				spriteSheets[13] = BitmapFactory.decodeResource(resources, R.drawable.uihudpiyo);
				spriteSheets[15] = BitmapFactory.decodeResource(resources, R.drawable.melon);
				spriteSheets[16] = BitmapFactory.decodeResource(resources, R.drawable.metal);
				break;
		}
		
		spriteSheets[14] = BitmapFactory.decodeResource(resources, R.drawable.uidigits);
		spriteSheets[18] = BitmapFactory.decodeResource(resources, R.drawable.fx_part);
		spriteSheets[19] = BitmapFactory.decodeResource(resources, R.drawable.uiclock);
		spriteSheets[20] = BitmapFactory.decodeResource(resources, R.drawable.uiachievepopup);
		spriteSheets[21] = BitmapFactory.decodeResource(resources, R.drawable.hs_achieveicons);
	}
	
	/**
	 * Starts a game on the tutorial: loads the tutorial and theme art, builds a fresh board with a
	 * fixed arrangement of cells, sets the time limit and renders tutorial page 0 for state 53.
	 */
	private void setupBoard()
	{
		this.page = 0;
		
		// load specific tutorial assets
		uiBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.uitutor);
		this.loadThemeAssets();
		gameState = 53;
		frameCount = 0;
		this.board.resetBoard();	
		this.board.refillBoard();
		
		// fixed tutorial layout
		this.board.setTypeAt(0, 6, 1);
		this.board.setTypeAt(0, 5, 5);
		this.board.setTypeAt(1, 6, 5);
		this.board.setTypeAt(2, 5, 5);
		this.board.setTypeAt(3, 6, 5);
		this.board.setTypeAt(4, 6, 5);
		this.board.setTypeAt(1, 5, 3);
		this.board.setTypeAt(2, 6, 3);
		
		this.board.setTimeLimit();
		
		prepareTutorial();
	}

	/**
	 * Renders one full tutorial frame into boardBitmap: tiles, board, a darkening layer, HUD,
	 * panel, page text and a tap prompt. It forces offscreen mode and points offscreenCanvas at
	 * boardBitmap so every helper draws there, then restores the previous mode. page is the page
	 * to show and is incremented at the end, so state 53 reads page minus 1.
	 */
	private void prepareTutorial()
	{
		boolean wasOffscreen = myCanvas.useOffscreen;
		myCanvas.useOffscreen = true;
		new TextWrapper();
				
		paint.setTextSize(18.0F);
		paint.setAntiAlias(true);

		// The board is centred horizontally, and its start and target are equal so state 53 shows
		// the still page instead of moving the board.
		boardX = (screenWidth2>>1)-((this.board.cellWidth*this.board.columns)>>1);
		boardY = topOffset+76;
		boardSpeed = 0;
		boardTargetY = boardY;
		
		boardBitmap = Bitmap.createBitmap(screenWidth2,screenHeight2,Bitmap.Config.ARGB_8888);
		offscreenCanvas = new Canvas(boardBitmap);
		this.drawBackgroundTiles();
		this.drawBoard(boardX,boardY);
		
		// darken the playfield
		offscreenCanvas.clipRect(0.0F, 65.0F, screenWidth2, (screenHeight2-62), Region.Op.REPLACE);
		paint.setARGB(100, 0, 0, 0);
		offscreenCanvas.drawPaint(paint);		
		offscreenCanvas.clipRect(0.0F, 0.0F, screenWidth2, screenHeight2, Region.Op.REPLACE);
		paint.setARGB(255, 255, 255, 255);
		
		this.drawHud();
		drawX = (screenWidth2>>1)-135;
		drawY = boardY + 15;
		
		// draw the top part of the panel
		dstRect.set(drawX, drawY, drawX + 270, drawY + 230);
		srcRect.set(0, 0, 270, 230);
		offscreenCanvas.drawBitmap(uiBitmaps[2], srcRect, dstRect, paint);
			
		// draw the tutorial itself
		TextWrapper.setArea(drawX+10, drawY+30, 250, 180);
		
		// Page strings are tutor_01 plus page, which relies on consecutive resource ids; pages 1
		// and 3 swap in mode-specific text.
		int stringId = R.string.tutor_01 + this.page;
			
		switch(this.page)
		{
			case 1: 
				if (this.board.gameMode == 3) { stringId = R.string.tutor_06; }
				if (this.board.gameMode == 4) { stringId = R.string.tutor_06B; }
				if (this.board.gameMode == 5) { stringId = R.string.tutor_06C; }
				if (this.board.gameMode == 6) { stringId = R.string.tutor_07; }
				if (this.board.gameMode == 7) { stringId = R.string.tutor_09; }
				if (this.board.gameMode == 8) { stringId = R.string.tutor_11; }
				break;
			case 3: 
				if (this.board.gameMode == 2) { stringId = R.string.tutor_05; }
				if (this.board.gameMode == 6) { stringId = R.string.tutor_08; }
				if (this.board.gameMode == 7) { stringId = R.string.tutor_10; }
				break;
			default:
				break;
		}
	
		TextWrapper.drawWrapped(new StringBuffer(this.getResources().getString(stringId)), offscreenCanvas, paint);
		
		// draw the tap to continue
		drawX = (screenWidth2>>1)-(int)(paint.measureText(this.getResources().getString(R.string.tutor_00))/2.0F);
		drawY = boardY + 220;
		offscreenCanvas.drawText(this.getResources().getString(R.string.tutor_00),drawX,drawY,paint);
		
		// draw the bottom part of the panel
		drawX = (screenWidth2>>1) - 109;
		drawY = boardY;
		dstRect.set(drawX, drawY, drawX + 217, drawY + 32);
		srcRect.set(0, 269, 217, 301);
		offscreenCanvas.drawBitmap(uiBitmaps[2], srcRect, dstRect, paint);

		//return canvas back to screen offscreen
		myCanvas.useOffscreen = wasOffscreen;		
		// In direct mode offscreenCanvas is left on boardBitmap; the helpers ignore it while
		// useOffscreen is false.
		if (wasOffscreen) { offscreenCanvas = new Canvas(offscreenBitmap); }
		
		//update arrow drawing
		arrowOffset = 0;
		// The arrow position differs per page; arrowDir sets the bounce's first direction.
		switch(this.page)
		{
			case 0: 
				arrowX = (screenWidth2>>1)-60;
				arrowY = boardY + 270;
				arrowDir = 1;
				break;
			case 1: 
				arrowX = (screenWidth2>>1)-30;
				arrowY = boardY - 48;
				arrowDir = -1;
				break;
			case 2: 
				arrowX = screenWidth2-55;
				arrowY = screenHeight2 - 110 - topOffset;
				arrowDir = -1;
				break;
			case 3:
				arrowX = 110;
				arrowY = screenHeight2 - 110 - topOffset;
				arrowDir = -1;
				break;
			default:
				break;
		}	
			
		this.page++;
		paint.setAntiAlias(false);
	}

	/**
	 * Stores the state number, the profile key and the touch flag, stops music and saves the
	 * profile.
	 */
	@Override
	public final Bundle saveState(Bundle savedState)
	{
		savedState.putInt("GameState", gameState);
		savedState.putString("PROFILEID", "piyo");
		savedState.putBoolean("touchreleased", touchUp);
	
		if (musicTrack != null) 
		{
			musicTrack.stop();
		}

		if (this.profile != null)
		{
			this.profile.save(this.getContext(), "piyo");
		}
		
		return savedState;
	}
	
	/**
	 * Lets the old track's player go and creates the new track; startMusic plays it.
	 */
	public final void playMusicTrack(int trackId)
	{
		releaseMusic();
		
		// Ids as the callers use them: 42 for the menu, 5 for mode selection, 43 in game; any
		// other id leaves musicTrack null.
		switch (trackId)
		{
			case 43:
				musicTrack = new MusicTrack(this.getContext(), R.raw.in_game_music);
				break;
			case 42:
				musicTrack = new MusicTrack(this.getContext(), R.raw.menu_music);
				break;
			case 5:
				musicTrack = new MusicTrack(this.getContext(), R.raw.in_game_solo);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Builds all shared state: font, empty bitmap tables, fresh sprite and bird objects, the
	 * virtual resolution, the offscreen buffer and a new board, then starts the splash in state
	 * 39. The other methods rely on these tables and pools existing.
	 */
	@Override
	public final void updateFrame()
	{
		// initialization of global values
		font=Typeface.createFromAsset(this.getAssets(),"fonts/piyo64round.ttf");
		paint.setTypeface(font);
		uiBitmaps = new Bitmap[24];
		spriteSheets = new Bitmap[32];
		
		// The pools must be filled before spawnSprite or clearSprites touch a slot.
		for (int i = sprites.length - 1; i >= 0; i--)
		{
			sprites[i] = new Sprite();
		}
		
		for (int i = drops.length - 1; i >= 0; i--)
		{
			drops[i] = new Drop();
		}
		
		// fixed 320 wide layout scaled to the screen
		screenWidth2 = 320;
		// The virtual height keeps the screen's shape: a 720x1280 screen gives 568 virtual rows.
		screenHeight2 = screenHeight*320/screenWidth;
		// Other widths draw into a 320 px bitmap that is later scaled to the screen, so layout code
		// can keep fixed pixel positions.
		if (screenWidth!=320) {useOffscreen=true;} 
		
		topOffset = screenHeight2-480>>1;
		
		if (useOffscreen)
		{
			offscreenBitmap = Bitmap.createBitmap(screenWidth2, screenHeight2, Bitmap.Config.ARGB_8888);
			offscreenCanvas = new Canvas(offscreenBitmap);
		}
		
		//create board
		this.board = new PuyoField(screenWidth2,screenHeight2-138);
		
		frameCounter=0;
		gameState = 39;	//opening splash
	}

	/**
	 * Runs every state's update and drawing except live play in state 43, which renderPaused
	 * draws. It maps the pointer into virtual coordinates, runs the current state, then applies
	 * the menu fade, advances the achievement popup and scales the offscreen buffer onto the
	 * screen.
	 */
	@Override
	public final void renderFrame()
	{
		boolean touched = false;

		// update touch coordinates
		touchX = -1.0F;
		touchY = -1.0F;
		
		// Pointer to virtual coordinates: the result equals pointer times virtual size over
		// physical size, so on a 720-wide screen x 360 maps to 160. Both stay -1 when there is no
		// pointer.
		if (this.pointerX[0] >= 0.0F && this.pointerY[0] >= 0.0F)
		{					
			touchY = screenHeight2/100.0f*(100.0f/screenHeight*this.pointerY[0]);
			touchX = screenWidth2/100.0f*(100.0f/screenWidth*this.pointerX[0]);
		}
				
		// render based on game state
		switch(gameState)
		{
			// The splash draws straight onto lockedCanvas in physical pixels, centring a 320-wide
			// first image and a 270-wide second one.
			case 39: // splash screens
				paint.setARGB(255, 0, 0, 0);
				lockedCanvas.drawPaint(paint);
					
				if (splashStage == 1)
				{
					paint.setARGB(this.splashAlpha, 255, 255, 255);
				}
				else
				{
					paint.setARGB(this.splashAlpha, 0, 0, 0);
				}
				
				lockedCanvas.drawPaint(paint);
				paint.setAlpha(this.splashAlpha);
				
				// From 0 the alpha reaches 255 in eight frames, then holds for 33 more frames
				// before the target drops to 0.
				if (this.splashAlpha <= this.splashTarget)
				{
					this.splashAlpha = this.splashAlpha + 32;
					if (this.splashAlpha >= this.splashTarget)
					{
						this.splashAlpha = this.splashTarget;
						
						if (this.splashHold > 0)
						{
							splashHold--;
						}
						else
						{
							this.splashTarget = 0;
						}
					}
				}
				else if (this.splashAlpha > this.splashTarget)
				{
					this.splashAlpha = this.splashAlpha - 32;
					if (this.splashAlpha <= this.splashTarget)
					{
						this.splashAlpha = this.splashTarget;
						// The first fade-out loads the second image and fades it in; the second
						// fade-out moves to state 44 and frees the image.
						this.splashStage++;
						if (this.splashStage == 2)
						{
							splashBitmap = BitmapFactory.decodeResource(resources, R.drawable.spl1);
							this.splashTarget = 255;
							this.splashHold = 33;
							return;
						}
						gameState = 44;
						splashBitmap.recycle();
						return;
					}
				}
				if (this.splashStage == 1)
				{
					drawX = (screenWidth>>1)-160;
					drawY = (screenHeight>>1)-41;
				}
				else
				{
					drawX = (screenWidth>>1)-135;
					drawY = (screenHeight>>1)-35;
				}
		
				lockedCanvas.drawBitmap(splashBitmap, drawX, drawY, paint);
				break;
			case 42: // main menu
			{
				// handle fade; buttons only react when no fade is running
				boolean ready = true;
				if (this.fadeAlpha < this.fadeTarget)
				{
					ready = false;
					this.fadeAlpha = this.fadeAlpha + 32;
					if (this.fadeAlpha > this.fadeTarget)
					{
						this.fadeAlpha = this.fadeTarget;
					}
				}
				else if (this.fadeAlpha > this.fadeTarget)
				{
					ready = false;
					this.fadeAlpha = this.fadeAlpha - 32;
					if (this.fadeAlpha <= this.fadeTarget) { this.fadeAlpha = this.fadeTarget; }
					// When the fade-out completes, the pending action swaps the art and
					// sub-screen, and most cases fade the new screen back in.
					if (this.fadeAlpha == this.fadeTarget && this.fadeTarget == 0 && this.pendingAction >= 0)
					{
						ready = true;
						
						// back from the mode selection to the main menu
						if (this.selectedIndex == 4 && this.pendingAction == 1)
						{
							this.stopMusic();
							this.playMusicTrack(42);
							this.startMusic();
						}
						
						// main menu into the mode selection
						if (this.selectedIndex == 1 && this.pendingAction == 4)
						{
							this.stopMusic();
							this.playMusicTrack(5);
							this.startMusic();
						}
						
						switch(this.pendingAction)
						{
							case 2:
								uiBitmaps[9] = BitmapFactory.decodeResource(resources, R.drawable.uioptions);
								this.selectedIndex = this.pendingAction;
								this.hoverButton = -1;
								this.fadeTarget = 255;
								break;
							case 3:
								uiBitmaps[9] = BitmapFactory.decodeResource(resources, R.drawable.uihelp);
								uiBitmaps[10] = BitmapFactory.decodeResource(resources, R.drawable.uihelp2);
								this.loadHelpAssets();
								this.selectedIndex = this.pendingAction;
								this.hoverButton = -1;
								this.fadeTarget = 255;
								break;
							case 4:
								uiBitmaps[9] = BitmapFactory.decodeResource(resources, R.drawable.uimodes);
								spriteSheets[10] = BitmapFactory.decodeResource(resources, R.drawable.alt_mode_bg);
								this.selectedIndex = this.pendingAction;
								this.hoverButton = -1;
								this.fadeTarget = 255;
								break;
							case 5:
								this.selectedIndex = this.pendingAction;
								this.hoverButton = -1;
								uiBitmaps[9] = BitmapFactory.decodeResource(resources, R.drawable.uiblocks);
								spriteSheets[10] = BitmapFactory.decodeResource(resources, R.drawable.mode_select_background);
								this.fadeTarget = 255;
								break;
							case 6:
								this.selectedIndex = this.pendingAction;
								this.hoverButton = -1;
								uiBitmaps[9] = BitmapFactory.decodeResource(resources, R.drawable.uitimeselect);
								spriteSheets[10] = BitmapFactory.decodeResource(resources, R.drawable.mode_select_background);
								this.fadeTarget = 255;
								break;
							case 53: // start the game with the tutorial
								// With hints off the tutorial board is still built, then skipped
								// by jumping to state 51, which builds a new board.
								this.stopMusic();
								this.clockFrameX = 0;
								this.clockFrameY = 0;
								this.startDelay = 0;
								this.boardLocked = false;
								this.setupBoard();
								this.playMusicTrack(43);
								this.startMusic();
								
								// skip the tutorial when hints are off
								if (!this.profile.hintsOn) { gameState = 51; }
								break;
							case 58: //highscore
								// The high-score screen opens on mode 1 when reached from the
								// menu.
								this.board.gameMode = 1;
								this.hideButtons = false;
								this.loadHighscoreAssets();
								break;
							case 59: //achievement
								this.loadAchievementAssets();
								break;
							default:
								spriteSheets[10] = BitmapFactory.decodeResource(resources, R.drawable.splash_background);
								this.selectedIndex = this.pendingAction;
								this.hoverButton = -1;
								this.fadeTarget = 255;
								break;
						}
						
						// no more pending
						this.pendingAction = -1;
					}
				}
				
				// draw the world
				this.drawWorld();
				
				// draw the logo
				drawX = (screenWidth2>>1) - 145;
				drawY = 24;
				drawSprite(uiBitmaps[7], drawX, drawY, 0, 0, 290, 70);
				
				// draw the rest of the menu depending on selected index
				boolean resetHover = false;
				switch (this.selectedIndex)
				{
					case 1: // main menu
						// draw button background
						drawX = (screenWidth2>>1) - 111;
						// The button panel stays at least 100 px down so it clears the logo on
						// short screens.
						if ((drawY = (screenHeight2>>1) - 156) < 100) { drawY = 100; }
						drawSprite(spriteSheets[10], drawX, drawY, 0, 0, 223, 312);
						
						// draw the actual buttons
						drawX = (screenWidth2>>1)-94;
						drawY = drawY+16;
						
						// play
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+187 && touchY<=drawY+80)
						{
							this.hoverButton=1;
							touchUp=false;
							touched=true;
						}
						if (this.hoverButton==1)
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 189,0,189,89); 
						}
						else
						{
							drawSprite(uiBitmaps[8], drawX, drawY, 0,0,189,89);
						}
						
						// high scores
						drawY = drawY+95;
						drawX = (screenWidth2>>1)-97;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+95 && touchY<=drawY+75)
						{
							this.hoverButton=5;
							touched=true;
							touchUp=false;
						}
						if (this.hoverButton==5)
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 285,89,95,89); 
						}
						else 
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 190,89,95,89);
						}
																				
						// achievements
						drawX = (screenWidth2>>1)+2;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+100 && touchY<=drawY+88)
						{
							this.hoverButton=6;
							touched=true;
							touchUp=false;
						}
						if (this.hoverButton==6)
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 100,267,100,88); 
						}
						else 
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 0,267,100,88);
						}

						// options
						drawY = drawY+95;
						drawX = (screenWidth2>>1)-100;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+102 && touchY<=drawY+75)
						{
							this.hoverButton=4;
							touched=true;
							touchUp=false;
						}
						if (this.hoverButton==4)
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 102,178,102,89); 
						}
						else 
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 0,178,102,89);
						}

						// help
						drawX = (screenWidth2>>1)+3;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+95 && touchY<=drawY+75)
						{
							this.hoverButton=3;
							touched=true;
							touchUp=false;
						}
						if (this.hoverButton==3)
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 95,89,95,89); 
						}
						else 
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 0,89,95,89);
						}
						// Hover is set while pressed and the action fires on a frame where touchUp
						// is set again. The hover reset for an untouched frame runs after this
						// check, so the last pressed button is still set on that frame.
						if (touchUp && this.hoverButton > 0 && this.pendingAction == -1 && ready)
						{
							switch (this.hoverButton)
							{
								case 1: //play
									this.fadeTarget = 0;
									this.pendingAction = 4;
									break;
								case 3: //help
									this.fadeTarget = 0;
									this.pendingAction = 3;
									break;
								case 4: //options
									this.fadeTarget = 0;
									this.pendingAction = 2;
									break;
								case 5: //highscores
									this.fadeTarget = 0;
									// -1 means no row is highlighted when the table is opened from
									// the menu.
									this.lastRank = -1;
									this.pendingAction = 58;
									break;
								case 6: //achievements
									this.fadeTarget = 0;
									this.pendingAction = 59;
									break;
								default:
									break;
							}
							
							this.hoverButton = -1;
						}
						
						// drop the hover when nothing is touched
						if (!touched) { resetHover = true; }
						break;
					case 2: // submenu - options
						// draw background
						drawX = (screenWidth2>>1)-137;
						drawY = 120;
						drawSprite(uiBitmaps[7], drawX, drawY, 0, 70, 275, 275);
						
						// draw the options text
						drawX = (screenWidth2>>1)-52;
						drawY = drawY-7;
						drawSprite(spriteSheets[0], drawX, drawY, 0, 0, 105, 28);
						
						// draw ojou
						drawX = screenWidth2-140;
						drawY = screenHeight2-152;
						drawSprite(girlBitmap, drawX, drawY, 0, 0, 140, 152);
						
						// draw the buttons
						drawX = (screenWidth2>>1)-137+8;
						drawY = 165;
						// sound effects
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+80 && touchY<=drawY+75)
						{
							this.hoverButton=1;
							touchUp=false;
						}
						if (this.profile.sfxOn)
						{ 
							drawSprite(uiBitmaps[9], drawX, drawY, 80,0,80,80); 
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 0,0,80,80); 
						}
						
						// music
						drawX = drawX+90;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+80 && touchY<=drawY+75)
						{
							this.hoverButton=2;
							touchUp=false;
						}
						if (this.profile.musicOn)
						{ 
							drawSprite(uiBitmaps[9], drawX, drawY, 80,80,80,80); 
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 0,80,80,80); 
						}
						
						// hints
						drawX = drawX+90;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+80 && touchY<=drawY+75)
						{
							this.hoverButton=3;
							touchUp=false;
						}
						if (this.profile.hintsOn)
						{ 
							drawSprite(uiBitmaps[9], drawX, drawY, 240,0,80,80); 
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 160,0,80,80); 
						}
						
						// back
						drawX = (screenWidth2>>1)-137+8;
						drawY = drawY+96;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+80 && touchY<=drawY+75)
						{
							this.hoverButton=4;
							touchUp=false;
						}
						if (this.hoverButton==4)
						{ 
							drawSprite(uiBitmaps[9], drawX, drawY, 240,80,80,80); 
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 160,80,80,80); 
						}						

						// handle taps and clicks
						if (touchUp && this.hoverButton > 0 && ready)
						{
							switch (this.hoverButton)
							{
								case 1: // sound effects
									this.profile.sfxOn = !this.profile.sfxOn;
									break;
								case 2: // music
									// Turning music back on creates a new player for the menu
									// track.
									if (this.profile.musicOn) { this.stopMusic(); }
									this.profile.musicOn = !this.profile.musicOn;
									if (this.profile.musicOn)
									{
										this.playMusicTrack(42);
										this.startMusic();
									}
									break;
								case 3: // hints
									this.profile.hintsOn = !this.profile.hintsOn;
									break;
								case 4: // back
									// Leaving options saves the toggles.
									this.profile.save(this.getContext(), "piyo");
									this.fadeTarget = 0;
									this.pendingAction = 1;
									break;
								default:
									break;
							}
							
							this.hoverButton = -1;
						}
						break;
					case 3: // submenu - help
						drawY = 120;
						
						// handle sliding
						if (this.slideTarget < 0)
						{
							this.slideOffset = this.slideOffset - 32;
							if (this.slideOffset <= this.slideTarget) { this.slideOffset = 0; this.slideTarget = 0; }
						}
						else if (this.slideTarget > 0)
						{
							this.slideOffset = this.slideOffset + 32;
							if (this.slideOffset >= this.slideTarget) { this.slideOffset = 0; this.slideTarget = 0; }
						}
						
						// Page slide: 32 px per frame, after which offset and target return to 0.
						// During a slide the outgoing page is drawn at the offset and the incoming
						// one a full screen width away.
						drawX = this.slideOffset + ((screenWidth2>>1)-137);
						
						// draw the pages
						if (this.slideTarget < 0)
						{
							drawSprite(prevBoardBitmap, drawX, drawY, 0, 0, 275, 275);
							if (this.prevHelpIndex >= 0)
							{
								drawSprite(uiBitmaps[9], drawX+20, drawY + 200, 0, 39, 160, 99);
								drawSprite(uiBitmaps[10], drawX+27, drawY + 207, (this.prevHelpIndex & 1) * 147, (this.prevHelpIndex >> 1) * 68, 147, 68);
							}
							drawX = drawX+screenWidth2;
							drawSprite(boardBitmap, drawX, drawY, 0, 0, 275, 275);
							if (this.helpIndex >= 0)
							{
								drawSprite(uiBitmaps[9], drawX+20, drawY + 200, 0, 39, 160, 99);
								drawSprite(uiBitmaps[10], drawX+27, drawY + 207, (this.helpIndex & 1) * 147, (this.helpIndex >> 1) * 68, 147, 68);
							}
						}
						else if (this.slideTarget > 0)
						{
							drawSprite(prevBoardBitmap, drawX, drawY, 0, 0, 275, 275);
							if (this.prevHelpIndex >= 0)
							{
								drawSprite(uiBitmaps[9], drawX+20, drawY + 200, 0, 39, 160, 99);
								drawSprite(uiBitmaps[10], drawX+27, drawY + 207, (this.prevHelpIndex & 1) * 147, (this.prevHelpIndex >> 1) * 68, 147, 68);
							}
							drawX = drawX-screenWidth2;
							drawSprite(boardBitmap, drawX, drawY, 0, 0, 275, 275);
							if (this.helpIndex >= 0)
							{
								drawSprite(uiBitmaps[9], drawX+20, drawY + 200, 0, 39, 160, 99);
								drawSprite(uiBitmaps[10], drawX+27, drawY + 207, (this.helpIndex & 1) * 147, (this.helpIndex >> 1) * 68, 147, 68);
							}
						}
						else
						{
							drawSprite(boardBitmap, drawX, drawY, 0, 0, 275, 275);
							if (this.helpIndex >= 0)
							{
								drawSprite(uiBitmaps[9], drawX+20, drawY + 200, 0, 39, 160, 99);
								drawSprite(uiBitmaps[10], drawX+27, drawY + 207, (this.helpIndex & 1) * 147, (this.helpIndex >> 1) * 68, 147, 68);
							}
						}
						
						// draw ojou
						drawX = screenWidth2-140;
						drawY = screenHeight2-152;
						drawSprite(girlBitmap, drawX, drawY, 0, 0, 140, 152);
						
						// draw the arrows
						if (this.page < 7)
						{
							// The arrows and the drag keep page between 0 and 7.
							drawX = (screenWidth2>>1)+115;
							drawY = 320;
							drawSprite(uiBitmaps[9], drawX, drawY, 0, 0, 40, 39);
							if (this.slideTarget==0 && touchX >= drawX && touchY >= drawY && touchX <= drawX+40 && touchY <= drawY+40)
							{		
								shiftHelpPage(1);
							}
						}
						
						if (this.page > 0)
						{
							drawX = (screenWidth2>>1)-157;
							drawY = 320;
							drawSprite(uiBitmaps[9], drawX, drawY, 40, 0, 40, 39);
							if (this.slideTarget==0 && touchX >= drawX && touchY >= drawY && touchX <= drawX+40 && touchY <= drawY+40)
							{		
								shiftHelpPage(-1);
							}
						}
						
						// handle dragging
						if (touchX >= 0.0F && touchY > 0.0F)
						{
							// Drag: the first pressed frame records the start, moving past 32 px
							// sets the direction, and on release a set direction changes the page
							// once.
							if (this.dragStartX <= 0.0F)
							{
								this.dragStartX = touchX;
								touchUp = false;
							}
							else if (!touchUp)
							{									
								if (touchX < this.dragStartX - 32.0F) { this.dragVelocity = 1.0F; }
								else if (touchX > this.dragStartX + 32.0F) { this.dragVelocity = -1.0F; }
							}
						}
						else
						{
							if (touchUp && this.dragVelocity != 0.0F)
							{
								if (this.dragVelocity < 0.0F && this.page > 0)
								{
									shiftHelpPage(-1);
								}
								else if (this.dragVelocity > 0.0F && this.page < 7)
								{
									shiftHelpPage(1);
								}
								
								this.dragVelocity = 0.0F;
							}
							
							this.dragStartX = -1.0F;
						}
										
						// back button
						drawX = (screenWidth>>1)-52;
						drawX = 16;						
						drawY = screenHeight2-96;
						// 80 px back button near the bottom left; the play, block and time screens
						// use the same spot.
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+80 && touchY<=drawY+80)
						{
							touchUp=false;
							this.hoverButton=2;
						}
						
						if (this.hoverButton==2)
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 285,183,68,70); 
						}
						else
						{
							drawSprite(uiBitmaps[8], drawX, drawY, 205,183,68,70); 
						}							
	
						if (touchUp && this.hoverButton > 0 && this.pendingAction == -1 && ready)
						{
							switch (this.hoverButton)
							{
								case 2: //back
									this.fadeTarget = 0;
									this.pendingAction = 1;
									break;
								default:
									break;
							}
							
							this.hoverButton = -1;
						}
						break;
					case 4: //submenu - play
						// draw background
						drawX = (screenWidth2>>1)-152;
						drawY = 140;
						drawSprite(spriteSheets[10], drawX, drawY, 0, 0, 304, 241);
						
						// draw button label
						drawX = (screenWidth2>>1)-95;
						drawY = 124;
						drawSprite(spriteSheets[0], drawX, drawY, 0, 28, 190, 27);
						
						// row 1
						drawY = 157;
						// Hovering a mode button selects its game mode at once; the release then
						// routes to the next screen.
						drawX = (screenWidth2>>1)-145;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+95 && touchY<=drawY+75)
						{
							this.hoverButton=1;
							this.board.gameMode = 1;
							touchUp=false;
						}
						if (this.hoverButton==1) 
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 90, 0, 90, 102);
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 0, 0, 90, 102);
						}
						
						drawX = (screenWidth2>>1)-45;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+95 && touchY<=drawY+75)
						{
							this.hoverButton=2;
							this.board.gameMode = 2;
							touchUp=false;
						}
						if (this.hoverButton==2) 
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 270, 0, 90, 102);
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 180, 0, 90, 102);
						}
						
						drawX = (screenWidth2>>1)+55;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+95 && touchY<=drawY+75)
						{
							this.hoverButton=3;
							this.board.gameMode = 3;
							touchUp=false;
						}
						if (this.hoverButton==3) 
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 286, 204, 94, 99);
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 192, 204, 94, 99);
						}
						
						// row 2
						drawY = drawY+113;
						drawX = (screenWidth2>>1)-145;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+95 && touchY<=drawY+75)
						{
							this.hoverButton=4;
							this.board.gameMode = 6;
							touchUp=false;
						}
						if (this.hoverButton==4) 
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 90, 102, 90, 102);
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 0, 102, 90, 102);
						}
						
						// disco
						drawX = (screenWidth2>>1)-45;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+95 && touchY<=drawY+75)
						{
							this.hoverButton=5;
							this.board.gameMode = 7;
							touchUp=false;
						}
						if (this.hoverButton==5) 
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 270, 102, 90, 102);
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 180, 102, 90, 102);
						}
						
						drawX = (screenWidth2>>1)+55;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+95 && touchY<=drawY+75)
						{
							this.hoverButton=6;
							this.board.gameMode = 8;
							touchUp=false;
						}
						if (this.hoverButton==6) 
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 96, 204, 96, 99);
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 0, 204, 96, 99);
						}
						
						// draw back button
						drawX = 16;						
						drawY = screenHeight2-96;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+80 && touchY<=drawY+80)
						{
							touchUp=false;
							this.hoverButton=7;
						}
						
						if (this.hoverButton==7)
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 285,183,68,70); 
						}
						else
						{
							drawSprite(uiBitmaps[8], drawX, drawY, 205,183,68,70); 
						}					
						
						// handle selection of mode
						if (touchUp && this.hoverButton > 0 && this.pendingAction == -1 && ready)
						{
							switch (this.hoverButton)
							{
								case 7: // back
									this.fadeTarget = 0;
									this.pendingAction = 1;
									break;
								default:
									this.fadeTarget = 0;
									// Mode 3 goes on to time selection, disco (mode 7) starts at
									// once with the disco block set, and the other modes go to
									// block selection.
									if (this.board.gameMode == 3)
									{
										this.pendingAction = 6;
									}
									else if (this.board.gameMode != 7)
									{
										this.pendingAction = 5;
									}
									else
									{
										this.pendingAction = 53;
										themeId = 3;
									}
									break;
							}
							
							this.hoverButton = -1;
						}
						break;
					case 5: //submenu - blocks
						// draw the background
						drawX = (screenWidth2>>1)-122;
						drawY = 140;
						// Block selection offers two sets side by side with a back button.
						drawSprite(spriteSheets[10], drawX, drawY, 0, 0, 244, 274);
						
						// draw the banner
						drawX = (screenWidth2>>1)-106;
						drawY = 124;
						drawSprite(spriteSheets[0], drawX, drawY, 0, 55, 213, 26);
						
						// first block theme
						drawY = 170;
						drawX = (screenWidth2>>1)-104;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+208 && touchY<=drawY+100)
						{
							touchUp = false;
							this.hoverButton=1;
							// Hovering picks the block set; the release starts the game.
							themeId=1;
						}
						if (this.hoverButton==1) 
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 208, 0, 208, 100);
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 0, 0, 208, 100);
						}
						
						// second block theme
						drawY = drawY+120;
						drawX = (screenWidth2>>1)-104;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+208 && touchY<=drawY+100)
						{
							touchUp = false;
							this.hoverButton=2;
							themeId=2;
						}
						if (this.hoverButton==2) 
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 208, 100, 208, 100);
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 0, 100, 208, 100);
						}	
						
						// draw back button
						drawX = 16;						
						drawY = screenHeight2-96;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+80 && touchY<=drawY+80)
						{
							touchUp=false;
							this.hoverButton=7;
						}
						if (this.hoverButton == 7)
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 285,183,68,70); 
						}
						else
						{
							drawSprite(uiBitmaps[8], drawX, drawY, 205,183,68,70); 
						}	
						
						if (touchUp && this.hoverButton > 0 && this.pendingAction == -1 && ready)
						{
							switch (this.hoverButton)
							{
								case 7: //back
									this.fadeTarget = 0;
									this.pendingAction = 4;
									break;
								default:
									this.fadeTarget = 0;
									this.pendingAction = 53;
									break;									
							}
							
							this.hoverButton = -1;
						}
						break;
					case 6: //submenu - time selection
						// draw the background
						drawX = (screenWidth2>>1)-122;
						drawY = 140;
						drawSprite(spriteSheets[10], drawX, drawY, 0, 0, 244, 274);
						
						// draw the banner
						drawX = (screenWidth2>>1)-88;
						drawY = 124;
						drawSprite(spriteSheets[0], drawX, drawY, 0, 139, 178, 26);
						
						drawY = 170;
						drawX = (screenWidth2>>1)-110;
						// Hover sets a placeholder mode; the release below sets the timed mode 3,
						// 4 or 5 before going to block selection.
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+100 && touchY<=drawY+100)
						{
							this.hoverButton=1;
							this.board.gameMode = 1;
							touchUp=false;
						}
						
						if (this.hoverButton==1) 
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 100, 0, 100, 103);
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 0, 0, 100, 103);
						}
						
						drawX = (screenWidth2>>1)+10;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+100 && touchY<=drawY+100)
						{
							this.hoverButton=2;
							this.board.gameMode = 2;
							touchUp=false;
						}
						if (this.hoverButton==2) 
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 100, 103, 100, 103);
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 0, 103, 100, 103);
						}
						
						drawY = drawY+120;
						drawX = (screenWidth2>>1)-110;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+100 && touchY<=drawY+100)
						{
							this.hoverButton=3;
							this.board.gameMode = 1;
							touchUp=false;
						}	
						if (this.hoverButton==3) 
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 100, 206, 100, 103);
						}
						else
						{
							drawSprite(uiBitmaps[9], drawX, drawY, 0, 206, 100, 103);
						}										
	
						// draw back button
						drawX = 16;						
						drawY = screenHeight2-96;
						if(touchX>=drawX && touchY>=drawY && touchX<=drawX+80 && touchY<=drawY+80)
						{
							touchUp=false;
							this.hoverButton=7;
						}
						if (this.hoverButton==7)
						{ 
							drawSprite(uiBitmaps[8], drawX, drawY, 285,183,68,70); 
						}
						else
						{
							drawSprite(uiBitmaps[8], drawX, drawY, 205,183,68,70); 
						}	
					
						if (touchUp && this.hoverButton > 0 && this.pendingAction == -1 && ready)
						{
							switch (this.hoverButton)
							{
								case 1:
									this.board.gameMode = 3;
									break;
								case 2:
									this.board.gameMode = 4;
									break;
								case 3:
									this.board.gameMode = 5;
									break;
								default:
									break;
							}
							
							this.fadeTarget = 0;
							if (this.hoverButton == 7)
							{
								// back
								this.pendingAction = 4;
							}
							else
							{
								this.pendingAction = 5;
							}
							
							this.hoverButton = -1;
						}
						break;
					default:
						break;
				}
				
				if (resetHover) { this.hoverButton = -1; }
		
				// A pause request has no effect in the menus, so it is dropped each frame.
				menuDown = false;	
				
				// back key
				if (backTapped && !backDown)
				{
					// Back leaves block or time selection for mode selection, other sub-screens
					// for the top menu, and the top menu closes the activity; backDown is set so
					// the same press is not handled again.
					backDown=true;
					if (this.selectedIndex == 5 || this.selectedIndex == 6)
					{
						this.pendingAction = 4;
						this.fadeTarget = 0;
					}
					else if (this.selectedIndex != 1)
					{
						this.pendingAction = 1;
						this.fadeTarget = 0;
					}
					else
					{
						finishActivity();
					}
				}
				break;
			}
			case 44: //load data
				spriteSheets[0] = BitmapFactory.decodeResource(resources, R.drawable.uititles);
				this.showMainMenu(true);
				break;
			// Starts a round: clears effects, rebuilds the board, places it one screen above its
			// target so it drops in, resets the popup and the intro banners, and goes to state 54.
			case 51: // prepare a new board
				menuDown = false;
				clearSprites();
				
				startTime = System.currentTimeMillis();
				this.board.initGame();
				this.board.resetBoard();
				this.board.refillBoard();
				this.board.setTimeLimit();
				boardX = (screenWidth2>>1)-((this.board.cellWidth*this.board.columns)>>1);
				boardY = -screenHeight2;
				boardSpeed = 0;
				boardTargetY = topOffset+79;
				boardLocked = false;
				
				// reset achievement popup and intro banners
				this.unlockedIndex = -1;
				this.panelTarget = -89;
				this.panelY = this.panelTarget;
				this.achieveDelay = 0;
				this.menuDelay = 16;
				this.menuY = -148;
				this.menuTarget = (screenHeight2>>1)-60;				
				this.pauseDelay = 16;
				this.pauseY = -64;
				this.pauseTarget = screenHeight2>>1;
				gameState = 54;	
				
				if (this.board.gameMode == 7) { playSound(6); }
				break;
			case 52: // pause / options during the game
			{
				// draw the captured game screen
				drawSprite(boardBitmap, 0, 0, 0, 0, screenWidth2, screenHeight2);
				
				// Pause and options show, behind them, the frame captured by resetInput. The fade
				// only runs for quit, which fades to black and returns to the menu.
				if (this.fadeAlpha < this.fadeTarget)
				{
					this.fadeAlpha = this.fadeAlpha + 32;
					if (this.fadeAlpha > this.fadeTarget) { this.fadeAlpha = this.fadeTarget; }
				}
				else if (this.fadeAlpha > this.fadeTarget)
				{
					this.fadeAlpha = this.fadeAlpha - 32;
					if (this.fadeAlpha <= this.fadeTarget) { this.fadeAlpha = this.fadeTarget; }
					if (this.fadeAlpha == this.fadeTarget && this.fadeTarget == 0 && this.pendingAction >= 0)
					{
						menuDown = false;
						
						switch(this.pendingAction)
						{
							case 42:
								this.showMainMenu(true);
								break;
							default:
								break;
						}
					}
				}
	
				// handle logo slide
				if (this.menuY < this.menuTarget)
				{
					// The logo eases in by half the remaining distance and snaps within 1 px,
					// setting menuSpeed to 1 so the exit below doubles from there: 2, 4, 8 px per
					// frame.
					this.menuSpeed = this.menuTarget - this.menuY >> 1;
					this.menuY = this.menuY + this.menuSpeed;
					if (this.menuY >= this.menuTarget-1)
					{
						this.menuY = this.menuTarget;
						this.menuSpeed = 1;
					}
				}
				else if (this.menuY > this.menuTarget)
				{
					this.menuSpeed = this.menuSpeed << 1;
					this.menuY = this.menuY - this.menuSpeed;
					if (this.menuY < this.menuTarget)
					{
						this.menuY = this.menuTarget;
					}
				}
				
				// handle panel slide, run the pending action once it is out
				if (this.pauseY < this.pauseTarget)
				{
					// A target below the screen means the panel is leaving: its speed doubles each
					// frame from 1, and once it is off screen the pending action runs. Options and
					// back-to-pause reload the art and reset the positions, so the panel slides in
					// again.
					this.pauseSpeed = this.pauseSpeed << 1;
					this.pauseY = this.pauseY + this.pauseSpeed;
					if (this.pauseY >= this.pauseTarget-1)
					{
						this.pauseY = this.pauseTarget;
						menuDown = false;
												
						switch(this.pendingAction)
						{
							case 2:
								this.startMusic();
								this.loadOptionsAssets();
								this.selectedIndex = 2;
								break;
							case 43:
								this.startMusic();
								spriteSheets[0] = BitmapFactory.decodeResource(resources, R.drawable.uihud);
								gameState = 43;
								break;
							case 52:
								this.stopMusic();
								this.loadPauseAssets();
								this.selectedIndex = 52;
								break;
							default:
								break;
						}
					}
				}
				else if (this.pauseY > this.pauseTarget)
				{
					// The entering panel eases up by half the distance and snaps within 1 px.
					this.pauseSpeed = this.pauseY - this.pauseTarget >> 1;
					this.pauseY = this.pauseY - this.pauseSpeed;
					if (this.pauseY <= this.pauseTarget+1)
					{
						this.pauseY = this.pauseTarget;
						this.pauseSpeed = 1;						
					}
				}
				
				// buttons only react when the panel has settled on screen
				boolean ready = this.pauseY == this.pauseTarget && this.pauseTarget < screenHeight2;
				
				// draw the logo
				drawX = (screenWidth2>>1) - 145;
				drawY = this.menuY;
				drawSprite(uiBitmaps[7], drawX, drawY, 0, 0, 290, 70);
			
				// draw background
				drawX = (screenWidth2>>1)-137;
				drawY = this.pauseY;
				drawSprite(uiBitmaps[7], drawX, drawY, 0, 70, 275, 275);
				
				// draw the pause text
				drawX = (screenWidth2>>1)-86;
				drawY = drawY-7;
				drawSprite(spriteSheets[0], drawX, drawY, 0, 113, 172, 26);
				
				// draw ojou
				drawX = screenWidth2-140;
				drawY = this.pauseY + 270;				
				drawSprite(girlBitmap, drawX, drawY, 0, 0, 140, 216);
				
				// selectedIndex 52 shows quit, options and resume; any other value shows the
				// options panel with the same toggles as the menu.
				if (selectedIndex == 52)
				{
					// quit to menu
					drawX = (screenWidth2>>1)-137+8;
					drawY = this.pauseY + 95;
					// The back key acts as the quit button here.
					if (touchX >= drawX && touchY >= drawY && touchX <= drawX+80 && touchY <= drawY+75 || backTapped && !backDown)
					{
						if (backTapped) { backDown = true; } else { touchUp = false; }
						this.hoverButton = 1;
						touched = true;
					}
					
					if (this.hoverButton == 1) { drawSprite(uiBitmaps[9], drawX, drawY, 0, 70, 68, 71); }
					else { drawSprite(uiBitmaps[9], drawX, drawY, 68, 70, 68, 71); }
					
					// options
					drawX = drawX+90;
					if (touchX >= drawX && touchY >= drawY && touchX <= drawX+80 && touchY <= drawY+75) { this.hoverButton = 2; touched = true; touchUp=false;}
					if (this.hoverButton == 2) { drawSprite(uiBitmaps[9], drawX, drawY, 0, 0, 71, 70); }
					else { drawSprite(uiBitmaps[9], drawX, drawY, 71, 0, 71, 70); }
					
					// resume
					drawX = drawX+90 ;
					if (touchX >= drawX && touchY >= drawY && touchX <= drawX+80 && touchY <= drawY+75) { touchUp = false; this.hoverButton = 3; touched = true; }
					if (this.hoverButton == 3) { drawSprite(uiBitmaps[9], drawX, drawY, 0, 140, 80, 70); }
					else { drawSprite(uiBitmaps[9], drawX, drawY, 80, 140, 80, 70); }				
					
					if (touchUp && this.hoverButton > 0 && ready)
					{
						switch (this.hoverButton)
						{
							case 1: // quit to menu
								this.fadeTarget = 0;
								this.pendingAction = 42; 
								break;
							case 2: // options
								// Options and resume slide the panel and logo out first; the
								// action runs when the panel is off screen.
								this.pauseTarget = screenHeight2+4;
								this.menuTarget = -96;
								this.pendingAction = 2;
								break;
							case 3: // resume
								this.pauseTarget = screenHeight2+4;
								this.menuTarget = -96;
								this.pendingAction = 43; 
								break;
							default:
								break;
						}
						
						this.hoverButton = -1;
					}
				}
				else
				{
					drawX = (screenWidth2>>1)-137+8;
					drawY = this.pauseY + 45;
					
					// sound effects
					if (touchX >= drawX && touchY >= drawY && touchX <= drawX + 80 && touchY <= drawY + 75) { this.hoverButton = 1; touched = true; touchUp = false; }					
					if (this.profile.sfxOn) { drawSprite(uiBitmaps[9], drawX, drawY, 80, 0, 80, 80); }
					else { drawSprite(uiBitmaps[9], drawX, drawY, 0, 0, 80, 80); }				
					
					// music
					drawX += 90;
					if (touchX >= drawX && touchY >= drawY && touchX <= drawX+80 && touchY <= drawY+75) { this.hoverButton = 2; touched = true; touchUp = false; }
					if (this.profile.musicOn) { drawSprite(uiBitmaps[9], drawX, drawY, 80, 80, 80, 80); }
					else { drawSprite(uiBitmaps[9], drawX, drawY, 0, 80, 80, 80); }
					
					// hints
					drawX += 90;
					if (touchX >= drawX && touchY >= drawY && touchX <= drawX+80 && touchY <= drawY+75) { this.hoverButton = 3; touched = true; touchUp = false; }
					if (this.profile.hintsOn) { drawSprite(uiBitmaps[9], drawX, drawY, 240, 0, 80, 80); }
					else { drawSprite(uiBitmaps[9], drawX, drawY, 160, 0, 80, 80); }				
					
					// back
					drawX = (screenWidth2>>1)-137+8;
					drawY += 96;
					if (touchX >= drawX && touchY >= drawY && touchX <= drawX+80 && touchY <= drawY+75 || backTapped && !backDown) 
					{ 
						// Unlike the pause buttons, back from these options clears backDown, so
						// the key stays pending.
						if (backTapped) { backDown = false; } else { touchUp = false; } 
						this.hoverButton = 4; 
						touched = true; 						
					}
					if (this.hoverButton == 4) { drawSprite(uiBitmaps[9], drawX, drawY, 240, 80, 80, 80); }
					else { drawSprite(uiBitmaps[9], drawX, drawY, 160, 80, 80, 80); }				
					
					if (touchUp && this.hoverButton > 0 && ready)
					{
						switch (this.hoverButton)
						{
							case 1: // sound effects
								this.profile.sfxOn = !this.profile.sfxOn;
								break;
							case 2: // music
								if (this.profile.musicOn) { this.stopMusic(); }
								this.profile.musicOn = !this.profile.musicOn;
								if (this.profile.musicOn) { this.startMusic(); }
								break;
							case 3: // hints
								this.profile.hintsOn = !this.profile.hintsOn;
								break;
							case 4: // back
								this.pauseTarget = screenHeight2+4;
								this.menuTarget = -96;
								this.pendingAction = 52;
								break;
							default:
								break;
						}
						
						this.hoverButton = -1;
					}
				}
				
				if (!touched) { this.hoverButton = -1; }
				break;
			}
			case 53: // tutorial
				// While moving, the board accelerates 1 px per frame up to 32; it passes its
				// target only after the last tutorial page, and the round then starts in state 51.
				if (this.boardY != this.boardTargetY)
				{
					if (this.boardSpeed < 32) { this.boardSpeed++; }
					this.boardY = this.boardY + this.boardSpeed;
					if (this.boardY > this.boardTargetY) { gameState = 51; }
					this.drawBackgroundTiles();
					this.drawBoard(this.boardX, this.boardY);
					this.drawHud();
					
					// dump offscreen to canvas
					if (useOffscreen && lockedCanvas != null)
					{
						dstRect.set(0, 0, screenWidth, screenHeight);
						srcRect.set(0, 0, screenWidth2, screenHeight2);
						lockedCanvas.drawBitmap(offscreenBitmap, srcRect, dstRect, paint);
					}
				}
				else
				{
					// display the prepared tutorial page
					drawSprite(boardBitmap, 0, 0, 0, 0, screenWidth2, screenHeight2);
				
					// draw the bouncing arrow
					switch (this.page-1)
					{
						// page was incremented after rendering, so page minus 1 is the page on
						// screen and picks the arrow's art and bounce axis.
						case 0:
							this.arrowOffset = this.arrowOffset + this.arrowDir;
							if (this.arrowOffset < -8) { this.arrowDir = 1; }
							else if (this.arrowOffset > 8) { this.arrowDir = -1; }
							drawX = this.arrowX+this.arrowOffset;
							drawY = this.arrowY;
							drawSprite(uiBitmaps[2], drawX, drawY, 62, 230, 39, 29);
							break;
						case 1:
							this.arrowOffset = this.arrowOffset + this.arrowDir;
							if (this.arrowOffset < -8) { this.arrowDir = 1; }
							else if (this.arrowOffset > 8) { this.arrowDir = -1; }
							drawX = this.arrowX;
							drawY = this.arrowY+this.arrowOffset;
							drawSprite(uiBitmaps[2], drawX, drawY, 0, 230, 29, 39);
							break;
						case 2:
							this.arrowOffset = this.arrowOffset + this.arrowDir;
							if (this.arrowOffset < -8) { this.arrowDir = 1; }
							else if (this.arrowOffset > 8) { this.arrowDir = -1; }
							drawX = this.arrowX;
							drawY = this.arrowY+this.arrowOffset;
							drawSprite(uiBitmaps[2], drawX, drawY, 32, 230, 29, 39);
							break;
						case 3:
							this.arrowOffset = this.arrowOffset + this.arrowDir;
							if (this.arrowOffset < -8) { this.arrowDir = 1; }
							else if (this.arrowOffset > 8) { this.arrowDir = -1; }
							drawX = this.arrowX;
							drawY = this.arrowY+this.arrowOffset;
							drawSprite(uiBitmaps[2], drawX, drawY, 32, 230, 29, 39);
							break;
						default:
							break;
					}
				}
				
				// handle screen tap continue
				if (touchUp && touchX > 0.0F && touchY > 0.0F && this.boardY == this.boardTargetY)
				{
					// Pages 0 to 3 are shown in turn; after the last one the board target moves
					// below the screen and the board falls away.
					touchUp = false;
					
					// continue the tutorial or slide the board out
					if (this.page < 4)
					{	
						this.prepareTutorial();
						break;
					}
					if (this.boardTargetY < screenHeight2)
					{
						this.boardTargetY = screenHeight2 + 64 + topOffset;
					}
				}
				break;
			case 54: // board intro		
				this.drawBackgroundTiles();

				// Upper banner: it eases down to its target, holds for menuDelay frames, then gets
				// a target below the screen and falls with speed growing by 1 up to 16; once it
				// arrives there, play starts in state 43.
				if (this.menuY < this.menuTarget)
				{
					if (this.menuTarget > screenHeight2)
					{
						this.menuSpeed++;
					}
					else
					{
						this.menuSpeed = this.menuTarget - this.menuY >> 1;
					}
					
					if (this.menuSpeed > 16) { this.menuSpeed = 16; }
					
					this.menuY = this.menuY + this.menuSpeed;
					if (this.menuY >= this.menuTarget-1)
					{
						this.menuY = this.menuTarget;
						this.menuSpeed = 0;
					}
				}
				else if (this.menuTarget > screenHeight2)
				{ 
					gameState = 43;
				}
				else if (this.menuDelay > 0)
				{
					this.menuDelay--;
					if (this.menuDelay == 0)
					{
						this.menuTarget = screenHeight2 + 64;
					}
				}
				
				// The lower banner follows the same drop, hold and exit pattern with its own
				// delay.
				if (this.pauseY < this.pauseTarget)
				{	
					if (this.pauseTarget > screenHeight2)
					{
						this.pauseSpeed++;
					}
					else
					{
						this.pauseSpeed = this.pauseTarget - this.menuY >> 1;
					}
					
					if (this.pauseSpeed > 16) { this.pauseSpeed = 16; }
				
					this.pauseY = this.pauseY + this.pauseSpeed;
					if (this.pauseY >= this.pauseTarget-1)
					{
						this.pauseY = this.pauseTarget;
						this.pauseSpeed = 0;
					}
				}
				else if (this.pauseDelay > 0)
				{
					this.pauseDelay--;
					if (this.pauseDelay == 0)
					{
						this.pauseTarget = screenHeight2 + 64;
					}
				}
								
				// draw the intro banners
				if (this.board.gameMode == 7)
				{
					// Disco and mode 6 show a single banner; other modes show the level and the
					// colour quota.
					drawX = (screenWidth2>>1) - 113;
					drawY = this.menuY;
					drawSprite(spriteSheets[14], drawX, drawY, 0, 152, 226, 32);	
				}
				else if (this.board.gameMode != 6)
				{
					// level banner
					drawX = (screenWidth2>>1) - 65;
					drawY = this.menuY;

					// Shifts left 30 px for a two-digit number and 15 px for one digit to keep the
					// banner and number centred.
					if (this.board.level > 9)
					{
						drawX -= 30;
					}
					else
					{
						drawX -= 15;
					}
					
					drawSprite(spriteSheets[14], drawX, drawY, 0, 114, 130, 32);
					
					drawX += 134;
					splitDigits(this.board.level, this.countDigits);
					boolean digitShown = false;
					
					for (int j = 0; j < 2; j++)
					{
						if (this.countDigits[j] != 0 || digitShown)
						{
							drawSprite(spriteSheets[14], drawX, drawY, this.countDigits[j] * 30, 0, 30, 32);
							drawX = drawX + 28;
							digitShown = true;
						}
					}
						
					// color quota banner
					drawX = (screenWidth2>>1) - 99;
					drawY = this.pauseY;
													
					if (this.board.colorLimit > 9)
					{
						drawX -= 30;
					}
					else
					{
						drawX -= 15;
					}
					
					drawSprite(spriteSheets[14], drawX, drawY, 0, 76, 205, 32);
							
					drawX += 198;
					splitDigits(this.board.colorLimit, this.countDigits);
					digitShown = false;
					
					for (int j = 0; j < 2; j++)
					{
						if (this.countDigits[j] != 0 || digitShown)
						{
							drawSprite(spriteSheets[14], drawX, drawY, this.countDigits[j] * 30, 0, 30, 32);
							drawX = drawX + 28;
							digitShown = true;
						}
					}
				}
				else
				{
					drawX = (screenWidth2>>1) - 148;
					drawY = this.menuY;
					drawSprite(spriteSheets[14], drawX, drawY, 0, 185, 296, 32);
				}
				
				this.drawHud();
				break;
			case 55: // level up!
				this.drawBackgroundTiles();
				
				// move the board off screen when ojou has completely entered
				if ((this.girlY == this.girlTarget || this.girlTarget >= screenHeight2) && this.boardY < this.boardTargetY)
				{
					// The board leaves only after the character has arrived, or once it is
					// leaving.
					this.boardSpeed++;
					this.boardY = this.boardY + this.boardSpeed;
					if (this.boardY >= this.boardTargetY-2)
					{
						this.boardY = this.boardTargetY;
						this.boardSpeed = 0;
					}
				}
										
				this.board.update();
				this.drawBoard(this.boardX, this.boardY);
				this.updateSprites(0);
				this.updateSprites(1);
				this.updateSprites(2);
				this.drawHud();
				this.updateSprites(3);
				
				// draw ojou
				drawX = 4;
				drawY = this.girlY;
				drawSprite(girlBitmap, drawX, drawY, 0, 0, 171, 216);
				
				// draw banner
				drawX = 64;
				drawY = this.girlY - 70;
				drawSprite(spriteSheets[17], drawX, drawY, 0, 0, 242, 93);
				
				// slide ojou in and out
				if (this.girlY < this.girlTarget)
				{
					// Branch order: the character first rises (second branch), holds while
					// girlSpeed counts down from 16, gets a target 96 px below the screen, and
					// then this branch moves it down, easing by half the distance up to 16 px; on
					// arrival the next level is set up and the intro banners run again.
					this.girlSpeed = this.girlTarget - this.girlY >> 1;
					if (this.girlSpeed > 16) { this.girlSpeed = 16; }
					
					this.girlY = this.girlY + this.girlSpeed;
					if (this.girlY >= this.girlTarget - 1)
					{
						this.girlY = this.girlTarget;
						this.girlSpeed = 0;
						
						this.board.nextLevel();
						
						// award achievements as needed
						if (this.board.gameMode == 2)
						{
							// Mode 2 awards an achievement on reaching levels 3, 6, 10, 15 and 20.
							if (this.board.level == 3) { unlockAchievement(22); }
							else if (this.board.level == 6) { unlockAchievement(23); }
							else if (this.board.level == 10) { unlockAchievement(24); }
							else if (this.board.level == 15) { unlockAchievement(25); }
							else if (this.board.level == 20) { unlockAchievement(26); }
						}						
						
						// reset the board for next cycle
						this.boardY = -screenHeight2;
						this.boardSpeed = 0;
						this.boardTargetY = topOffset+79;
						this.boardLocked = false;
						
						// reset the intro banners
						menuDelay = 16;
						menuY = -148;
						menuTarget = (screenHeight2>>1)-60;							
						pauseDelay = 16;
						pauseY = -64;
						pauseTarget = screenHeight2>>1;
						
						gameState = 54;
					}
					break;
				}
				if (this.girlY > this.girlTarget)
				{
					this.girlSpeed = this.girlY - this.girlTarget >> 1;
					if (this.girlSpeed > 16) { this.girlSpeed = 16; }
					
					this.girlY = this.girlY - this.girlSpeed;
					if (this.girlY <= this.girlTarget + 1)
					{
						this.girlY = this.girlTarget;
						this.girlSpeed = 16;
					}
					break;
				}
				if (this.girlSpeed > 0)
				{
					this.girlSpeed--;
					break;
				}
				if (this.girlTarget < screenHeight2)
				{
					this.girlTarget = screenHeight2 + 96;
					this.girlSpeed = 1;
				}
				break;
			case 56: // time up
				this.drawBackgroundTiles();
								
				// frameCounter is reset when time runs out, so frame 60 clears the board and
				// 150 starts moving it off.
				if (frameCounter == 60)
				{
					this.board.findMoves(true);
					this.playSound(5);
					this.boardTargetY = screenHeight2 + 96 + topOffset;
					this.boardSpeed = 1;
				}
				
				// After frame 150 the board eases off screen at half the distance, up to 32 px;
				// when it arrives, the score is recorded and the high-score screen opens with the
				// play-again button.
				if (frameCounter > 150 && this.boardY < this.boardTargetY)
				{
					this.boardSpeed = this.boardTargetY-this.boardY >> 1;
					if (this.boardSpeed > 32) { this.boardSpeed = 32; }
					
					this.boardY = this.boardY + this.boardSpeed;
					if (this.boardY >= this.boardTargetY-2)
					{
						this.boardY = this.boardTargetY;
						this.boardSpeed = 0;
						
						// store the score and show the high scores
						this.recordHighScore();
						this.hideButtons = true;
						this.loadHighscoreAssets();
					}
				}
				
				this.board.update();
				this.drawBoard(this.boardX, this.boardY);
				this.boardLocked = true;
				
				this.updateSprites(0);
				this.updateSprites(1);
				this.updateSprites(2);
				this.drawHud();
				this.updateSprites(3);
				break;
			case 57: // no moves
				this.drawBackgroundTiles();
				
				// remove board from screen after short delay
				if (frameCounter > 25)
				{
					// After 25 frames the board falls off with growing speed, gets new cells and
					// returns from above in state 43, where the entry code in renderPaused moves
					// it back down.
					this.boardTargetY = screenHeight2;
				}
				
				if (this.boardY < this.boardTargetY)
				{
					this.boardSpeed++;
					this.boardY = this.boardY + this.boardSpeed;
					if (this.boardY >= this.boardTargetY-2)
					{
						this.boardY = this.boardTargetY;
						this.boardSpeed = 0;
						this.board.refillBoard();
						
						// reset the board for next cycle
						this.boardY = -screenHeight2;
						this.boardSpeed = 0;
						this.boardTargetY = topOffset+79;
						this.boardLocked = false;
						
						gameState = 43;
					}
				}
				
				this.drawBoard(this.boardX, this.boardY);
				this.updateSprites(0);
				this.updateSprites(1);
				this.updateSprites(2);
				this.drawHud();
				this.updateSprites(3);
				break;
			case 58: // highscore
			{
				boolean ready = true;
				if (this.fadeAlpha < this.fadeTarget)
				{
					ready = false;
					this.fadeAlpha = this.fadeAlpha + 32;
					if (this.fadeAlpha > this.fadeTarget) 
					{ 
						this.fadeAlpha = this.fadeTarget; 
					}
				}
				else if (this.fadeAlpha > this.fadeTarget)
				{
					ready = false;
					this.fadeAlpha = this.fadeAlpha - 32;
					if (this.fadeAlpha < this.fadeTarget)
					{
						this.fadeAlpha = this.fadeTarget;
					}
					if (this.fadeAlpha == this.fadeTarget && this.fadeTarget == 0 && this.pendingAction >= 0)
					{	
						// Play again reloads the weekday character and the game art because the
						// high-score screen replaced those slots.
						switch (this.pendingAction)
						{
							case 1:
								this.showMainMenu(false);
								break;
							case 51:
								this.loadDayGirl();
								this.loadThemeAssets();
								gameState = 51;
								break;
							default:
								break;
						}
					
						this.pendingAction = -1;
						// Returning skips drawing for this frame once the state has changed.
						return;	
					}
				}			
				
				this.drawWorld();
				
				// draw the logo
				drawX = 4;
				drawY = 2;
				drawSprite(uiBitmaps[12], drawX, drawY, 0, 120, 167, 43);
				
				// draw ojou
				drawX = screenWidth2-111;
				drawY = 0;
				drawSprite(girlBitmap, drawX, drawY, 0, 0, 111, 195);
				
				// draw the footer
				drawX = 0;
				drawY = screenHeight2 - 130;
				drawSprite(uiBitmaps[10], drawX, drawY, 0, 0, 320, 130);
				
				// handle sliding
				if (this.slideTarget < 0)
				{
					this.slideOffset = this.slideOffset - 32;
					if (this.slideOffset <= this.slideTarget) { this.slideOffset = 0; this.slideTarget = 0; }
				}
				else if (this.slideTarget > 0)
				{
					this.slideOffset = this.slideOffset + 32;
					if (this.slideOffset >= this.slideTarget) { this.slideOffset = 0; this.slideTarget = 0; }
				}
						
				drawX = this.slideOffset + ((screenWidth2>>1) - 137);
				drawY = (screenHeight2>>1) - 188;
				if (this.slideTarget < 0)
				{
					drawSprite(prevBoardBitmap, drawX, drawY, 0, 0, 293, 357);
					drawX = drawX+screenWidth2;
					drawSprite(boardBitmap, drawX, drawY, 0, 0, 293, 357);
				}
				else if (this.slideTarget > 0)
				{
					drawSprite(prevBoardBitmap, drawX, drawY, 0, 0, 293, 357);
					drawX = drawX-screenWidth2;
					drawSprite(boardBitmap, drawX, drawY, 0, 0, 293, 357);
				}
				else
				{
					drawX = (screenWidth2>>1) - 146;
					drawSprite(boardBitmap, drawX, drawY, 0, 0, 293, 357);
				}
						
				// navigation buttons
				drawY = drawY+335;
				drawX = drawX+24;
				
				// previous mode
				if (!hideButtons)
				{
					if (this.hoverButton == 2)
					{
						drawSprite(uiBitmaps[11], drawX, drawY, 80, 40, 40, 40);						
					}
					else if (this.page > 0)
					{
						drawSprite(uiBitmaps[11], drawX, drawY, 40, 40, 40, 40);						
					}
					else
					{
						drawSprite(uiBitmaps[11], drawX, drawY, 0, 40, 40, 40);						
					}
					
					if (this.page > 0 && this.slideTarget==0 && touchX >= drawX && touchY >= drawY && touchX <= drawX + 40 && touchY <= drawY + 40) { this.hoverButton = 2; }
				}
						
				// scroll up
				drawX = drawX+68;
				
				if (this.hoverButton==3)
				{
					drawSprite(uiBitmaps[11], drawX, drawY, 80, 80, 40, 40);	
				}
				else if (this.selectedIndex>0)
				{
					drawSprite(uiBitmaps[11], drawX, drawY, 40, 80, 40, 40);
				}
				else
				{
					drawSprite(uiBitmaps[11], drawX, drawY, 0, 80, 40, 40);
				}
				
				if (this.selectedIndex > 0 && this.slideTarget==0 && touchX >= drawX && touchY >= drawY && touchX <= drawX+40 && touchY <= drawY+40) 
				{
					this.hoverButton = 3; 
				}
		
				// scroll down
				drawX = drawX+68;
				
				if (this.hoverButton==4) 
				{
					drawSprite(uiBitmaps[11], drawX, drawY, 80, 120, 40, 40);
				}
				else if (this.selectedIndex<5 && this.profile.scores[this.page][6] > 0) 
				{
					// Scroll down looks active only while the top rows are shown and a seventh
					// score exists.
					drawSprite(uiBitmaps[11], drawX, drawY, 40, 120, 40, 40);
				}
				else
				{
					drawSprite(uiBitmaps[11], drawX, drawY, 0, 120, 40, 40);
				}
				
				if (this.selectedIndex < 5 && this.slideTarget==0 && touchX >= drawX && touchY >= drawY && touchX <= drawX+40 && touchY <= drawY+40) 
				{	
					this.hoverButton = 4; 
				}
						
				// next mode
				if (!hideButtons)
				{
					drawX = drawX+68;
					
					if (this.hoverButton == 5)
					{
						drawSprite(uiBitmaps[11], drawX, drawY, 80, 0, 40, 40);
					}
					else if (this.page < 6)
					{
						drawSprite(uiBitmaps[11], drawX, drawY, 40, 0, 40, 40);
					}
					else
					{
						drawSprite(uiBitmaps[11], drawX, drawY, 0, 0, 40, 40);
					}
			
					if (this.page < 6 && this.slideTarget==0 && touchX >= drawX && touchY >= drawY && touchX <= drawX+40 && touchY <= drawY+40) { this.hoverButton = 5; }		
				}
				
				// handle dragging
				if (!hideButtons)
				{
					// Mode paging by drag is only offered while the mode arrows are shown; a
					// release with a direction sets that arrow's hover, so the tap handler below
					// turns the page in the same frame.
					if (touchX >= 0.0F && touchY > 0.0F)
					{
						if (this.dragStartX <= 0.0F)
						{
							this.dragStartX = touchX;
							touchUp = false;
						}
						else if (!touchUp)
						{									
							if (touchX < this.dragStartX - 32.0F) { this.dragVelocity = 1.0F; }
							else if (touchX > this.dragStartX + 32.0F) { this.dragVelocity = -1.0F; }
						}
					}
					else
					{
						if (touchUp && this.dragVelocity != 0.0F)
						{
							if (this.dragVelocity < 0.0F && this.page > 0)
							{
								this.hoverButton = 2;
							}
							else if (this.dragVelocity > 0.0F && this.page < 6)
							{
								this.hoverButton = 5;
							}
							
							this.dragVelocity = 0.0F;
						}
						
						this.dragStartX = -1.0F;
					}
				}
				
				// draw back button
				drawX = (screenWidth2>>1) - 146;
				// Back sits left of centre and play again right of it, both 200 px below the
				// screen centre.
				drawY = (screenHeight2>>1) + 200;
				if (touchX >= drawX && touchY >= drawY && touchX <= drawX+122 && touchY <= drawY+45) { this.hoverButton = 1; touchUp = false; }
				
				if (this.hoverButton == 1) { drawSprite(uiBitmaps[12], drawX, drawY, 122, 76, 122, 45); }
				else { drawSprite(uiBitmaps[12], drawX, drawY, 0, 76, 122, 45); }									
				
				// play again button after a game
				if (hideButtons)
				{
					drawX = (screenWidth2>>1) + 24;
					drawY = (screenHeight2>>1) + 200;
					if (touchX >= drawX && touchY >= drawY && touchX <= drawX+122 && touchY <= drawY+45) { this.hoverButton = 6; touchUp = false; }
					
					if (this.hoverButton == 6) { drawSprite(uiBitmaps[12], drawX, drawY, 122, 163, 122, 44); }
					else { drawSprite(uiBitmaps[12], drawX, drawY, 0, 163, 122, 44); }
				}
				
				// handle screen taps
				if (touchUp && this.hoverButton > 0 && ready)
				{
					switch(this.hoverButton)
					{
						case 1: // back
							this.fadeTarget = 0;
							this.pendingAction = 1;
							break;
						case 2: // previous mode
							this.shiftHighscorePage(-1);
							break;
						case 3: // scroll up
							// Scrolling moves five rows at a time, between rows 0 and 5.
							this.selectedIndex = this.selectedIndex - 5;
							this.shiftHighscorePage(0);
							break;
						case 4: // scroll down
							this.selectedIndex = this.selectedIndex + 5;
							this.shiftHighscorePage(0);
							break;
						case 5: // next mode
							this.shiftHighscorePage(1);
							break;
						case 6: // play again
							this.fadeTarget = 0;
							this.pendingAction = 51;
							break;
						default:
							break;
					}
					
					this.hoverButton = -1;
				}				
				
				// The back key returns to the menu like the back button.
				if (backTapped && !backDown) { backDown = true; this.fadeTarget = 0; this.pendingAction = 1; }
			
				// render fade
				if (this.fadeAlpha < 255)
				{
					// This state draws its own fade because the shared fade after the switch only
					// covers states 42 and 52.
					paint.setARGB(255 - this.fadeAlpha, 0, 0, 0);
					if (useOffscreen)
					{
						offscreenCanvas.drawPaint(paint);
					}
					else
					{
						lockedCanvas.drawPaint(paint);
					}
					
					paint.setAlpha(255);
				}
				break;
			}
			case 59: // achievements
			{
				boolean ready = true;
				if (this.fadeAlpha < this.fadeTarget)
				{
					ready = false;
					this.fadeAlpha = this.fadeAlpha + 32;
					if (this.fadeAlpha > this.fadeTarget) 
					{ 
						this.fadeAlpha = this.fadeTarget; 
					}
				}
				else if (this.fadeAlpha > this.fadeTarget)
				{
					ready = false;
					this.fadeAlpha = this.fadeAlpha - 32;
					if (this.fadeAlpha < this.fadeTarget)
					{
						this.fadeAlpha = this.fadeTarget;
					}
					if (this.fadeAlpha == this.fadeTarget && this.fadeTarget == 0 && this.pendingAction >= 0)
					{	
						switch (this.pendingAction)
						{
							case 1:
								this.showMainMenu(false);
								break;
							default:
								break;
						}
					
						this.pendingAction = -1;
						return;	
					}
				}			
				
				this.drawWorld();
				
				// draw the logo
				drawX = 4;
				drawY = 2;
				drawSprite(uiBitmaps[12], drawX, drawY, 0, 49, 167, 42);
				
				// draw ojou
				drawX = screenWidth2 - 111;
				drawY = 0;
				drawSprite(girlBitmap, drawX, drawY, 0, 0, 111, 195);
				
				// draw the footer
				drawX = 0;
				drawY = screenHeight2 - 130;
				drawSprite(uiBitmaps[10], drawX, drawY, 0, 0, 320, 130);
				
				// handle sliding
				if (this.slideTarget < 0)
				{
					this.slideOffset = this.slideOffset - 32;
					if (this.slideOffset <= this.slideTarget) { this.slideOffset = 0; this.slideTarget = 0; }
				}
				else if (this.slideTarget > 0)
				{
					this.slideOffset = this.slideOffset + 32;
					if (this.slideOffset >= this.slideTarget) { this.slideOffset = 0; this.slideTarget = 0; }
				}
						
				drawX = this.slideOffset + ((screenWidth2>>1) - 137);
				drawY = (screenHeight2>>1) - 198;
				if (this.slideTarget < 0)
				{
					drawSprite(prevBoardBitmap, drawX, drawY, 0, 0, 293, 367);
					drawX = drawX+screenWidth2;
					drawSprite(boardBitmap, drawX, drawY, 0, 0, 293, 367);
				}
				else if (this.slideTarget > 0)
				{
					drawSprite(prevBoardBitmap, drawX, drawY, 0, 0, 293, 367);
					drawX = drawX-screenWidth2;
					drawSprite(boardBitmap, drawX, drawY, 0, 0, 293, 367);
				}
				else
				{
					// Icons are drawn only while no slide runs, since they are not part of the
					// page bitmap.
					drawX = (screenWidth2>>1) - 146;
					drawSprite(boardBitmap, drawX, drawY, 0, 0, 293, 367);
					drawX = (screenWidth2>>1) - 114;
					drawY += 58;
					
					// grid of 16 achievement icons per page
					for (int index = page * 16; index < 42 && index < page * 16 + 16; index++)
					{
						// Sixteen icons per page in a 4 by 4 grid on a 60 px pitch, stopping at 42
						// achievements, so page 2 shows ten.
						if (this.profile.achievements[index] == 0)
						{
							drawSprite(uiBitmaps[13], drawX, drawY, 0, 0, 50, 50); // locked icon
						}
						else
						{
							// Earned icons use the same cell scheme as the popup; locked ones use
							// cell 0 and the selection frame cell 1.
							drawSprite(uiBitmaps[13], drawX, drawY, (index + 2) % 6 * 50, (index + 2) / 6 * 50, 50, 50);
						}
						// selection frame
						if (index == selectedIndex)
						{
							drawSprite(uiBitmaps[13], drawX, drawY, 50, 0, 50, 50);
						}
						
						// Tapping an icon selects it; tapping it again clears the selection.
						if (touchUp && touchX >= drawX && touchY >= drawY && touchX <= drawX+60 && touchY <= drawY+60)
						{
							touchUp = false;
							if (this.selectedIndex == index)
							{
								this.selectedIndex = -1;
							}
							else
							{
								this.selectedIndex = index;
							}
						}
						
						drawX += 60;
						if ((index + 1) % 4 == 0)
						{
							drawX = (screenWidth2>>1) - 114;
							drawY += 60;
						}
					}
						
					// description of the selected achievement
					if (this.selectedIndex >= 0)
					{
						// The description string is achievementdesc_0 plus the index, so those
						// strings need consecutive ids.
						drawX = (screenWidth2>>1) - 136;
						drawY = (screenHeight2>>1) - 198 + 290;
						paint.setARGB(255, 255, 255, 255);
						paint.setAntiAlias(true);
						TextWrapper.setArea(drawX, drawY, drawX + 250, drawY + 40);
						if (useOffscreen)
						{
							TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.achievementdesc_0 + this.selectedIndex)), offscreenCanvas, paint);
						}
						else
						{
							TextWrapper.drawWrapped(new StringBuffer(getResources().getString(R.string.achievementdesc_0 + this.selectedIndex)), lockedCanvas, paint);
						}
						paint.setAntiAlias(false);
					}
				}
					
				drawX = (screenWidth2>>1) - 146;
				drawY = (screenHeight2>>1) - 198;
				drawY = drawY+335;
				drawX = drawX+24;
				
				// previous page
				if (this.hoverButton==2)
				{
					drawSprite(uiBitmaps[11], drawX, drawY, 80, 40, 40, 40);
				}
				else if (this.page > 0)
				{
					drawSprite(uiBitmaps[11], drawX, drawY, 40, 40, 40, 40);	
				}
				else
				{
					drawSprite(uiBitmaps[11], drawX, drawY, 0, 40, 40, 40);
				}
				
				if (this.page > 0 && this.slideTarget==0 && touchX >= drawX && touchY >= drawY && touchX <= drawX+40 && touchY <= drawY+40) 
				{
					this.hoverButton = 2; 
				}
		
				// next page
				drawX = drawX+204;
				
				if (this.hoverButton == 5)
				{
					drawSprite(uiBitmaps[11], drawX, drawY, 80, 0, 40, 40);
				}
				else if (this.page<2)
				{
					drawSprite(uiBitmaps[11], drawX, drawY, 40, 0, 40, 40);
				}
				else	
				{
					drawSprite(uiBitmaps[11], drawX, drawY, 0, 0, 40, 40);
				}
				
				if (this.page<2 && this.slideTarget==0 && touchX >= drawX && touchY >= drawY && touchX <= drawX+40 && touchY <= drawY+40) { this.hoverButton = 5; }
				
				// handle dragging
				if(touchX >= 0.0F && touchY > 0.0F)
				{
					if(this.dragStartX <= 0.0F)
					{
						this.dragStartX = touchX;
						touchUp = false;
					}
					else if(!touchUp)
					{								
						if(touchX < this.dragStartX - 32.0F) { this.dragVelocity = 1.0F; }
						else if(touchX > this.dragStartX + 32.0F) { this.dragVelocity = -1.0F; }
					}
				}
				else
				{
					// Same drag rule as the high-score screen, over pages 0 to 2.
					if(touchUp && this.dragVelocity != 0.0F)
					{
						if(this.dragVelocity < 0.0F && this.page > 0) { this.hoverButton = 2; }
						else if(this.dragVelocity > 0.0F && this.page < 2) { this.hoverButton = 5; }
						this.dragVelocity = 0.0F;
					}
					this.dragStartX = -1.0F;
				}
								
				// draw back button
				drawX = (screenWidth2>>1) - 146;
				drawY = (screenHeight2>>1) + 200;
				if (touchX >= drawX && touchY >= drawY && touchX <= drawX+122 && touchY <= drawY+45) { this.hoverButton = 1; touchUp = false; }
				if (this.hoverButton == 1) { drawSprite(uiBitmaps[12], drawX, drawY, 111, 91, 111, 44); }
				else { drawSprite(uiBitmaps[12], drawX, drawY, 0, 91, 111, 44); }									
					
				// handle screen taps
				if (touchUp && this.hoverButton > 0 && ready)
				{
					switch(this.hoverButton)
					{
						case 1: // back
							this.fadeTarget = 0;
							this.pendingAction = 1;
							break;
						case 2: // page left
							this.shiftAchievementPage(-1);
							break;
						case 5: // page right
							this.shiftAchievementPage(1);
							break;
						default:
							break;
					}	
					this.hoverButton = -1;
				}				
					
				if (backTapped && !backDown) { backDown = true; this.fadeTarget = 0; this.pendingAction = 1; }
					
				// render fade
				if (this.fadeAlpha < 255)
				{
					paint.setARGB(255 - this.fadeAlpha, 0, 0, 0);
					if (useOffscreen)
					{
						offscreenCanvas.drawPaint(paint);
					}
					else
					{
						lockedCanvas.drawPaint(paint);
					}
					paint.setAlpha(255);
				}				
				break;
			}
			default:
				break;
		}
	
		// apply fade if needed
		if ((gameState == 42 || gameState == 52) && this.fadeAlpha < 255)
		{
			// Menus and pause share one fade overlay here; states 58 and 59 draw their own.
			paint.setARGB(255 - this.fadeAlpha, 0, 0, 0);
			if (!useOffscreen)
			{
				lockedCanvas.drawPaint(paint);
			}
			else if(offscreenCanvas!=null)
			{
				offscreenCanvas.drawPaint(paint);
			}
			paint.setAlpha(255);
		}
		
		// The popup is advanced and drawn on top of every state before the buffer is scaled.
		this.animatePanel();
		
		// scale the offscreen image to the screen
		if (useOffscreen && lockedCanvas != null && offscreenBitmap!=null)
		{
			dstRect.set(0, 0, screenWidth, screenHeight);
			srcRect.set(0, 0, screenWidth2, screenHeight2);
			lockedCanvas.drawBitmap(offscreenBitmap, srcRect, dstRect, paint);
		}
	}

	/**
	 * Runs live play: the clock animation, background, board entry, cell selection and swipes,
	 * level completion, the timer, time-up and no-moves checks, achievements and sound flags. It
	 * draws the board and HUD only when gameState is 43, and a pause request ends the frame by
	 * building the pause screen.
	 */
	@Override
	public final void renderPaused()
	{
		// Touch coordinates are refreshed here only while touchUp is set; they are recomputed
		// below once the board is in place.
		if (touchUp)
		{
			touchX = -1.0F;
			touchY = -1.0F;
			
			if (this.pointerX[0] >= 0.0F && this.pointerY[0] >= 0.0F)
			{					
				touchY = screenHeight2/100.0f*(100.0f/screenHeight*this.pointerY[0]);
				touchX = screenWidth2/100.0f*(100.0f/screenWidth*this.pointerX[0]);
			}
		}
		
		// animate the clock
		if (startDelay > 0) { startDelay--; }
		else
		{
			startDelay = 0;
			// Clock frames are 50 px cells, six to a row. Under 150 frames left it runs down to
			// the row at y 200 and then repeats from (150, 100); otherwise it loops rows 0 and 1
			// and the first two cells of row 2, 14 frames in all.
			if (board.timeLeft < 150 && boardY == boardTargetY && board.timeLeft > 0 && board.inputEnabled)
			{
				clockFrameX += 50;
				if (clockFrameX > 250)
				{
					clockFrameX = 0;
					clockFrameY += 50;
					if (clockFrameY > 200)
					{
						clockFrameX = 150;
						clockFrameY = 100;
					}
				}
			}
			else if (boardY == boardTargetY && board.timeLeft > 0 && board.inputEnabled)
			{
				clockFrameX += 50;
				if (clockFrameX > 50 && clockFrameY == 100)
				{
					clockFrameX = 0;
					clockFrameY = 0;
				}		
				if (clockFrameX > 250)
				{
					clockFrameX = 0;
					clockFrameY += 50;
				}
			}
		}
		if (board.timeLeft==0){ clockFrameX=0; clockFrameY=0;}		
		
		// draw background sprites
		this.drawBackgroundTiles();
		
		// animate board into position when first starting a game
		if (boardY < boardTargetY)
		{
			// The entering board eases by a quarter of the distance with a 1 px minimum, capped at
			// 32, and snaps within 2 px; a target below the screen makes it accelerate instead.
			if (boardTargetY > screenHeight2)
			{
				boardSpeed++;
			}
			else
			{
				boardSpeed = boardTargetY-boardY>>2;
				if (boardSpeed <= 0) { boardSpeed = 1; }
			}
			if (boardSpeed > 32) { boardSpeed = 32; }
			boardY = boardY + boardSpeed;
			if (boardY >= boardTargetY-2)
			{
				boardY = boardTargetY;
				boardSpeed = 0;
			}
		}
		
		if(boardY == boardTargetY)
		{			
			touchY = screenHeight2/100.0f*(100.0f/screenHeight*this.pointerY[0]);
			touchX = screenWidth2/100.0f*(100.0f/screenWidth*this.pointerX[0]);
			
			if (!boardLocked)
			{
				// A press not yet consumed selects the cell under it; the press is then consumed,
				// so later frames treat the held finger as a swipe.
				if(touchUp)
				{ 
					//check if we are inside board
					board.cursorX = -1;
					board.cursorY = -1;
				
					if (touchX>=boardX && touchY>=boardY)
					{
						// Cell from the virtual touch position: with a cell width of 44, a touch
						// 100 px right of boardX is column 2.
						int column=(int)((touchX-boardX)/board.cellWidth);
						int row=(int)((touchY-boardY)/board.cellHeight);
						if(column>=0 && row>=0 && column<board.columns && row<board.rows)
						{
							board.lastX=(int)touchX;
							board.lastY=(int)touchY;
							board.cursorX=column;
							board.cursorY=row;  
							
							boolean selected;
							// Empty cells deselect. Types 14 and 16 are marked tapped instead of
							// selected, type 16 only when its clearDelay is 0, and any other type
							// becomes the selection and plays sound 1. Each non-empty case enables
							// input, which also starts the timer.
							if(board.getTypeAt(board.cursorX,board.cursorY)<=0)
							{
								board.cursorX=-1;
								board.cursorY=-1;
								selected=false;
							}
							else if(board.getTypeAt(board.cursorX,board.cursorY)==14)
							{
								board.cells[board.cursorX+board.cursorY*board.columns].tapped=true;			
								board.inputEnabled=true; 
								board.cursorX=-1;
								board.cursorY=-1;
								selected=false;
							}
							else if(board.getTypeAt(board.cursorX,board.cursorY)==16 && board.cells[board.cursorX+board.cursorY*board.columns].clearDelay==0)
							{
								board.cells[board.cursorX+board.cursorY*board.columns].tapped=true;		
								board.inputEnabled=true; 
								board.cursorX=-1;
								board.cursorY=-1;
								selected=false;
							}
							else
							{
								//normal selected state
								board.inputEnabled=true; 
								selected=true;
							}
							if(selected)
							{
								playSound(1);
							}
						}
						touchUp=false;
					}
				}
				else if(board.lastX>=0)
				{
					// While held, the larger of the horizontal and vertical movement from the
					// start point picks the axis, and a move beyond 16 px calls moveBlock with 3
					// for left, 1 right, 0 up and 2 down.
					if(touchX>=boardX && touchY>=boardY && !touchUp)
					{
						// swipe direction from the start point
						drawX=Math.abs((int)touchX-board.lastX);
						drawY=Math.abs((int)touchY-board.lastY);
						if (drawX>drawY)
						{
							if(touchX<(board.lastX-16)){ board.moveBlock(3,false);}
							else if(touchX>(board.lastX+16)){ board.moveBlock(1,false); }
						}
						else if(touchY<(board.lastY-16)){board.moveBlock(0,false);}
						else if(touchY>(board.lastY+16)){board.moveBlock(2,false); }
					}
					else
					{
						board.cursorX=-1;
						board.cursorY=-1;
					}
				}
				
				board.update();
			}
					
			// check if the level is complete
			if (this.board.settled && this.board.settledFrames > 8)
			{
				// The level check waits until the board has been settled for more than 8 frames.
				boolean levelDone;
				
				// A negative quota never ends a level. Mode 2 ends when any colour's count equals
				// the quota exactly; other modes need every colour in play to reach it.
				if (board.colorLimit < 0)
				{
					levelDone = false;
				}
				else if (this.board.gameMode == 2)
				{
					levelDone = false;
					for (int i = 1; i <= this.board.colorCount; i++)
					{
						if (this.board.colorCounts[i] == this.board.colorLimit)
						{
							levelDone = true;
						}
					}					
				}
				else
				{
					levelDone = true;
					for (int i = 1; i <= this.board.colorCount; i++)
					{
						if (this.board.colorCounts[i] < this.board.colorLimit)
						{
							levelDone = false;
						}
					}
				}
				
				//LEVEL UP!
				if (levelDone)
				{
					spriteSheets[17] = BitmapFactory.decodeResource(resources, R.drawable.uilevelup);
					gameState = 55;
					boardTargetY = screenHeight2 + 96 + topOffset;
					boardSpeed = 1;
					boardLocked = true;
					girlY = screenHeight2;
					girlTarget = screenHeight2-216;
					girlSpeed = 1;
					// Timed modes 3 to 5 keep their remaining time; mode 2 gains 450 frames capped
					// at the limit, and the other modes restart the full limit.
					if (this.board.gameMode < 3 || this.board.gameMode > 5)
					{
						if (this.board.gameMode !=2)
						{
							this.board.setTimeLimit();
						}
						else
						{
							this.board.timeLeft = this.board.timeLeft + 450;
							if (this.board.timeLeft > this.board.timeLimit)
							{
								this.board.timeLeft = this.board.timeLimit;
							}
						}
					}
					playSound(4);	
				}
			}
			
			// update board timer
			if (!this.boardLocked && this.board.gameMode != 8)
			{
				// timer runs once input has started
				if (board.inputEnabled && (this.board.gameMode != 6 || this.board.settled))
				{
					// In mode 6 time only passes while the board is settled.
					board.timeLeft--;
				}
				
				board.frameCount++;
				
				if (this.board.gameMode == 7)
				{
					// Disco mode calls numberCells every 300 frames while more than 600 remain,
					// then whenever frameCount is a multiple of four times the time left, so with
					// 100 left that means a multiple of 400.
					if (this.board.timeLeft > 600 && board.frameCount % 300 == 0)
					{
						board.numberCells();
						playSound(7);	
					}
					else if (board.timeLeft > 0 && board.timeLeft <= 600 && board.frameCount % (board.timeLeft << 2) == 0) 
					{
						board.numberCells();
						playSound(7);	
					}
				}
				
				// time up
				if (board.timeLeft < 0)
				{	
					// Time up: four debris pieces from sheet 18 fly off in four directions above
					// the HUD, the time-up banner appears, and frameCounter restarts for the
					// schedule in state 56.
					board.timeLeft=0;
					drawX = 4;
					drawY = topOffset+3;
					spawnSprite(drawX, drawY, 9, 8, 0);
					spawnSprite(drawX, drawY+board.cellHeight, 9, 8, 180);
					spawnSprite(drawX+board.cellWidth, drawY, 9, 8, 90);
					spawnSprite(drawX+board.cellWidth, drawY+board.cellHeight, 9, 8, 270);
					gameState=56;
					playSound(8);			
					spawnSprite((screenWidth2>>1)-109,screenHeight2>>1,4,1,0);
					frameCounter=0;
				}
			}
			
			// no moves left
			if (frameCounter % 10 == 0 && this.board.settled && !this.board.findMoves(false) && this.board.settledFrames > 5 && !boardLocked)
			{
				// Checked every 10 frames once the board has been settled for more than 5;
				// findMoves(false) returning false means no move is possible.
				boardSpeed=0;
				gameState=57;
				frameCounter=0;
				playSound(11);	
				spawnSprite((screenWidth2>>1)-114,screenHeight2>>1,4,2,0);
			}
		}
		
		// chain achievements
		switch (this.board.chainLevel)
		{
			// chainLevel must equal a threshold exactly on some frame for its achievement;
			// unlockAchievement ignores ones already earned.
			case 2:
				this.unlockAchievement(3);
				break;
			case 4:
				this.unlockAchievement(4);
				break;
			case 8:
				this.unlockAchievement(5);
				break;
			case 10:
				this.unlockAchievement(6);
				break;
			case 12:
				this.unlockAchievement(7);
				break;
			case 14:
				this.unlockAchievement(8);
				break;
			case 16:
				this.unlockAchievement(9);
				break;
			case 18:
				this.unlockAchievement(10);
				break;
			case 20:
				this.unlockAchievement(11);
				break;
			case 25:
				this.unlockAchievement(12);
				break;
			case 30:
				this.unlockAchievement(13);
				break;
			case 35:
				this.unlockAchievement(14);
				break;
			case 40:
				this.unlockAchievement(15);
				break;
			case 45:
				this.unlockAchievement(16);
				break;
			default:
				break;
		}
		
		// score achievements per mode
		switch (this.board.gameMode)
		{
			// Score achievements fire while the score lies in a 500-point window above each
			// threshold, checked every frame.
			case 1:
				if (this.board.score >= 25000 && this.board.score <= 25500)
				{
					this.unlockAchievement(17);
				}
				else if (this.board.score >= 100000 && this.board.score <= 100500)
				{
					this.unlockAchievement(18);
				}
				else if (this.board.score >= 200000 && this.board.score <= 200500)
				{
					this.unlockAchievement(19);
				}
				else if (this.board.score >= 500000 && this.board.score <= 500500)
				{
					this.unlockAchievement(20);
				}
				else if (this.board.score >= 1000000 && this.board.score <= 1000500)
				{
					this.unlockAchievement(21);
				}
				break;
			case 6:
				if (this.board.score >= 1000 && this.board.score <= 1500)
				{
					this.unlockAchievement(32);
				}
				else if (this.board.score >= 2500 && this.board.score <= 3000)
				{
					this.unlockAchievement(33);
				}
				else if (this.board.score >= 5000 && this.board.score <= 5500)
				{
					this.unlockAchievement(34);
				}
				else if (this.board.score >= 10000 && this.board.score <= 10500)
				{
					this.unlockAchievement(35);
				}
				else if (this.board.score >= 20000 && this.board.score <= 20500)
				{
					this.unlockAchievement(36);
				}
				if (this.board.bombCount >= 10)
				{
					this.unlockAchievement(41);
				}
				break;
			default:
				break;
		}
		
		if (this.board.gameMode >= 3 && this.board.gameMode <= 5)
		{
			if (this.board.score >= 10000 && this.board.score <= 10500)
			{
				this.unlockAchievement(27);
			}
			else if (this.board.score >= 25000 && this.board.score <= 25500)
			{
				this.unlockAchievement(28);
			}
			else if (this.board.score >= 75000 && this.board.score <= 75500)
			{
				this.unlockAchievement(29);
			}
			else if (this.board.score >= 150000 && this.board.score <= 150500)
			{
				this.unlockAchievement(30);
			}
			else if (this.board.score >= 250000 && this.board.score <= 250500)
			{
				this.unlockAchievement(31);
			}
		}
		
		// check board action flags and play sound effects if necessary
		if (this.board.landed)
		{
			// Each board event flag is cleared when its sound plays, so an event sounds once.
			this.board.landed = false;
			playSound(2);
		}
				
		if (this.board.swapped)
		{
			this.board.swapped = false;
			playSound(3);
		}
		
		if (this.board.chainStarted)
		{
			this.board.chainStarted = false;
			playSound(9);					
		}
		
		if (this.board.garbageDropped)
		{
			this.board.garbageDropped = false;
			playSound(10);					
		}
		
		if (this.board.levelUp)
		{
			this.board.levelUp = false;
			playSound(13);					
		}
		
		// in game: draw board, sprites and hud
		if (gameState == 43)
		{
			// Live play is drawn only in state 43; this path draws the popup and scales the buffer
			// itself.
			this.drawBoard(this.boardX, this.boardY);
			this.updateSprites(0);
			this.updateSprites(1);
			this.updateSprites(2);
			this.drawHud();
			this.updateSprites(3);
			this.animatePanel();
			
			if (useOffscreen && lockedCanvas != null)
			{
				dstRect.set(0, 0, screenWidth, screenHeight);
				srcRect.set(0, 0, screenWidth2, screenHeight2);
				lockedCanvas.drawBitmap(offscreenBitmap, srcRect, dstRect, paint);
			}
		}
		
		// back key opens the pause menu
		if (backTapped && !backDown)
		{
			backDown = true;
			menuDown = true;
		}
		
		// A pause request from the HUD button or the back key captures the frame and switches to
		// the pause screen.
		if (menuDown) 
		{
			this.resetInput();
		}
	}
	
	/**
	 * Builds the pause screen: captures the current board frame into boardBitmap darkened at alpha
	 * 160, switches to state 52 with the pause buttons and no fade, resets the slide positions,
	 * saves the profile, pauses music and loads the pause and title art.
	 */
	public final void resetInput()
	{
		// capture the game screen behind the pause menu
		boolean wasOffscreen = myCanvas.useOffscreen;
		// Forcing offscreen mode with offscreenCanvas on the new bitmap makes the board and HUD
		// helpers draw into the capture.
		myCanvas.useOffscreen = true;
		offscreenCanvas = null;
		gameState = 52;
		pendingAction = -1;
		this.selectedIndex = 52;
		this.profile.save(this.getContext(), "piyo");
		this.fadeTarget = 255;
		this.fadeAlpha = this.fadeTarget;
		boardBitmap = Bitmap.createBitmap(screenWidth2,screenHeight2,Bitmap.Config.ARGB_8888);
		offscreenCanvas = new Canvas(boardBitmap);
		
		drawBackgroundTiles();
		this.drawBoard(boardX, boardY);
		this.drawHud();
		paint.setARGB(160, 0, 0, 0);
		offscreenCanvas.drawPaint(paint);
		paint.setARGB(255, 255, 255, 255);
		offscreenCanvas = null;
		
		//put screen back to normal
		myCanvas.useOffscreen=wasOffscreen;
		// Restores the normal target canvas so later frames draw to the scaled buffer again.
		if (wasOffscreen)
		{
			offscreenCanvas = new Canvas(offscreenBitmap);
		}
				
		// initialize options/pause position
		this.menuY = -128;
		this.menuTarget = 24;
		this.pauseY = screenHeight2;
		this.pauseTarget = 120;
		pendingAction = -1;
		this.stopMusic();
		uiBitmaps[9] = BitmapFactory.decodeResource(resources, R.drawable.uipause);
		spriteSheets[0] = BitmapFactory.decodeResource(resources, R.drawable.uititles);
	}
}
