package com.obtaria.jwave;

/*
 * The wire format between a JWaveConnection and the wave server.
 *
 * Every request is one HTTP POST of a binary body to the connection's address, written with
 * DataOutputStream, and so is its reply. With compression the body and the reply are gzipped and
 * say so in the Content-Encoding header.
 *
 *   request:      UTF command, int session id, and for EXECUTE: UTF function, parameters, modes
 *                 (OPEN asks for a new session with id 0, or joins the one it names; PING keeps a
 *                 session alive; SHUTDOWN ends it)
 *   parameters:   int count, then for each: boolean system, UTF name, value
 *   modes:        int count, then for each: UTF name, boolean returnState, boolean hasDataID,
 *                 and with a data id the data id as a value
 *   value:        byte tag, then
 *                   NUMBER    double
 *                   STRING    UTF
 *                   DOUBLES   int length, doubles
 *                   INTS      int length, ints
 *                   STRINGS   int length, UTFs
 *                   DATA_ID   UTF name, UTF domain
 *                   VIEWABLE  UTF class name of the Viewable, int length, the view's stream
 *   reply:        byte 0, then for OPEN the int session id, for EXECUTE the returned parameters;
 *                 or byte 1 and the UTF message of the error
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The <code>JWaveConnection</code> class is the client side of a wave
 * server session. It opens the session on its first request, and sends
 * each JWaveExecute to the server.
 *
 * @see com.obtaria.jwave.JWaveExecute
 */
public class JWaveConnection
{
  /**
   * Returns a new connection to the address in the system property
   * <code>jwave.address</code> (default http://localhost:6580/jwave).
   * The session is opened on the first request, so this never throws.
   *
   * @return a new JWaveConnection.
   */
  public static JWaveConnection getConnection ()
  {
    return new JWaveConnection ();
  }

  /**
   * Joins the session with this id instead of opening a new one. It takes
   * effect when the session is opened.
   *
   * @param sessionID the id of the session.
   */
  public void setSessionID (int sessionID)
  {
    sessionID_ = sessionID;
  }

  /**
   * Sets whether requests and replies are compressed.
   *
   * @param compress true to gzip them.
   */
  public void setCompression (boolean compress)
  {
    compress_ = compress;
  }

  /**
   * Pings the session at the given interval on a daemon thread, so that the
   * server keeps it while the client is idle.
   *
   * @param minutes the interval in minutes.
   */
  public synchronized void startSessionPinger (int minutes)
  {
    // One pinger a connection, however often it is started.
    if (pinger_ != null)
      pinger_.cancel ();
    pinger_ = new Timer ("JWave session pinger", true);
    pinger_.schedule (new TimerTask ()
      {
        public void run ()
        {
          ping ();
        }
      }, minutes * 60000L, minutes * 60000L);
  }

  /**
   * Stops the pinger and ends the session on the server. Errors are only
   * printed, since the session ends with this client anyway.
   */
  public synchronized void shutdown ()
  {
    if (pinger_ != null)
      pinger_.cancel ();
    pinger_ = null;
    if (!open_)
      return;
    open_ = false;
    try
    {
      post ("SHUTDOWN", new byte[0]);
    }
    catch (Exception ex)
    {
      System.out.println (ex.toString ());
    }
  }

  /**
   * Opens the session on the server: a new one, or the one set with
   * <code>setSessionID</code>.
   *
   * @param address address for a wave server connection
   * @param compress compression flag for the connection
   * @throws JWaveNoConnectionException if the server cannot be reached.
   */
  void initializeConnection (String address, boolean compress)
       throws JWaveNoConnectionException
  {
    address_ = address;
    compress_ = compress;
    try
    {
      sessionID_ = post ("OPEN", new byte[0]).readInt ();
      open_ = true;
    }
    catch (IOException | JWaveException ex)
    {
      throw new JWaveNoConnectionException ("Cannot open a session at " + address + ": " + ex.getMessage ());
    }
  }

  /**
   * Runs an execute, opening the session first if it is not open.
   */
  synchronized Parameter[] process (JWaveExecute execute) throws JWaveException
  {
    if (!open_)
      initializeConnection (address_, compress_);
    return processImpl (execute);
  }

  /**
   * Sends the function of an execute with its parameters, system parameters
   * and return modes, and returns the parameters that come back.
   *
   * @param execute the JWaveExecute to be processed
   * @return the returned parameters
   * @throws JWaveException if the request fails or the server reports an error.
   */
  protected Parameter[] processImpl (JWaveExecute execute) throws JWaveException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
      DataOutputStream out = new DataOutputStream (bytes);
      out.writeUTF (execute.getFunction ());
      writeParams (out, execute.getParams (), execute.getSystemParams ());
      JWaveExecute.ReturnParamMode[] modes = execute.getReturnParamModes ();
      writeModes (out, modes == null ? new JWaveExecute.ReturnParamMode[0] : modes, execute.getSystemReturnParamModes ());
      return readParams (post ("EXECUTE", bytes.toByteArray ()));
    }
    catch (IOException ex)
    {
      throw new JWaveException ("Executing " + execute.getFunction () + " failed: " + ex);
    }
  }

  private void ping ()
  {
    try
    {
      if (open_)
        post ("PING", new byte[0]);
    }
    catch (Exception ex)
    {
      System.out.println (ex.toString ());
    }
  }

  /**
   * Sends a command with its body, and returns the reply after its status.
   */
  private DataInputStream post (String command, byte[] body) throws IOException, JWaveException
  {
    HttpURLConnection http = (HttpURLConnection) new URL (address_).openConnection ();
    http.setDoOutput (true);
    http.setRequestProperty ("Content-Type", "application/octet-stream");
    if (compress_)
      http.setRequestProperty ("Content-Encoding", "gzip");
    OutputStream os = http.getOutputStream ();
    DataOutputStream out = new DataOutputStream (compress_ ? new GZIPOutputStream (os) : os);
    out.writeUTF (command);
    out.writeInt (sessionID_);
    out.write (body);
    out.close ();
    InputStream is = http.getInputStream ();
    if ("gzip".equals (http.getContentEncoding ()))
      is = new GZIPInputStream (is);
    DataInputStream in = new DataInputStream (new ByteArrayInputStream (is.readAllBytes ()));
    is.close ();
    if (in.readByte () != 0)
      throw new JWaveException (in.readUTF ());
    return in;
  }

  /** Writes the parameters and the system parameters as one list. */
  static void writeParams (DataOutputStream out, Parameter[] params, Parameter[] systemParams) throws IOException
  {
    out.writeInt (params.length + systemParams.length);
    for (Parameter[] list : new Parameter[][] { params, systemParams })
      for (Parameter p : list)
      {
        out.writeBoolean (p instanceof SystemParameter);
        out.writeUTF (p.getName ());
        writeValue (out, p.getData ());
      }
  }

  /** Reads a list of parameters, system parameters among them. */
  static Parameter[] readParams (DataInputStream in) throws IOException
  {
    Parameter[] params = new Parameter[in.readInt ()];
    for (int i=0; i<params.length; i++)
    {
      boolean system = in.readBoolean ();
      String name = in.readUTF ();
      Object value = readValue (in);
      params[i] = system ? new SystemParameter (name, value) : new Parameter (name, value);
    }
    return params;
  }

  /** Writes the return modes and the system return modes as one list. */
  private static void writeModes (DataOutputStream out, JWaveExecute.ReturnParamMode[] modes,
                                  JWaveExecute.ReturnParamMode[] systemModes) throws IOException
  {
    out.writeInt (modes.length + systemModes.length);
    for (JWaveExecute.ReturnParamMode[] list : new JWaveExecute.ReturnParamMode[][] { modes, systemModes })
      for (JWaveExecute.ReturnParamMode m : list)
      {
        out.writeUTF (m.paramName);
        out.writeBoolean (m.returnState);
        out.writeBoolean (m.dataID != null);
        if (m.dataID != null)
          writeValue (out, m.dataID);
      }
  }

  /** Writes one value with its tag. */
  static void writeValue (DataOutputStream out, Object value) throws IOException
  {
    if (value instanceof Number)
    {
      out.writeByte (NUMBER);
      out.writeDouble (((Number) value).doubleValue ());
    }
    else if (value instanceof String)
    {
      out.writeByte (STRING);
      out.writeUTF ((String) value);
    }
    else if (value instanceof double[])
    {
      double[] a = (double[]) value;
      out.writeByte (DOUBLES);
      out.writeInt (a.length);
      for (double d : a)
        out.writeDouble (d);
    }
    else if (value instanceof int[] || value instanceof Integer[])
    {
      // Integer[] travels as int[], as JWaveView sends color sets that way.
      int n = java.lang.reflect.Array.getLength (value);
      out.writeByte (INTS);
      out.writeInt (n);
      for (int i=0; i<n; i++)
        out.writeInt (((Number) java.lang.reflect.Array.get (value, i)).intValue ());
    }
    else if (value instanceof String[])
    {
      String[] a = (String[]) value;
      out.writeByte (STRINGS);
      out.writeInt (a.length);
      for (String s : a)
        out.writeUTF (s);
    }
    else if (value instanceof ServerDataID)
    {
      out.writeByte (DATA_ID);
      out.writeUTF (((ServerDataID) value).getName ());
      out.writeUTF (((ServerDataID) value).getDomain ());
    }
    else
      throw new IOException ("Cannot send a value of " + (value == null ? "null" : value.getClass ().getName ()));
  }

  /** Reads one value with its tag; a view is made with its class and initializeFromStream. */
  static Object readValue (DataInputStream in) throws IOException
  {
    byte tag = in.readByte ();
    switch (tag)
    {
      case NUMBER:
        return in.readDouble ();
      case STRING:
        return in.readUTF ();
      case DOUBLES:
        double[] d = new double[in.readInt ()];
        for (int i=0; i<d.length; i++)
          d[i] = in.readDouble ();
        return d;
      case INTS:
        int[] n = new int[in.readInt ()];
        for (int i=0; i<n.length; i++)
          n[i] = in.readInt ();
        return n;
      case STRINGS:
        String[] s = new String[in.readInt ()];
        for (int i=0; i<s.length; i++)
          s[i] = in.readUTF ();
        return s;
      case DATA_ID:
        return new ServerDataID (in.readUTF (), in.readUTF ());
      case VIEWABLE:
        String className = in.readUTF ();
        byte[] stream = new byte[in.readInt ()];
        in.readFully (stream);
        try
        {
          Viewable v = (Viewable) Class.forName (className).getDeclaredConstructor ().newInstance ();
          v.initializeFromStream (new ByteArrayInputStream (stream));
          return v;
        }
        catch (ReflectiveOperationException | ClassCastException ex)
        {
          throw new IOException ("Cannot make a view of " + className + ": " + ex);
        }
      default:
        throw new IOException ("Unknown value tag: " + tag);
    }
  }

  static final byte NUMBER = 1, STRING = 2, DOUBLES = 3, INTS = 4, STRINGS = 5, DATA_ID = 6, VIEWABLE = 7;

  private String address_ = System.getProperty ("jwave.address", "http://localhost:6580/jwave");
  private boolean compress_ = false;
  private int sessionID_ = 0;
  private boolean open_ = false;
  private Timer pinger_;
}
