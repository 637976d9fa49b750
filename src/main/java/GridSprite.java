/*
 * Sprite placed by grid cell, with its centre on the middle of a 10-pixel cell.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GridSprite extends Sprite {
        private int cellSize;

        public GridSprite(Image image, int columns, int rows, int cellSize) {
                super(image, 12, 12);
                this.defineReferencePixel(6, 6);
                // At the origin the reference pixel reads (6,6), so this is a centred 10x10 box at
                // (1,1).
                this.defineCollisionRectangle(this.getRefPixelX()-5, this.getRefPixelY()-5, 10, 10);
                this.cellSize = 10;
        }


        public final void setGridPosition(int x, int y) {
                // Cell (3,2) puts the centre at (35,25).
                super.setRefPixelPosition((x*this.cellSize)+this.cellSize/2, (y*this.cellSize) + this.cellSize/2);
        }
}
