/*
 * Loads a vector drawing from a binary stream and paints it scaled into an AWT component. After
 * the superclass reads its own fields, the stream gives a colour table of red, green and blue byte
 * arrays, then width, height and a byte count of HPGL-style plotter text. parseHPGL turns that
 * text into x,y pairs in line, segment offsets in indx and a colour per segment in colr, where a
 * negative colour marks a filled polygon. draw scales each segment to the component size and
 * paints it, but only after a parse has set haveData.
 */
package com.obtaria.jwave;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

public class VectorViewable extends Viewable {

  public  void initializeFromStream(InputStream in) throws IOException {
    DataInputStream din;
    if (in instanceof DataInputStream) {
      din = (DataInputStream) in;
    } else {
      din = new DataInputStream(in);
    }
    // The superclass consumes its part of the stream first, so the reads below depend on this
    // order.
    super.initializeFromStream(din);
    short nColors = din.readShort();
    if (nColors < 1) {
      throw new IOException("Invalid color table size: " + nColors);
    }
    byte red[] = new byte[nColors];
    byte grn[] = new byte[nColors];
    byte blu[] = new byte[nColors];
    din.readFully(red);
    din.readFully(grn);
    din.readFully(blu);
    // The table is copied into Color objects so that draw can pass entries straight to
    // Graphics.setColor.
    IndexColorModel icm = new IndexColorModel(8, nColors, red, grn, blu);
    colors = new Color[nColors];
    for (int i=0; i<nColors; ++i) {
      colors[i] = new Color(icm.getRed(i), icm.getGreen(i), icm.getBlue(i));
    }
    int w = din.readInt();
    int h = din.readInt();
    int size = din.readInt();
    byte buffer[] = readBytes(din, size);
    // Parsing runs before the sizes are stored, so a parse error leaves the previous size fields
    // unchanged.
    parseHPGL(buffer);
    displayedWidth_ = w;
    displayedHeight_ = h;
    originalWidth_ = w;
    originalHeight_ = h;
    // For example, 400 by 200 gives an aspect of 2.0.
    originalAspect_ = (float)w/(float)h;
  }

  /**
   * Reads exactly size bytes in chunks of at most 8192, growing the output as data arrives instead
   * of allocating size up front; zero gives an empty array, and an early end of stream throws
   * EOFException.
   */
  private static byte[] readBytes(DataInputStream din, int size) throws IOException {
    if (size < 0) {
      throw new IOException("Invalid vector data size: " + size);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
    byte[] chunk = new byte[8192];
    int remaining = size;
    while (remaining > 0) {
      int n = din.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n < 0) throw new EOFException();
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  public int getResizeMode() { return resizeMode_; }
  public Dimension getSize() { return new Dimension(displayedWidth_, displayedHeight_); }
  /**
   * Values other than 0, 1 and 2 are ignored, so the current mode stays.
   */
  public void setPreferredResizeMode(int mode) {
    switch (mode) {
      case 0:
      case 1:
      case 2:
        resizeMode_ = mode; break;
    }
  }

  public void draw(Graphics g, Component c) {
    if (c==null || g==null || !haveData) return;
    if (bgcol >= 0 && bgcol < colors.length) c.setBackground(colors[bgcol]);
    Dimension cdim = c.getSize();
    int width = cdim.width;
    int height= cdim.height;
    switch (resizeMode_) {
      case 2: // keep the original aspect ratio
        float viewaspect = (float) width/(float) height;
        // Example: component 600 by 200 with aspect 2.0 gives viewaspect 3.0, so width becomes 400
        // and height stays 200.
        if (viewaspect>originalAspect_) width = Math.round(cdim.height*originalAspect_);
        else height = Math.round(cdim.width/originalAspect_);
      break;
    }
    double xfactor = (float)width/(float)originalWidth_;
    double yfactor = (float)height/(float)originalHeight_;
    displayedWidth_=width; displayedHeight_=height;
    int i2 = 0;
    // indx[i] is the offset in line where segment i-1 ends, and i2 is where it starts; the loop
    // stops at the first zero entry after index 0.
    for(int i=1; indx[i]!=0; ++i) {
      int l = (indx[i] - i2)/2;
      // The point buffers only grow and are reused by later segments and calls.
      if (l > x.length) {
        x = new int[l];
        y = new int[l];
      }
      for (int j=0;j<l;++j) {
        x[j] = (int) (line[i2+j*2]*xfactor);
        // Plotter y grows upward but AWT y grows downward; with height 200 and yfactor 1, y=50
        // lands at 150.
        y[j] = (int) (height - line[i2+j*2+1]*yfactor);
      }
      i2 = indx[i];
      int cj = colr[i-1];
      int ci = (cj<0) ? -1*cj : cj;
      // A segment whose colour is out of range is skipped, but i2 has already advanced, so the
      // next segment still starts at the right offset.
      if (ci<0 || ci>=colors.length) continue;
      if (cj<0) {
        g.setColor(colors[-1*cj]);
        g.fillPolygon(x, y, l);
      } else {
        g.setColor(colors[cj]);
        g.drawPolyline(x, y, l);
      }
    }
  }

  private void parseHPGL(byte[] buf) throws IOException {
    BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf)));
    StreamTokenizer st = new StreamTokenizer(br);
    try {
      int tokentyp;
      int x=0; int y=0;
      int i1=0;
      int i2=0;
      int colr_i=0;
      boolean penup=false;
      int newline = '\n'; // may sit between a command and its argument
      // Control characters and spaces count as word characters, so a newline between a command and
      // its number stays inside the word; the checks below skip it.
      st.wordChars(0,32);
      st.whitespaceChars(';',';');
      st.whitespaceChars(',',',');
      st.eolIsSignificant(false);
      tokentyp = st.nextToken();
      while(tokentyp!=StreamTokenizer.TT_EOF) {
        switch (tokentyp) {
          case StreamTokenizer.TT_WORD:
            // The x value is glued to the command word and y is the next numeric token; setting
            // penup makes the next PD start a new segment.
            if (st.sval.startsWith("PU")) {
              if (st.sval.length()>2) {
                if (st.sval.substring(2,3).getBytes()[0] == newline)
                  x = Integer.parseInt(st.sval.substring(3));
                else x = Integer.parseInt(st.sval.substring(2));
                tokentyp = st.nextToken();
                y = (int) st.nval;
                penup=true;
              }
              tokentyp = st.nextToken();
            } else if (st.sval.startsWith("PD")) {
              // The first PD after a PU records the segment start and colour and stores the pen-up
              // point as the first vertex.
              if (penup) {
                penup = false;
                indx[i1++] = i2; colr[i1-1] = colr_i;
                line[i2++] = x;  line[i2++] = y;
              }
              if (st.sval.length()>2) {
                // PD moves are relative: from (100,50), PD10,5,20,0 gives (110,55), then (130,55).
                if (st.sval.substring(2,3).getBytes()[0] == newline)
                  x += Integer.parseInt(st.sval.substring(3));
                else x += Integer.parseInt(st.sval.substring(2));
                tokentyp = st.nextToken();
                y += (int) st.nval;
                line[i2++] = x;  line[i2++] = y;
                // The first token that is not a number stays in tokentyp, so the outer loop
                // handles it next.
                while ((tokentyp = st.nextToken())==StreamTokenizer.TT_NUMBER) {
                  x += (int) st.nval;
                  st.nextToken();
                  y += (int) st.nval;
                  line[i2++] = x;  line[i2++] = y;
                }
              } else {
                tokentyp = st.nextToken();
              }
            } else if (st.sval.startsWith("SP")) { // color
              if (st.sval.length()>2) {
                if (st.sval.substring(2,3).getBytes()[0] == newline)
                  colr_i = Integer.parseInt(st.sval.substring(3));
                else colr_i = Integer.parseInt(st.sval.substring(2));
              }
              tokentyp = st.nextToken();
            } else if (st.sval.startsWith("PM")) { // negative color marks a filled polygon
              // Each PM flips the sign, so a second PM switches later segments back to outlines.
              colr_i *= -1;
              tokentyp = st.nextToken();
            } else if (st.sval.startsWith("BG")) { // background color
              if (st.sval.length()>2) {
                if (st.sval.substring(2,3).getBytes()[0] == newline)
                  bgcol = Integer.parseInt(st.sval.substring(3));
                else bgcol = Integer.parseInt(st.sval.substring(2));
              }
              tokentyp = st.nextToken();
            } else { tokentyp = st.nextToken(); }
            break;
          default:
            /* anything else is skipped */
            tokentyp = st.nextToken(); break;
          }
        }
        // This closing offset ends the last segment for draw.
        indx[i1++] = i2;
      } catch (Exception e) {
        // Number format and array index errors are both reported as IOException, and haveData
        // stays unchanged.
        throw new IOException("HPGL Parse error: "+e);
      }
      haveData = true;
    }

    /**
     * line holds flat x,y pairs, indx holds the segment offsets into line, and colr holds each
     * segment's colour.
     */
    private int[] line = new int[100_000];
    private int[] indx = new int[10_000];
    private int[] colr = new int[10_000];
    private int [] x = new int[1000];
    private int [] y = new int[1000];
    private boolean haveData = false;
    private Color colors [];
    private int bgcol = 0;
    private int displayedWidth_ = 1;
    private int displayedHeight_ = 1;
    private int originalWidth_ = 1;
    private int originalHeight_ = 1;
    private float originalAspect_ = 1.0F;
    private int     resizeMode_ = 1;

  }
