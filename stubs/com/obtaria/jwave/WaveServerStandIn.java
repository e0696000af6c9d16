/*
 * STAND-IN for the wave server, which these machines lack (the real one is an analysis language
 * with its own renderer). It speaks the wire format written down in JWaveConnection, keeps
 * sessions and the data stored under ServerDataIDs, and runs two functions of its own:
 * testPlot (a line plot as an ImageViewable) and testVector (the same plot as a VectorViewable).
 *
 *   java -cp target/classes:target/test-classes com.obtaria.jwave.WaveServerStandIn [port]
 */
package com.obtaria.jwave;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class WaveServerStandIn
{
  /**
   * Starts the stand-in on the given port (6580 by default), on this machine only.
   *
   * @param args the port, if any.
   * @throws IOException if the port cannot be taken.
   */
  public static void main (String[] args) throws IOException
  {
    WaveServerStandIn server = new WaveServerStandIn (args.length > 0 ? Integer.parseInt (args[0]) : 6580);
    System.out.println ("Wave server stand-in at http://localhost:" + server.getPort () + "/jwave");
  }

  /**
   * Starts the stand-in on a port of the loopback address; 0 takes a free one.
   *
   * @param port the port.
   * @throws IOException if the port cannot be taken.
   */
  public WaveServerStandIn (int port) throws IOException
  {
    server_ = HttpServer.create (new InetSocketAddress ("localhost", port), 0);
    server_.createContext ("/jwave", this::handle);
    server_.start ();
  }

  /** @return the port the stand-in listens on. */
  public int getPort ()
  {
    return server_.getAddress ().getPort ();
  }

  /** Stops the stand-in. */
  public void stop ()
  {
    server_.stop (0);
  }

  /** The open sessions: for each session id, the data stored under ServerDataIDs. */
  public final Map<Integer, Map<String, Object>> sessions_ = new ConcurrentHashMap<> ();

  private void handle (HttpExchange exchange) throws IOException
  {
    boolean gzip = "gzip".equals (exchange.getRequestHeaders ().getFirst ("Content-Encoding"));
    InputStream body = exchange.getRequestBody ();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    DataOutputStream out = new DataOutputStream (bytes);
    try
    {
      answer (new DataInputStream (gzip ? new GZIPInputStream (body) : body), out);
    }
    catch (Exception ex)
    {
      bytes.reset ();
      out.writeByte (1);
      out.writeUTF (ex.getMessage () != null ? ex.getMessage () : ex.toString ());
      System.out.println ("  error: " + ex.getMessage ());
    }
    // The reply is compressed when the request was.
    if (gzip)
      exchange.getResponseHeaders ().set ("Content-Encoding", "gzip");
    exchange.sendResponseHeaders (200, 0);
    OutputStream os = exchange.getResponseBody ();
    if (gzip)
      os = new GZIPOutputStream (os);
    os.write (bytes.toByteArray ());
    os.close ();
  }

  private void answer (DataInputStream in, DataOutputStream out) throws IOException
  {
    String command = in.readUTF ();
    int id = in.readInt ();
    if (command.equals ("OPEN"))
    {
      // Id 0 asks for a new session; any other id is joined, and made if it is not there.
      if (id == 0)
        do id = nextSession_.incrementAndGet (); while (sessions_.containsKey (id));
      sessions_.putIfAbsent (id, new ConcurrentHashMap<> ());
      System.out.println ("session " + id + " OPEN");
      out.writeByte (0);
      out.writeInt (id);
      return;
    }
    Map<String, Object> store = sessions_.get (id);
    String line = "session " + id + " " + command;
    if (store == null)
    {
      System.out.println (line);
      throw new IOException ("Unknown session: " + id);
    }
    if (command.equals ("EXECUTE"))
    {
      String function = in.readUTF ();
      Parameter[] received = JWaveConnection.readParams (in);
      line += " " + function;
      for (Parameter p : received)
        line += " " + p.getName ();
      System.out.println (line);
      Map<String, Object> params = new HashMap<> ();
      for (Parameter p : received)
      {
        // A ServerDataID stands for the data stored under it.
        Object value = (p.getData () instanceof ServerDataID) ? store.get (p.getData ().toString ()) : p.getData ();
        if (value == null)
          throw new IOException ("Unknown data id: " + p.getData ());
        params.put (p.getName (), value);
      }
      Map<String, JWaveExecute.ReturnParamMode> modes = new HashMap<> ();
      for (int n = in.readInt (); n > 0; n--)
      {
        String name = in.readUTF ();
        boolean returnState = in.readBoolean ();
        modes.put (name, new JWaveExecute.ReturnParamMode (name, returnState,
                                                           in.readBoolean () ? (ServerDataID) JWaveConnection.readValue (in) : null));
      }
      out.writeByte (0);
      writeResults (out, run (function, params, modes.containsKey ("JWAVE_VIEW")), modes, store);
    }
    else if (command.equals ("SHUTDOWN"))
    {
      System.out.println (line);
      sessions_.remove (id);
      out.writeByte (0);
    }
    else if (command.equals ("PING"))
    {
      System.out.println (line);
      out.writeByte (0);
    }
    else
      throw new IOException ("Unknown command: " + command);
  }

  /** Stores the results that a mode gives a data id, and writes those that are returned. */
  private static void writeResults (DataOutputStream out, List<Parameter> results,
                                    Map<String, JWaveExecute.ReturnParamMode> modes, Map<String, Object> store) throws IOException
  {
    List<Parameter> returned = new ArrayList<> ();
    for (Parameter p : results)
    {
      JWaveExecute.ReturnParamMode mode = modes.get (p.getName ());
      if (mode != null && mode.dataID != null && !mode.dataID.getDomain ().equals ("$NONE"))
        store.put (mode.dataID.toString (), p.getData ());
      if (mode == null || mode.returnState)
        returned.add (p);
    }
    out.writeInt (returned.size ());
    for (Parameter p : returned)
    {
      out.writeBoolean (p instanceof SystemParameter);
      out.writeUTF (p.getName ());
      if (p.getData () instanceof View)
      {
        View view = (View) p.getData ();
        out.writeByte (JWaveConnection.VIEWABLE);
        out.writeUTF (view.className);
        out.writeInt (view.stream.length);
        out.write (view.stream);
      }
      else
        JWaveConnection.writeValue (out, p.getData ());
    }
  }

  /** A view as the server sends it: the class that reads it and its stream. */
  private static class View
  {
    View (String className, byte[] stream)
    {
      this.className = className;
      this.stream = stream;
    }

    String className;
    byte[] stream;
  }

  private static List<Parameter> run (String function, Map<String, Object> params, boolean wantsView) throws IOException
  {
    if (!function.equals ("testPlot") && !function.equals ("testVector"))
      throw new IOException ("Unknown function: " + function);
    if (!params.containsKey ("DATA"))
      throw new IOException (function + " needs DATA");
    double[] data = numbers (params.get ("DATA"));
    List<Parameter> results = new ArrayList<> ();
    results.add (new Parameter ("DATA", data));
    if (wantsView)
      results.add (new SystemParameter ("JWAVE_VIEW", plot (function.equals ("testVector"), data, params)));
    return results;
  }

  /** DATA as numbers: an array, one number, or a string of numbers. */
  private static double[] numbers (Object data) throws IOException
  {
    if (data instanceof double[])
      return (double[]) data;
    if (data instanceof int[])
      return java.util.Arrays.stream ((int[]) data).asDoubleStream ().toArray ();
    if (data instanceof Double)
      return new double[] { (Double) data };
    try
    {
      String[] words = ((String) data).trim ().split ("[\\s,]+");
      return java.util.Arrays.stream (words).mapToDouble (Double::parseDouble).toArray ();
    }
    catch (ClassCastException | NumberFormatException ex)
    {
      throw new IOException ("DATA is not numbers: " + ex.getMessage ());
    }
  }

  /** Plots the data as a line, in the colors and size that JWaveView asked for. */
  private static View plot (boolean vector, double[] data, Map<String, Object> params) throws IOException
  {
    int width = 400, height = 300;
    if (params.get ("VIEW_SIZE") instanceof int[])
    {
      width = ((int[]) params.get ("VIEW_SIZE"))[0];
      height = ((int[]) params.get ("VIEW_SIZE"))[1];
    }
    Color background = namedColor (params, "BACKGROUND", Color.white);
    Color foreground = namedColor (params, "FOREGROUND", Color.black);
    byte[] reds = { (byte) background.getRed (), (byte) foreground.getRed () };
    byte[] greens = { (byte) background.getGreen (), (byte) foreground.getGreen () };
    byte[] blues = { (byte) background.getBlue (), (byte) foreground.getBlue () };

    // The plot area leaves a margin; x runs over the indices, y over the range of the data.
    int m = Math.min (width, height) / 10;
    Rectangle area = new Rectangle (m, m, width - 2 * m, height - 2 * m);
    double left = 0, right = Math.max (data.length - 1, 1);
    double bottom = java.util.Arrays.stream (data).min ().orElse (0);
    double top = java.util.Arrays.stream (data).max ().orElse (1);
    if (top == bottom)
      top = bottom + 1;
    int[] xs = new int[data.length], ys = new int[data.length];
    for (int i = 0; i < data.length; i++)
    {
      xs[i] = (int) Math.round (area.x + (i - left) * area.width / (right - left));
      ys[i] = (int) Math.round (area.y + area.height - (data[i] - bottom) * area.height / (top - bottom));
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
    DataOutputStream out = new DataOutputStream (bytes);
    out.writeByte (1);
    out.writeInt (area.x);
    out.writeInt (area.y);
    out.writeInt (area.width);
    out.writeInt (area.height);
    out.writeDouble (left);
    out.writeDouble (right);
    out.writeDouble (bottom);
    out.writeDouble (top);
    if (vector)
    {
      // HPGL counts y upward from the bottom; PU moves to a point, PD draws by relative steps.
      StringBuilder hpgl = new StringBuilder ("BG0;SP1;PU" + xs[0] + "," + (height - ys[0]) + ";PD");
      for (int i = 1; i < data.length; i++)
        hpgl.append (i > 1 ? "," : "").append (xs[i] - xs[i - 1]).append (",").append (ys[i - 1] - ys[i]);
      hpgl.append (data.length > 1 ? ";" : "0,0;");
      out.writeShort (2);
      out.write (reds);
      out.write (greens);
      out.write (blues);
      out.writeInt (width);
      out.writeInt (height);
      out.writeInt (hpgl.length ());
      out.writeBytes (hpgl.toString ());
      return new View (VectorViewable.class.getName (), bytes.toByteArray ());
    }
    BufferedImage image = new BufferedImage (width, height, BufferedImage.TYPE_BYTE_INDEXED,
                                             new IndexColorModel (8, 2, reds, greens, blues));
    Graphics g = image.getGraphics ();
    g.setColor (background);
    g.fillRect (0, 0, width, height);
    g.setColor (foreground);
    g.drawPolyline (xs, ys, data.length);
    out.writeByte (1);
    out.writeShort (2);
    out.write (reds);
    out.write (greens);
    out.write (blues);
    out.writeShort (width);
    out.writeShort (height);
    out.write (((DataBufferByte) image.getRaster ().getDataBuffer ()).getData ());
    return new View (ImageViewable.class.getName (), bytes.toByteArray ());
  }

  /** The color that JWaveView sent under a name, or the default. */
  private static Color namedColor (Map<String, Object> params, String name, Color defaultColor)
  {
    if (!(params.get ("VIEW_COLOR_NAMES") instanceof String[]))
      return defaultColor;
    String[] names = (String[]) params.get ("VIEW_COLOR_NAMES");
    int[] rgb = (int[]) params.get ("VIEW_COLOR_RGB");
    for (int i = 0; i < names.length; i++)
      if (names[i].equals (name))
        return new Color (rgb[3 * i], rgb[3 * i + 1], rgb[3 * i + 2]);
    return defaultColor;
  }

  private final HttpServer server_;
  private final AtomicInteger nextSession_ = new AtomicInteger ();
}
