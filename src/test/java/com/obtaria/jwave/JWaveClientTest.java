/*
 * Runs the client end to end against one WaveServerStandIn that listens on a free loopback port
 * for the whole class. The "jwave.address" property aims views built without a connection at that
 * server. Each test runs an execute, then either draws the returned viewable with drawn and checks
 * pixels, or reads the server's public sessions_ map. All tests share the address property, so the
 * test that aims it at a closed port puts it back in a finally block.
 */
package com.obtaria.jwave;

import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The client jobs against the wave-server stand-in. */
public class JWaveClientTest
{
  static WaveServerStandIn server;

  @BeforeClass
  public static void startServer () throws Exception
  {
    // Port 0 lets the system pick a free port, which getPort reads back.
    server = new WaveServerStandIn (0);
    System.setProperty ("jwave.address", "http://localhost:" + server.getPort () + "/jwave");
  }

  @AfterClass
  public static void stopServer ()
  {
    server.stop ();
  }

  /** Draws a view at its own size and returns the pixels. */
  static BufferedImage drawn (Viewable view, int width, int height)
  {
    Canvas c = new Canvas ();
    c.setSize (width, height);
    // TYPE_INT_RGB has no alpha, so getRGB reports every pixel as opaque, and a pixel the view
    // leaves alone reads as 0xff000000.
    BufferedImage image = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
    view.draw (image.getGraphics (), c);
    return image;
  }

  /**
   * An opaque Color's getRGB carries the same 0xff alpha as the image's pixels, so an exact int
   * comparison finds it.
   */
  static boolean contains (BufferedImage image, Color color)
  {
    for (int y = 0; y < image.getHeight (); y++)
      for (int x = 0; x < image.getWidth (); x++)
        if (image.getRGB (x, y) == color.getRGB ())
          return true;
    return false;
  }

  @Test
  public void viewPlotsInNamedColorsAndSize () throws Exception
  {
    JWaveView view = new JWaveView ("testPlot");
    view.setParam ("DATA", "3 1 4 1 5");
    view.setNamedColor ("BACKGROUND", "yellow");
    view.setNamedColor ("FOREGROUND", "0x0000FF");
    // At 120x90 the server's margin is min(120, 90) / 10 = 9 pixels, so pixel (0,0) lies outside
    // the plot area and keeps the background color.
    view.setViewSize (new Dimension (120, 90));
    view.execute ();
    assertTrue (view.getViewable () instanceof ImageViewable);
    assertEquals (new Dimension (120, 90), view.getViewSize ());
    BufferedImage image = drawn (view.getViewable (), 120, 90);
    assertEquals (Color.yellow.getRGB (), image.getRGB (0, 0));
    assertTrue (contains (image, Color.blue));
  }

  @Test
  public void vectorViewIsAVectorViewable () throws Exception
  {
    JWaveView view = new JWaveView ("testVector");
    // No view size is set, so the server plots at its default 400x300, the size drawn at below.
    view.setParam ("DATA", new double[] { 2, 7, 1 });
    view.setNamedColor ("FOREGROUND", "red");
    view.execute ();
    assertTrue (view.getViewable () instanceof VectorViewable);
    assertTrue (contains (drawn (view.getViewable (), 400, 300), Color.red));
  }

  @Test
  public void storedDataIsPlottedByASecondExecute () throws Exception
  {
    JWaveConnection connection = JWaveConnection.getConnection ();
    JWaveExecute store = new JWaveExecute (connection, "testPlot");
    store.setParam ("DATA", new int[] { 1, 2, 3 });
    // The server stores the result DATA in this session under "saved" and leaves it out of the
    // reply. The later view on the same connection sends the id, and the server swaps in the
    // stored numbers.
    store.setReturnParamMode ("DATA", false, new ServerDataID ("saved"));
    store.execute ();
    JWaveView view = new JWaveView (connection, "testPlot");
    view.setParam ("DATA", new ServerDataID ("saved"));
    view.execute ();
    assertTrue (view.getViewable ().has2DCoordinates ());
    // x runs over the three indices, y over the stored values.
    assertEquals (3.0, view.getViewable ().transformToData (view.getViewable ().getDataBounds ().getLocation ())[1], 1e-9);
    connection.shutdown ();
  }

  @Test
  public void compressedConnectionWorks () throws Exception
  {
    JWaveConnection connection = JWaveConnection.getConnection ();
    connection.setCompression (true);
    JWaveView view = new JWaveView (connection, "testPlot");
    // With a single number the server widens x to 0..1 and y to 4..5, so the plot never divides by
    // zero.
    view.setParam ("DATA", 4.0);
    view.execute ();
    assertNotNull (view.getViewable ());
    connection.shutdown ();
  }

  @Test
  public void shutdownEndsTheSessionAndItsData () throws Exception
  {
    JWaveConnection connection = JWaveConnection.getConnection ();
    // OPEN joins or creates any non-zero id, so the test can look the session up under a known
    // key.
    connection.setSessionID (4242);
    JWaveExecute store = new JWaveExecute (connection, "testPlot");
    store.setParam ("DATA", 1.0);
    store.setReturnParamMode ("DATA", false, new ServerDataID ("kept"));
    store.execute ();
    assertTrue (server.sessions_.get (4242).containsKey ("kept"));
    connection.shutdown ();
    assertFalse (server.sessions_.containsKey (4242));

    // Reopening 4242 creates a fresh, empty store, so "kept" no longer resolves.
    JWaveConnection again = JWaveConnection.getConnection ();
    again.setSessionID (4242);
    JWaveView view = new JWaveView (again, "testPlot");
    view.setParam ("DATA", new ServerDataID ("kept"));
    try
    {
      view.execute ();
      fail ("data of an ended session");
    }
    catch (JWaveException ex)
    {
      assertEquals ("Unknown data id: kept", ex.getMessage ());
    }
    again.shutdown ();
  }

  @Test
  public void errorsBecomeJWaveExceptions () throws Exception
  {
    JWaveView view = new JWaveView ("noSuchFunction");
    view.setParam ("DATA", 1.0);
    try
    {
      view.execute ();
      fail ("unknown function");
    }
    catch (JWaveException ex)
    {
      assertEquals ("Unknown function: noSuchFunction", ex.getMessage ());
      assertNull (view.getViewable ());
    }

    int freePort;
    // The socket closes at the end of the try, leaving a port that was free a moment ago, so
    // opening a session there fails.
    try (ServerSocket socket = new ServerSocket (0))
    {
      freePort = socket.getLocalPort ();
    }
    System.setProperty ("jwave.address", "http://localhost:" + freePort + "/jwave");
    try
    {
      new JWaveView ("testPlot").execute ();
      fail ("unreachable address");
    }
    catch (JWaveNoConnectionException ex)
    {
      assertTrue (ex.getMessage (), ex.getMessage ().startsWith ("Cannot open a session at http://localhost:" + freePort));
    }
    finally
    {
      // The address is restored even on failure, because every test shares this property.
      System.setProperty ("jwave.address", "http://localhost:" + server.getPort () + "/jwave");
    }
  }

  @Test
  public void testConnectionPrintsTheExecute () throws Exception
  {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream ();
    System.setOut (new PrintStream (printed, true));
    // WaveServerStandIn has no function named dryRun, so a passing run shows that this execute
    // never reached it.
    JWaveView view = new JWaveView (new TestConnection (), "dryRun");
    try
    {
      view.setParam ("DATA", new double[] { 1, 2 });
      view.setReturnParamMode ("DATA", false, new ServerDataID ("x"));
      view.execute ();
    }
    finally
    {
      // stdout is put back in finally, so a failing execute does not leave later output captured.
      System.setOut (stdout);
    }
    String text = printed.toString ();
    assertTrue (text, text.contains ("\tFunction = dryRun\n\tParameters:\n\t  DATA = [1.0, 2.0]\n"));
    assertTrue (text, text.contains ("\t  DATA will not return values, and will store in x.\n"));
    assertTrue (view.getViewable () instanceof ImageViewable);
  }
}
