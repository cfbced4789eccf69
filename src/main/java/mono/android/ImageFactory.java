package mono.android;

import java.awt.image.BufferedImage;

/**
 * Makes image providers for a screen size. A provider keeps the image it last handed out and
 * hands it out again while the same size is asked for, until its images are released.
 */
public class ImageFactory {
	public IImageProvider getImageProvider(int width, int height)
	{
		return new Provider();
	}

	static class Provider implements IImageProvider {
		BufferedImage image;

		@Override
		public synchronized BufferedImage getImage(int w, int h)
		{
			if (image == null || image.getWidth() != w || image.getHeight() != h)
				image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			return image;
		}

		@Override
		public boolean canBeUsed()
		{
			return true;
		}

		@Override
		public void displayChanged(int screen)
		{
		}

		@Override
		public synchronized void releaseImages()
		{
			image = null;
		}

		@Override
		public void dispose()
		{
			releaseImages();
		}
	}
}
