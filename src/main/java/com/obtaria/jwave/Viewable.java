package com.obtaria.jwave;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A <code>Viewable</code> is a view that a wave server returns, such as an
 * image or a vector plot, that can be drawn on a component.
 * A view may carry 2D coordinates: the plot area in view pixels and the
 * data values at its edges, so that a pixel can be turned into data values.
 *
 * @see com.obtaria.jwave.JWaveView
 */
public abstract class Viewable implements Serializable
{
  /**
   * Reads the fields that every view stream starts with: one byte, nonzero
   * when 2D coordinates follow; then the int x, y, width and height of the
   * plot area in view pixels and the double data values at its left, right,
   * bottom and top edges. Subclasses read their own fields after these.
   *
   * @param s the stream holding the view.
   * @throws IOException if the stream cannot be read.
   */
  public void initializeFromStream (InputStream s) throws IOException
  {
    DataInputStream stream = (s instanceof DataInputStream) ? (DataInputStream) s : new DataInputStream (s);
    has2DCoordinates_ = (stream.readByte () != 0);
    if (has2DCoordinates_)
    {
      dataBounds_ = new Rectangle (stream.readInt (), stream.readInt (), stream.readInt (), stream.readInt ());
      left_ = stream.readDouble ();
      right_ = stream.readDouble ();
      bottom_ = stream.readDouble ();
      top_ = stream.readDouble ();
    }
  }

  /**
   * Draws this view on the given component.
   *
   * @param g the Graphics to draw with.
   * @param c the component drawn on.
   */
  public abstract void draw (Graphics g, Component c);

  /**
   * Returns the displayed size of this view, or <code>null</code> if it is
   * not known.
   *
   * @return the size of this view.
   */
  public Dimension getSize ()
  {
    return null;
  }

  /**
   * Sets how this view is resized to its component: 0 (no resize), 1 (fill)
   * or 2 (maintain aspect ratio). Views that cannot be resized ignore it.
   *
   * @param mode the preferred resize mode.
   */
  public void setPreferredResizeMode (int mode)
  {
  }

  /**
   * Tells whether this view carries 2D coordinates.
   *
   * @return true if the data bounds and data values were read.
   */
  public boolean has2DCoordinates ()
  {
    return has2DCoordinates_;
  }

  /**
   * Returns the plot area in view pixels, or <code>null</code> without 2D
   * coordinates.
   *
   * @return the plot area.
   */
  public Rectangle getDataBounds ()
  {
    return dataBounds_;
  }

  /**
   * Turns a pixel of the view into the x and y data values at that pixel.
   * Pixel rows grow downward, data values from bottom to top.
   *
   * @param p a pixel of the view.
   * @return the x and y data values.
   */
  public double[] transformToData (Point p)
  {
    Rectangle r = dataBounds_;
    return new double[] {
      left_ + (p.x - r.x) * (right_ - left_) / r.width,
      bottom_ + (r.y + r.height - p.y) * (top_ - bottom_) / r.height
    };
  }

  private boolean has2DCoordinates_;
  private Rectangle dataBounds_;
  private double left_, right_, bottom_, top_;
}
