/*
 * Holds a callback type for drawing onto a canvas and a helper that saves an alpha-blended layer
 * over a rectangle.
 */
package unnamed;

import android.graphics.Canvas;

public class CanvasLayers {

  /** Draws onto the passed in canvas. */
  public interface CanvasDrawAction {
    public void draw(Canvas canvas);
  }

  public static int saveLayerWithAlpha(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
    // Returns the save count, which the caller passes back to restore the layer.
    return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
  }
}
