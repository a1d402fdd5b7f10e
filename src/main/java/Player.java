/*
 * Drives one game actor on a tile grid, and its role comes from playerId: 0 is the player, 5 is
 * the sliding block, and every other id is steered by the chase logic in update. The shared
 * statics level and game give every instance the grid, the spawn queue, the random source and the
 * other actors. fire pushes a tile into the block or chips at it. update moves one tick and makes
 * decisions when an actor sits exactly on a cell. die attaches a crushed actor to the block, and
 * paint draws the matching sprite cell.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Player extends Canvas
{
        //--- Positioning ---//
        public static int offsetX = 0, offsetY = 1;
        
        //--- Motion ---//
        public static int nextId = 0, speedLevel = 0, speed = 1;
        
        public static int vulnerableTicks = 0;
        
        //--- Bounds ---//
        public static int maxX = 0, maxY = 0;
        
        //--- Sprite ---//
        public static int spriteWidth;
        public static int spriteHeight;
        
        //--- Directions ---//
        public static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;
        
        /**
         * Shared by all instances because only the block, players[5], uses it. It is true while
         * the carried tile came from a spawn-queue cell, so that cell can go back into the queue
         * when the block stops.
         */
        public static boolean carriesSpawn = false;  
        
        public static BoardCanvas level; 
        
        /**
         * Must be set before any Player is built, because the constructor calls reset, which reads
         * game.levelNumber. players[5] is used as the block, and players[1] to players[4] are the
         * actors the block can crush.
         */
        public static IceBlox7650 game;
        
        /** Game variables. */
        
        //--- Motion ---//
        int x, y, direction, frame, animTimer, targetTile;
        
        int playerId = nextId++;  

        //--- Pushing ---//
        int hatchStep, dx, dy, moveSpeed, mode;

        //--- AI ---//
        int targetX, targetY, thinkDelay, thinkCount, steps, maxSteps;

        /**
         * moving drives the player's walk animation in paint. stuck lets setDirection give
         * velocity toward an occupied tile, which update then chips away. dead makes update only
         * drift with the velocity die gave it.
         */
        boolean active, moving, dead, stuck;

        /////////////////////////////
        
        Player() 
        {
                reset();
        }
        
        public void reset() 
        {
                active = false;
                // Starts the actor one sprite width left of and above the grid until setPosition
                // places it.
                x = y = -spriteWidth;
                animTimer = 0;
                frame = 0;
                
                // Clears the shared vulnerable time for every instance, not just this one.
                vulnerableTicks = 0;
                
                dy = 0;
                dx = 0;
                
                targetTile = -1;
                
                targetX = x;
                targetY = y;
                
                // Ticks between re-targets in the chase logic. Below level 6 it is 6 minus the
                // level number, so level 2 waits 4; from level 6 on it is 1.
                thinkDelay = game.levelNumber < 6
                                ? 6 - game.levelNumber : 1;
                                
                direction = DOWN;
                hatchStep = 0;
                dead = false;
                // Pixels per tick: 6 for the block, 3 for the player and the shared speed for
                // every other id.
                moveSpeed = playerId == 5
                                ? 6 : playerId == 0 ? 3 : speed;
                // mode holds different data by role. For the block it is the carried tile
                // type, and for a dead enemy it is a sprite column.
                mode = speedLevel;
                steps = 0;
                
                // Decision count after which a chasing actor stops turning and chews through
                // tiles. Below level 6 it is 9 minus the level number, so level 1 gives 8; from
                // level 6 on it is 4.
                maxSteps = game.levelNumber < 6
                                ? 9 - game.levelNumber : 4;
                
                thinkCount = 0;
                stuck = false;
                moving = false;
        }

        /**
         * Always faces the new direction and clears the velocity. Velocity and the moving flag are
         * set only when the tile ahead is empty or the actor is stuck, so facing an occupied tile
         * leaves it turned but standing. tileAhead runs after direction is assigned, so it checks
         * the new heading.
         */
        public void setDirection(int direction, boolean moving) 
        {
                this.direction = direction;
                dy = 0;
                dx = 0;

                if(tileAhead() == 0 || stuck) 
                {
                        this.moving = moving;
                        
                        switch(direction) 
                        {
                       		case UP:
                            {
                                    dy = -moveSpeed;
                                    
                                    break;
                            }
                            case DOWN:
                            {
                                    dy = moveSpeed;
                                    
                                    break;
                            }
                            case LEFT:
                            {
                                    dx = -moveSpeed;
                                    
                                    break;
                            }
                            case RIGHT:
                            {
                                    dx = moveSpeed;
                                    
                                    break;
                            }
                        }//-- switch --//
                        
                        // Walking puts the player back in mode 0 after fire set mode 1 for
                        // chipping.
                        if(playerId == 0) mode = 0;
                 }//-- if --//
        }

        /**
         * Returns the grid value of the cell next to the actor in its facing direction, or -1 when
         * that cell would fall outside columns 0 to 12 or rows 0 to 14. The current cell is the
         * one holding the top-left pixel. Example: with y at 14 cells the DOWN test fails and -1
         * is returned.
         */
        public int tileAhead() 
        {
                int type = -1;

                switch(direction) 
                {
                        case UP: type = y > level.CELL_SIZE -1 ? level.grid[x / level.CELL_SIZE][(y / level.CELL_SIZE) - 1] : -1; break;
                        case DOWN: type = y < level.CELL_SIZE * 14 ? level.grid[x / level.CELL_SIZE][(y / level.CELL_SIZE) + 1] : -1; break;
                        case LEFT: type = x > level.CELL_SIZE -1 ? level.grid[(x / level.CELL_SIZE) - 1][y / level.CELL_SIZE] : -1; break;
                        default: type = x < level.CELL_SIZE * 12 ? level.grid[(x / level.CELL_SIZE) + 1][y / level.CELL_SIZE] : -1; break;
                }

                return type;
        }

        public void fire() 
        {
                // type starts as the facing tile. When the neighbour lies on the outer row or
                // column, the bounds test below fails and type keeps this value for that same
                // cell, so the tile can be chipped but not pushed. At the edge itself type is -1
                // and nothing happens.
                int gridX = x / level.CELL_SIZE, gridY = y / level.CELL_SIZE, type = tileAhead();
                boolean push = false;
                
                switch(direction) 
                {
                        case UP:
                        {
                                // The strict bounds keep the cell beyond the neighbour inside the
                                // grid, because a push also reads that cell. gridX and gridY stay
                                // moved even when the test fails, so the later steps act on the
                                // neighbour cell.
                                if(--gridY > 0) 
                                {
                                        type = level.grid[gridX][gridY];
                                        
                                        // Only types 1 and 2 slide, and only into an empty (0)
                                        // cell.
                                        if((type == 1 || type == 2) && level.grid[gridX][gridY - 1] == 0) push = true;
                                 }
                                 
                                 break;
                        }
                        case DOWN:
                        {
                                if(++gridY < 14) 
                                {
                                        type = level.grid[gridX][gridY];
                                        
                                        if((type == 1 || type == 2) && level.grid[gridX][gridY + 1] == 0) push = true;
                                 }
                                 
                                 break;
                        }
                        case LEFT:
                        {
                                if(--gridX > 0) 
                                {
                                        type = level.grid[gridX][gridY];
                                        
                                        if((type == 1 || type == 2) && level.grid[gridX - 1][gridY] == 0) push = true;
                                 }
                                 
                                 break;
                        }
                        case RIGHT:
                        {
                                if(++gridX < 12) 
                                {
                                        type = level.grid[gridX][gridY];
                                        
                                        if((type == 1 || type == 2) && level.grid[gridX + 1][gridY] == 0) push = true;
                                 }
                                 
                                 break;
                        }
               }//-- switch --//
               
               // The player's frame flips on each fire. Tiles past their first stage advance only
               // on hits that leave frame at 0.
               if(playerId == 0) frame = frame == 1 ? 0 : 1;

  // Pushing starts the block sliding and takes the pushed tile off the grid. A tile in the spawn
  // queue is removed from the queue, and carriesSpawn is set so it returns to the queue where the
  // block stops.
  pushOrBreak: 
  {
    //-- players[5] is the sliding block --//
    if(push && !game.players[5].active) 
    {
      // The block is placed before setDirection, which checks the tile ahead of the block's own
      // position. That cell was just seen to be empty, so the block gets speed 6 in the pushed
      // direction. Its mode keeps the tile type to drop when it stops.
      level.playSound(2);
      
      game.players[5].mode = type;

      game.players[5].setPosition(gridX * level.CELL_SIZE, gridY * level.CELL_SIZE);
      game.players[5].setDirection(direction, true);

      game.players[5].active = true;
      carriesSpawn = false;
      level.setCell(gridX, gridY, 0);
      
      // A slot whose column is -1 counts as free, and update later refills the first such slot
      // with the block's landing cell.
      for(int i=0; i<16; i++) if(level.spawnQueue[i][0] == gridX && level.spawnQueue[i][1] == gridY) 
      {
           carriesSpawn = true;
           level.spawnQueue[i][0] = -1;
           
           break pushOrBreak;
      }
    }
    else if(type > 0 && type != 2) 
    {
      if(playerId == 0) 
      {
        mode = 1;
      }

      // A type-1 tile becomes 10 at once. After that, each hit made while frame is 0 adds one, and
      // a tile at 15 or above is cleared.
      if(type == 1) 
      {
        level.setCell(gridX, gridY, 10);
      }
      else if(frame == 0) 
      {         
        if(type >= 15) 
        {
          // Clearing a tile that sits on a spawn-queue cell frees that slot and plays effect 0
          // there, 4 pixels to the left.
          for(int i=0; i<16; i++) if(level.spawnQueue[i][0] == gridX && level.spawnQueue[i][1] == gridY) 
          {
            level.spawnQueue[i][0] = -1;
            
            level.startEffect(gridX * level.CELL_SIZE - 4, gridY * level.CELL_SIZE, 0);
            
            break;
          }

          level.setCell(gridX, gridY, 0);

          return;
        }

          level.setCell(gridX, gridY, type + 1);
      }
    }
  }
}

public void update() 
{
        // The velocity is applied first, so the cell and alignment tests below use the new
        // position. Dead actors stop right after this move and ride along at the velocity die gave
        // them.
        x += dx;
        y += dy;
        
        int gridX = x / level.CELL_SIZE;
        int gridY = y / level.CELL_SIZE;
        int type;
        int count;

        if(dead) return;

        //--- Items ---//
        if(stuck) 
        {
                // A stuck actor crawls into an occupied cell and chips it on each tick. For DOWN
                // and RIGHT the cell is taken from the pixel 7 past the top-left corner; for UP
                // and LEFT the floored division already gives the cell being entered. Tile 1
                // becomes 10, tiles 10 to 15 step up by one, and 16 is cleared.
                int terminalX = gridX;
                int terminalY = gridY;
            
                if(direction == DOWN) terminalY = (y + 7) / level.CELL_SIZE;
                if(direction == RIGHT) terminalX = (x + 7) / level.CELL_SIZE;

                type = level.grid[terminalX][terminalY];

                if(type == 1) level.setCell(terminalX, terminalY, 10);
                else if(type > 9 && type < 16) level.setCell(terminalX, terminalY, type + 1);
                else if(type == 16) level.setCell(terminalX, terminalY, 0);
        }//-- if --//

        //--- Player ---//
        if(x % level.CELL_SIZE == 0 && y % level.CELL_SIZE == 0) 
        {
                // This block runs only when the actor sits exactly on a cell. For the player, only
                // the moving flag is cleared, which stops its walk animation in paint; dx and dy
                // are left as they are.
                if(playerId == 0) moving = false;
                else if(playerId == 5) 
                {
                        // The block stops when the tile ahead is occupied or off the grid (-1),
                        // and writes its carried tile type into the landing cell.
                        if(tileAhead() != 0) 
                        {
                                moving = false;
                                
                                level.setCell(gridX, gridY, mode);
                                count = 0;

                                // Actors crushed on the way were marked dead by die. Each is reset
                                // here and counted, enemyCount drops by the count, and effect
                                // count-1 plays at the landing cell, so crushing two plays effect
                                // 1.
                                for(int i=1; i<5; i++) if(game.players[i].dead) 
                                {
                                        game.players[i].reset();
                                        ++count;
                                }
                                
                                if(count > 0) 
                                {
                                        level.enemyCount -= count;
                                        level.startEffect(x - 4, y, count-1);
                                }
                                
                                if(carriesSpawn) 
                                {
                                        // Returns the landing cell to the first free slot (column
                                        // -1). If none of the 16 slots is free, the cell is not
                                        // queued.
                                        for(int i=0; i<16; i++) if(level.spawnQueue[i][0] == -1)
                                        {
                                                level.spawnQueue[i][0] = gridX;
                                                
                                                level.spawnQueue[i][1] = gridY;
                                                
                                                break;
                                        }//-- if --//
                                 }//-- if --//
                                 else if(mode == 2) 
                                 {
                	                // Forms a line of three type-2 tiles through the landing cell,
                	                // checked on both axes. If the level has not used its diamond bonus,
                	                // this sets game.nextState to 2.
                	                if((!level.diamondBonusUsed && (
                                                (gridX > 1 && level.grid[gridX-1][gridY] == 2 && level.grid[gridX-2][gridY] == 2) || 
                                                (gridX > 0 && gridX < 12 && level.grid[gridX-1][gridY] == 2 && level.grid[gridX+1][gridY] == 2) || 
                                                (gridX < 11 && level.grid[gridX+1][gridY] == 2 && level.grid[gridX+2][gridY] == 2) || 
                                                (gridY > 1 && level.grid[gridX][gridY-1] == 2 && level.grid[gridX][gridY-2] == 2) || 
                                                (gridY > 0 && gridY < 14 && level.grid[gridX][gridY-1] == 2 && level.grid[gridX][gridY+1] == 2) || 
                                                (gridY < 13 && level.grid[gridX][gridY+1] == 2 && level.grid[gridX][gridY+2] == 2)))) game.nextState = 2;
                                	}//-- else --//
                                        
                                 // reset moves the block off the grid and clears active, which
                                 // lets fire launch it again.
                                 reset();
                                        
                                 return;
                         }//-- if --//
               }//-- else if --//
               else 
               {
                        //-- Computer controlled movement --//

                        int m = level.random.nextInt() % 2 == 0 ? 1 : -1, undo = direction == UP ? DOWN : direction == DOWN ? UP : direction  == LEFT ? RIGHT : LEFT;
                                
                        // Ending the stuck state and restoring moveSpeed at each cell makes the
                        // actor decide afresh at normal speed. nextInt can be negative, so % 2
                        // gives -1, 0 or 1, and only even draws make m equal 1. undo is the
                        // reverse heading, which the turning loop avoids.
                        stuck = false;
                        moveSpeed = speed;
                            
                        // Re-targets when the target is reached or thinkCount passes thinkDelay.
                        // The target is the top-left of the player's current cell. thinkCount only
                        // counts up when the first test fails, because of short-circuit
                        // evaluation.
                        if((x == targetX && y == targetY) || thinkCount++ > thinkDelay) 
                        {
                                thinkCount = 0;
                                targetX = game.player.x / level.CELL_SIZE * level.CELL_SIZE;
                                targetY = game.player.y / level.CELL_SIZE * level.CELL_SIZE;
                        }

                        // With a clear path the actor keeps its heading unless it has just
                        // re-targeted, so turns happen only after a re-target or at an occupied or
                        // edge tile.
                        if(tileAhead() == 0 && thinkCount != 0) return;
              
                        // nextInt() % 10 ranges from -9 to 9. Values 6 to 9 close the vertical gap
                        // first; all others close the horizontal gap first. Each branch asks for
                        // one heading toward the target, and setDirection may leave the actor
                        // standing if that tile is occupied.
                        if(level.random.nextInt() % 10 > 5) 
                        {
                                if(y < targetY && direction != DOWN) setDirection(DOWN, true);
                                else if(y > targetY && direction != UP) setDirection(UP, true);
                                else if(x > targetX && direction != LEFT) setDirection(LEFT, true);
                                else if(x < targetX && direction != RIGHT) setDirection(RIGHT, true);
                        }//-- if --//
                        else 
                        {
                                if(x > targetX && direction != LEFT) setDirection(LEFT, true);
                                else if(x < targetX && direction != RIGHT) setDirection(RIGHT, true);
                                else if(y < targetY && direction != DOWN) setDirection(DOWN, true);
                                else if(y > targetY && direction != UP) setDirection(UP, true);
                        }

                        // steps counts these decisions. A higher mode lowers the threshold tested
                        // below.
                        ++steps;

                        int c = 0;

                        // Turns up to four times, away from reversing and from blocked tiles. Once
                        // steps passes maxSteps minus mode, it stops turning and pushes into
                        // the block instead.
                        while(c < 4 && (direction == undo || tileAhead() != 0)) 
                        {
                                // Past the threshold, with an in-grid tile ahead, the actor stops
                                // turning, and it becomes stuck only if that tile is occupied.
                                // Example at level 1 with mode 0: maxSteps is 8, so the ninth
                                // decision is the first to qualify.
                                if(steps > maxSteps - mode && tileAhead() != -1) 
                                {
                                        if(tileAhead() != 0) stuck = true;

                                        break;
                                 }

                                // Steps through the order UP, DOWN, LEFT, RIGHT by m, wrapping 3
                                // to 0 and 0 to 3.
                                direction += m;

                                if(direction == 4) direction = 0;
                                else if(direction == -1) direction = 3;

                                setDirection(direction, true);

                                ++c;
                        }//-- while --//

                        if((c == 4 && tileAhead() != -1) || stuck) 
                        {
                                // Four failed turns away from the edge also count as stuck. With
                                // mode 1 at level 1, steps restarts at 8, already above the
                                // threshold of 7, so the next blocked decision chews again without
                                // turning. With mode 0 it restarts at 0.
                                stuck = true;
                                // Sets steps to mode times 8.
                                steps = mode << 3;
                                // The speed is 1 only while setDirection computes the velocity, so
                                // dx or dy becomes plus or minus 1 while moveSpeed keeps its
                                // normal value. Because stuck is true, the velocity is set even
                                // though the tile ahead is occupied.
                                int s = moveSpeed;
                                moveSpeed = 1;
                                setDirection(direction, true);
                                moveSpeed = s;
                         }//-- if --//

                         return;
                   }//-- else --//
        }//-- if --//
}//-- method --//

/**
 * Fastens a crushed actor to the block. It copies the block's position, speed and heading, then
 * moves two ticks of that velocity ahead, so it travels in front of the block until the block
 * stops and resets it. setDirection runs before stuck is cleared, so an actor that was stuck still
 * gets the velocity. mode 3 and frame 0 pick its dead sprite.
 */
public void die() 
{
	dead = true;

	x = game.players[5].x;
	y = game.players[5].y;

	moveSpeed = game.players[5].moveSpeed;

	setDirection(game.players[5].direction, true);

	x = x + (dx << 1);
	y = y + (dy << 1);

	stuck = false;
	animTimer = 2;
	frame = 0;
	mode = 3;
}

/**
 * Places the actor without moving it on the next tick, because the velocity is cleared. Aiming the
 * target at the new spot and zeroing thinkCount makes a chasing actor placed on a cell re-target
 * on its next update.
 */
public void setPosition(final int x, final int y) 
{
	this.x = x;
	targetX = x;
	this.y = y;
	targetY = y;
	thinkCount = 0;

	dy = 0;
	dx = 0;
}

/**
 * Clamps the position to the screen bounds. It then draws the sprite-sheet cell picked by
 * direction, frame and mode through a clip one sprite in size.
 */
protected void paint(final Graphics graphics) 
{
        if(x > maxX) x = maxX;
        else if(x < 0) x = 0;         
        
        if(y > maxY) y = maxY;
        else if(y < 0) y = 0;    
    
        // The player animates only while moving or in mode 2, ids 1 to 4 always animate, and the
        // block never does. animTimer runs 1, 0, -1 before frame flips, so frame changes on every
        // third paint. Dead actors hold frame 1.
        if((playerId == 0 && (moving || mode == 2) || playerId > 0 && playerId < 5) && animTimer-- < 0) 
    	{
    		animTimer = 1;
    		
    		if(dead) frame = 1;
    		else frame = frame == 0 ? 1 : 0;
    	}

    	graphics.setClip(x + offsetX, y + offsetY, spriteWidth, spriteHeight);
        
    	// The whole image is drawn shifted so the wanted cell lands inside the clip. Ids below 5
    	// use column direction plus 4 times mode and row frame, so an actor facing LEFT in mode 1
    	// on frame 1 shows column 6, row 1. The block uses column mode, its carried tile type, in
    	// row 2 of the tile image.
    	if(playerId < 5) graphics.drawImage(playerId == 0 ? level.spriteSheet : level.tileImage, 
                                            x + offsetX - direction*spriteWidth - mode*(spriteWidth<<2),
                                            y + offsetY - frame*spriteHeight,
                                            Graphics.LEFT|Graphics.TOP);
    	else graphics.drawImage(playerId == 0 ? level.spriteSheet : level.tileImage, 
                                x + offsetX - mode*spriteWidth, 
                                y + offsetY - (spriteHeight<<1), 
                                Graphics.LEFT|Graphics.TOP);
 }//-- method --//
        
}//-- class --//
