/*
 * A 10x10 arrow sprite whose orientation code picks a mirror or rotation about its centre pixel;
 * setOrientation stores the code, applies that transform and makes the arrow visible.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Arrow extends Sprite {
        /**
         * Compared against a missile's direction code by Missile.handleArrow.
         */
        int orientation;

        public Arrow(Image image, int orientation) {
                super(image, 10, 10);
                this.defineReferencePixel(5, 5);
                // the field is still 0 here; the real orientation is applied by setOrientation
                if (this.orientation == 0) {
                        this.setTransform(TRANS_MIRROR_ROT90);
                } else if (this.orientation == 1) {
                        this.setTransform(TRANS_ROT90);
                } else if (this.orientation == 2) {
                        this.setTransform(TRANS_MIRROR);
                }
            }


        public final void setOrientation(int orientation) {
            // Cleared first so that any code other than 0, 1 or 2 leaves the arrow untransformed.
            this.setTransform(TRANS_NONE);
            this.orientation = orientation;
            if (orientation == 0) {
                this.setTransform(TRANS_MIRROR_ROT90);
            } else if (orientation == 1) {
            	this.setTransform(TRANS_ROT90);
            } else if (orientation == 2) {
            	this.setTransform(TRANS_MIRROR);
            }
            this.setVisible(true);
	    }
}
