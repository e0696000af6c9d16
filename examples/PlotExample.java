/*
 * Example: runs a wave function with a JWaveView and shows the returned view in a JWaveCanvas.
 * Start the wave server (or its stand-in) first, then:
 *
 *   java -cp target/classes:target/test-classes PlotExample [testPlot|testVector]
 */
import com.obtaria.jwave.JWaveCanvas;
import com.obtaria.jwave.JWaveConnection;
import com.obtaria.jwave.JWaveException;
import com.obtaria.jwave.JWaveView;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class PlotExample
{
  public static void main (String[] args) throws JWaveException
  {
    JWaveConnection connection = JWaveConnection.getConnection ();
    JWaveView view = new JWaveView (connection, args.length > 0 ? args[0] : "testPlot");
    view.setParam ("DATA", new double[] { 3, 1, 4, 1, 5, 9, 2, 6 });
    view.setNamedColor ("FOREGROUND", "blue");
    view.setViewSize (new Dimension (400, 300));
    view.execute ();

    JWaveCanvas canvas = new JWaveCanvas (view.getViewable ());
    canvas.setPreferredSize (view.getViewSize ());
    Frame frame = new Frame ("JWave " + view.getFunction ());
    frame.add (canvas);
    frame.addWindowListener (new WindowAdapter ()
      {
        public void windowClosing (WindowEvent e)
        {
          connection.shutdown ();
          frame.dispose ();
        }
      });
    frame.pack ();
    frame.setVisible (true);
  }
}
