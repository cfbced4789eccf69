/*
 * Drives layout sessions through messages to their targets, on the host shared by HostTestSupport
 * and one copy of the project loaded once for the class. Each test opens sessions of its own, at
 * the default 320 by 480 screen from sessionParameters. The tests cover a level no platform has,
 * rendering and its view tree, tools attributes, editing views, resource queries, drawing XML and
 * drawables, indirect rendering and unloading.
 */
package mono.android;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import static mono.android.HostTestSupport.*;
import static org.junit.Assert.*;

/** Layout sessions on the stand-in renderer, through the messages to a session's target. */
public class SessionTest extends HostTestSupport {
	/**
	 * The first placeholder takes extra root attributes and the second the children; the root's
	 * cookie is always root.
	 */
	static final String ROOT = "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
		+ " xmlns:tools=\"http://schemas.android.com/tools\" android:orientation=\"vertical\""
		+ " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\" __cookie=\"root\" %s>%s</LinearLayout>";
	static final String TEXT = "<TextView android:text=\"@string/hello\" android:layout_width=\"wrap_content\""
		+ " android:layout_height=\"wrap_content\" __cookie=\"text\" />";
	static File folder;
	static String project;

	/**
	 * JUnit runs the superclass's startHost first, so ide is connected before the project loads.
	 */
	@BeforeClass
	public static void loadTheProject() throws Exception
	{
		folder = copyProject();
		project = loadProject(ide, folder);
	}

	static String session(Object... parameters) throws Exception
	{
		return (String) send(ide, project, "CreateSession", "Parameters", sessionParameters(parameters)).getArgument("SessionId");
	}

	static String loaded(String rootAttributes, String children, Object... parameters) throws Exception
	{
		String session = session(parameters);
		send(ide, session, "Load", "LayoutXml", String.format(ROOT, rootAttributes, children));
		return session;
	}

	static BufferedImage image(BinaryMessage response) throws Exception
	{
		return ImageIO.read(new ByteArrayInputStream((byte[]) response.getArgument("Image")));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> child(Map<String, Object> view, int index)
	{
		// Children is an array of maps, one per child view in layout order.
		return (Map<String, Object>) ((Object[]) view.get("Children"))[index];
	}

	@Test
	public void aLevelNobodyHasIsAUserError() throws Exception
	{
		BinaryMessage response = ide.send(message(project, "CreateSession", "Parameters", sessionParameters("renderingSdkVersion", 99)));
		assertTrue(response.isError());
		assertEquals("Android version not installed", response.getArgument("Message"));
		// IsInternal false marks a user error, unlike an unknown target.
		assertEquals(false, response.getArgument("IsInternal"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void renderLayoutAnswersTheScreenImageAndTheViewTree() throws Exception
	{
		String session = loaded("", TEXT + "<com.example.Missing __cookie=\"missing\" /><Button __cookie=\"button\" />",
			"forceNoDecor", false, "isAppCompatTheme", true);
		BinaryMessage response = send(ide, session, "RenderLayout");
		BufferedImage image = image(response);
		assertEquals(Arrays.asList(320, 480), Arrays.asList(image.getWidth(), image.getHeight()));
		Map<String, Object> root = (Map<String, Object>) response.getArgument("RootView");
		assertEquals("root", root.get("Id"));
		assertEquals(48, root.get("Top"));
		assertEquals("android.widget.LinearLayout", root.get("Class"));
		assertEquals("android.widget.TextView", child(root, 0).get("Class"));
		// A class that cannot be found stays in the tree under its own name.
		assertEquals("com.example.Missing", child(root, 1).get("Class"));
		assertEquals("android.widget.Button", child(root, 2).get("Class"));
		assertEquals(Arrays.asList(0, 480), Arrays.asList(child(root, 2).get("Left"), root.get("Bottom")));
		// The TextView rendered without an Exception entry.
		assertNull(child(root, 0).get("Exception"));
	}

	@Test
	public void appInfoAndToolsAttributesReachTheActionBarAndAdapterRowsShow() throws Exception
	{
		String list = "<ListView tools:listitem=\"@layout/row\" android:layout_width=\"match_parent\" __cookie=\"list\" />";
		// The same list is rendered without and with tools:menu, to compare the two images.
		BufferedImage plain = image(send(ide, loaded("", list, "forceNoDecor", false), "RenderLayout"));
		String session = loaded("tools:menu=\"search,settings\"", list, "forceNoDecor", false);
		BufferedImage withMenu = image(send(ide, session, "RenderLayout"));
		// tools:listitem fills the list with rows from the row layout, four of them here.
		assertEquals(4, send(ide, session, "InvokeFunction", "ViewId", "list", "Name", "getChildCount", "Args", new Object[0]).getArgument("Result"));
		// The bar's right half, 160 by 48 pixels, changes with the menu, while the content below
		// it, 432 rows from y 48 to 480, stays the same.
		assertFalse(Arrays.equals(plain.getRGB(160, 0, 160, 48, null, 0, 160), withMenu.getRGB(160, 0, 160, 48, null, 0, 160)));
		assertArrayEquals(plain.getRGB(0, 48, 320, 432, null, 0, 320), withMenu.getRGB(0, 48, 320, 432, null, 0, 320));
		// The new application name shows in the bar's left half after the layout is loaded again.
		send(ide, project, "SetApplicationInfo", "Name", "Renamed", "Icon", null);
		send(ide, session, "Load", "LayoutXml", String.format(ROOT, "tools:menu=\"search,settings\"", list));
		assertFalse(Arrays.equals(withMenu.getRGB(0, 0, 160, 48, null, 0, 160), image(send(ide, session, "RenderLayout")).getRGB(0, 0, 160, 48, null, 0, 160)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void viewsChangeThroughTheSession() throws Exception
	{
		String session = loaded("", TEXT);
		// The inserted XML declares its own android namespace, since it is parsed apart from the
		// layout.
		String inserted = "<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\" android:text=\"New\" __cookie=\"%s\" />";
		send(ide, session, "InsertView", "ParentId", "root", "ViewXml", String.format(inserted, "new"), "Index", 0);
		// The view inserted at index 0 is replaced by one with cookie other, which is the only
		// child left once text is removed.
		send(ide, session, "ReplaceView", "ParentId", "root", "ViewId", "new", "ViewXml", String.format(inserted, "other"));
		String log = (String) send(ide, session, "SetProperties", "ViewId", "text", "Properties",
			map("text", "Changed", "background", "#ff00ff00", "bogus", "x")).getArgument("Log");
		// The unknown property bogus must not produce a null error in the log.
		assertFalse(log, log.contains("[E] null"));
		Map<String, Object> values = (Map<String, Object>) send(ide, session, "GetProperties", "ViewId", "text",
			"Properties", new Object[] { "text", "padding", "bogus" }).getArgument("Values");
		// Only text comes back; padding and bogus are absent from the values.
		assertEquals(map("text", "Changed"), values);
		assertTrue(((String) send(ide, session, "InvokeFunction", "ViewId", "text", "Name", "getParent", "Args", new Object[0])
			.getArgument("Result")).startsWith("android.widget.LinearLayout"));
		send(ide, session, "InvokeMethod", "ViewId", "text", "Name", "setPadding", "Args", new Object[] { 1, 2, 3, 4 });
		send(ide, session, "RemoveView", "ViewId", "text");
		send(ide, session, "SetScrollY", "ViewId", "root", "Offset", 7);
		Map<String, Object> root = (Map<String, Object>) send(ide, session, "RenderLayout").getArgument("RootView");
		assertEquals(1, ((Object[]) root.get("Children")).length);
		assertEquals("other", child(root, 0).get("Id"));
		send(ide, session, "Load", "LayoutXml", String.format(ROOT, "", TEXT));
		send(ide, session, "RenderLayout");
		// The scroll offset of 7 set on root survives reloading the layout.
		assertEquals(7, send(ide, session, "InvokeFunction", "ViewId", "root", "Name", "getScrollY", "Args", new Object[0]).getArgument("Result"));
		// With no parent and no view id, the replacement takes the whole root, and an empty root
		// has no Children entry.
		send(ide, session, "ReplaceView", "ParentId", null, "ViewId", null, "ViewXml", String.format(ROOT, "", ""));
		assertNull(((Map<String, Object>) send(ide, session, "RenderLayout").getArgument("RootView")).get("Children"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void resourceQueriesSeeProjectFrameworkAndTheme() throws Exception
	{
		String session = session();
		assertEquals("Hello World", send(ide, session, "GetResourceValue", "ResourceType", "string", "Name", "hello").getArgument("Value"));
		BinaryMessage resolved = send(ide, session, "ResolveResourceValue", "Value", "@color/primary");
		assertEquals(Arrays.asList("primary", false, "#ff4081", "COLOR"), Arrays.asList(resolved.getArgument("Name"),
			resolved.getArgument("IsFramework"), resolved.getArgument("Value"), resolved.getArgument("Type")));
		// @color/primary resolves through @color/accent to #ff4081, and Path lists each step after
		// the first.
		assertArrayEquals(new Object[] { "@color/accent", "#ff4081" }, (Object[]) resolved.getArgument("Path"));
		Map<String, Object> framework = (Map<String, Object>) send(ide, session, "GetResources", "Type", "color", "ForFramework", true).getArgument("Resources");
		assertEquals("#ff000000", framework.get("black"));
		// Colors that come from the theme read @@theme@@, and windowBackground is not listed among
		// colors.
		assertEquals("@@theme@@", framework.get("colorPrimary"));
		assertEquals("@@theme@@", framework.get("textColorPrimary"));
		assertFalse(framework.containsKey("windowBackground"));
		Map<String, Object> own = (Map<String, Object>) send(ide, session, "GetResources", "Type", "color", "ForFramework", false).getArgument("Resources");
		// The project's own colors come back as written, references included.
		assertEquals(map("accent", "#ff4081", "primary", "@color/accent"), own);
	}

	@Test
	public void renderXmlAndRenderDrawableAnswerImagesOfTheirOwnSize() throws Exception
	{
		File drawable = new File(folder, "res/drawable/dot.png");
		drawable.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", drawable);
		// The drawable is added after the project loaded, so the folder's change is reported
		// before a session uses it.
		send(ide, project, "NotifyPathChange", "Path", drawable.getParent(), "Change", 1, "IsFolder", true);
		String session = session();
		String xml = TEXT.replace("<TextView", "<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\"");
		BufferedImage content = image(send(ide, session, "RenderXml", "Xml", xml, "Width", 400, "Height", 800));
		// RenderXml sizes the image to its content, well under the 400 by 800 given.
		assertTrue(content.getWidth() > 10 && content.getWidth() < 400 && content.getHeight() < 40);
		// The drawable is drawn at the requested 8 by 6, not at its own 2 by 2.
		BufferedImage own = image(send(ide, session, "RenderDrawable", "Name", "dot", "FromFramework", false, "Width", 8, "Height", 6));
		assertEquals(Arrays.asList(8, 6), Arrays.asList(own.getWidth(), own.getHeight()));
		BufferedImage framework = image(send(ide, session, "RenderDrawable", "Name", "screen_background_light", "FromFramework", true, "Width", 4, "Height", 4));
		// The corner pixel of the framework drawable is opaque white.
		assertEquals(0xFFFFFFFF, framework.getRGB(3, 3));
	}

	@Test
	public void indirectRenderingPutsTheFrameInTheSurface() throws Exception
	{
		String session = loaded("", TEXT, "useIndirectRendering", true);
		// The surface file is named after the session id, with '/' turned into '-' and -0.png
		// appended; deleting it first means the file read below comes from this render.
		File surface = new File(System.getProperty("java.io.tmpdir"), "designer-surface-" + session.replace('/', '-') + "-0.png");
		surface.delete();
		// With indirect rendering the response's image is empty and the frame goes to the surface
		// file.
		assertEquals(0, ((byte[]) send(ide, session, "RenderLayout").getArgument("Image")).length);
		assertEquals(320, ImageIO.read(surface).getWidth());
	}

	@Test
	public void unloadRemovesTheSessionsTarget() throws Exception
	{
		String session = loaded("", TEXT);
		send(ide, session, "FlushBinaries");
		send(ide, session, "Unload");
		// After Unload the session's target is gone, so rendering it is an error.
		assertTrue(ide.send(message(session, "RenderLayout")).isError());
	}

	@Test
	public void seekBarHasAnAppCompatClass()
	{
		// The tag SeekBar maps to its AppCompat class without any session.
		assertEquals("android.support.v7.widget.AppCompatSeekBar", AppCompatHelper.getAppCompatWidgetNameFromTagName("SeekBar"));
	}
}
