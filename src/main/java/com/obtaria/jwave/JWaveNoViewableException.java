package com.obtaria.jwave;

/**
 * The <code>JWaveNoViewableException</code> is a JWaveException for 
 * JWaveView problems.
 *
 */
public class JWaveNoViewableException extends JWaveException
{
  /**
   * Constructs a JWaveNoViewableException with the specified detail message.
   *
   * @param s the detail message.
   */
  public JWaveNoViewableException(String s) 
  {
    // Only the message is kept; no underlying cause is stored.
    super(s);
  }
}
