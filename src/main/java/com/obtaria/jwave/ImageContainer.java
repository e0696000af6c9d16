/*
 * Holds a palette image as rows of byte indices plus red, green and blue tables.
 */
package com.obtaria.jwave;

public class ImageContainer
{
    /**
     * Width comes from row 0, so at least one row is needed; arrays are stored, not copied.
     */
    public ImageContainer(byte[][] image, byte[] reds, byte[] greens, byte[] blues)
    {
        this.image = image;
        height = image.length;
        width = image[0].length;
        this.reds = reds;
        this.greens = greens;
        this.blues = blues;
    }
    
    public byte[][] image;
    public int width, height;
    public byte[] reds, greens, blues;
}
