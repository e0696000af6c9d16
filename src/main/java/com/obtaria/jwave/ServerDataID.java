package com.obtaria.jwave;

/**
 * A <code>ServerDataID</code> names data kept on the wave server: the
 * name under which the server stores a returned value, or finds the data
 * of a parameter. The domain "$NONE" stores nothing.
 *
 */
public class ServerDataID
{
  /**
   * Creates a new ServerDataID in the default domain.
   *
   * @param name the name of the data.
   */
  public ServerDataID (String name)
  {
    this (name, "");
  }

  /**
   * Creates a new ServerDataID.
   *
   * @param name the name of the data.
   * @param domain the domain of the name; "$NONE" stores nothing.
   */
  public ServerDataID (String name, String domain)
  {
    name_ = name;
    domain_ = domain;
  }

  /**
   * Returns the name of the data.
   *
   * @return the name.
   */
  public String getName ()
  {
    return name_;
  }

  /**
   * Returns the domain of the name.
   *
   * @return the domain, empty for the default one.
   */
  public String getDomain ()
  {
    return domain_;
  }

  /**
   * Returns the name, behind its domain when it has one.
   *
   * @return the full name of the data.
   */
  public String toString ()
  {
    return domain_.equals ("") ? name_ : domain_ + "/" + name_;
  }

  private String name_;
  private String domain_;
}
