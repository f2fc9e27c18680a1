/*
 * Builds images from bundled resources in two passes. The constructor copies one resource verbatim
 * into the static cachedBytes. Each loadImage() then writes a PNG signature, streams its own
 * resource, splices cachedBytes in after the first 25 bytes and decodes the result. The
 * constructor must run before loadImage(), and cachedBytes is shared by every instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    ByteArrayOutputStream buffer;
    static byte[] cachedBytes;

    public ImageLoader(String imagePath)
    {
        try
        {
            buffer = new ByteArrayOutputStream();
            readResource(imagePath, true);
            cachedBytes = buffer.toByteArray();
            buffer.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns null when reading or decoding throws; each call starts with a fresh buffer.
     */
    public final Image loadImage(String imagePath)
    {
        buffer = new ByteArrayOutputStream();
        try
        {
            readResource(imagePath, false);
            Image image = Image.createImage(buffer.toByteArray(), 0, buffer.size());
            buffer.close();
            return image;
        }
        catch (Exception e)
        {
            System.out.println(e);
            return null;
        }
    }

    /**
     * When asIs is false, a PNG signature is written first. After 25 source bytes the cached
     * bytes are inserted once, and asIs is then set so the insert happens only once.
     */
    private void readResource(String path, boolean asIs)
    {
		// Counts down once per byte written and hits 0 right after the 25th byte. After that it
		// drops below 0, so the splice can happen only at that point, and a resource shorter than
		// 25 bytes gets no splice.
		int bytesBeforeInsert = 25;
        InputStream inputStream = null;
        try
        {
            inputStream = getClass().getResourceAsStream(path);
			if (!asIs)
            // PNG HEADER
                buffer.write(new byte[]
                {     (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, });
            int i;
            while ((i = inputStream.read()) >= 0)
            {
                buffer.write(i);
				if (bytesBeforeInsert >= 0) bytesBeforeInsert --;
				if (bytesBeforeInsert == 0)
				if (!asIs)
				{
					buffer.write(cachedBytes, 0, cachedBytes.length);
					asIs = true;
				}
            }
        }
        catch (IOException ex)
        {System.out.println(ex);}
        finally
        {
            try
            {
                if (inputStream != null) inputStream.close();
            }
            catch (IOException ex)
            {}
        }
    }
}
