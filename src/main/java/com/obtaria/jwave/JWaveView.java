package com.obtaria.jwave;

import java.awt.Color;
import java.awt.Dimension;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>JWaveView</code> class represents an object used to 
 * execute returning Viewable from a given PV-WAVE server and retrieve data 
 * from a Viewable.
 * A JWaveView is intended to provide a simple interface 
 * for running simple wrappers from applets and other client-side
 * programs.
 *
 * <P>To use a JWaveView you <I>configure</I> it, <I>execute</I> it,
 * and <I>retrieve the data</I>.</P>
 * <p>
 * To execute a JWaveView, create an instance of the JWaveView class
 * and use any of the methods listed below to configure the JWaveView.
 * In particular you must specify the function and any input parameters.
 * To indicate the return values, use the <code>setReturnParamMode</code> 
 * method.  
 * Once configured, Use the <code>execute</code> method to start processing.
 * After the JWaveView has executed successfully, get the Viewable for
 * the data by calling the <code>getViewable</code> method.
 * The <code>JWaveView</code> class does not supply methods to 
 * get the desired data defined by the VIEW structure.  You must use
 * the Viewable interface methods to retrieve data needed.  
 * 
 * @see com.obtaria.jwave.JWaveConnection
 * @see com.obtaria.jwave.JWaveExecute
 * @see com.obtaria.jwave.Viewable
 */
public class JWaveView extends JWaveExecute
{
  /**
   * Creates a new JWaveView with the specified JWaveConnection
   * and Function name.
   *
   * @param conn JWaveConnection to use for this JWaveView.
   * @param fName the name of the function to execute on the
   * PV-WAVE server.
   */
  public JWaveView (JWaveConnection conn, String fName)
  {
    super (conn, fName);
  }
  
  /**
   * Creates a new JWaveView with a new JWaveConnection
   * using the specified Function.
   *
   * @param fName the name of the function to execute on the
   * PV-WAVE server.
   */
  public JWaveView (String fName)
  {
    // Uses the connection returned by JWaveConnection.getConnection.
    this (JWaveConnection.getConnection(), fName);
  }
  
  /** 
   * Executes the function with its parameters.
   * As it runs the function it obtains a <code>Viewable</code>
   * object.
   *
   * @throws JWaveNoViewableException if the returned Viewable
   * cannot be obtained or none is returned.
   *
   * @see com.obtaria.jwave.Viewable
   */
  public void execute() throws JWaveException
  {
    // set the View Colors
    int numColors = namedColors_.size();
    // rgbData holds one red, green, blue triple per name, in the order of colorNames. idx is
    // incremented before indexing, so name 0 fills slots 0 to 2, and two colors give six ints.
    if (numColors != 0)
    {
      String[] colorNames = new String[numColors];
      int[] rgbData = new int[numColors * 3];
      int idx=0;
      Enumeration keys = namedColors_.keys();
      while (keys.hasMoreElements())
      {
        String colorName = (String) keys.nextElement();
        Color color = (Color) namedColors_.get (colorName);
        colorNames[idx++] = colorName;
        rgbData[idx * 3 - 3] = color.getRed();
        rgbData[idx * 3 - 2] = color.getGreen();
        rgbData[idx * 3 - 1] = color.getBlue();
      }
      setSystemParam (new SystemParameter ("VIEW_COLOR_NAMES", colorNames));
      setSystemParam (new SystemParameter ("VIEW_COLOR_RGB", rgbData));
    }
    else
    {
      // With no colors, the parameters are still sent on every execute, as scalar 0.
      setSystemParam (new SystemParameter ("VIEW_COLOR_NAMES", (double) 0));
      setSystemParam (new SystemParameter ("VIEW_COLOR_RGB", (double) 0));
    }
    
    // set the View Colorsets
    int numColorSets = namedColorSets_.size();
    // Names and lengths are parallel arrays, and the RGB values of all sets are flattened in the
    // same order. For example, sets of 2 and 3 colors give lengths {2, 3} and 15 values.
    if (numColorSets != 0)
    {
      String[] colorSetNames = new String[numColorSets];
      int[] colorSetLengths = new int[numColorSets];
      Vector rgbData = new Vector();
      int idx=0;
      Enumeration keys = namedColorSets_.keys();
      while (keys.hasMoreElements())
      {
        String colorSetName = (String) keys.nextElement();
        Color[] colorSet = (Color[]) namedColorSets_.get (colorSetName);
        colorSetNames[idx] = colorSetName;
        colorSetLengths[idx] = colorSet.length;
        idx++;
        for (int i=0; i<colorSet.length; i++)
        {
          rgbData.addElement (new Integer (colorSet[i].getRed()));
          rgbData.addElement (new Integer (colorSet[i].getGreen()));
          rgbData.addElement (new Integer (colorSet[i].getBlue()));
        }
      }
      // Sent as Integer[] here, while single colors are sent as int[].
      Integer[] rgbArray = new Integer[rgbData.size()];
      rgbData.copyInto (rgbArray);
      setSystemParam (new SystemParameter ("VIEW_COLORSET_NAMES", colorSetNames));
      setSystemParam (new SystemParameter ("VIEW_COLORSET_LENGTHS", colorSetLengths));
      setSystemParam (new SystemParameter ("VIEW_COLORSET_RGB", rgbArray));
    }
    else
    {
      setSystemParam (new SystemParameter ("VIEW_COLORSET_NAMES", (double) 0));
      setSystemParam (new SystemParameter ("VIEW_COLORSET_LENGTHS", (double) 0));
      setSystemParam (new SystemParameter ("VIEW_COLORSET_RGB", (double) 0));
    }
    
    if (viewSize_ != null)
    {
      // Sent as {width, height}, or as scalar 0 when no size was requested.
      int[] vsize = new int[] { viewSize_.width, viewSize_.height };
      setSystemParam (new SystemParameter ("VIEW_SIZE", vsize));
    }
    else
    {
      setSystemParam (new SystemParameter ("VIEW_SIZE", ((double) 0)));
    }
    
    
    // automatically set the View as a system return param
    setSystemReturnParamMode ("JWAVE_VIEW", true, new ServerDataID ("discard", "$NONE"));
    
    // Cleared first, so a failed execution never leaves the previous result in place.
    viewable_ = null;
    super.execute();
    try
    {
      // Any failure, including a returned object that is not a Viewable, becomes a
      // JWaveNoViewableException.
      viewable_ = (Viewable) getReturnSystemData ("JWAVE_VIEW");
    }
    catch (Exception ex)
    {
      viewable_ = null;
      throw new JWaveNoViewableException ("Unable to get returned Viewable from " + getFunction() + 
                                          ": " + ex.getMessage());
    }
    // A null return is an error too.
    if (viewable_ == null)
      throw new JWaveNoViewableException ("No Viewable returned from " + getFunction());
  }
  
  
  /** 
   * Returns the width and height of the Viewable view in a Dimension object.
   *
   * @return width and height for this View.
   * @see java.awt.Dimension
   */
  public Dimension getViewSize ()
  {
    // Before a viewable is returned, this is a copy of the requested size, or null. Afterwards it
    // is the viewable's own size.
    if (viewable_ == null)
    {
      if (viewSize_ == null)
        return null;
      else
        return new Dimension (viewSize_);
    }
    else
      return viewable_.getSize();
  }
  
  /**
   * Returns a new Hashtable holding all named Colors and named Color Sets
   * of this JWaveView.
   *
   * @return the named colors and color sets, keyed by name.
   */
  public Hashtable getNamedColors ()
  {
    // The table is new, but the Color[] values are shared, not copied. A name used for both a
    // color and a set maps to the set, since sets are put last.
    Hashtable result = new Hashtable();
    Enumeration colorKeys = namedColors_.keys();
    while (colorKeys.hasMoreElements())
    {
      Object key = colorKeys.nextElement();
      result.put (key, namedColors_.get (key));
    }
    Enumeration colorSetKeys = namedColorSets_.keys();
    while (colorSetKeys.hasMoreElements())
    {
      Object key = colorSetKeys.nextElement();
      result.put (key, namedColorSets_.get (key));
    }
    return result;
  }
  
  /** 
   * Returns the Viewable for this JWaveView after successful execution
   * and retrieval.
   *
   * @return Viewable for the view data.
   * @see com.obtaria.jwave.Viewable
   */
  public Viewable getViewable ()
  {
    return viewable_;
  }
  
  /**
   * Specify a requested view size for this JWaveView.
   * After this <code>JWaveView</code> is executed, the returned Viewable 
   * may or may not be the size of this dimension, depending on the wrapper.
   *
   * @param dimension the size to use for this view.
   */
  public void setViewSize (Dimension dimension)
  {
    // Copied, so later changes to the caller's Dimension have no effect. A null dimension throws
    // NullPointerException.
    viewSize_ = new Dimension (dimension);
  }
  
  /**
   * Sets a new named Color for this JWaveView instance.  These colors
   * may be used by a wave function to create its view rendering.
   * If the colorName is already used, it will be replaced by the
   * new color.
   *
   * @param colorName the desired name for this color.
   * @param color the specified color assigned to the colorName.
   * @see java.awt.Color
   */
  public void setNamedColor (String colorName, Color color)
  {
    // Names follow the parameter-name rules. The exception is unchecked, since no throws clause is
    // declared.
    if (!Parameter.isValidParamName (colorName))
      throw new JWaveInvalidNameException ("Invalid color name: " + colorName);
    namedColors_.put (colorName, color);
  }
  
  /**
   * Sets a new named Color for this JWaveView from the text
   * definition of the color.  These colors
   * may be used by a wave function to create its view rendering.
   * If the colorName is already used, it will be replaced by the
   * new color.
   * <p>
   * The following text definitions are valid for
   * this field:
   * <blockquote>
   * <dl><dt><i>Color name</i>
   *	   <dd>Pre-defined java.awt.Color name
   *     <dt><i>Integer</i>
   *     <dd>Encoded RGB value, defined as <code>cc_rr_gg_bb,</code>
   *     where <i>cc</i> is ignored, <i>rr</i> is red component,
   *     <i>gg</i> is green component, and <i>bb</i> is blue component.
   *     (NOTE: All components values must be in the 0-255 range).
   * </dl>
   * </blockquote>
   *
   * @param colorName the desired name for this color.
   * @param colorDefn the text definition of the color assigned to the colorName.
   */
  public void setNamedColor (String colorName, String colorDefn)
  {
    setNamedColor (colorName, colorNameToColor (colorDefn));
  }
  
  /**
   * Sets a new named set of Colors for this JWaveView instance.  These
   * color sets may be used by a wave function to create its view rendering.
   * If the set name is already used, it will be replaced by the
   * new set.
   *
   * @param colorSetName the desired name for this color set.
   * @param colorSet the set of colored to be assigned to the colorSetName.
   */
  public void setNamedColorSet (String colorSetName, Color[] colorSet)
  {
    if (!Parameter.isValidParamName (colorSetName))
      throw new JWaveInvalidNameException ("Invalid colorSet name: " + colorSetName);
    // The array is stored by reference, so later changes to it alter the set.
    namedColorSets_.put (colorSetName, colorSet);
  }
  
  /**
   * Sets a new named set of Colors for this JWaveView instance from
   * the text definition of the color set. These colors
   * may be used by a wave function to create its view rendering.
   * If the set name is already used, it will be replaced by the
   * new set.
   * <p>
   * The following text definitions are valid for
   * this field:
   * <blockquote>
   * <dl><dt><i>Color name</i>
   *	   <dd>Pre-defined java.awt.Color name
   *     <dt><i>Integer</i>
   *     <dd>Encoded RGB value, defined as <code>cc_rr_gg_bb,</code>
   *     where <i>cc</i> is ignored, <i>rr</i> is red component,
   *     <i>gg</i> is green component, and <i>bb</i> is blue component.
   *     (NOTE: All components values must be in the 0-255 range).
   * </dl>
   * </blockquote>
   *
   * @param colorSetName the desired name for this color set.
   * @param colorSet the text definitions of the colors in the set.
   */
  public void setNamedColorSet (String colorSetName, String[] colorSet)
  {
    // Unrecognised definitions become white rather than failing.
    Color[] cSet = new Color[colorSet.length];
    for (int i=0; i<cSet.length; i++)
      cSet[i] = colorNameToColor (colorSet[i]);
    
    setNamedColorSet (colorSetName, cSet);
  }
  
  /**
   * Sets new JWave a set of named Color objects or named Color Sets for this
   * JWaveView instance.  These colors and color sets may be used by a wave function to create its view rendering.
   * Names that are not valid Param names will be ignored, as will
   * entries whose values are not <code>Color</code> or <code>Color[]</code>
   * objects.
   * If a name is already used, it will be replaced by the
   * new color or colorSet.
   *
   * @param namedColors the colors and color sets, keyed by name.
   */
  public void setNamedColors (Hashtable namedColors)
  {
    // Keys must be Strings, or the cast throws ClassCastException. Invalid names and other value
    // types are skipped silently.
    Enumeration keys = namedColors.keys();
    while (keys.hasMoreElements())
    {
      String colorName = (String) keys.nextElement();
      if (Parameter.isValidParamName (colorName))
      {
        Object o = namedColors.get (colorName);
        if (o instanceof Color)
          setNamedColor (colorName, (Color) o);
        else if (o instanceof Color[])
          setNamedColorSet (colorName, (Color[]) o);
      }
    }
  }
  
  /**
   * Removes all Colors and Color Sets for this JWaveView object.
   *
   */
  public void clearNamedColors ()
  {
    namedColors_.clear();
    namedColorSets_.clear();
  }

  /**
   * Translates the textual definition of a color into a Color object.
   * The color definition can be one of the following:
   * <blockquote>
   * <dl><dt><i>Color name</i>
   *	   <dd>Pre-defined java.awt.Color name
   *     <dt><i>Integer</i>
   *     <dd>Encoded RGB value, defined as <code>cc_rr_gg_bb,</code>
   *     where <i>cc</i> is ignored, <i>rr</i> is red component,
   *     <i>gg</i> is green component, and <i>bb</i> is blue component.
   *     (NOTE: All components values must be in the 0-255 range).
   * </dl>
   * </blockquote>
   *
   * @param colorDefn the textual definition of the color.
   * @return the Color described by <code>colorDefn</code>, or white if it cannot be translated.
   */
  protected static Color colorNameToColor (String colorDefn)
  {
    // Lookup order is: exact static Color field name, case-insensitive field name, "Dark Gray" or
    // "Light Gray", then an integer. A null colorDefn throws NullPointerException here.
    String cDefn = colorDefn.trim();
    
    try
    {
      Field f = Color.class.getField (cDefn);
      if (f.getType().equals(Color.class) &&
          java.lang.reflect.Modifier.isStatic (f.getModifiers()))
        return (Color) f.get (null);
    }
    catch (Exception ex)
    {
    }
      
    // try to find a static Color field whose name matches ignoring case
    try
    {
      Field[] f = Color.class.getFields();
      for (int i=0; i<f.length; i++)
        if (f[i].getType().equals(Color.class) &&
            java.lang.reflect.Modifier.isStatic (f[i].getModifiers()) &&
            f[i].getName().equalsIgnoreCase (cDefn))
          return (Color) f[i].get (null);
    }
    catch (Exception ex)
    {
    }
    
      
    // names written with a space
    if (cDefn.equalsIgnoreCase ("Dark Gray"))
      return Color.darkGray;
    if (cDefn.equalsIgnoreCase ("Light Gray"))
      return Color.lightGray;
    
      // otherwise parse an integer RGB value; anything else gives white
    try
    {
      // Integer.decode accepts decimal, "0x", "#" and leading-zero octal forms. For example,
      // "0xFF8000" gives red 255, green 128, blue 0, and the top byte is ignored.
      int c = Integer.decode (cDefn).intValue();
      return new Color ((c >> 16) & 255, (c >> 8) & 255, c & 255);
    }
    catch (Exception ex)
    {
      System.out.println (ex.toString());
      // Any unparsable text is printed and yields white.
      return Color.white;
    }
  }
  
  /**
   * The requested size; null until setViewSize is called.
   */
  private Dimension viewSize_;
  private Viewable viewable_;
  private Hashtable namedColors_ = new Hashtable();
  private Hashtable namedColorSets_ = new Hashtable();
}
