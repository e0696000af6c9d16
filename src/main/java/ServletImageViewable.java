/*
 * Decodes a palette image from a stream: after the base header and one skipped byte come a 16-bit
 * colour count, the red, green and blue tables, then 16-bit width and height and the pixel rows of
 * one byte each. The result is wrapped in an ImageContainer; draw paints nothing, and getImage
 * returns null until initializeFromStream succeeds.
 */
import com.obtaria.jwave.ImageContainer;
import com.obtaria.jwave.Viewable;

import java.awt.Component;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServletImageViewable extends Viewable
{
    public ServletImageViewable()
    {
    }
    
    // Only carries the decoded image; nothing is drawn here.
    public void draw(Graphics g, Component c)
    {
    }
    
    public void initializeFromStream(InputStream s)
            throws IOException
    {
        DataInputStream stream;
        if (s instanceof DataInputStream)
            stream = (DataInputStream)s;
        else
            stream = new DataInputStream(s);
        
        super.initializeFromStream(stream);
        
	// Then an image
	stream.readByte();
	
	byte reds[], greens[], blues[];
	short nColors = stream.readShort();
        if (nColors < 0)
            throw new IOException("Invalid color count: " + nColors);
        
        reds = new byte[nColors];
        greens = new byte[nColors];
        blues = new byte[nColors];
        
        stream.readFully(reds);
        stream.readFully(greens);
        stream.readFully(blues);
        
        short imageWidth  = stream.readShort();
	short imageHeight = stream.readShort();
        // Zero width is accepted, but height must be at least 1 because ImageContainer reads the
        // length of row 0.
        if (imageWidth < 0 || imageHeight < 1)
            throw new IOException("Invalid image size: " + imageWidth + "x" + imageHeight);
	
        byte image[][] = new byte[imageHeight][imageWidth];
        
        // Rows are read top to bottom, each exactly imageWidth bytes; a 4x2 image consumes 8
        // bytes.
        for (int y = 0; y < imageHeight; ++y)
            stream.readFully(image[y]);
        
        
	image_ = new ImageContainer(image, reds, greens, blues);
    }
    
    public ImageContainer getImage()
    {
        return image_;
    }
    
    /**
     * Null until a stream has been read.
     */
    ImageContainer image_;
}
