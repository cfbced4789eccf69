// Stand-in for the com.objectplanet.image PNG encoder: hands the image on to javax.imageio's PNG
// writer at the given compression level (0 to 9).
package com.objectplanet.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class PngEncoder {
	final int compression;

	/**
	 * The filter argument is ignored here, while the objectplanet encoder uses it to pick the PNG
	 * row filter.
	 */
	public PngEncoder(int compression, int filter)
	{
		this.compression = compression;
	}

	public void encode(BufferedImage image, OutputStream out) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(1f - compression / 9f);
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			writer.dispose();
		}
	}
}
