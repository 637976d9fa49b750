/*
 * Moves a projectile sprite across a 130-pixel wrapping field in one of four directions (0 up, 1
 * down, 2 left, 3 right), speeding up from 4 to 5 pixels per update and stopping at a cell centre
 * when it hits the tiled layer. A second sprite made from frame 1 of the same image trails 10
 * pixels behind as a shadow and is painted during each update. setDirection starts a flight by
 * clearing landed, then update is called once per frame. alignTo places the missile beside another
 * sprite and plays a sound, and handleArrow halts it when an arrow's code differs from its
 * direction.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.MediaException;

public final class Missile extends Sprite {
        /**
         * Pixels moved per update; reset to 4 whenever the missile stops.
         */
        public int speed = 4;
        /**
         * Starts true; setDirection clears it, and it is set true again when the missile stops.
         */
        public boolean landed = true;
        private int direction;
        /**
         * Steps by 2 per update until it reaches 4, then triggers one speed increase.
         */
        private int moveCounter;
        /**
         * Shares the missile's image but shows frame 1, and copies the missile's transform on each
         * update.
         */
        private Sprite shadow;

        public Missile(Image image) {
                super(image, 10, 10);
                this.defineReferencePixel(5, 5);
                // The reference pixel reads (5,5) at the origin, so this is a 4x4 box at (3,3) in
                // the middle of the frame.
                this.defineCollisionRectangle(this.getRefPixelX()-2, this.getRefPixelY()-2, 4, 4);
                shadow = new Sprite(image, 10, 10);
                shadow.setFrame(1);
                shadow.defineReferencePixel(5, 5);
	    }

        public final void setDirection(int direction) {
            this.direction = direction;
            this.landed = false;
	    }
        
        public final void update(TiledLayer tiled) {
                // accelerate up to a speed of 5
                if (this.speed < 5)
                        if (this.moveCounter < 4) {
                                this.moveCounter += 2;
                        } else {
                                this.speed++;
                                this.moveCounter = 0;
                        }

                // each case wraps around the 130-pixel field, moves, and on a wall hit
                // steps back and snaps to the centre of the 10-pixel cell
                switch (this.direction) {
                        case 0 :
                        	this.setTransform(TRANS_NONE);
                        	shadow.setTransform(TRANS_NONE);
                                // Wrap before moving: at y 0 or less the missile is shifted 130
                                // pixels down, then it moves up by speed.
                                if (this.getRefPixelY() <= 0)
                                        this.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() + 130);
                                this.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() - this.speed);
                                // The shadow sits 10 pixels below, behind a missile moving up.
                                shadow.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() + 10);
                                if (this.collidesWith(tiled, true)) {
                                        // Undo the step, then snap to the cell centre; for example
                                        // y 37 becomes 35.
                                        this.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() + this.speed);
                                        this.setRefPixelPosition(this.getRefPixelX(), (this.getRefPixelY()/10 * 10) + 5);
                                        shadow.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() + 10);
                                        this.speed = 4;
                                        this.landed = true;
                                }
                                // If it still overlaps the layer after landing in the bottom row
                                // (y over 120), it is moved to the top row centre at y 5.
                                if ((this.landed) && (this.collidesWith(tiled, true)) && (this.getRefPixelY() > 120)) {
                                        this.setRefPixelPosition(this.getRefPixelX(), 5);
                                    }
                                
                                break;
                        case 1 :
                        	this.setTransform(TRANS_ROT180);
                        	shadow.setTransform(TRANS_ROT180);
                                // Downward counterpart of case 0: wraps at 130 or more, keeps the
                                // shadow 10 pixels above, and a stop that still overlaps in the
                                // top row (y under 10) moves it to y 125.
                                if (this.getRefPixelY() >= 130)
                                        this.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() - 130);

                                this.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() + this.speed);
                                shadow.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() - 10);
                                if (this.collidesWith(tiled, true)) {
                                        this.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() - this.speed);
                                        this.setRefPixelPosition(this.getRefPixelX(), (this.getRefPixelY()/10 * 10) + 5);
                                        shadow.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() - 10);
                                        this.speed = 4;
                                        this.landed = true;
                                }
                                if ((this.landed) && (this.collidesWith(tiled, true)) && (this.getRefPixelY() < 10)) {
                                        this.setRefPixelPosition(this.getRefPixelX(), 125);
                                    }
                                break;
                        case 2 :
                        	this.setTransform(TRANS_ROT270);
                        	shadow.setTransform(TRANS_ROT270);
                                // Leftward counterpart of case 0 on the x axis; an overlapping
                                // stop beyond x 120 moves it to x 5.
                                if (this.getRefPixelX() <= 0)
                                        this.setRefPixelPosition(this.getRefPixelX() + 130, this.getRefPixelY());

                                this.setRefPixelPosition(this.getRefPixelX() - this.speed, this.getRefPixelY());
                                shadow.setRefPixelPosition(this.getRefPixelX() + 10, this.getRefPixelY());
                                if (this.collidesWith(tiled, true)) {
                                        this.setRefPixelPosition(this.getRefPixelX() + this.speed, this.getRefPixelY());
                                        this.setRefPixelPosition((this.getRefPixelX()/10 * 10) + 5, this.getRefPixelY());
                                        shadow.setRefPixelPosition(this.getRefPixelX() + 10, this.getRefPixelY());
                                        this.speed = 4;
                                        this.landed = true;
                                }
                                if ((this.landed) && (this.collidesWith(tiled, true)) && (this.getRefPixelX() > 120)) {
                                        this.setRefPixelPosition(5, this.getRefPixelY());
                                    }
                                break;
                        case 3 :
                        	this.setTransform(TRANS_ROT90);
                        	shadow.setTransform(TRANS_ROT90);
                                // Rightward counterpart of case 1 on the x axis; an overlapping
                                // stop below x 10 moves it to x 125.
                                if (this.getRefPixelX() >= 130)
                                        this.setRefPixelPosition(this.getRefPixelX() - 130, this.getRefPixelY());

                                this.setRefPixelPosition(this.getRefPixelX() + this.speed, this.getRefPixelY());
                                shadow.setRefPixelPosition(this.getRefPixelX() - 10, this.getRefPixelY());
                                if (this.collidesWith(tiled, true)) {
                                        this.setRefPixelPosition(this.getRefPixelX() - this.speed, this.getRefPixelY());
                                        this.setRefPixelPosition((this.getRefPixelX()/10 * 10) + 5, this.getRefPixelY());
                                        shadow.setRefPixelPosition(this.getRefPixelX() - 10, this.getRefPixelY());
                                        this.speed = 4;
                                        this.landed = true;
                                }
                                if ((this.landed) && (this.collidesWith(tiled, true)) && (this.getRefPixelX() < 10)) {
                                        this.setRefPixelPosition(125, this.getRefPixelY());
                                    }
                            	break;
                }
                // The shadow is drawn on every update through the static GameScreen.graphics.
                shadow.paint(GameScreen.graphics);
	    }

        /**
         * Places the missile one sprite length ahead of the given sprite in its current direction,
         * then plays the third entry of GameScreen.players if the volume is above zero.
         */
        public final void alignTo(Sprite sprite) {
                switch (this.direction) {
	                	case 0 :
	                        // Up uses the other sprite's reference y minus the missile's height,
	                        // while the other cases measure from its top-left corner.
	                        this.setPosition(sprite.getX(), sprite.getRefPixelY() - this.getHeight());
	                        break;
	                	case 1 :
	                        this.setPosition(sprite.getX(), sprite.getY() + this.getHeight());
	                        break;
	                	case 2 :
	                        this.setPosition(sprite.getX() - this.getWidth(), sprite.getY());
	                        break;
	                	case 3 :
	                        this.setPosition(sprite.getX() + this.getWidth(), sprite.getY());
                }
                // A direction outside 0 to 3 leaves the position unchanged but still plays the
                // sound; a failed start is only printed.
                if (GameScreen.volume > 0)
                {
	                try {
						GameScreen.players[2].start();
					} catch (MediaException e) {
						e.printStackTrace();
					}
                }
	    }


        /**
         * Halts the missile when it meets an arrow whose code differs from its direction: the last
         * step is undone, speed goes back to 4 and landed is set; a matching arrow changes
         * nothing.
         */
        public final void handleArrow(Arrow arrow) {
                if (this.direction != arrow.orientation) {
                        switch (this.direction) {
	                        case 0 :
	                                // Each undo moves opposite to that direction's step in update;
	                                // for example a missile moving up at speed 5 from y 40 returns
	                                // to y 45.
	                                this.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() + this.speed);
	                                this.speed = 4;
	                                this.landed = true;
	                                break;
	                        case 1 :
	                                this.setRefPixelPosition(this.getRefPixelX(), this.getRefPixelY() - this.speed);
	                                this.speed = 4;
	                                this.landed = true;
	                                break;
	                        case 2:
	                                this.setRefPixelPosition(this.getRefPixelX() + this.speed, this.getRefPixelY());
	                                this.speed = 4;
	                                this.landed = true;
	                                break;
	                        case 3:
	                                this.setRefPixelPosition(this.getRefPixelX() - this.speed, this.getRefPixelY());
	                                this.speed = 4;
	                                this.landed = true;
                        }
                        return;
                }
        }
}
