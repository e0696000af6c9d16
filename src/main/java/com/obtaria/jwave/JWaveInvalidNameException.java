package com.obtaria.jwave;

/**
 * The <code>JWaveInvalidNameException</code> is thrown for a parameter,
 * color or color set name that is not a valid parameter name. It is
 * unchecked, so setters need no throws clause.
 *
 * @see com.obtaria.jwave.Parameter#isValidParamName(String)
 */
public class JWaveInvalidNameException extends RuntimeException
{
  /**
   * Constructs a JWaveInvalidNameException with the specified detail message.
   *
   * @param s the detail message.
   */
  public JWaveInvalidNameException(String s) 
  {
    super(s);
  }
}
