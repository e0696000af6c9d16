package com.obtaria.jwave;

/**
 * The <code>JWaveNoConnectionException</code> is a JWaveException for 
 * a wave server that cannot be reached.
 *
 */
public class JWaveNoConnectionException extends JWaveException
{
  /**
   * Constructs a JWaveNoConnectionException with the specified detail message.
   *
   * @param s the detail message.
   */
  public JWaveNoConnectionException(String s) 
  {
    super(s);
  }
}
