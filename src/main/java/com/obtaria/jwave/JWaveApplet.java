package com.obtaria.jwave;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.util.StringTokenizer;

/**
 * The <code>JWaveApplet</code> class provides WAVE functionality
 * in a Java applet that can be embedded in a web browser page.
 * An applet object can be in one of four states:
 * <ul>
 * <li> <code>init</code>
 * <li> <code>starting</code>
 * <li> <code>started</code>
 * <li> <code>stopped</code>
 * </ul>
 * Initially the applet is in the <code>init</code> state, immediately
 * after it has been created successfully. When the applet is about to be run,
 * it is starting. While it is <code>starting</code>, the session is open (if necessary)
 * and the wave function is executed.  After it has been executing
 * successfully, the applet is <code>started</code>.
 * The applet is active while it is <code>starting</code> or <code>started</code>.
 * A browser might call the <code>stop</code> method
 * to release all resources used by this applet.
 * 
 * 
 * @see java.applet.Applet
 * @see java.applet.Applet#destroy()
 */
public class JWaveApplet extends Applet
{
  /**
   * Initializes the PV-WAVE applet by querying the browser for parameter info.
   *
   */
  public void init() 
  {
    super.init ();
    
    // Read before any debug call, so the messages below are printed when DEBUG is set.
    debugging_ = getBooleanParameter ("DEBUG", false);
    
    debug ("In init()");
    
    showStatus ("JWaveApplet for " + getParameter ("FUNCTION") + " is initializing...");
    
    // Tracking is on only when VISIBLE and DATA_TRACKER are both true. Both default to true, and a
    // non-visible applet never tracks.
    if (getBooleanParameter ("VISIBLE", true))
    {
      if (getBooleanParameter ("DATA_TRACKER", true))
      {
        debug ("Setting up DATA_TRACKER");
        dataTracker_ = true;
      }
    }
  }
  /**
   * Set only by init. handleEvent reads it on every mouse move.
   */
  private boolean dataTracker_ = false;
  
  public boolean handleEvent(Event evt) 
  {
    // Only MOUSE_MOVE is handled here, and it is reported as consumed even when tracking is off.
    // Every other event goes to the superclass.
    switch (evt.id)
    {
      case Event.MOUSE_MOVE:
        if (!dataTracker_) break;
        if (viewable_ == null) break;
        // Only viewables with 2D coordinates are tracked, since the status line shows exactly two
        // values.
        if (!viewable_.has2DCoordinates()) break;
        Point mousePt = new Point (evt.x, evt.y);
        if (viewable_.getDataBounds().contains (mousePt))
        {
          double[] dCoord = viewable_.transformToData (mousePt);
          // Uses the default locale with at most two fraction digits. For example, (1234.567, 0.5)
          // shows as "( 1,234.57, 0.5 )" in an English locale.
          NumberFormat nf = NumberFormat.getInstance ();
          nf.setMaximumFractionDigits (2);
          String sCoord = "( " + nf.format (dCoord[0]) + ", " + nf.format (dCoord[1]) + " )";
          showStatus (sCoord);
        }
        else
          showStatus ("");
        break;
      default:
        return super.handleEvent (evt);
    }
    return true;
  }

  /** 
   * Starts this PV-WAVE applet, opening a session unless sessions are
   * transient, and executing the function if EXECUTE_ON_START is set.
   *
   */
  public void start ()
  {
    debug ("In start()");
    super.start ();
    
    showStatus ("JWaveApplet for " + getParameter ("FUNCTION") + " is starting...");
    
    // Re-read on every start. execute and startSessionSustainer both depend on it.
    transientSessions_ = getBooleanParameter ("TRANSIENT_SESSIONS", false);
    if (!transientSessions_)
      openSession ();

    // With transient sessions, execute opens its own session.
    if (getBooleanParameter ("EXECUTE_ON_START", true))
      execute ();
    
    running_ = true;
  }
  
  /**
   * Does nothing while an execute object exists, so FUNCTION and VISIBLE are read only when a
   * session is created. The connection comes first because the execute object is built on
   * connection_.
   */
  public void openSession ()
  {
    if (execute_ != null)
      return;
    
    makeConnection ();
    
    showStatus ("JWaveApplet for " + getParameter ("FUNCTION") + " is creating session...");
    
    String function = getParameter ("FUNCTION");
    // A missing FUNCTION parameter falls back to "testPlot".
    if (function == null)
      function = "testPlot";
    function = function.trim();
    
    if (getBooleanParameter ("VISIBLE", true))
    {
      debug ("Instantiating JWaveView for " + function);
      execute_ = new JWaveView (connection_, function);
    }
    else
    {
      debug ("Instantiating JWaveExecute for " + function);
      execute_ = new JWaveExecute (connection_ ,function);
      // Nothing is ever drawn without a JWaveView, so the applet is hidden.
      show (false);
    }
    
    // Runs after execute_ is set. It does nothing for transient sessions or without a connection.
    startSessionSustainer ();
  }
  
  
  public void execute ()
  {
    if (transientSessions_)
      openSession ();

    if (execute_ == null)
      return;

    // Drops the previous plot and repaints, so the old plot is not shown while the new result is
    // computed. paint draws nothing while viewable_ is null.
    if (viewable_ != null)
    {
      viewable_ = null;
      Graphics g = getGraphics();
      update (g);
      g.dispose();
    }
    
    showStatus ("JWave executing " + execute_.getFunction() + "...");
    
    if (execute_ instanceof JWaveView)
    {
      // The requested view size is the applet's current bounds.
      Rectangle r = bounds();
      ((JWaveView) execute_).setViewSize (new Dimension (r.width, r.height));
      FontMetrics fm = getFontMetrics (getFont());
      int height = fm.getHeight();
      Graphics g = getGraphics();
      
      // The baseline sits one line height down, so the whole line of text is visible at the top.
      g.drawString (" JWave is executing " + execute_.getFunction() + ", please wait...", 0, height);
      g.dispose();
    }
      
    try
    {
      debug ("Executing " + execute_.getFunction());
      execute_.execute ();
      if (execute_ instanceof JWaveView)
      {
        viewable_ = ((JWaveView) execute_).getViewable ();
        viewable_.setPreferredResizeMode (1);
        debug ("Updating Canvas");
        Graphics g = getGraphics();
        update (g);
        g.dispose();
      }
      showStatus ("");
    }
    catch (JWaveException ex)
    {
      // Failures are reported only in the status line and on System.out. viewable_ stays null.
      showStatus ("Problem: " + ex);
      System.out.println (ex.toString());
    }
    finally
    {
      // In finally, so a failed transient execution also closes its session.
      if (transientSessions_)
        closeSession ();
    }
  }
  
  /**
   * True only between a completed start and the next stop.
   */
  public boolean isStarted ()
  {
    debug ("Checking if started: " + running_);
    return running_;
  }
  
  /**
   * Returns information about the parameters that can be set
   * for the applet.
   */
  public String[][] getParameterInfo() 
  {
    return paramInfo_;
  }
  
  /**
   * Returns a string describing the PV-WAVE applet.
   */
  public String getAppletInfo() 
  {
    return appletInfo_;
  }
  
  public JWaveExecute getJWaveExecute ()
  {
    return execute_;
  }
  
  public JWaveConnection getJWaveConnection ()
  {
    return connection_;
  }
  
  public void setFunction (String function)
  {
    // Configuration calls are ignored while no session is open, e.g. before start or after stop
    // has closed the session.
    if (execute_ == null)
      return;

    debug ("Setting function to " + function);
    execute_.setFunction (function);
  }
  
  public void setParam (String paramName, Double pValue)
  {
    if (execute_ == null)
      return;

    debug ("Setting Double param " + paramName + " = " + pValue);
    execute_.setParam (paramName, pValue);
  }
  
  public void setParam (String paramName, double pValue)
  {
    if (execute_ == null)
      return;

    debug ("Setting double param " + paramName + " = " + pValue);
    execute_.setParam (paramName, pValue);
  }
  
  public void setParam (String paramName, String pValue)
  {
    if (execute_ == null)
      return;

    debug ("Setting String param " + paramName + " = \"" + pValue + "\"");
    execute_.setParam (paramName, pValue);
  }

  /**
   * Set a parameter for this JWave function where the value is the 
   * given DataID.  The DataID gets converted into a ServerDataID
   * when executed.  
   *
   * @param paramName the name of the parameter to set.
   * @param dataID the String version of the dataID to use
   */
  public void setParamDataID (String paramName, String dataID)
  {
    if (execute_ == null)
      return;

    debug ("Setting param DataID for " + paramName + " to " + dataID);
    execute_.setParam (paramName, new ServerDataID (dataID));
  }
  
  public void clearParams ()
  {
    if (execute_ == null)
      return;

    debug ("Clearing Params");
    execute_.clearParams ();
  }
  
  public void setReturnDataID (String paramName, String dataID)
  {
    if (execute_ == null)
      return;

    // A null or blank dataID means the returned data is discarded rather than stored.
    if (dataID == null || dataID.trim().equals (""))
    {
      debug ("Setting Return DataID for " + paramName + " to discard data");
      execute_.setReturnParamMode (paramName, false);
    }
    else
    {
      debug ("Setting Return DataID for " + paramName + " to " + dataID);
      execute_.setReturnParamMode (paramName, false, new ServerDataID (dataID));
    }
  }
  
  public void clearReturnParamModes ()
  {
    if (execute_ == null)
      return;
    
    debug ("Clearing Return Param Modes");
    execute_.clearReturnParamModes ();
  }
  
  public void setNamedColor (String colorName, String color)
  {
    // Colors apply only to visible sessions; otherwise the call is ignored.
    if (execute_ instanceof JWaveView)
    {
      debug ("Setting Color " + colorName + " to \"" + color);
      ((JWaveView) execute_).setNamedColor (colorName, color);
    }
  }
  
  public void setNamedColorSet (String colorSetName, String colorSet)
  {
    if (!(execute_ instanceof JWaveView)) return;

    debug ("Setting Color Set for " + colorSetName);
    // Entries are split on whitespace and commas, so "red, 0xFF8000 blue" gives three colors. An
    // empty string gives an empty set.
    StringTokenizer st = new StringTokenizer (colorSet, " \t\r\n,");
    String[] colors = new String[st.countTokens()];
    for (int i=0; i<colors.length; i++)
      colors[i] = st.nextToken();
      
    ((JWaveView) execute_).setNamedColorSet (colorSetName, colors);
  }
  
  public void clearNamedColors ()
  {
    if (execute_ instanceof JWaveView)
    {
      debug ("Clearing Colors and ColorSets");
      ((JWaveView) execute_).clearNamedColors ();
    }
  }

  /**
   * Paints the PV-WAVE applet.
   *
   * @param g the specified Graphics context.
   * @see java.awt.Component#paint(Graphics)
   */
  public void paint(Graphics g) 
  {
    debug ("In paint() for Viewable=" + viewable_);
    // Nothing is drawn until an execution has returned a viewable.
    if (viewable_ == null)
      return;
    
    viewable_.draw (g, this);
  }
  
  /**
   * Print the PV-WAVE applet.
   *
   * @param g the specified Graphics context.
   * @see java.awt.Component#paint(Graphics)
   */
  public void print(Graphics g) 
  {
    // On Netscape under Windows, unless NETSCAPE_PRINT_HACK is false, the applet is printed at
    // three quarters size and then restored. For example, 400x300 prints at 300x225.
    if (getBooleanParameter ("NETSCAPE_PRINT_HACK", true) &&
    	System.getProperty("java.vendor").startsWith("Netscape") &&
	System.getProperty("os.name").startsWith("Windows"))
    {
      Rectangle r = bounds();
      resize (r.width * 3 / 4, r.height * 3 / 4);
      paint(g);
      resize (r.width, r.height);
      // Repaints the screen at the restored size.
      Graphics screen = getGraphics();
      update (screen);
      screen.dispose();
    }
    else
      paint (g);
  }
  
  
  public void closeSession()
  {
    // connection_ is static, so this shuts down the connection shared by every applet instance in
    // the same JVM.
    synchronized (connectionLock_)
    {
      if (connection_ != null)
      {
        debug ("Shutting down connection");
        connection_.shutdown ();
        connection_ = null;
      }
    }
    
    // Cleared so the next openSession builds a new execute object.
    execute_ = null;
  }
  
  /**
   * Stops the applet, shutting down the session if SHUTDOWN_ON_STOP is set.
   *
   */
  public void stop() 
  {
    debug ("In stop()");
    
    running_ = false;
    // The old plot is dropped. SHUTDOWN_ON_STOP defaults to true.
    viewable_ = null;
    if (getBooleanParameter ("SHUTDOWN_ON_STOP", true))
	    closeSession ();
    
    super.stop ();
  }

  /**
   * Reuses the shared connection when one exists, so SESSION_ID and COMPRESSED take effect only
   * for the applet that creates it.
   */
  protected void makeConnection ()
  {
    synchronized (connectionLock_)
    {
      if (connection_ == null)
      {
        debug ("Getting new JWaveConnection");
        showStatus ("JWaveApplet for " + getParameter ("FUNCTION") + " is opening a connection...");
        connection_ = JWaveConnection.getConnection();
        debug ("Got connection: " + connection_);
        String sessionID = getParameter ("SESSION_ID");
        if (sessionID != null && !sessionID.trim().equals(""))
        {
          // A non-numeric SESSION_ID throws NumberFormatException out of this method.
          int id = Integer.parseInt (sessionID.trim());
          debug ("Setting session ID = " + id);
          connection_.setSessionID (id);
        }
        
        if (getBooleanParameter ("COMPRESSED", false))
        {
          debug ("Setting compression");
          connection_.setCompression (true);
        }
      }
    }
  }
  
  protected void startSessionSustainer()
  {
    synchronized (connectionLock_)
    {
      if (connection_ == null)
        return;
      
      // no keep-alive for transient sessions
      if (transientSessions_)
        return;
      
      // If KEEP_ALIVE is absent the interval is 1. FALSE, NO or 0 disable pinging, and an integer
      // sets the interval. Unparsable text keeps 1, and a negative number disables pinging, since
      // only positive intervals start the pinger.
      String keepAlive = getParameter ("KEEP_ALIVE");
      int interval = 1;
      if (keepAlive != null)
      {
        keepAlive = keepAlive.trim().toUpperCase();
        if (keepAlive.equals("FALSE") || keepAlive.equals("NO") || keepAlive.equals("0"))
          interval = 0;
        else try
        {
          interval = Integer.parseInt (keepAlive);
        }
        catch (NumberFormatException ex)
        {
        }
      }
      
      if (interval > 0)
      {
        debug ("Starting sessionPinger at interval = " + interval);
        connection_.startSessionPinger (interval);
      }
    }
  }
  
  /**
   * Case-insensitive and trimmed. Any value outside the listed words, such as "maybe", yields
   * defaultValue.
   */
  protected boolean getBooleanParameter (String paramName, boolean defaultValue)
  {
    String boolParam = getParameter (paramName);
    if (boolParam == null)
      return defaultValue;
    
    boolParam = boolParam.trim().toUpperCase();
    if (boolParam.equals ("TRUE") || boolParam.equals ("YES") || 
        boolParam.equals ("ON") || boolParam.equals ("1"))
      return true;
    
    if (boolParam.equals ("FALSE") || boolParam.equals ("NO") ||
        boolParam.equals ("OFF") || boolParam.equals ("0"))
      return false;
    
    return defaultValue;
  }
  
  /** Conditionally print debugging info to System.out */
  private final void debug (String s)
  {
    if (debugging_)
      System.out.println (s);
  }
  
  private JWaveExecute execute_;
  private Viewable viewable_;
  private boolean running_ = false;
  
  private boolean transientSessions_ = false;
  
  /**
   * Static and shared by every applet instance; guarded by connectionLock_.
   */
  private static JWaveConnection connection_ = null;
  private final static Object connectionLock_ = new Object ();
  
  
  // Applet parameter info - returned by getParameterInfo()
  private static final String[][] paramInfo_ =
  {
    {"FUNCTION",    "String",         "Wrapper function name. (Required)"},
    {"VISIBLE",     "Boolean",        "Applet uses JWaveView (visible) or JWaveExecute. Default=YES"},
    {"SESSION_ID",  "Integer > 0",    "Connection ID, if known. Default=unique"},
    {"COMPRESSED",  "Boolean",        "Use compression on connection. Default=NO"},
    {"EXECUTE_ON_START", "Boolean", "Execute function when applet starts. Default=YES"},
    {"SHUTDOWN_ON_STOP", "Boolean", "Shut down PV-WAVE Session when the applet stops. Default=YES"},
    {"DATA_TRACKER","Boolean",      "Track mouse motion by printing data coordinates in status area. Default=YES"},
    {"TRANSIENT_SESSIONS","Boolean",      "Open and close a new wave session for each execute. Default=NO"},
    {"KEEP_ALIVE",  "Boolean or interval(minutes)", "Keep session alive with a pinging thread. Default=every minute"},
    {"DEBUG",       "Boolean",        "Print debugging info. Default=NO"}

  };

  // Applet information
  private static final String appletInfo_ =
  "JWaveApplet, JWAVE 2.0. Copyright (c) 1998 Example Labs Ltd.";
  
  /**
   * Set once in init from the DEBUG parameter.
   */
  private boolean debugging_ = false;
}
