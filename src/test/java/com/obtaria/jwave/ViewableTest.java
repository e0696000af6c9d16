/*
 * Feeds hand-built byte streams to ImageViewable and VectorViewable through initializeFromStream,
 * draws them with JWaveClientTest.drawn and checks single pixels. The tests cover palette and
 * 24-bit pixels, the three resize modes, serialization before any draw, and HPGL lines and fills.
 */
package com.obtaria.jwave;

import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** The views, each read from a stream that the test builds. */
public class ViewableTest
{
  /**
   * These are opaque ARGB values, as getRGB reports them for TYPE_INT_RGB images.
   */
  static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

  /** A 2x1 image, red then green: palette indices 0 and 1, or 24-bit pixels. */
  static ImageViewable redGreen (boolean palette) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    DataOutputStream out = new DataOutputStream (bytes);
    // The bytes follow WaveServerStandIn.plot's layout: a leading 0 with no plot area after it,
    // then the palette flag. With the flag set, a short count of 2 comes next, followed by the
    // red, green and blue bytes; since -1 is 255, entry 0 is red and entry 1 is green. Then come
    // width 2 and height 1 as shorts, and finally the indices or RGB triples.
    out.writeByte (0);
    out.writeByte (palette ? 1 : 0);
    if (palette)
      out.write (new byte[] { 0, 2, -1, 0, 0, -1, 0, 0 });
    out.write (new byte[] { 0, 2, 0, 1 });
    out.write (palette ? new byte[] { 0, 1 } : new byte[] { -1, 0, 0, 0, -1, 0 });
    ImageViewable view = new ImageViewable ();
    view.initializeFromStream (new ByteArrayInputStream (bytes.toByteArray ()));
    return view;
  }

  @Test
  public void imageViewableReadsPaletteAnd24BitPixels () throws IOException
  {
    for (boolean palette : new boolean[] { true, false })
    {
      BufferedImage image = JWaveClientTest.drawn (redGreen (palette), 2, 1);
      assertEquals (RED, image.getRGB (0, 0));
      assertEquals (GREEN, image.getRGB (1, 0));
    }
  }

  @Test
  public void imageViewableResizeModes () throws IOException
  {
    // On an 8x2 canvas, mode 0 keeps 2x1 and mode 1 stretches to 8x2. Mode 2 scales by the smaller
    // of 8/2 and 2/1, giving 4x2.
    int[][] expected = { { 2, 1 }, { 8, 2 }, { 4, 2 } };
    for (int mode = 0; mode < 3; mode++)
    {
      ImageViewable view = redGreen (true);
      view.setPreferredResizeMode (mode);
      BufferedImage image = JWaveClientTest.drawn (view, 8, 2);
      assertEquals (new Dimension (expected[mode][0], expected[mode][1]), view.getSize ());
      assertEquals (GREEN, image.getRGB (expected[mode][0] - 1, expected[mode][1] - 1));
      // Only the stretched image reaches x = 7, so in the other modes that pixel stays black.
      assertEquals (mode == 1 ? GREEN : 0xff000000, image.getRGB (7, 0));
    }
  }

  /** A palette image that was read, and one made from an image object, both not yet drawn. */
  @Test
  public void imageSerializedBeforeDrawKeepsItsColorsAndSize () throws Exception
  {
    BufferedImage given = new BufferedImage (2, 1, BufferedImage.TYPE_INT_RGB);
    given.setRGB (0, 0, RED);
    given.setRGB (1, 0, GREEN);
    for (ImageViewable view : new ImageViewable[] { redGreen (true), new ImageViewable (given) })
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
      new ObjectOutputStream (bytes).writeObject (view);
      Viewable copy = (Viewable) new ObjectInputStream (new ByteArrayInputStream (bytes.toByteArray ())).readObject ();
      assertEquals (new Dimension (2, 1), copy.getSize ());
      BufferedImage image = JWaveClientTest.drawn (copy, 2, 1);
      assertEquals (RED, image.getRGB (0, 0));
      assertEquals (GREEN, image.getRGB (1, 0));
    }
  }

  @Test
  public void canvasTakesAViewableBeforeItIsShown () throws IOException
  {
    ImageViewable view = redGreen (true);
    assertSame (view, new JWaveCanvas (view).getViewable ());
  }

  @Test
  public void vectorViewableDrawsLinesAndFilledPolygons () throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    DataOutputStream out = new DataOutputStream (bytes);
    out.writeByte (0);
    // The palette uses the same short-count layout with three entries; width and height follow as
    // ints rather than shorts, then the HPGL length and its bytes.
    out.write (new byte[] { 0, 3, 0, -1, 0, 0, 0, 0, 0, 0, -1 });
    // A diagonal in color 1, then a square filled in color 2; HPGL counts y upward.
    String hpgl = "BG0;SP1;PU0,0;PD9,9;SP2;PM;PU2,6;PD3,0,0,3,-3,0;";
    out.write (new byte[] { 0, 0, 0, 10, 0, 0, 0, 10 });
    out.writeInt (hpgl.length ());
    out.writeBytes (hpgl);
    VectorViewable view = new VectorViewable ();
    view.initializeFromStream (new ByteArrayInputStream (bytes.toByteArray ()));
    BufferedImage image = JWaveClientTest.drawn (view, 10, 10);
    // The checks pick a pixel on the red diagonal, one inside the blue polygon, and one on
    // neither, which keeps background entry 0.
    assertEquals (RED, image.getRGB (7, 3));
    assertEquals (BLUE, image.getRGB (3, 2));
    assertEquals (0xff000000, image.getRGB (7, 7));
  }
}
