package com.obtaria.jwave;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The applet, started by the browser stand-in against the wave-server stand-in. */
public class JWaveAppletTest
{
  static WaveServerStandIn server;

  @BeforeClass
  public static void startServer () throws Exception
  {
    JWaveClientTest.startServer ();
    server = JWaveClientTest.server;
  }

  @AfterClass
  public static void stopServer ()
  {
    JWaveClientTest.stopServer ();
  }

  /** The applet's plot, painted as the applet paints itself. */
  static BufferedImage plot (BrowserStandIn browser)
  {
    BufferedImage image = new BufferedImage (400, 300, BufferedImage.TYPE_INT_RGB);
    browser.getApplet ().paint (image.getGraphics ());
    return image;
  }

  @Test
  public void scriptAndExecuteOnStartDrawThePlot ()
  {
    BrowserStandIn browser = new BrowserStandIn ("FUNCTION=testPlot", "SHUTDOWN_ON_STOP=NO");
    // No DATA is set when start executes, so the server's error shows in the status line.
    assertTrue (browser.getStatus (), browser.getStatus ().endsWith ("testPlot needs DATA"));
    browser.run ("setParam DATA 3,1,4,1,5");
    browser.run ("setNamedColor BACKGROUND yellow");
    browser.run ("execute");
    assertEquals (Color.yellow.getRGB (), plot (browser).getRGB (0, 0));
    browser.run ("setNamedColor BACKGROUND cyan");
    browser.getApplet ().stop ();
    browser.getApplet ().start ();
    assertEquals (Color.cyan.getRGB (), plot (browser).getRGB (0, 0));
    browser.getApplet ().closeSession ();
    browser.close ();
  }

  @Test
  public void hiddenAppletStoresDataThatAVisibleOnePlots ()
  {
    BrowserStandIn hidden = new BrowserStandIn ("VISIBLE=NO", "SESSION_ID=77", "EXECUTE_ON_START=NO", "SHUTDOWN_ON_STOP=NO");
    hidden.run ("setParam DATA 2,7,1,8");
    hidden.run ("setReturnDataID DATA saved");
    hidden.run ("execute");
    hidden.close ();
    assertArrayEquals (new double[] { 2, 7, 1, 8 }, (double[]) server.sessions_.get (77).get ("saved"), 0);

    BrowserStandIn visible = new BrowserStandIn ("SESSION_ID=77", "EXECUTE_ON_START=NO");
    visible.run ("setParamDataID DATA saved");
    visible.run ("execute");
    assertTrue (JWaveClientTest.contains (plot (visible), Color.black));
    // SHUTDOWN_ON_STOP ends the session on the server.
    visible.close ();
    assertFalse (server.sessions_.containsKey (77));
  }

  @Test
  public void transientSessionIsOpenedAndClosedForOneExecute ()
  {
    int sessions = server.sessions_.size ();
    BrowserStandIn browser = new BrowserStandIn ("TRANSIENT_SESSIONS=YES");
    // The execute on start reached the server in a session of its own, which is gone again.
    assertTrue (browser.getStatus (), browser.getStatus ().endsWith ("testPlot needs DATA"));
    assertEquals (sessions, server.sessions_.size ());
    assertNull (browser.getApplet ().getJWaveConnection ());
    browser.close ();
  }

  @Test
  public void dataTrackerShowsDataCoordinatesInsideThePlotArea ()
  {
    BrowserStandIn browser = new BrowserStandIn ("EXECUTE_ON_START=NO");
    browser.run ("setParam DATA 0,10");
    browser.run ("execute");
    JWaveApplet applet = browser.getApplet ();
    // The plot area of a 400x300 view is 340x240 at (30, 30); its middle is x 0.5, y 5.
    applet.dispatchEvent (new MouseEvent (applet, MouseEvent.MOUSE_MOVED, 0, 0, 200, 150, 0, false));
    NumberFormat nf = NumberFormat.getInstance ();
    assertEquals ("( " + nf.format (0.5) + ", " + nf.format (5) + " )", browser.getStatus ());
    applet.dispatchEvent (new MouseEvent (applet, MouseEvent.MOUSE_MOVED, 0, 0, 10, 10, 0, false));
    assertEquals ("", browser.getStatus ());
    browser.close ();
  }
}
