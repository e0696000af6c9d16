import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** ServletImageViewable, read from a stream that the test builds. */
public class ServletImageViewableTest
{
  /** No 2D coordinates, a skipped byte, a palette of two colors and a 2x1 image. */
  static byte[] stream (int height)
  {
    return new byte[] { 0, 0, 0, 2, -1, 0, 0, -1, 0, 0, 0, 2, 0, (byte) height, 0, 1, 1, 0 };
  }

  @Test
  public void readsPaletteAndRows () throws IOException
  {
    ServletImageViewable view = new ServletImageViewable ();
    view.initializeFromStream (new ByteArrayInputStream (stream (1)));
    assertEquals (2, view.getImage ().width);
    assertEquals (1, view.getImage ().height);
    assertArrayEquals (new byte[] { 0, 1 }, view.getImage ().image[0]);
    assertArrayEquals (new byte[] { -1, 0 }, view.getImage ().reds);
    try
    {
      view.initializeFromStream (new ByteArrayInputStream (stream (0)));
      fail ("an image without rows");
    }
    catch (IOException ex)
    {
      assertEquals ("Invalid image size: 2x0", ex.getMessage ());
    }
  }
}
