import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class IceBlox7650 extends MIDlet implements CommandListener

	{
	/**
	 * Frame length in milliseconds, so there are 20 updates per second. The clock in the
	 * level-clear screen divides ticks by 1000/frameMs and depends on this value dividing 1000
	 * evenly.
	 */
	private final int frameMs = 50; // game update - waits x ms
	private final int hiscoreLimit = 10; // number of high scores

	// key codes
	public final static char KEY_NONE = 0;
	public final static char KEY_UP = 1;
	public final static char KEY_DOWN = 2;
	public final static char KEY_LEFT = 3;
	public final static char KEY_RIGHT = 4;
	public final static char KEY_FIRE = 6;
	public final static char KEY_SOFT_LEFT = 7;
	public final static char KEY_SOFT_RIGHT = 8;
	public final static char KEY_CLEAR = 9;
	public final static char KEY_STAR = 10;
	public final static char KEY_HASH = 11;
	public final static char KEY_BACK = 12;
	int spareCounterA, spareCounterB;
	/**
	 * Each state counts its own frames from 0, because frame is reset whenever the state changes.
	 * The pausedState and pausedFrame fields keep the interrupted state and frame so pause can
	 * resume there.
	 */
	int levelNumber, score, lives, state = -1, nextState, frame = 0, spareCounterC, elapsedTicks, pendingBonus, pausedState, pausedFrame, cursorPos; // cursorPos: selecting player name for hiscores
	int scrollTick, scrollStep, scrollTotal, scrollCount;
	/**
	 * letterPicks holds six indexes into canvas.charset. diamondCells holds up to three (column,
	 * row) pairs, stored flat.
	 */
	int[] letterPicks = new int[6], diamondCells = new int[6]; // letters of the high score name, cells of the three diamond blocks
	int animPhase, flashPhase, panelHeight, animDelay, jumpSpeed;
	boolean directionOnly = false;
	volatile boolean pauseWanted; // set by pauseApp from any thread, taken by the game loop

	private Display display;
	private GameLoop loop;

	public BoardCanvas canvas;

	byte[] resourceData;

	Player[] players = new Player[6];
	Player player;
	ScoreTable hiscores;

	public IceBlox7650()
		{
		this.display = Display.getDisplay(this);
		this.hiscores = new ScoreTable(hiscoreLimit, "iceblox", "nobody");

		canvas = new BoardCanvas(display, this);
		// The Player statics must be set before any Player is built, because every player shares
		// this board geometry.
		Player.level = canvas; // let the player use board properties
		Player.offsetX = canvas.offsetX + 6;
		Player.offsetY = canvas.offsetY + 16;
		Player.maxX = 156;
		Player.maxY = 180;
		Player.spriteWidth = 12;
		Player.spriteHeight = 12;

 		Player.game = this;
		// Index 0 is the player steered by the user. Indexes 1 to 4 are handled as a group in
		// states 2 and 6, and index 5 is tested on its own while playing.
		for (int idx = 0; idx < 6; idx++) players[idx] = new Player();
		player = players[0]; // default player for menu
		}

	public void startApp() // called to start application
		{
		if (loop != null) // resumed after pauseApp: the running loop stays in state 11 until a key
			{
			display.setCurrent(canvas);
			return;
			}

		// -100 matches no case, so the first pass only draws and repaints. The end-of-frame state
		// check then switches to nextState (12) and resets frame to 0.
		state = -100; // for initializing the logo
		nextState = 12; // logo state
		display.setCurrent(canvas);

		loop = new GameLoop(this);
		loop.start();
		}

	public void clearFrame()
		{
		canvas.boardGraphics.setClip(0, 0, canvas.boardWidth, canvas.boardHeight);    
		canvas.boardGraphics.setColor(0x000000);
		}

	/**
	 * Reads resource "/s" + idx, where idx runs from 1 to 6 because sizes is indexed with idx - 1.
	 * Any exception, including an idx outside that range, returns false and leaves resourceData
	 * unchanged or partly allocated.
	 */
	public boolean loadResource(int idx) // loads a resource file into a byte array
		{
		int[] sizes = {0x89, 0x46, 0x13, 0x18, 0x8D, 0x19};

		try
			{
			DataInputStream input = new DataInputStream((Class.forName("IceBlox7650")).getResourceAsStream("/s" + idx));
			int length = sizes[idx - 1]; // get the size of the resource

			// and read whole bytes of it
			resourceData = new byte[length];
			input.readFully(resourceData, 0, length);
			input.close();
			}
		catch(Exception ex)
			{ return false; }
		return true;
		}

	public void pauseApp()
		{
		canvas.resetInput();
		// Only a request is set here, so the current frame of the running state finishes before
		// the game loop itself switches to pause.
		pauseWanted = true;
		}

	public void destroyApp(boolean unconditional)
		{}

	public void quit() // called when the game loop ends
		{
		destroyApp(false);
		notifyDestroyed(); // exit to os
		}

	public void commandAction(Command c, Displayable s) // callback for commands
		{}

	public static class GameLoop extends Thread
		{
		private final IceBlox7650 game;

		public GameLoop(IceBlox7650 game)
			{ this.game = game; }

		public void run()
			{
			long start; // start time

			// State 0 is the exit request, so the loop ends and quit() runs.
			while(game.state != 0)
				{
				start = System.currentTimeMillis();
				switch(game.state)
					{
					case 1: // playing
						game.frame++; game.elapsedTicks++;

						// Movement is refreshed only when the player is not already moving. This
						// keeps a step that is in progress from being overwritten.
						if (!game.player.moving && game.canvas.lastDirection != -1) // proceed in the last direction supplied
							game.player.setDirection(game.canvas.lastDirection,true); // has lower priority than fire

						// In direction-only control, pressing the direction the player already
						// faces acts as fire.
						if (!game.player.moving && (game.canvas.firePressed || (game.directionOnly && game.player.direction == game.canvas.lastDirection))) // fire block
							{
							game.player.fire();
							if (game.players[5].active) game.player.mode = 1;
							}

						game.canvas.tick();

						// -6 and -7 are the soft key codes this game uses: the left one pauses,
						// the right one cancels to the menu. The same check repeats in every
						// playing state.
						if (game.canvas.lastKeyCode == -6) game.pauseApp();
						else if (game.canvas.lastKeyCode == -7) game.nextState = 10; // cancel

						break;

					case 2: // when playing starts
						// frame++ == 0 is true only on the first pass, so the setup below runs
						// once per entry into the state.
						if (game.frame++ == 0) // initialize the round
							{
							int found = 0;

							// search level for block freeze point
							scan:
							for (int j = 0; j < 15; j++)
								for (int i = 0; i < 13; i++)
									if (game.canvas.grid[i][j] == 2)
										{
										// found grows by two per point, so found == 6 means three
										// points have been stored. If fewer than three exist, the
										// later entries keep whatever values they held before.
										game.diamondCells[found++] = i;
										game.diamondCells[found++] = j;
										if (found == 6) break scan; // maximum of three
										}
									
							game.canvas.startBlink(6 + 16, 16 - 80, 24, 7);
							game.canvas.diamondBonusUsed = true; // the bonus comes once a level
							
							// spawn the players
							for (int idx = 1; idx < 5; idx ++)
								if (game.players[idx].active)
									{
									game.players[idx].direction = 0;
									game.players[idx].mode = 4;
									game.players[idx].moving = false;
 									}

							game.canvas.createBuffer(74, 28, 0); // make the text area larger

							// fill the buffer with the image to use as frame
							game.canvas.textGraphics.drawImage(game.canvas.spriteSheet, -6 + -18*7, 2, Graphics.LEFT|Graphics.TOP);

							game.canvas.textGraphics.drawRect(1, 1, 71, 25);
							game.canvas.textGraphics.setColor(0xffffff);
							game.canvas.textGraphics.drawRect(0, 0, 73, 27);
							game.canvas.textX = game.canvas.boardWidth; // text starts at the right edge
							// The text is placed below the player near the top of the board and
							// above the player elsewhere, so it does not cover the sprite.
							game.canvas.textY = (game.player.y < 3*10)?game.player.y+8:game.player.y-20;
							game.canvas.showingText = true;

							// frame blinking
							game.animPhase = 2; game.animDelay = 0;
							}

						if (game.frame < 100)
							{
							game.canvas.textX -= 9;
							// The post-decrement with a reset to 1 makes the cell animation change
							// on every second frame.
							if (game.animDelay-- == 0) // freeze three blocks
								{
								game.animDelay = 1; // skip a frame
								for (int idx = 0; idx < 3; idx++) game.canvas.drawCell(game.diamondCells[idx<<1], game.diamondCells[(idx<<1)+1], game.animPhase);
								game.animPhase = (game.animPhase == 3)?2:3; // swap between two animations
								}

							// Once the scrolling text has left on the left, it wraps back to the
							// right edge.
							if (game.canvas.textX < -87) game.canvas.textX = game.canvas.boardWidth;
							game.canvas.addScore(100);
							}
						else
							{
							Player.vulnerableTicks = 100;
							game.canvas.blinking = game.canvas.showingText = false;
							game.nextState = 1; // go on playing in the next cycle
							}

						if (game.canvas.lastKeyCode == -6) game.pauseApp();
						else if (game.canvas.lastKeyCode == -7) game.nextState = 10; // cancel

						break;

					case 3: if (game.frame++ == 0) // level is cleared!
							{
							game.canvas.showBanner(70, "level clear!");
							game.player.setDirection(Player.DOWN, false); // turn player
							game.player.mode = 2;
							game.canvas.playNote(5, 1); // play note
							}
						else if (game.frame == 50)
							{
							game.player.setDirection(Player.LEFT, false); // turn player
							game.player.mode = 2;
							}
						else if (game.frame == 60) // time and total score
							{
							int minutes, seconds;

							// Ticks become seconds by dividing by 20. For example, 1500 ticks is
							// 75 s, which shows as "1.15".
							minutes = game.elapsedTicks/(1000/game.frameMs)/60;
							seconds = game.elapsedTicks/(1000/game.frameMs)%60;
							game.canvas.createBuffer(96, 55, 0);
							game.canvas.textGraphics.setColor(0xffff00);
							game.canvas.textGraphics.drawRect(0, 0, 95, 54);
							game.canvas.textGraphics.drawRect(0, 8, 95, 0);
							game.canvas.drawString(game.canvas.textGraphics, 10, 2, 1, "game time");
							game.canvas.drawString(game.canvas.textGraphics, 63, 2, 0, minutes + "." + ((seconds<10)?"0":"") + seconds);

							int[] points = new int[] {5000, 2000, 1000, 500, 10, 0};
							game.canvas.textX = (game.canvas.screenWidth-96)/2;
							game.canvas.textY = (game.canvas.screenHeight-55)/2;
							for (int idx = 1; idx < 7; idx++)
								{
								game.canvas.drawString(game.canvas.textGraphics, 2, 5 + idx*7, 0, (idx == 1)?"00":((idx*10) + ""));
								game.canvas.drawString(game.canvas.textGraphics, 17, 5 + idx*7, 0, ((idx+1)*10-1) + "  " + ((points[idx-1]<100)?"0":"") + ((points[idx-1]<1000)?"0":"") + points[idx-1] + " points");
								game.canvas.textGraphics.setClip(0, 0, 96, 60);
								game.canvas.textGraphics.drawRect(14, 7 + idx*7, 1, 0);
								game.canvas.textGraphics.drawRect(29, 6 + idx*7, 4, 0);
								game.canvas.textGraphics.drawRect(29, 8 + idx*7, 4, 0);

								// Bonus rows are tested from the fastest down; the first row whose
								// last second (19, 29, 39, and so on) is not below the time wins.
								// The !blinking test keeps later rows from overriding it, and row
								// 6 always matches as the fallback. For example, 25 s fails row 1
								// (up to 19), then matches row 2 (up to 29): 2000 points.
								if ( (((game.elapsedTicks/(1000/game.frameMs) < (idx + 1)*10) || (idx == 6)) && !game.canvas.blinking))
									{
									// One tenth of the bonus is added on each of frames 61 to 70,
									// so the full amount is paid out over ten frames.
									game.pendingBonus = points[idx-1]/10;
									game.canvas.startBlink(game.canvas.textX + 2, game.canvas.textY + 5 + idx*7, 92, 5);
									}
								}
							game.canvas.drawString(game.canvas.textGraphics, 2, 47, 0, "over 59,");
							game.canvas.drawString(game.canvas.textGraphics, 47, 47, 0, "no points");
							game.canvas.showingText = true;
							game.levelNumber++;
							}
						else if (game.frame > 60 && game.frame < 60 + 11) game.canvas.addScore(game.pendingBonus);
						else if (game.frame == 60 + 60)
							{
							game.canvas.blinking = game.canvas.showingText = false;
							game.nextState = 4; // next level will load on next frame
							}

						// From frame 51 on, the player moves two pixels per frame toward (53, 68)
						// on each axis.
						if (game.player.active && game.frame > 50)
							{
							for (int i = 0; i < 2; i++)
								{
								if (game.player.x < 53) game.player.x++;
								else if (game.player.x > 53) game.player.x--;
								if (game.player.y < 4*17) game.player.y++;
								else if (game.player.y > 4*17) game.player.y--;
								}
							}

						if (game.canvas.lastKeyCode == -6) game.pauseApp();
						else if (game.canvas.lastKeyCode == -7) game.nextState = 10; // cancel

						break;

					case 4: // next level
						if (game.frame++ == 0)
							{
							game.canvas.initLevel();
							game.animPhase = game.animDelay = 0;
							game.flashPhase = 1; game.jumpSpeed = -2;
							game.canvas.playNote(2, 2);
							}
						else if (game.frame < game.canvas.stackSize/2 + 4)
							{
							game.canvas.setCell(game.canvas.fillStack[game.frame-2][0], game.canvas.fillStack[game.frame-2][1], 0);
							game.canvas.setCell(game.canvas.fillStack[game.canvas.stackSize-(game.frame-2)][0], game.canvas.fillStack[game.canvas.stackSize-(game.frame-2)][1], 0);
							// animPhase keeps the last clearing frame, so the later phases are
							// timed from the moment clearing ended.
							game.animPhase = game.frame;

							if (game.player.y < 3*10) game.jumpSpeed = 2;
							if (game.player.y > 3*28) game.jumpSpeed = -2;
							game.player.y += game.jumpSpeed;
							}
						else if (game.frame < game.animPhase + 60)
							{
							if (game.canvas.grid[6][7] == 0 && game.player.y > 12*7) game.player.y--;
							else if (game.canvas.grid[6][7] != 0 && game.player.y > 12*8) game.player.y--;

							// Toggling active on odd and even frames makes the player blink during
							// the last part of the intro.
							if (game.frame > game.animPhase + 35) game.player.active = (game.frame & 1) == 1;

							// flash the spawn cells
							if (game.animDelay-- == 0)
								{
								game.animDelay = 5;
								// The spawn cells alternate between tiles 1 and 9 every six
								// frames.
								game.flashPhase = (game.flashPhase == 1)?9:1;
								for (int idx = 0; idx < game.canvas.levelSpawnCount; idx++)
									game.canvas.setCell(game.canvas.spawnQueue[idx][0], game.canvas.spawnQueue[idx][1], game.flashPhase);
								}

							if (game.frame == game.animPhase + 29) game.canvas.showBanner(52, "level " + ((game.levelNumber < 9)?"0":"") + (game.levelNumber+1));
							}
						else
							{
							game.canvas.resetLevel();
							game.player.active = true;

							// fillStack is only needed for the clearing animation above and is
							// dropped once the level starts.
							game.canvas.fillStack = null; // free the fill stack array
							game.canvas.resetInput(); // reset all keys
							game.elapsedTicks = 0;
							game.nextState = 1;
							}

						if (game.canvas.lastKeyCode == -6) game.pauseApp();
						else if (game.canvas.lastKeyCode == -7) game.nextState = 10; // cancel

						break;
			
// player got killed
					case 6: if (game.frame++ == 0)
							{
							game.player.setDirection(Player.UP,false);
							game.player.mode = 2;

							if (game.lives > 0)
								{
								game.canvas.showBanner((game.lives > 1)?94:90, game.lives + " li" + ((game.lives > 1)?"ves":"fe") + " remaining");
								}
							else game.canvas.showBanner(60, "game over");

							game.canvas.playNote(6, 1); // play sad note
							}
						else if (game.frame == 20) // decide which players stay
							{
							// The count covers only players with hatchStep > 0. Every player is
							// reset whatever its count.
							game.canvas.playerCount = 0;
							for (int idx = 1; idx < 5; idx++)
								{
								if (game.players[idx].hatchStep > 0) game.canvas.playerCount ++;
								game.players[idx].reset(); // put the players back at the start
 								}
							}
						else if (game.frame == 70)
							{
							// Lives are decremented only after the banner has shown. Reaching -1
							// means no lives were left, so the game goes to the closing animation.
							if ((--game.lives) == -1) game.nextState = 7;
							else
								{
								game.canvas.activateCorners(); // reinitialize the corners
								game.nextState = 1;
								}
							}

						if (game.canvas.lastKeyCode == -6) game.pauseApp();
						else if (game.canvas.lastKeyCode == -7) game.nextState = 10; // cancel

						break;

					case 7: if (game.frame++ == 0)
							{
							game.canvas.resetLevel();
							game.canvas.boardGraphics.setColor(0x000000);
							}

						// The frame rectangle shrinks by one pixel per side each frame and ends
						// after boardWidth/2 frames.
						if (game.frame < (game.canvas.boardWidth/2 + 1))
							{
							game.canvas.boardGraphics.setClip(0, 16-1, game.canvas.boardWidth, game.canvas.boardHeight);
							game.canvas.boardGraphics.drawRect(game.frame-1, game.frame+16-2, game.canvas.boardWidth-(game.frame<<1), game.canvas.boardHeight-16-(game.frame<<1)+1);
							}
						else
							if (game.score > game.hiscores.getScore(game.hiscoreLimit - 1)) game.nextState = 9; // enter hi score
							else game.nextState = 10; // go to the menu

						break;

					case 8: // initialize the game app
						game.canvas.loadSpriteSheet(0);
						game.canvas.createBuffer(50, 20, 0);
						
						game.canvas.showingText = false;
						game.levelNumber = game.score = 0;
						game.lives = 2;
						game.nextState = 4; // start playing next cycle
						game.canvas.drawHud(); // draw hud symbols
						game.canvas.resetInput(); // reset all keys
						break;

					case 9: if (game.frame++ == 0) // new high score entry screen
							{
							game.cursorPos = 0;
							game.player.setPosition(game.canvas.scrollTargetX, game.canvas.scrollTargetY);
							game.canvas.resetInput();
							game.clearFrame();

		    				// dialog für neuen spitzenplatz
							int x, y;

							x = game.canvas.halfWidth - 47; y = game.canvas.halfHeight - 31;
							game.canvas.boardGraphics.fillRect(x, y, 93, 62);
							game.canvas.boardGraphics.setColor(0xffffff);
							game.canvas.boardGraphics.drawRect(x, y, 93, 62);
							game.canvas.boardGraphics.drawLine(x, y+8, x+93, y+8);

							game.canvas.boardGraphics.setColor(0x00ffff);
							for (int idx = 0; idx < 6; idx++)
								{
								// Index 10 in charset is the starting letter shown as "a" in the
								// boxes.
								game.letterPicks[idx] = 10;

								game.canvas.boardGraphics.setClip(0, 0, game.canvas.boardWidth, game.canvas.boardHeight);
								game.canvas.boardGraphics.drawRect(x + 7 + idx * 14, y + 47, 9, 9);
								game.canvas.drawText(x + 9 + idx * 14, y + 49, 0, "a");
								}

							game.canvas.drawText(x + 10, y + 2, 0, "new high score!");
							game.canvas.drawText(x + 8, y + 13, 1, "use up and down");
							game.canvas.drawText(x + 7, y + 19, 1, "to pick letters,");
							game.canvas.drawText(x + 3, y + 25, 1, "left and right to");
							game.canvas.drawText(x + 13, y + 31, 1, "pick position.");
							game.canvas.drawText(x + 7, y + 37, 1, "hit fire to end.");
							game.canvas.playNote(1, 2); // play note
							game.canvas.startBlink(x + 10, y + 2, 76, 5); // blink the heading
							}

						// The old cursor is first erased in black, then redrawn in white at its
						// possibly new position.
						game.clearFrame();
						game.canvas.boardGraphics.drawRect(game.canvas.halfWidth - 42 + game.cursorPos*14, game.canvas.halfHeight + 14, 13, 13);
						game.canvas.boardGraphics.drawRect(game.canvas.halfWidth - 41 + game.cursorPos*14, game.canvas.halfHeight + 15, 11, 11);

						// Only one input acts per frame, and letters are limited to charset
						// indexes 0 to 39.
						if (game.canvas.downPressed && game.letterPicks[game.cursorPos] > 0) game.letterPicks[game.cursorPos]--; // down
						else if (game.canvas.upPressed && game.letterPicks[game.cursorPos] < 39) game.letterPicks[game.cursorPos]++; // up

						else if (game.canvas.leftPressed && game.cursorPos > 0) game.cursorPos--; // left
						else if (game.canvas.rightPressed && game.cursorPos < 5) game.cursorPos ++; // right

						game.canvas.boardGraphics.setColor(0xffffff);
						game.canvas.boardGraphics.drawRect(game.canvas.halfWidth - 42 + game.cursorPos*14, game.canvas.halfHeight + 14, 13, 13);
						game.canvas.boardGraphics.drawRect(game.canvas.halfWidth - 41 + game.cursorPos*14, game.canvas.halfHeight + 15, 11, 11);

						game.canvas.boardGraphics.setColor(0x000000);
						game.canvas.boardGraphics.fillRect(game.canvas.halfWidth - 38 + game.cursorPos*14, game.canvas.halfHeight + 18, 5, 5);
						game.canvas.drawText(game.canvas.halfWidth - 38 + game.cursorPos*14, game.canvas.halfHeight + 18, 0, game.canvas.charset.charAt(game.letterPicks[game.cursorPos]) + "");

						// enter the new high score
						if (game.canvas.firePressed)
							{
							String letters = "";
							for (int idx = 0; idx < 6; idx++) // get the letters
								letters += game.canvas.charset.charAt(game.letterPicks[idx]);

							game.hiscores.addScore(game.score, letters); // enter the score
							game.canvas.clearPlayfield();
							game.canvas.blinking = false;
							game.nextState = 10; // go to the info screen
							}

						// Input is cleared every frame, so each key press moves the cursor or
						// letter by only one step.
						game.canvas.resetInput();
						break;

					case 10: // information screen
						if (game.frame == 0)
							{
							game.canvas.clearPlayfield(); // remove the playfield for now
							game.canvas.resetLevel();

							game.canvas.loadSpriteSheet(0);

							game.canvas.tileImage = null; // free tile image

							game.player.setPosition(game.canvas.scrollTargetX, game.canvas.scrollTargetY);
							game.canvas.resetInput();
							game.clearFrame();

							game.canvas.boardGraphics.fillRect(0, game.canvas.boardHeight - 6, game.canvas.boardWidth, 6);
							game.canvas.drawText(5, game.canvas.boardHeight - 6, 0, "start");
							game.canvas.drawText(game.canvas.boardWidth - 43, game.canvas.boardHeight - 6, 0, "options");
							}

						// The post-increment means this block runs on the second frame of the
						// state, after the frame-0 setup above.
						if (game.frame++ == 1) // initialize text screen
							{
							game.canvas.loadSpriteSheet(0);

							game.canvas.createBuffer(144, 29, 0);
							game.canvas.textGraphics.drawImage(game.canvas.spriteSheet, 0, -55, Graphics.LEFT|Graphics.TOP);

							// now fly in the game logo
							game.canvas.textX = (game.canvas.boardWidth-144)/2 + 6*9;
							game.canvas.textY = -25;
							game.canvas.textOffsetX = 6 * 9; // text out in the middle
							game.canvas.bufferWidth = 54 + 36;
							game.canvas.textSpeed = 1;
							game.canvas.showingText = true;
							game.canvas.clearPlayfield();
							}
						else if (game.frame < 30)
							{
							// Simple gravity: the speed grows by 2 each frame and is halved when
							// applied. Below y = 30 it is reversed once, which gives the bounce.
							game.canvas.textY += game.canvas.textSpeed >> 1;
							
							if (game.canvas.textSpeed > 0 && game.canvas.textY > 30) game.canvas.textSpeed = -game.canvas.textSpeed; // aufprall auf wiese
							game.canvas.textSpeed += 2;

							if (game.canvas.textY < 15) game.canvas.textY += 2;
							}
						else if (game.frame == 30) // unbuffer the text
							{
							game.canvas.boardGraphics.setClip(game.canvas.textX, game.canvas.textY, 54 + 36, 29);
							game.canvas.boardGraphics.drawImage(game.canvas.textImage, game.canvas.textX-54, game.canvas.textY, Graphics.LEFT|Graphics.TOP);

							// bring up the second part of the logo
							game.canvas.textX = (game.canvas.boardWidth-144)/2;
							game.canvas.textSpeed = 1;
							game.canvas.textY = -25;
							game.canvas.textOffsetX = game.canvas.textOffsetY = 0;
							game.canvas.bufferWidth = 54;
							}
						else if (game.frame < 58)
							{
							game.canvas.textY += game.canvas.textSpeed >> 1;
							
							if (game.canvas.textSpeed > 0 && game.canvas.textY > 30) game.canvas.textSpeed = -game.canvas.textSpeed; // aufprall auf wiese
							game.canvas.textSpeed += 2;

							if (game.canvas.textY < 15) game.canvas.textY += 2;
							}
						else if (game.frame == 58)
							{
							game.canvas.boardGraphics.setClip(game.canvas.textX, game.canvas.textY, 54, 29);
							game.canvas.boardGraphics.drawImage(game.canvas.textImage, game.canvas.textX, game.canvas.textY, Graphics.LEFT|Graphics.TOP);

							game.canvas.loadSpriteSheet(1); // for the scrolling background image
							int height = 32;
							game.canvas.createBuffer(32, height*2, 0); // for image buffer, fill in the image
							game.canvas.textGraphics.drawImage(game.canvas.spriteSheet, 0, 0, Graphics.LEFT|Graphics.TOP);

							// configure the text area as a small playfield
							game.canvas.textX = game.canvas.boardWidth-4; game.canvas.textY = 90;
							game.canvas.bufferHeight = height;
							game.canvas.textSpeed = -2;

							game.scrollTick = game.scrollStep = game.scrollTotal = 0; game.scrollCount = -8;
							}
						else if (game.frame < 224)
							{
							// Every third frame the buffer alternates between its two 32-pixel
							// rows, which gives a two-frame animation.
							if (game.scrollTick++ == 2)
								{
								game.scrollTick = 0;
								game.canvas.textOffsetY = (game.canvas.textOffsetY == 0)?32:0;

								if (game.scrollCount++ == 8)
									{
									game.scrollTotal += 32;
									// Every ninth toggle the strip moves to the next 32-pixel
									// image. After four steps (scrollTotal = 128), the count of
									// -200 stops further steps and the strip speeds off at -3 per
									// frame.
									game.scrollCount = (game.scrollTotal == 128)? -200:0;
									game.canvas.textGraphics.drawImage(game.canvas.spriteSheet, -game.scrollTotal, 0, Graphics.LEFT|Graphics.TOP);
									game.canvas.textSpeed = (game.scrollTotal == 128)?-3:0;
									}
								}

							game.canvas.textX += game.canvas.textSpeed;
							}
						else if (game.frame == 224)
							{
							game.canvas.loadSpriteSheet(0);
							game.canvas.createBuffer(90, 60, 0);

							String score;

							for (int idx = 0; idx < game.hiscoreLimit; idx++)
								{
								score = game.hiscores.getScore(idx) + "";
								while (score.length() < 6) score = "0" + score;

								game.canvas.drawString(game.canvas.textGraphics, 0, 1 + idx*6, 1, ((idx < 9)?"0":"") + (idx+1) + " " + game.hiscores.getName(idx));
								game.canvas.drawString(game.canvas.textGraphics, 55, 1 + idx*6, 1, score);
								}

							game.animDelay = 1; game.animPhase = 1;
							// needed for black frame animation
							game.panelHeight = (game.canvas.screenHeight > 5*12 + 60)?(5*12 + 16):(game.canvas.screenHeight - 11*4);
							if (game.panelHeight > 62) game.panelHeight = 62; // user has plenty of free screen space... but we stop here
							game.flashPhase = -(game.panelHeight-1);
							game.canvas.drawText((game.canvas.boardWidth-52)/2, 8*10, 0, "best players");
							game.clearFrame();
							game.canvas.boardGraphics.fillRect((game.canvas.boardWidth-93)/2, 8*11, 93, game.panelHeight);
							game.canvas.boardGraphics.setColor(0xffffff);
							game.canvas.boardGraphics.drawRect((game.canvas.boardWidth-93)/2, 8*11, 93, game.panelHeight);
							game.canvas.textX = (game.canvas.boardWidth-93)/2 + 2; game.canvas.bufferHeight = game.panelHeight - 2;
							game.canvas.textY = 8*11+1;
							game.canvas.textOffsetY = -(game.panelHeight-8);
							}

// update the hiscore display
						else if (game.frame > 224 && game.frame < 399)
							{
							// The score list scrolls down one pixel per frame, pauses 10 frames at
							// each end, then scrolls back up.
							if (--game.animDelay == 0)
								{
								game.canvas.textOffsetY += game.animPhase;
								if (game.canvas.textOffsetY > 61-game.panelHeight) // lowered
									{
									game.animPhase = -1;
									game.animDelay = 10;
									}
								else
									if (game.animPhase == -1 && game.canvas.textOffsetY < 1) // raised again
										{
										// A full-height panel needs only one pass, so the jump to
										// frame 400 skips straight to restoring the text area.
										if (game.panelHeight == 62) {game.animPhase = 0; game.frame = 400;}
										else game.animPhase = 1;
										game.animDelay = 10;
										}
									else game.animDelay = 1;
								}
							}

						else if (game.frame < 420) // hiscore - restore text area
							{
							// Moves textOffsetY one step toward 0 per frame.
							if (game.canvas.textOffsetY < 0) game.canvas.textOffsetY++;
							if (game.canvas.textOffsetY > 0) game.canvas.textOffsetY--;
							}
						else if (game.frame == 420) // hiscore
							{
							game.clearFrame();
							game.canvas.boardGraphics.fillRect((game.canvas.boardWidth-93)/2, 8*11, 93, game.panelHeight);
							game.canvas.boardGraphics.drawRect((game.canvas.boardWidth-93)/2, 8*11, 93, game.panelHeight);
							}
						else if (game.frame < 452) // panel slides out
							{
							game.canvas.textX -= 7;
							}
						else if (game.frame == 452)
							{
							game.clearFrame();
							game.canvas.boardGraphics.fillRect(0, 10*8, game.canvas.boardWidth, game.canvas.boardHeight - 11*8);
							game.canvas.createBuffer(96, 53, 0);
							game.canvas.drawString(game.canvas.textGraphics, 32, 0, 0, "options");

							// Smaller screens place the menu lower down the board.
							int menuY = (game.canvas.centeredY?90:(38+(game.canvas.screenHeight-65)/2));

							game.canvas.drawString(game.canvas.textGraphics, 1, 8, 1, "1.play");
							game.canvas.drawString(game.canvas.textGraphics, 1, 14, 1, "2." + (game.canvas.soundOn?"dis":"en") + "able sound");
							game.canvas.drawString(game.canvas.textGraphics, 1, 20, 1, "3.change controls");
							game.canvas.drawString(game.canvas.textGraphics, 1, 26, 1, "4.synchonize high scores");
							game.canvas.drawString(game.canvas.textGraphics, 1, 32, 1, "5.exit");
							game.canvas.drawString(game.canvas.textGraphics, 1, 42, 0, "control type");
							game.canvas.drawString(game.canvas.textGraphics, 1, 48, 0, ((game.directionOnly)?"direction only":"direction and fire"));
							game.animPhase = -1;

							if (game.canvas.screenHeight < 92)
								{
								menuY = 6 + (game.canvas.screenHeight - 59)/2;
								game.clearFrame();
								game.canvas.boardGraphics.fillRect(0, 6, 112, 50);
 								}

							game.canvas.textX = game.canvas.boardWidth;
							game.canvas.textY = menuY;
							}
						else if (game.frame < 531) // options
							{
							if (game.canvas.textX > (game.canvas.boardWidth-96)/2) game.canvas.textX -= 5;
							}
						else if (game.frame > 600 && game.frame < 630) // options
							{
							game.canvas.textX -= 4;
							}
						else if (game.frame == 630)
							{
							// Setting frame to 1 restarts the logo sequence, as if at the second
							// frame of the state.
							game.frame = 1;
							}

						// Key '1' or the left soft key starts a new game through state 8.
						if (game.canvas.lastKeyCode == '1' || (game.canvas.lastKeyCode == -6)) game.nextState = 8;
						else if ((game.canvas.lastKeyCode == '5')) game.nextState = 0; // quit game
						else if (game.canvas.lastKeyCode == '2') // sound on/off
							{
							game.canvas.soundOn = !game.canvas.soundOn;
							game.canvas.playSound(2);
							// If the change happens after the menu is shown, the menu is redrawn
							// at frame 430. Otherwise the intro restarts.
							game.frame = (game.frame > 239)?430:1;
							}

						else if (game.canvas.lastKeyCode == '3') // change control
							{
							game.directionOnly = !game.directionOnly;
							game.canvas.playSound(2);
							game.frame = (game.frame > 239)?430:1;
							}

						else if (game.canvas.lastKeyCode == '4') // hiscore synchronization
							game.frame = 1000;

						else if (game.canvas.lastKeyCode == -7)
							{
							if (game.frame < 58) // remove the logo text immediately
								{
								game.clearFrame();
								game.canvas.boardGraphics.fillRect(0, 16, game.canvas.boardWidth, 70);
								}

							game.canvas.loadSpriteSheet(0);
							// frame++ on the next pass brings this to 451, so the options panel is
							// drawn at 452.
							game.frame = 450; // skip directly to the options menu
							}
						
						// synchronize the high scores with the server
						if (game.frame == 1000)
							{
							game.canvas.loadSpriteSheet(0);
							game.canvas.createBuffer(4,4, 0);

							game.canvas.clearPlayfield();
							game.canvas.showingText = false; // stop blinking frame

							game.canvas.drawText((game.canvas.boardWidth-14*5)/2, 17*2, 0, "synchronizing");

							game.canvas.drawText((game.canvas.boardWidth-14*5)/2, 8*10, 1, "connecting to");
			    			game.canvas.drawText((game.canvas.boardWidth-19*4)/2, 86, 1, "hiscore server");
			    			game.canvas.drawText((game.canvas.boardWidth-14*5)/2, 92, 1, "please wait...");
							}
						else if (game.frame == 1000+2) game.hiscores.submit(); // synchronize the high scores
						else if (game.frame > 1000+2 && ScoreTable.idle) game.frame = 0; // make the initial menu display

						game.canvas.resetInput();
						break;

					case 11: // pause mode
						if (game.frame == 0)
							{
							game.frame = 1;

							game.clearFrame();
							game.canvas.boardGraphics.fillRect(0, game.canvas.boardHeight - 6, 60, 6);
							game.canvas.drawText(5, game.canvas.boardHeight - 6, 0, "continue");
							}

						// Any key code above -100 resumes. Setting state and nextState together
						// keeps the end-of-frame check from resetting frame to 0.
						if (game.canvas.lastKeyCode > -100)
							{
							game.clearFrame();
							game.canvas.boardGraphics.fillRect(0, game.canvas.boardHeight - 6, 60, 6);
							game.canvas.drawText(5, game.canvas.boardHeight - 6, 0, "pause");
							game.canvas.firstPaint = true;
							game.canvas.resetInput();

							game.frame = game.pausedFrame;
							game.state = game.pausedState;
							game.nextState = game.pausedState;
							}
						break;

					case 12: // show boot cover
						game.canvas.boardGraphics.setClip(0, 0, game.canvas.boardWidth, game.canvas.boardHeight);
						game.canvas.boardGraphics.setColor(0xffffff);

						// The boot cover first draws a horizontal line growing from the centre. It
						// then jumps to frame 100 and opens a filled band vertically, 4 pixels
						// each way per frame.
						if (game.frame++ < (game.canvas.boardWidth/16))
							{
							game.canvas.boardGraphics.drawLine(game.canvas.boardWidth/2 - 8*game.frame, game.canvas.boardHeight/2, game.canvas.boardWidth/2 + 8*game.frame-1, game.canvas.boardHeight/2);
							if (game.frame == game.canvas.boardWidth/16) game.frame = 100;
							}
						else
							if (game.frame - 101 < game.canvas.boardHeight/8)
								{
								game.canvas.boardGraphics.fillRect(0, game.canvas.boardHeight/2 - (game.frame - 101)*4, game.canvas.boardWidth, (game.frame - 101)*8);
								}
							else if (game.frame - 101 == game.canvas.boardHeight/8)
								game.canvas.boardGraphics.drawImage(game.canvas.spriteSheet, 28, 82-5, Graphics.LEFT|Graphics.TOP); // the logo
						else if (game.frame - (101 + game.canvas.boardHeight/8) == 40)
							{
							game.canvas.loadSpriteSheet(0);

							game.clearFrame();
							game.canvas.boardGraphics.fillRect(0, 0, game.canvas.boardWidth, game.canvas.boardHeight);
							game.canvas.drawHud(); // draw hud symbols
							game.nextState = 10;
							}
						break;
					}

				game.canvas.repaint();
				// Memory is reclaimed every frame, before the sleep that pads the frame to
				// frameMs.
				System.gc(); // call garbage collector to free memory

				// wait for the frame
				long elapsed = System.currentTimeMillis() - start;
				// Only the time left over is slept. A frame that already took frameMs or longer
				// runs the next one at once.
				try
					{ if (elapsed < game.frameMs) Thread.sleep(game.frameMs - elapsed); }
				catch (Exception e) {}

				// The state and frame the loop goes on with are saved so state 11 can put both
				// back exactly when the user resumes.
				if (game.pauseWanted)
					{
					game.pauseWanted = false;
					if (game.state != 11)
						{
						game.pausedState = game.nextState;
						game.pausedFrame = (game.nextState == game.state)?game.frame:0;
						game.nextState = 11;
						}
					}

				// did the state change?
				if (game.nextState != game.state)
					{
					// A state change always restarts frame at 0, which the frame == 0 tests in
					// each state rely on.
					game.state = game.nextState;
					game.frame = 0;
					if (game.state == 0) ScoreTable.debugMode = true;
					}
				}

			game.quit();
			}
		}


	}
