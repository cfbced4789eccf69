package mono.android;

import com.android.ide.common.rendering.api.IImageFactory;

/**
 * An image factory that holds the images it hands out until they are released.
 */
public interface IImageProvider extends IImageFactory {
	/** Whether this provider works on this machine. */
	boolean canBeUsed();

	/** The screen that the images are shown on changed. */
	void displayChanged(int screen);

	/** The images handed out so far are done with. */
	void releaseImages();

	void dispose();
}
