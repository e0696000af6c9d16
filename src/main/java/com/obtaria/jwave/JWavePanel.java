package com.obtaria.jwave;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A Panel containing a Viewable object.
 * 
 * @see com.obtaria.jwave.Viewable
 */
public class JWavePanel extends JPanel
{
  /**
   * Creates a new JWavePanel with no Viewable attached.
   */
  public JWavePanel()
  {
  }
  
  /**
   * Creates a new JWavePanel with the given Viewable attached.
   *
   * @param viewable Viewable for this Panel.
   */
  public JWavePanel (Viewable viewable)
  {
    // setViewable also repaints immediately.
    setViewable (viewable);
  }
  
  /**
   * Paints the Viewable assigned to this JWavePanel, if any.
   *
   * @param g Graphics object to be painted
   * @see java.awt.Component#paint(Graphics)
   */ 
  public void paint(Graphics g) 
  {
    // The null check covers getGraphics returning null while the panel is not displayable.
    if (viewable_ != null && g != null)
      viewable_.draw (g, this);
  }
  
  /**
   * Assigns the specified Viewable object to this JWavePanel.
   *
   * @param viewable the Viewable for this Panel.
   */
  public void setViewable (Viewable viewable)
  {
    viewable_ = viewable;
    // Repaints at once, so the new viewable, or an empty area when null, shows without waiting for
    // a paint event.
    Graphics g = getGraphics();
    update (g);
    if (g != null)
      g.dispose();
  }
  
  /**
   * Returns the Viewable assigned to this JWavePanel object,
   * or <code>null</code> if there is none.
   *
   * @return the Viewable for this Panel
   */
  public Viewable getViewable ()
  {
    return viewable_;
  }
  
  private Viewable viewable_;
}
