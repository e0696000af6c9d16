package com.obtaria.jwave;

import java.util.LinkedHashMap;

/**
 * The <code>JWaveExecute</code> class runs a function on a wave server
 * through a JWaveConnection.
 *
 * <P>To use a JWaveExecute you set its parameters with <code>setParam</code>,
 * say what becomes of the returned values with
 * <code>setReturnParamMode</code>, and call <code>execute</code>.</P>
 *
 * @see com.obtaria.jwave.JWaveConnection
 * @see com.obtaria.jwave.JWaveView
 */
public class JWaveExecute
{
  /**
   * Creates a new JWaveExecute with the specified JWaveConnection
   * and Function name.
   *
   * @param conn JWaveConnection to use for this JWaveExecute.
   * @param fName the name of the function to execute on the server.
   */
  public JWaveExecute (JWaveConnection conn, String fName)
  {
    connection_ = conn;
    function_ = fName;
  }

  /**
   * Returns the name of the function to execute.
   *
   * @return the function name.
   */
  public String getFunction ()
  {
    return function_;
  }

  /**
   * Sets the name of the function to execute.
   *
   * @param fName the function name.
   */
  public void setFunction (String fName)
  {
    function_ = fName;
  }

  /**
   * Sets a parameter, replacing one of the same name. The value may be a
   * number, a String, a ServerDataID, or an array of numbers or Strings.
   *
   * @param paramName the name of the parameter.
   * @param value the value of the parameter.
   * @throws JWaveInvalidNameException if the name is not a valid parameter name.
   */
  public void setParam (String paramName, Object value)
  {
    params_.put (paramName, new Parameter (paramName, value));
  }

  /**
   * Returns the parameters that are set, in the order they were first set.
   *
   * @return the parameters.
   */
  public Parameter[] getParams ()
  {
    return params_.values ().toArray (new Parameter[0]);
  }

  /**
   * Removes all parameters.
   */
  public void clearParams ()
  {
    params_.clear ();
  }

  /**
   * Sets whether a returned parameter comes back to this JWaveExecute.
   *
   * @param paramName the name of the returned parameter.
   * @param returnState true to return its values.
   */
  public void setReturnParamMode (String paramName, boolean returnState)
  {
    setReturnParamMode (paramName, returnState, null);
  }

  /**
   * Sets whether a returned parameter comes back to this JWaveExecute,
   * and the name under which the server stores it.
   *
   * @param paramName the name of the returned parameter.
   * @param returnState true to return its values.
   * @param dataID where the server stores the values, or <code>null</code>.
   */
  public void setReturnParamMode (String paramName, boolean returnState, ServerDataID dataID)
  {
    modes_.put (paramName, new ReturnParamMode (paramName, returnState, dataID));
  }

  /**
   * Returns the return modes that are set, or <code>null</code> while none is.
   *
   * @return the return modes.
   */
  public ReturnParamMode[] getReturnParamModes ()
  {
    return modes_.isEmpty () ? null : modes_.values ().toArray (new ReturnParamMode[0]);
  }

  /**
   * Removes all return modes.
   */
  public void clearReturnParamModes ()
  {
    modes_.clear ();
  }

  /**
   * Executes the function with its parameters on the connection, and keeps
   * the parameters that come back.
   *
   * @throws JWaveException if the server cannot be reached or reports an error.
   */
  public void execute () throws JWaveException
  {
    // Cleared first, so a failed execution never leaves the previous result in place.
    returned_ = new Parameter[0];
    returned_ = connection_.process (this);
  }

  /**
   * Sets a system parameter, replacing one of the same name.
   *
   * @param param the system parameter.
   */
  protected void setSystemParam (SystemParameter param)
  {
    systemParams_.put (param.getName (), param);
  }

  /**
   * Sets the return mode of a system parameter.
   *
   * @param paramName the name of the returned system parameter.
   * @param returnState true to return its values.
   * @param dataID where the server stores the values, or <code>null</code>.
   */
  protected void setSystemReturnParamMode (String paramName, boolean returnState, ServerDataID dataID)
  {
    systemModes_.put (paramName, new ReturnParamMode (paramName, returnState, dataID));
  }

  /**
   * Returns the value of a system parameter that came back from the last
   * execute, or <code>null</code> if none of that name did.
   *
   * @param paramName the name of the system parameter.
   * @return its value.
   */
  protected Object getReturnSystemData (String paramName)
  {
    for (int i=0; i<returned_.length; i++)
      if (returned_[i] instanceof SystemParameter && returned_[i].getName ().equals (paramName))
        return returned_[i].getData ();
    return null;
  }

  /** The system parameters, for the connection. */
  Parameter[] getSystemParams ()
  {
    return systemParams_.values ().toArray (new Parameter[0]);
  }

  /** The return modes of system parameters, for the connection. */
  ReturnParamMode[] getSystemReturnParamModes ()
  {
    return systemModes_.values ().toArray (new ReturnParamMode[0]);
  }

  /**
   * What becomes of one returned parameter: whether its values come back,
   * and where the server stores them.
   */
  public static class ReturnParamMode
  {
    ReturnParamMode (String paramName, boolean returnState, ServerDataID dataID)
    {
      this.paramName = paramName;
      this.returnState = returnState;
      this.dataID = dataID;
    }

    /** The name of the returned parameter. */
    public String paramName;
    /** True if its values come back. */
    public boolean returnState;
    /** Where the server stores its values, or <code>null</code>. */
    public ServerDataID dataID;
  }

  private JWaveConnection connection_;
  private String function_;
  private LinkedHashMap<String, Parameter> params_ = new LinkedHashMap<> ();
  private LinkedHashMap<String, Parameter> systemParams_ = new LinkedHashMap<> ();
  private LinkedHashMap<String, ReturnParamMode> modes_ = new LinkedHashMap<> ();
  private LinkedHashMap<String, ReturnParamMode> systemModes_ = new LinkedHashMap<> ();
  private Parameter[] returned_ = new Parameter[0];
}
