package mono.android;

import com.android.ide.common.rendering.api.IImageFactory;

import java.awt.image.BufferedImage;

/**
 * Hands out a new image of exactly the size asked for each time.
 */
public class FixedImageFactory implements IImageFactory {
	@Override
	public BufferedImage getImage(int width, int height)
	{
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}
}
