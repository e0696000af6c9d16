package com.obtaria.jwave;

/**
 * The <code>TestConnection</code> class is used to test client-side
 * objects by serving Parameter[] when <CODE>processImpl</CODE> is called.
 *
 */
public class TestConnection extends JWaveConnection
{
  
  /**
   * Initializes the wave connection to a PV-WAVE server.
   *
   * @param address address for a wave server connection
   * @param compress compression flag for the connection
   */
  void initializeConnection (String address, boolean compress) 
       throws JWaveNoConnectionException
  {
  }

  /**
   * The process implementation serves as a test for client-side
   * JWaveExecute objects, printing information about its sole
   * argument to System.out.
   *
   * @param execute the JWaveExecute to be processed
   * @return a Parameter[] to be returned to the execute
   */
  protected Parameter[] processImpl (JWaveExecute execute) throws JWaveException
  {
    // Prints the function, its parameters and its return modes instead of contacting a server.
    System.out.println ("TestConnection: Executing");
    System.out.println ("\tJWaveExecute = " + execute.getClass().getName());
    System.out.println ("\tFunction = " + execute.getFunction());
    System.out.println ("\tParameters:");
    Parameter[] paramList = execute.getParams();
    Parameter.printInfo ("\t  ", paramList);
    System.out.println ("\tReturn Modes:");
    JWaveExecute.ReturnParamMode[] modes = execute.getReturnParamModes();
    // A null mode array prints "[None set]".
    if (modes != null)
      for (int i=0; i<modes.length; i++)
      {
        System.out.print ("\t  " + modes[i].paramName + " will " + (modes[i].returnState? "" : "not ") + "return values");
        if (modes[i].dataID != null)
          System.out.print (", and will store in " + modes[i].dataID);
        System.out.println (".");
      }
    else
      System.out.println ("\t  [None set]");
    
    Parameter[] returnParam = null;
    // A JWaveView gets a second entry, a JWAVE_VIEW system parameter holding an ImageViewable,
    // which JWaveView.execute reads back.
    if (execute instanceof JWaveView)
    {
      returnParam = new Parameter[2];
      returnParam[1] = new SystemParameter ("JWAVE_VIEW", new ImageViewable());
    }
    else
    {
      returnParam = new Parameter[1];
    }
    // Entry 0 is always DATA = 0, whatever was sent.
    returnParam[0] = new Parameter ("DATA", (double) 0);
    
    return returnParam;
  }
}
