package com.obtaria.jwave;

/**
 * A <code>SystemParameter</code> is a Parameter that the client kit itself
 * sends or reads back, such as the view settings of a JWaveView and the
 * returned JWAVE_VIEW.
 *
 * @see com.obtaria.jwave.JWaveView
 */
public class SystemParameter extends Parameter
{
  /**
   * Creates a new SystemParameter.
   *
   * @param name the parameter name.
   * @param data the value of the parameter.
   */
  public SystemParameter (String name, Object data)
  {
    super (name, data);
  }
}
