import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Main screen (Play)
 */ 
public class BoardCanvas extends FullCanvas{
	IceBlox7650 game; //Reference to main MIDlet class
	Display display; 
	Random random = new Random();
	String charset = "0123456789abcdefghijklmnopqrstuvwxyz.,!?"; //Font symbols 
	boolean upPressed, downPressed, leftPressed, rightPressed, firePressed, centeredX = false, centeredY = false; //Control buttons and centering flags
	boolean firstPaint = true; //Flag to detect first time paint() is called
	boolean paused;
	boolean flashing, blinkOn, blinking = false, showingText = false, textScrolling = false, spawnsExhausted, diamondBonusUsed = false, soundOn = false; //State flags
	int imageSet = -1, screenWidth, screenHeight, offsetX = 0, offsetY = 1, scrollTargetX, scrollTargetY, halfWidth, halfHeight, boardWidth, boardHeight, lives, effectX, effectY, effectFrames, effectType, effectOffset, textX, textY, textOffsetX, textOffsetY, bufferWidth, bufferHeight, textSpeed, animStep, levelSpawnCount, enemyCount, playerCount, speedUpInterval, speedUpTimer, lastKeyCode, lastDirection = -1, stackSize, blinkCounter, blinkX, blinkY, blinkWidth, blinkHeight, tickCounter; //Board x/y coordinates, sprites, score, etc
	int[] scoreValues = { 100, 200, 400, 800 };
	public Image spriteSheet, boardImage, textImage, tileImage;
	Sound noteSound, moveSound, bonusSound;
	Graphics boardGraphics, textGraphics;
	int[][][] cellDirs;
	int[][] fillStack;
	int[][] grid = new int[13][15]; 
	int[][] spawnQueue = new int[16][2];

	/*
	 * Constants
	 */
	static final int KIND_EMPTY = 0, KIND_WALL = 1, KIND_DIAMOND = 2, KIND_BLOCK = 2, KIND_GHOST = 3, CELL_SIZE = 12, SPRITE_SIZE = 12, SPAWN_SLOTS = 16, SPRITE_COUNT = 6, LAST_ROW = 14, HUD_HEIGHT = 17, TILE_PIXELS = 20;
	
	/*
	 * Constructor
	 */
	BoardCanvas(Display display, IceBlox7650 game){
		this.game = game;
		this.display = display;
		screenWidth = getWidth();
		screenHeight = getHeight();
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		scrollTargetX = halfWidth - 3;
		scrollTargetY = halfHeight - 10;
		boardWidth = SPRITE_SIZE + CELL_SIZE * 12 + SPRITE_SIZE;
		boardHeight = CELL_SIZE + CELL_SIZE * 15 + SPRITE_SIZE + 2;
		if (screenWidth > 111){
			offsetX = screenWidth - boardWidth >> 1;
			centeredX = true;			
		}
		if (screenHeight > 127){
			offsetY = screenHeight - boardHeight >> 1;
			centeredY = true;
		}
		loadSpriteSheet(2);
		boardImage = Image.createImage(boardWidth, boardHeight);
		boardGraphics = boardImage.getGraphics();
		boardGraphics.setClip(0, 0, boardWidth, boardHeight);
		boardGraphics.setColor(0);
		boardGraphics.fillRect(0, 0, boardWidth, boardHeight);
		
		game.loadResource(3);
		bonusSound = new Sound(game.resourceData, Sound.FORMAT_TONE); 
		game.loadResource(4);
		moveSound = new Sound(game.resourceData, Sound.FORMAT_TONE); 
	}
	
	/*
	 * Places enemies on free cells at the board corners, one per corner up to playerCount
	 */
	public void activateCorners(){
		// Each row lists four candidate cells (col,row pairs) near one corner, tried in order; the
		// first one that is not KIND_DIAMOND is used.
		int[][] spawnCells = {
				{ 0, 0, 0, 1, 1, 0, 1, 1 },
				{ 12, 0, 12, 1, 11, 0, 11, 1 },
				{ 0, 14, 0, 13, 1, 14, 1, 13 },
				{ 12, 14, 12, 13, 11, 14, 11, 13 }
		};
		int i;
		resetLevel();
		drawLives();
		game.player.active = true;
		// Only the first four corners exist, so playerCount above 4 would index past spawnCells.
		enemyCount = playerCount;
		for (i = 0; i < playerCount; i++){
			for (int j = 0; j < 8; j += 2){
				int col = spawnCells[i][j];
				int row = spawnCells[i][j + 1];
				if (grid[col][row] != KIND_DIAMOND){
					setCell(col, row, KIND_EMPTY);
					game.players[i + 1].setPosition(col * CELL_SIZE, row * CELL_SIZE);
					game.players[i + 1].hatchStep = 6;
					game.players[i + 1].active = true;
					game.players[i + 1].moving = true;
					break;
				}
			}
		}
	}
	
	/*
	 * Plays one of the preloaded sounds
	 */
	public void playSound(int sound){
		if (soundOn){
			switch (sound){
				case 2:
					moveSound.play(1);
					break;
				
				case 3:
					bonusSound.play(1);
					break;
			}			
		}
	}
	
	/*
	 * Loads a sound resource and plays it
	 */
	public void playNote(int resource, int loops){
		if (soundOn){
			game.loadResource(resource);
			if (noteSound != null) noteSound.release();
			noteSound = new Sound(game.resourceData, Sound.FORMAT_TONE); 
			noteSound.play(loops);			
		}
	}
	
	/*
	 * Updates enemy spawning, collisions and enemy speed
	 */
	public void tick(){
		
		//Add more enemies as long as there are spawns still left (spawnQueue[]) and there are less than 4 active at the same time
		if (enemyCount < 4 && !spawnsExhausted) spawnNext();

		//Check for end of level
		if (spawnsExhausted && enemyCount < 1){
			game.nextState = 3;
			return;
		}
		
		//Maximum time to scare the enemies
		if (Player.vulnerableTicks > 0){
			Player.vulnerableTicks--;
			if (Player.vulnerableTicks == 0){
				//Set the enemies moving again
				for (int i = 1; i < SPRITE_COUNT - 1; i++){
					game.players[i].moving = true;
					// Restores enemies to the current speed level Player.speedLevel, ending the
					// vulnerable state marked by mode 4.
					game.players[i].mode = Player.speedLevel;
				}				
			}
		}
		
		//Hit detection with enemies
		for (int i = 1; i < SPRITE_COUNT - 1; i++){
			//If within range 
			if (game.players[i].active && Math.abs(game.player.x - game.players[i].x) < (CELL_SIZE >> 1) && Math.abs(game.player.y - game.players[i].y) < (CELL_SIZE >> 1)){
				// Both distances must be under half a cell (6 pixels) to count as a hit.
				if (game.players[i].mode == 4){ //Enemy dies when it is vulnerable
					enemyCount--;
					//Show points effect
					startEffect(game.players[i].x - 4, game.players[i].y, 0);
					game.players[i].reset();
				} 
				else{ //Otherwise player is killed
					game.nextState = 6;
				}
			}
			
		}
		
		//Rate at which enemy speed increases
		if (speedUpTimer++ > speedUpInterval){
			speedUpTimer = 0;
			// Speed level caps at 2, so speed doubles at most twice, 1 to 4.
			if (Player.speedLevel < 2){
				Player.speedLevel++;
				Player.speed *= 2;
				for (int i = 1; i < SPRITE_COUNT - 1; i++){
					// Enemies at the previous level move up with it; vulnerable ones at 4 are
					// untouched.
					if (game.players[i].mode == (Player.speedLevel - 1)) game.players[i].mode++;
				}				
			}
		}
	}
	
	/*
	 * Spawn next enemy if available
	 */
	public void spawnNext(){
		int spawn;
		// Skips used slots (column -1); only when all 16 are used are spawns flagged exhausted.
		for (spawn = 0; spawn < SPAWN_SLOTS && spawnQueue[spawn][0] == -1; spawn++){}
		if (spawn == SPAWN_SLOTS){
			spawnsExhausted = true;
			return;
		}
		int spawnX = spawnQueue[spawn][0] * CELL_SIZE; 
		int spawnY = spawnQueue[spawn][1] * CELL_SIZE;
		// Marked used before a slot is searched, so a spawn is never placed twice.
		spawnQueue[spawn][0] = -1;
		int slot = 1;
		// Slots 1..4 only. If none has hatchStep 0, the queued spawn is still consumed without
		// adding an enemy.
		while (slot < SPRITE_COUNT - 1){
			if (game.players[slot].hatchStep != 0){
				slot++;
				continue;
			}

			enemyCount++;
			game.players[slot].setPosition(spawnX, spawnY);
			game.players[slot].hatchStep = 1;
			game.players[slot].active = true;
			break;
		}
	}
	
	/*
	 * Clears the play area
	 */
	public void clearPlayfield(){
		boardGraphics.setClip(0, SPRITE_SIZE + 3, boardWidth, boardHeight);
		boardGraphics.setColor(0);
		boardGraphics.fillRect(0, SPRITE_SIZE + 3, boardWidth, boardHeight - 22);		
	}
	
	/*
	 * Draws score and pause/exit areas
	 */
	public void drawHud(){
		drawText(6, 9, 0, "1up               hi");
		int hiscore = game.hiscores.getScore(0);
		// Draws the hi value by temporarily putting it in game.score, with scores[0] set to -1 so
		// drawScore also paints it in the hi position; both are then restored and the current
		// score drawn.
		game.hiscores.scores[0] = -1;
		game.score = hiscore;
		drawScore();
		game.hiscores.scores[0] = hiscore;
		game.score = 0;
		drawScore();
		clearPlayfield();
		boardGraphics.fillRect(0, boardHeight - 6, boardWidth, 6);
		drawText(5, boardHeight - 6, 0, "pause");
		drawText(boardWidth - 25, boardHeight - 6, 0, "exit");
		boardGraphics.setClip(0, 0, boardWidth, boardHeight);
		boardGraphics.setColor(0x0000ff00);
		boardGraphics.drawRect(5, 15, 157, 181);
	}
	
	/*
	 * Loads sprite sheet
	 */
	public void loadSpriteSheet(int set){
		// Skips reloading when the set is already loaded.
		if (imageSet == set) return;
		// Shrinks the text buffer to 2x2 and drops the old sheet before gc so both large images
		// are not held while the new one loads. A failed load leaves spriteSheet null.
		createBuffer(2, 2, 0);
		imageSet = set;
		spriteSheet = null;
		System.gc();
		try{
			spriteSheet = Image.createImage("/" + (set == 0 ? "g" : set == 1 ? "p" : "l") + ".png");
		}
		catch (IOException e){}
	}
	
	/*
	 * Loads the cell tile image for the current level
	 */
	public void loadTileImage(){
		System.gc();
		try{
			tileImage = Image.createImage("/e" + game.levelNumber % 5 + ".png");
		}
		catch (IOException e){}		
	}
	
	/*
	 * Creates the off-screen text buffer, filled with the given color unless it is negative
	 */
	public void createBuffer(int width, int height, int fillColor){
		textGraphics = null;
		textImage = null;
		System.gc();
		textImage = Image.createImage(width, height);
		textGraphics = textImage.getGraphics();
		bufferWidth = width;
		bufferHeight = height;
		textScrolling = false;
		textOffsetY = textOffsetX = 0;
		if (fillColor > -1){
			textGraphics.setColor(fillColor);
			textGraphics.setClip(0, 0, width, height);
			textGraphics.fillRect(0, 0, width, height);			
		}
	}
	
	/*
	 * Sets a cell in the board and draws it
	 */
	public void setCell(int col, int row, int value){
		grid[col][row] = value;
		drawCell(col, row, value);
	}
	
	/*
	 * Reset cells on board and initializes enemy spawns
	 */
	public void initLevel(){
		int i, col, row;

		cellDirs = new int[13][15][4];
		// 195 entries equal 13 * 15, the total cell count, so every carved cell and passage pushed
		// by fillRegion fits.
		fillStack = new int[(195)][2];
		// Level 0 gives 7 spawns, rising by one per level up to 14; this stays within the 16 queue
		// slots.
		levelSpawnCount = game.levelNumber < 8 ? game.levelNumber + 7 : 14;
		diamondBonusUsed = false;
		spawnsExhausted = false;
		stackSize = 0;
		drawScore();
		drawLives();
		resetInput();
		loadTileImage();
		
		//Create maze
		for (row = 0; row < 15; row++){
			for (col = 0; col < 13; col++){
				setCell(col, row, KIND_WALL);
				
				for (int j = 0; j < 4; j++) cellDirs[col][row][j] = j;
				for (int j = 0; j < 4; j++){
					// Swaps each position with a random one, giving a random order of the four
					// directions per cell.
					int swap = Math.abs(random.nextInt()) % 4;
					int temp = cellDirs[col][row][swap];
					cellDirs[col][row][swap] = cellDirs[col][row][j];
					cellDirs[col][row][j] = temp;
				}
			}
		}

		fillRegion(0, 12);
		resetLevel();
		//Resets spawn queue data
		for (i = 0; i < SPAWN_SLOTS; i++) spawnQueue[i][0] = -1;
		
		//Puts spawns at random wall cells in odd columns
		for (i = 0; i < levelSpawnCount; i++){
			// Always an odd column: random 0..5 shifted left and plus one gives 1,3,..,11, inside
			// the 13 columns. The row search wraps at 15 and tries every row once; if no wall is
			// found the slot keeps column set but row stays from a previous level.
			spawnQueue[i][0] = (Math.abs(random.nextInt()) % 6 << 1) + 1;
			row = Math.abs(random.nextInt()) % 15;
			for (int j = 0; j < 15; j++){
				if (grid[spawnQueue[i][0]][row] == KIND_WALL){
					spawnQueue[i][1] = row;
					// Marks the cell in the grid only, without drawing, so the special-block pass
					// below and later spawns skip it as a non-wall.
					grid[spawnQueue[i][0]][row] = 9;
					break;
				} 
				if (++row == 15) row = 0;
			}
		}
		//Puts special blocks at random wall cells in odd columns
		for (i = 0; i < 3; i++){
			col = (Math.abs(random.nextInt()) % 6 << 1) + 1;
			row = Math.abs(random.nextInt()) % 15;
			for (int j = 0; j < 15; j++){
				if (grid[col][row] == KIND_WALL){
					setCell(col, row, KIND_DIAMOND);
					break;
				}
				if (++row == 15) row = 0;
			}
		}
		// Direction orders are only needed while carving; dropping them frees memory.
		cellDirs = null;
	}
	
	/*
	 * Prepares a scrolling text banner
	 */
	public void showBanner(int width, String text){
		createBuffer(width, 9, 0);
		drawString(textGraphics, 5, 2, 1, text);
		textGraphics.setClip(0, 0, width, 9);
		textGraphics.setColor(0xffffff);
		textGraphics.drawRect(0, 0, width - 1, 8);
		textY = game.player.y < 90 ? game.player.y + SPRITE_SIZE + 8 : game.player.y - SPRITE_SIZE - 4;
		textX = 116;
		bufferWidth = width;
		bufferHeight = 9;
		textOffsetX = textOffsetY = 0;
		showingText = true;
		textScrolling = true;
	}
	
	/*
	 * Reset match resources
	 */
	public void resetLevel(){
		enemyCount = 0;
		Player.vulnerableTicks = 0;
		speedUpTimer = 0;
		// Level 0 gives 550 ticks, each level 50 fewer, down to 50 at level 10; above 10 it stays
		// at 50.
		speedUpInterval = game.levelNumber > 10 ? 50 : 550 - game.levelNumber * 50;
		Player.speedLevel = 0;
		Player.speed = 1;
		// Slots 0..SPRITE_COUNT-1 are reset here; slot 0 is game.player's array entry (paint
		// offsets follow players[0]), slots 1..4 are enemies and slot 5 is checked against enemies
		// in paint().
		for (int i = 0; i < SPRITE_COUNT; i++) game.players[i].reset();
		// The player starts at x 72 (column 6); y is 84 (row 7) when that centre cell was carved
		// empty, otherwise 96 (row 8).
		game.player.setPosition(72, grid[6][LAST_ROW >> 1] == KIND_EMPTY ? 84 : 96);
	}
	
	/*
	 * Carves maze passages from the given cell, trying directions in random order
	 */
	public void fillRegion(int col, int row){
		// Recursive backtracking carve: each call opens this cell, then for each shuffled
		// direction jumps two cells to an uncarved wall and opens the wall between. Recursion
		// depth can reach the number of carved cells.
		grid[col][row] = KIND_EMPTY;
		fillStack[stackSize][0] = col;
		fillStack[stackSize++][1] = row;
		for (int i = 0; i < 4; i++){
			switch (cellDirs[col][row][i]){
				case 0:
					// col + 2 stays at most 12, the last column index of the 13-wide grid.
					if (col < 12 && grid[col + 2][row] == KIND_WALL){
						grid[col + 1][row] = 0;
						fillStack[stackSize][0] = col + 1;
						fillStack[stackSize++][1] = row;
						fillRegion(col + 2, row);
					}
					break;

				case 1:
					// col and row stay even here, since carving starts at (0,12) and always steps
					// by 2, so col > 0 implies col >= 2 and col - 2 is in range.
					if (col > 0 && grid[col - 2][row] == KIND_WALL){
						grid[col - 1][row] = 0;
						fillStack[stackSize][0] = col - 1;
						fillStack[stackSize++][1] = row;
						fillRegion(col - 2, row);
					}
					break;

				case 2:
					// Even rows below LAST_ROW are at most 12, so row + 2 is at most 14.
					if (row < LAST_ROW && grid[col][row + 2] == KIND_WALL){
						grid[col][row + 1] = 0;
						fillStack[stackSize][0] = col;
						fillStack[stackSize++][1] = row + 1;
						fillRegion(col, row + 2);
					}
					break;

				case 3:
					if (row > 0 && grid[col][row - 2] == KIND_WALL){
						grid[col][row - 1] = 0;
						fillStack[stackSize][0] = col;
						fillStack[stackSize++][1] = row - 1;
						fillRegion(col, row - 2);
					}
					break;
			}
		}
	}
	
	/*
	 * Refreshes the scores in the current display
	 */
	public void drawScore(){
		drawNumber(22, 7, 6, game.score);
		if (game.score > game.hiscores.getScore(0)){
			drawNumber(77, 7, 6, game.score);
		}
	}
	
	/*
	 * Draws each of the available lives
	 */
	private void drawLives(){
		int i;
		boardGraphics.setColor(0);
		for (i = 0; i < 3; i++){
			boardGraphics.setClip(boardWidth - 4 - (i + 1) * SPRITE_SIZE, 2, SPRITE_SIZE, SPRITE_SIZE);
			if (i < game.lives) boardGraphics.drawImage(spriteSheet, boardWidth - 4 - (i + 1) * SPRITE_SIZE - SPRITE_SIZE, 2, Graphics.LEFT | Graphics.TOP);
			else boardGraphics.fillRect(boardWidth - 4 - (i + 1) * SPRITE_SIZE, 2, SPRITE_SIZE, SPRITE_SIZE);
		}
	}

	/*
	 * Draws a number image in the game board
	 */
	public void drawNumber(int x, int y, int digits, int value){
		// Digits are drawn right to left, 5 pixels apart, each clipped to a 4x7 cell; e.g. 6
		// digits at x 22 start at 52.
		int cx = x + (digits * 5);
		for (int i = 0; i < digits; i++){
			boardGraphics.setClip(cx, y, 4, 7);
			boardGraphics.drawImage(spriteSheet, cx - (value % 10 << 2) - 164, y - 52, Graphics.LEFT | Graphics.TOP);
			value /= 10;
			cx -= 5;
		}
	}
	
	/*
	 * Draws text to the game board
	 */
	public void drawText(int x, int y, int size, String text){
		drawString(boardGraphics, x, y, size, text);
	}
	
	/*
	 * Draws text to the given graphics context
	 */
	public void drawString(Graphics graphics, int x, int y, int size, String text){
		int charIndex;
		String lower = text.toLowerCase();
		int[] glyphWidths = { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 3, 6 };
		for (int i = 0; i < lower.length(); i++){
			charIndex = charset.indexOf(lower.charAt(i));
			if (charIndex > -1){
				graphics.setClip(x, y, 5, 5);
				// Glyphs are 5x5 in rows of 20; size picks a band 10 pixels lower per step.
				// Unknown characters draw nothing but advance 3 pixels.
				graphics.drawImage(spriteSheet, x - (charIndex % 20) * 5, y - (charIndex / 20 * 5 + (size * (SPRITE_SIZE - 2)) + 24), Graphics.LEFT | Graphics.TOP);
			}
			x += charIndex > -1 ? glyphWidths[charIndex] : 3;
		}
	}
	
	/*
	 * Draws a cell image such as a wall, enemy or empty space
	 */
	public void drawCell(int col, int row, int kind){
		boardGraphics.setClip(CELL_SIZE * col + (SPRITE_SIZE >> 1), CELL_SIZE * row + CELL_SIZE + 4, 12, 12);
		if (kind == KIND_EMPTY){
			boardGraphics.setColor(0);
			boardGraphics.fillRect(CELL_SIZE * col + (SPRITE_SIZE >> 1), CELL_SIZE * row + CELL_SIZE + 4, SPRITE_SIZE, SPRITE_SIZE);
		}
		else boardGraphics.drawImage(tileImage, CELL_SIZE * (col - kind) + (SPRITE_SIZE >> 1), CELL_SIZE * row + CELL_SIZE + 4 - (SPRITE_SIZE << 1), Graphics.LEFT | Graphics.TOP);
	}
	
	/*
	 * Reset keys and input
	 */
	public void resetInput(){
		downPressed = rightPressed = leftPressed = firePressed = upPressed = false;
		lastKeyCode = -100;
		lastDirection = -1;
	}

	/*
	 * Enable flashing effect to display bonus points when enemies are defeated.
	 */
	public void startEffect(int x, int y, int type){
		effectType = type;
		effectX = x;
		effectY = y;
		effectOffset = SPRITE_SIZE << 1;
		effectFrames = SPRITE_SIZE - 4;
		flashing = true;
		addScore(scoreValues[type]);
		playSound(3);
	}
	
	/* 
	 * Update score 
	 */
	public void addScore(int points){
		game.score += points;
		drawScore();
	}
	
	/*
	 * Blink effect (alternate between visible and hidden graphics)
	 */
	public void startBlink(int x, int y, int width, int height){
		blinkOn = true;
		blinking = true;
		blinkCounter = 0;
		blinkX = x;
		blinkY = y;
		blinkWidth = width;
		blinkHeight = height;
	}

	
	/*
	 * Main paint method
	 */
	protected void paint(Graphics graphics){
		int i;

		// One extra pixel each way so the clip covers the full screen.
		graphics.setClip(0, 0, screenWidth + 1, screenHeight + 1);
		
		// The first paint only clears the screen and draws nothing else.
		if (firstPaint){
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			firstPaint = false;
			return;
		}
		
		/*
		 * x/y offset
		 */
		if (!centeredX){
			// Scrolls so the player stays near scrollTargetX, clamped so the board never leaves a
			// gap on either side.
			offsetX = scrollTargetX - game.players[0].x;
			if (offsetX > 0) offsetX = 0;
			else if (offsetX < screenWidth - boardWidth) offsetX = screenWidth - boardWidth;
			Player.offsetX = offsetX + (SPRITE_SIZE >> 1);
		}
		if (!centeredY){
			offsetY = scrollTargetY - game.players[0].y;
			if (offsetY > 0) offsetY = 0;
			else if (offsetY < screenHeight - boardHeight + 4) offsetY = screenHeight - boardHeight;
			Player.offsetY = offsetY + 16;
		}
		graphics.drawImage(boardImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);

		/*
		 * Draws player sprite, blocks, and other characters as long as they are active
		 */
		if (game.state != 11){
			for (i = 0; i < SPRITE_COUNT; i++){
				if (game.players[i].active){
					if (i > 0 && i < SPRITE_COUNT - 1 && game.players[i].hatchStep < 6){
						setCell(game.players[i].x / CELL_SIZE, game.players[i].y / CELL_SIZE, game.players[i].hatchStep + 3);
						// Each enemy advances its appearance step only on frames where frame % 8
						// equals its slot, staggering them; at 6 it becomes a live sprite.
						if ((game.frame % 8 == i) && ++game.players[i].hatchStep == 6){
							game.players[i].moving = true;
							setCell(game.players[i].x / CELL_SIZE, game.players[i].y / CELL_SIZE, KIND_EMPTY);
							game.players[i].paint(graphics);
						}
					}
					else{
						game.players[i].paint(graphics);
						if (i == SPRITE_COUNT - 1){
							for (int j = 1; j < SPRITE_COUNT - 1; j++){
								if (Math.abs(game.players[SPRITE_COUNT - 1].x - game.players[j].x) < CELL_SIZE && Math.abs(game.players[SPRITE_COUNT - 1].y - game.players[j].y) < CELL_SIZE && !game.players[j].dead){
									game.players[j].die();
								}
							}
						}
					}

					if (game.players[i].moving) game.players[i].update();
				}
			}			
		}

		if (flashing){
			if (effectX < 0) effectX = 0;
			if (effectX > boardWidth - 30){
				effectX = boardWidth - 30;
			}
			graphics.setClip(Player.offsetX + effectX, Player.offsetY + effectY, SPRITE_SIZE << 1, 14);
			graphics.drawImage(spriteSheet, Player.offsetX + effectX - (effectType * (SPRITE_SIZE << 1) + 100), Player.offsetY + effectY - effectOffset, Graphics.LEFT | Graphics.TOP);
			// Alternates between two sprite rows every frame for the flashing look over 8 frames.
			effectOffset = effectOffset == SPRITE_SIZE << 1? SPRITE_SIZE * 3 + 2 : SPRITE_SIZE << 1;
			effectY--;
			if (--effectFrames == 0) flashing = false;
		}

		/*
		 * Scrolls the banner text
		 */
		if (showingText){
			if (textScrolling) {
				// Moves 10 pixels per frame until within 10 pixels of centre, then 1 pixel, and
				// hides once fully off the left edge.
				if (textX > scrollTargetX - ((bufferWidth >> 1) - 10) || textX < scrollTargetX - ((bufferWidth >> 1) + 10)) textX -= 10;
				else textX--;
				if (textX < -bufferWidth){
					textScrolling = false;
					showingText = false;
				}
			}
			// Clip is kept below the HUD and trimmed where the banner would pass the board's right
			// edge.
			graphics.setClip(textX < 0 ? offsetX : textX + offsetX, textY < HUD_HEIGHT - 1 ? offsetY + HUD_HEIGHT - 1 : offsetY + textY, offsetX + textX + bufferWidth > boardWidth ? bufferWidth - (offsetX + textX + bufferWidth - boardWidth) : bufferWidth, bufferHeight);
			graphics.drawImage(textImage, offsetX + textX - textOffsetX, offsetY + textY - textOffsetY, Graphics.LEFT | Graphics.TOP);
		}

		if (blinking){
			// Visibility toggles every 5 frames.
			if (++blinkCounter == 5){
				blinkCounter = 0;
				blinkOn = !blinkOn;
			}
			if (blinkOn){
				graphics.setClip(blinkX + offsetX, blinkY + offsetY, blinkWidth, blinkHeight);
				graphics.fillRect(blinkX + offsetX, blinkY + offsetY, blinkWidth, blinkHeight);
			}
		}
	}
	
	/*
	 * Handles key released event
	 */
	public void keyReleased(int keyCode){
		// Any key release clears all directions, not just the released one.
		firePressed = rightPressed = leftPressed = downPressed = upPressed = false;
		lastDirection = -1;
	}
	
	/*
	 * Handles key pressed event
	 */	
	public void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		switch (getGameAction(keyCode)){
			case Canvas.UP:
				upPressed = true;
				lastDirection = 0;
				break;
				
			case Canvas.DOWN:
				downPressed = true;
				lastDirection = 1;
				break;
				
			case Canvas.LEFT:
				leftPressed = true;
				lastDirection = 2;
				break;
				
			case Canvas.RIGHT:
				rightPressed = true;
				lastDirection = 3;
				break;
				
			case Canvas.FIRE:
				firePressed = true;
				break;
		}
	}
}
