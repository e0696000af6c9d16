package com.obtaria.jwave;

import java.awt.Canvas;
import java.awt.Graphics;

/**
 * A Canvas containing a Viewable object.
 * 
 * @see com.obtaria.jwave.Viewable
 */
public class JWaveCanvas extends Canvas 
{
  /**
   * Creates a new JWaveCanvas with no Viewable attached.
   */
  public JWaveCanvas()
  {
  }
  
  /**
   * Creates a new JWaveCanvas with the given Viewable attached.
   *
   * @param viewable Viewable for this canvas.
   */
  public JWaveCanvas (Viewable viewable)
  {
    // setViewable also repaints immediately.
    setViewable (viewable);
  }
  
  /**
   * Paints the Viewable assigned to this JWaveCanvas, if any.
   *
   * @param g Graphics object to be painted
   * @see java.awt.Component#paint(Graphics)
   */ 
  public void paint(Graphics g) 
  {
    if (viewable_ != null && g != null)
      viewable_.draw (g, this);
  }
  
  /**
   * Assigns the specified Viewable object to this JWaveCanvas.
   *
   * @param viewable the Viewable for this canvas.
   */
  public void setViewable (Viewable viewable)
  {
    viewable_ = viewable;
    // Repaints at once, so the new viewable, or an empty area when null, shows without waiting for
    // a paint event. A canvas that is not displayable has no graphics yet, and paints when shown.
    if (isDisplayable ())
    {
      Graphics g = getGraphics();
      update (g);
      g.dispose();
    }
  }
  
  /**
   * Returns the Viewable assigned to this JWaveCanvas object,
   * or <code>null</code> if there is none.
   *
   * @return the Viewable for this Canvas
   */
  public Viewable getViewable ()
  {
    return viewable_;
  }
  
  private Viewable viewable_;
}
