package com.obtaria.jwave;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <code>ImageViewable</code> is an extension of {@link Viewable} that
 * adds viewability for image data.
 */
public class ImageViewable extends Viewable
{
    /**
     * Create a new image viewable.
     */
    public ImageViewable() { }
    
    /** 
     * Create a new image viewable from an image object.
     *
     * @param i an image object
     */
    public ImageViewable(Image i)
    {
        this();
        image_ = i;
        // Takes the image's own size, as initializeFromStream does for a read image. ImageIcon
        // waits for an image that is still loading, so the size is known.
        javax.swing.ImageIcon icon = new javax.swing.ImageIcon(i);
        displayedWidth_ = originalWidth_ = icon.getIconWidth();
        displayedHeight_ = originalHeight_ = icon.getIconHeight();
        originalAspect_ = (float)originalWidth_ / (float)originalHeight_;
    }
    
    /** 
     * @return The displayed image
     */
    public Image getImage() { return image_; }
    
    /**
     * Get the current displayed size.
     * @return the size of this viewable as currently displayed
     * on the screen.
     */
    public Dimension getSize()
    {
        // Returns the size from the last draw, or the image size right after reading.
        return new Dimension(displayedWidth_, displayedHeight_);
    }
    
    public int getResizeMode() { return resizeMode_; }
    
    /**
     * This sets the preferred resize mode.
     * Values are 0 (no resize), 1 (fill window) or
     * 2 (maintain aspect ratio); other values are ignored.
     * Default is 0 (no resize).
     *
     * @param mode one of 0, 1 or 2
     */
    public void setPreferredResizeMode(int mode)
    {
        switch (mode)
        {
        case 0:
        case 1:
        case 2:
            resizeMode_ = mode;
        }
    }    
    
    /** 
     * Draw the image at (0,0) on the given component.
     */
    public void draw(Graphics g, Component c)
    {
        if (c == null || g == null)
            return;
        
        if (imagePixels_ != null)
        {
            // A null model means the 24-bit path, whose pixels are already opaque ARGB for the
            // default RGB model.
            if (colorModel_ == null)
                image_ = 
                    Toolkit.getDefaultToolkit().createImage(
                        new MemoryImageSource(originalWidth_, originalHeight_,
                                              imagePixels_, 
                                              0, originalWidth_));
            else
                image_ = 
                    Toolkit.getDefaultToolkit().createImage(
                        new MemoryImageSource(originalWidth_, originalHeight_,
                                              colorModel_,
                                              imagePixels_, 
                                              0, originalWidth_));
            
            // Dropping the buffers means this conversion runs only on the first draw after
            // reading. Later draws reuse image_.
            colorModel_ = null;
            imagePixels_ = null;
        }
        
	if (image_ == null)
	    return;
        
        Rectangle r = c.bounds();
        int w = r.width;
        int h = r.height;
        switch (resizeMode_)
        {
        case 1: // fill window
            break;
        case 2: // maintain aspect ratio
            // For a 200x100 image (aspect 2.0) in a 400x100 component, 4.0 > 2.0, so w = round(100
            // * 2.0) = 200 and h stays 100.
            if ((float)w/(float)h > originalAspect_)
                w = Math.round((float)r.height * originalAspect_);
            else
                h = Math.round((float)r.width / originalAspect_);
            break;
        // Draws at natural size and reports the original dimensions as the displayed size.
        default: // no resize
            g.drawImage(image_, 0, 0, c);
            displayedWidth_ = originalWidth_;
            displayedHeight_ = originalHeight_;
            return;
        }
	g.drawImage(image_, 0, 0, w, h, c);	
        displayedWidth_ = w;
        displayedHeight_ = h;
    }
    
    /**
     * Read the ImageViewable from the provided stream.
     */
    public void initializeFromStream(InputStream s)
        throws IOException
    {
        DataInputStream stream;
        if (s instanceof DataInputStream)
            stream = (DataInputStream)s;
        else
            stream = new DataInputStream(s);
        
        super.initializeFromStream(stream);
            
        // Any nonzero flag byte means a palette follows.
        boolean hasColorMap = stream.readByte() != 0;
        int nColors = 0;
        byte reds[], greens[], blues[];
        
        if (hasColorMap)
        {
            nColors = stream.readShort();
            if (nColors < 0)
                throw new IOException("Invalid color count: " + nColors);
            reds = new byte[nColors];
            greens = new byte[nColors];
            blues = new byte[nColors];
            
            // The palette is stored as all reds, then all greens, then all blues, each nColors
            // bytes.
            stream.readFully(reds);
            stream.readFully(greens);
            stream.readFully(blues);
            colorModel_ = new IndexColorModel(8, nColors, reds, greens, blues);
        }
        
        
        short imageWidth  = stream.readShort();
	short imageHeight = stream.readShort();
        if (imageWidth < 0 || imageHeight < 0)
            throw new IOException("Invalid image size: " + imageWidth + "x" + imageHeight);
	
        // Shorts are at most 32767, so this product fits in an int (up to 1,073,676,289). Only the
        // 3-byte buffer can overflow: 32767x32767 needs 3,221,028,867 bytes.
        int nPix = imageWidth * imageHeight;
        if (!hasColorMap && 3L * nPix > Integer.MAX_VALUE)
            throw new IOException("Image too large: " + imageWidth + "x" + imageHeight);
        
        if (hasColorMap)
        {
            // One byte per pixel, rows packed with no padding.
            byte p8[] = new byte[nPix];
            stream.readFully(p8);
            imagePixels_ = new int[nPix];
            
            for (int i = 0; i < nPix; ++i)
            {
                // Bytes are signed. Adding 256 maps -1 to 255, so indices run 0..255.
                imagePixels_[i] = p8[i];
                if (imagePixels_[i] < 0)
                    imagePixels_[i] += 256;
            }

        }
        else
        {
            byte p24[] = new byte[3 * nPix];
            stream.readFully(p24);
            imagePixels_ = new int[nPix];
            
            // Three bytes (r, g, b) per pixel, packed as opaque ARGB
            for (int i = 0; i < nPix; ++i)
                imagePixels_[i] =  
                    0xff000000 |
                    ((p24[3 * i] & 0xff) << 16) | 
                    ((p24[3 * i + 1] & 0xff) << 8) | 
                    (p24[3 * i + 2] & 0xff);
        }
        
        // Cleared so the next draw rebuilds from the new pixels instead of showing the previous
        // image.
        image_ = null;
        
        displayedWidth_ = imageWidth;
        displayedHeight_ = imageHeight;
        originalWidth_ = imageWidth;
        originalHeight_ = imageHeight;
        // For example, 200x100 gives 2.0. The resize mode 2 branch of draw depends on this value.
        originalAspect_ = (float)imageWidth / (float)imageHeight;
    }
    
    /** Holds value of property image. */
    private Image image_;
    /**
     * These 1x1 values hold until a stream is read or an image is given.
     */
    private int displayedWidth_ = 1;
    private int displayedHeight_ = 1;
    private int originalWidth_ = 1;
    private int originalHeight_ = 1;
    private float originalAspect_ = 1.0F;
    private int resizeMode_ = 0;
    private IndexColorModel colorModel_;
    private int imagePixels_[];
    
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        // After a draw the pixel buffer has been dropped, so pixels are grabbed back from image_
        // at original size as default-RGB values.
        if (imagePixels_ == null)
        {
            int pixels[];
            pixels = new int[originalWidth_ * originalHeight_];
            
            PixelGrabber pixelGrabber = new PixelGrabber(image_, 0, 0, 
                                                         originalWidth_, originalHeight_, 
                                                         pixels, 
                                                         0, originalWidth_);
            
            try
            {
                pixelGrabber.grabPixels();
            }
            catch (InterruptedException e)
            {
                // The serialization hook may only throw IOException, so the interruption is
                // rewrapped.
                throw new IOException("Interrupted: " + e.getMessage());
            }
            out.writeObject(pixels);
        }
        else if (colorModel_ != null)
        {
            // readObject has no colour model, so palette indices go out as default-RGB values.
            int pixels[] = new int[imagePixels_.length];
            for (int i = 0; i < pixels.length; ++i)
                pixels[i] = colorModel_.getRGB(imagePixels_[i]);
            out.writeObject(pixels);
        }
        else
            out.writeObject(imagePixels_);
        
        // The write order here must match the read order in readObject.
        out.writeInt(displayedWidth_);
        out.writeInt(displayedHeight_);
        out.writeInt(originalWidth_);
        out.writeInt(originalHeight_);
        out.writeFloat(originalAspect_);
        out.writeInt(resizeMode_);
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException
    {
        try
        {
            // image_ is not serialized. The first draw rebuilds it from these pixels.
            imagePixels_ = (int[])in.readObject();
            displayedWidth_ = in.readInt();
            displayedHeight_ = in.readInt();
            originalWidth_ = in.readInt();
            originalHeight_ = in.readInt();
            originalAspect_ = in.readFloat();
            resizeMode_ = in.readInt();
        }
        catch (Exception e)
        {
            // Any failure, including a failed cast, comes out as an IOException carrying the
            // original message.
            throw new IOException(e.getMessage());
        }
    }
}
