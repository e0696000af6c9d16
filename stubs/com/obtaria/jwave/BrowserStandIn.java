/*
 * STAND-IN for the web browser that would load JWaveApplet; browsers here run no applets. It does
 * the browser's part and no more: it takes the applet's parameters as NAME=VALUE arguments (WIDTH
 * and HEIGHT size the applet, 400x300 by default), gives the applet its AppletStub and
 * AppletContext, shows it in a Frame with a status line under it, calls init() and start(), and
 * stop() and destroy() when the window is closed. In place of the page's scripts it reads lines
 * from standard input, each a public method of the applet and its arguments separated by spaces.
 *
 *   java -cp target/classes:target/test-classes com.obtaria.jwave.BrowserStandIn FUNCTION=testPlot ...
 */
package com.obtaria.jwave;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BrowserStandIn implements AppletStub, AppletContext
{
  /**
   * Starts the applet with the given parameters, then runs the lines of
   * standard input as script lines. The window stays open after them.
   *
   * @param args the applet's parameters as NAME=VALUE.
   * @throws IOException if standard input cannot be read.
   */
  public static void main (String[] args) throws IOException
  {
    BrowserStandIn browser = new BrowserStandIn (args);
    BufferedReader in = new BufferedReader (new InputStreamReader (System.in));
    for (String line; (line = in.readLine ()) != null; )
      browser.run (line);
  }

  /**
   * Shows a new JWaveApplet in a Frame and starts it.
   *
   * @param args the applet's parameters as NAME=VALUE.
   */
  public BrowserStandIn (String... args)
  {
    for (String arg : args)
      params_.put (arg.substring (0, arg.indexOf ('=')), arg.substring (arg.indexOf ('=') + 1));
    applet_.setStub (this);
    applet_.setPreferredSize (new Dimension (Integer.parseInt (params_.getOrDefault ("WIDTH", "400")),
                                             Integer.parseInt (params_.getOrDefault ("HEIGHT", "300"))));
    frame_.add (applet_, BorderLayout.CENTER);
    frame_.add (status_, BorderLayout.SOUTH);
    frame_.addWindowListener (new WindowAdapter ()
      {
        public void windowClosing (WindowEvent e)
        {
          close ();
        }
      });
    frame_.pack ();
    frame_.setVisible (true);
    applet_.init ();
    applet_.start ();
  }

  /**
   * Runs one script line: a public method of the applet and its arguments.
   * A number goes to a double parameter where the method has one, any text
   * to a String parameter. What the method returns is printed.
   *
   * @param line the script line.
   */
  public void run (String line)
  {
    String[] words = line.trim ().split (" +");
    // The first pass keeps numbers for double parameters; the second lets them be text.
    for (int pass = 0; pass < 2; pass++)
      for (Method m : applet_.getClass ().getMethods ())
      {
        Object[] values = m.getName ().equals (words[0]) ? arguments (m.getParameterTypes (), words, pass == 1) : null;
        if (values == null)
          continue;
        try
        {
          Object result = m.invoke (applet_, values);
          if (m.getReturnType () != void.class)
            System.out.println (result);
        }
        catch (IllegalAccessException | InvocationTargetException ex)
        {
          System.out.println ("Error: " + (ex.getCause () != null ? ex.getCause () : ex));
        }
        return;
      }
    System.out.println ("Error: no method for " + line);
  }

  private static Object[] arguments (Class<?>[] types, String[] words, boolean numbersAsText)
  {
    if (types.length != words.length - 1)
      return null;
    Object[] values = new Object[types.length];
    for (int i = 0; i < types.length; i++)
    {
      Double number = null;
      try
      {
        number = Double.valueOf (words[i + 1]);
      }
      catch (NumberFormatException ex)
      {
      }
      if (types[i] == double.class && number != null)
        values[i] = number;
      else if (types[i] == String.class && (number == null || numbersAsText))
        values[i] = words[i + 1];
      else
        return null;
    }
    return values;
  }

  /** Stops and destroys the applet and closes its window, as closing the window does. */
  public void close ()
  {
    applet_.stop ();
    applet_.destroy ();
    frame_.dispose ();
  }

  /** @return the applet. */
  public JWaveApplet getApplet ()
  {
    return applet_;
  }

  /** @return the text of the status line. */
  public String getStatus ()
  {
    return status_.getText ();
  }

  public String getParameter (String name)
  {
    return params_.get (name);
  }

  public void showStatus (String status)
  {
    status_.setText (status);
    System.out.println ("status: " + status);
  }

  public AppletContext getAppletContext ()
  {
    return this;
  }

  public boolean isActive ()
  {
    return true;
  }

  public URL getDocumentBase ()
  {
    return null;
  }

  public URL getCodeBase ()
  {
    return null;
  }

  public void appletResize (int width, int height)
  {
  }

  public AudioClip getAudioClip (URL url)
  {
    return null;
  }

  public Image getImage (URL url)
  {
    return null;
  }

  public Applet getApplet (String name)
  {
    return null;
  }

  public Enumeration<Applet> getApplets ()
  {
    return null;
  }

  public void showDocument (URL url)
  {
  }

  public void showDocument (URL url, String target)
  {
  }

  public void setStream (String key, InputStream stream)
  {
  }

  public InputStream getStream (String key)
  {
    return null;
  }

  public Iterator<String> getStreamKeys ()
  {
    return null;
  }

  private final Map<String, String> params_ = new HashMap<> ();
  private final JWaveApplet applet_ = new JWaveApplet ();
  private final Frame frame_ = new Frame ("JWaveApplet");
  private final Label status_ = new Label ();
}
