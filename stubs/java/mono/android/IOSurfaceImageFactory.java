// Stand-in for the shared OS surface that indirect rendering draws into (a device, not rebuilt):
// each frame is written, when released, to the PNG file
// <java.io.tmpdir>/designer-surface-<session>-<screen>.png, which the IDE reads in place of an
// image in the response.
package mono.android;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class IOSurfaceImageFactory implements IImageProvider {
	final DesignerSession session;
	int screen;
	BufferedImage frame;

	public IOSurfaceImageFactory(DesignerSession session)
	{
		this.session = session;
	}

	@Override
	public synchronized BufferedImage getImage(int width, int height)
	{
		frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		return frame;
	}

	@Override
	public boolean canBeUsed()
	{
		return true;
	}

	@Override
	public synchronized void displayChanged(int screen)
	{
		this.screen = screen;
	}

	File getSurfaceFile()
	{
		return new File(System.getProperty("java.io.tmpdir"), "designer-surface-" + session.getTarget().replace('/', '-') + "-" + screen + ".png");
	}

	@Override
	public synchronized void releaseImages()
	{
		if (frame == null)
			return;
		try {
			ImageIO.write(frame, "png", getSurfaceFile());
		} catch (IOException e) {
			HostProcessConnection.logError(e);
		}
		frame = null;
	}

	@Override
	public void dispose()
	{
		releaseImages();
	}
}
