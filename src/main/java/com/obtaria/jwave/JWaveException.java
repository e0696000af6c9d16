package com.obtaria.jwave;

/**
 * The <code>JWaveException</code> is the checked exception for problems
 * in running a wave function, such as an error reply from the server.
 *
 */
public class JWaveException extends Exception
{
  /**
   * Constructs a JWaveException with the specified detail message.
   *
   * @param s the detail message.
   */
  public JWaveException(String s) 
  {
    super(s);
  }
}
