package com.obtaria.jwave;

import java.util.Arrays;

/**
 * A <code>Parameter</code> is a named value sent to, or returned from,
 * a wave function.
 *
 * @see com.obtaria.jwave.JWaveExecute
 */
public class Parameter
{
  /**
   * Creates a new Parameter.
   *
   * @param name the parameter name.
   * @param data the value of the parameter.
   * @throws JWaveInvalidNameException if the name is not a valid parameter name.
   */
  public Parameter (String name, Object data)
  {
    if (!isValidParamName (name))
      throw new JWaveInvalidNameException ("Invalid parameter name: " + name);
    name_ = name;
    data_ = data;
  }

  /**
   * Returns the name of this Parameter.
   *
   * @return the parameter name.
   */
  public String getName ()
  {
    return name_;
  }

  /**
   * Returns the value of this Parameter.
   *
   * @return the value.
   */
  public Object getData ()
  {
    return data_;
  }

  /**
   * Tells whether a name is a valid parameter name: a letter, then letters,
   * digits, '_' or '$'.
   *
   * @param name the name to check.
   * @return true if the name is valid.
   */
  public static boolean isValidParamName (String name)
  {
    return name != null && name.matches ("[A-Za-z][A-Za-z0-9_$]*");
  }

  /**
   * Prints one line for each parameter to System.out: the prefix, the name
   * and the value.
   *
   * @param prefix the text put before each line.
   * @param params the parameters to print.
   */
  public static void printInfo (String prefix, Parameter[] params)
  {
    for (int i=0; i<params.length; i++)
    {
      // deepToString shows the contents of any array; the outer brackets it adds are cut.
      String value = Arrays.deepToString (new Object[] { params[i].getData () });
      System.out.println (prefix + params[i].getName () + " = " + value.substring (1, value.length () - 1));
    }
  }

  private String name_;
  private Object data_;
}
