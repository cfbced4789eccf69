/*
 * Builds a project on disk with view classes in three places (bin/classes, the library's
 * classes.jar and a jar under its libs folder), then drives a host process of its own through
 * IdeStandIn. The tests check that custom and library views render as their own classes once
 * custom components are on, and that a class rebuilt on disk is used after FlushBinaries. They
 * also check that each way the runtime fails to start is pushed as DisableCustomControls with its
 * reason, that a crash setting ends the host, and that an SDK platform renders at its level. Each
 * test closes its host through try-with-resources.
 */
package mono.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Test;

import static mono.android.HostTestSupport.*;
import static org.junit.Assert.*;

/** Custom views, library classes and SDK platforms; each case starts a host of its own. */
public class CustomComponentsTest {
	/**
	 * Serves as the custom view's class name, its element name in layouts and, through layout(),
	 * its __cookie view id.
	 */
	static final String CUSTOM = "md0123456789abcdef0123456789abcdef0.CustomView";
	/**
	 * Absolute because the host runs in its own working directory, so a relative path would
	 * resolve elsewhere there.
	 */
	static final String XA_SDK = new File("target/xa-sdk").getAbsolutePath();

	/** A TextView subclass whose text tells which class it is. */
	static String textView(String name, String text)
	{
		// The name must contain a dot: for com.example.Changing the package is com.example and the
		// class Changing, which also names the constructor.
		int dot = name.lastIndexOf('.');
		return "package " + name.substring(0, dot) + "; public class " + name.substring(dot + 1) + " extends android.widget.TextView {"
			+ " public " + name.substring(dot + 1) + "(android.content.Context c, android.util.AttributeSet a) { super(c, a); setText(\"" + text + "\"); } }";
	}

	/** Compiles the sources, each a class whose name is given before it, into the folder. */
	static File compile(File output, String... namesAndSources) throws IOException
	{
		File sources = Files.createTempDirectory("sources").toFile();
		// The output folder is on the class path, so a later compile into the same folder can
		// refer to classes compiled there earlier; layoutlib.jar supplies the android classes.
		List<String> args = new ArrayList<String>(List.of("-d", output.getPath(), "-cp", "target/host/layoutlib.jar" + File.pathSeparator + output));
		// Arguments come in pairs of class name then source, and each source goes to
		// package/Name.java, the path javac expects for a public class.
		for (int i = 0; i < namesAndSources.length; i += 2) {
			File file = new File(sources, namesAndSources[i].replace('.', '/') + ".java");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), namesAndSources[i + 1].getBytes());
			args.add(file.getPath());
		}
		output.mkdirs();
		// A compile error fails the test here, with status not 0, rather than later as a missing
		// class in the host.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		return output;
	}

	static void jar(File classes, File jar) throws IOException
	{
		jar.getParentFile().mkdirs();
		// The walk stream is closed together with the jar, since Files.walk keeps folders open
		// until closed.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath())); Stream<Path> files = Files.walk(classes.toPath())) {
			for (Path path : (Iterable<Path>) files::iterator) {
				if (Files.isDirectory(path))
					continue;
				// Entry names are relative to the class root and use '/', as jar entries need,
				// e.g. com/example/lib/LibView.class.
				out.putNextEntry(new JarEntry(classes.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(path));
			}
		}
	}

	/** The tests' project with a custom view and the runtime's package manager in bin/classes, and view classes in its library. */
	static File project(boolean withAssemblyList) throws IOException
	{
		File folder = copyProject();
		File classes = new File(folder, "bin/classes");
		compile(classes, CUSTOM, textView(CUSTOM, "Custom"), "com.example.Changing", textView("com.example.Changing", "One"));
		if (withAssemblyList)
			compile(classes, "mono.MonoPackageManager", "package mono; public class MonoPackageManager { public static String[] getAssemblies() { return new String[] { \"App.dll\" }; } }");
		// setAdapter creates and binds one holder per item and adds its view, so the child count
		// equals the adapter's getItemCount.
		String recyclerView = "package android.support.v7.widget; public class RecyclerView extends android.view.ViewGroup {"
			+ " public RecyclerView(android.content.Context c, android.util.AttributeSet a) { super(c, a); }"
			+ " public static abstract class ViewHolder { public final android.view.View itemView; public ViewHolder(android.view.View v) { itemView = v; } }"
			+ " public static abstract class Adapter<VH extends ViewHolder> { public abstract int getItemCount();"
			+ " public abstract VH onCreateViewHolder(android.view.ViewGroup p, int t); public abstract void onBindViewHolder(VH h, int p); }"
			+ " public void setAdapter(Adapter a) { for (int i = 0; i < a.getItemCount(); i++) { ViewHolder h = a.onCreateViewHolder(this, 0); a.onBindViewHolder(h, i); addView(h.itemView); } } }";
		// The library classes go into aar/classes.jar, and loadProject passes the aar folder as an
		// extra library location.
		jar(compile(Files.createTempDirectory("aar").toFile(), "com.example.lib.LibView", textView("com.example.lib.LibView", "From AAR"),
			"android.support.v7.widget.RecyclerView", recyclerView), new File(folder, "aar/classes.jar"));
		jar(compile(Files.createTempDirectory("libs").toFile(), "com.example.lib.ExtraView", textView("com.example.lib.ExtraView", "From libs")),
			new File(folder, "aar/libs/extra.jar"));
		return folder;
	}

	static String layout(String... classes)
	{
		// The root's cookie is "root", and each child's cookie is its class name, so call() can
		// address a view by its class.
		StringBuilder xml = new StringBuilder("<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" android:layout_width=\"match_parent\" __cookie=\"root\">");
		for (String name : classes)
			xml.append("<").append(name).append(" __cookie=\"").append(name).append("\" />");
		return xml.append("</LinearLayout>").toString();
	}

	static Object call(IdeStandIn ide, String session, String viewId, String method) throws IOException
	{
		// Invokes a method with no arguments on the view whose id is given and returns the value
		// it answered.
		return send(ide, session, "InvokeFunction", "ViewId", viewId, "Name", method, "Args", new Object[0]).getArgument("Result");
	}

	static String session(IdeStandIn ide, String project, String xml, Object... parameters) throws IOException
	{
		// Creates the session and loads the layout into it, in that order, since Load is sent to
		// the new session's id.
		String session = (String) send(ide, project, "CreateSession", "Parameters", sessionParameters(parameters)).getArgument("SessionId");
		send(ide, session, "Load", "LayoutXml", xml);
		return session;
	}

	@Test
	public void customAndLibraryViewsRenderAsThemselves() throws Exception
	{
		File folder = project(true);
		// The first argument turns custom components on, which the other tests rely on to render
		// real classes.
		try (IdeStandIn ide = start(true, Collections.emptyMap())) {
			send(ide, "Process", "Initialize", "SdkPath", null, "XaSdkPath", XA_SDK);
			String project = loadProject(ide, folder);
			String session = (String) send(ide, project, "CreateSession", "Parameters", sessionParameters()).getArgument("SessionId");
			// The Log of this Load holds the shadow copy path, read after the assertions below.
			String log = (String) send(ide, session, "Load", "LayoutXml", layout(CUSTOM, "com.example.lib.LibView",
				"com.example.lib.ExtraView", "com.example.Changing", "android.support.v7.widget.RecyclerView")).getArgument("Log");
			assertEquals("Custom", call(ide, session, CUSTOM, "getText"));
			assertEquals("From AAR", call(ide, session, "com.example.lib.LibView", "getText"));
			assertEquals("From libs", call(ide, session, "com.example.lib.ExtraView", "getText"));
			assertEquals(RecyclerViewHelper.ITEM_COUNT, call(ide, session, "android.support.v7.widget.RecyclerView", "getChildCount"));
			assertEquals("One", call(ide, session, "com.example.Changing", "getText"));

			// The greedy leading .* makes the regex take the token after the last "shadow copy
			// path" in the log, and (?s) lets it span line breaks.
			File[] shadows = new File(log.replaceAll("(?s).*shadow copy path (\\S+).*", "$1")).listFiles();
			assertTrue(shadows.length >= 3);
			// Changing is rebuilt to say Two; FlushBinaries must then remove every shadow copy
			// whose name contains classes or extra, and the assertion holds for any file that
			// either does not match or no longer exists.
			compile(new File(folder, "bin/classes"), "com.example.Changing", textView("com.example.Changing", "Two"));
			send(ide, session, "FlushBinaries");
			for (File shadow : shadows)
				assertFalse(shadow.getName(), shadow.getName().matches(".*(classes|extra).*") && shadow.exists());
			send(ide, session, "Load", "LayoutXml", layout("com.example.Changing"));
			// Reloading after the flush shows Two, so the rebuilt class is loaded instead of the
			// earlier copy.
			assertEquals("Two", call(ide, session, "com.example.Changing", "getText"));
		}
	}

	@Test
	public void customViewsArePlaceholdersUntilCustomComponentsAreOn() throws Exception
	{
		File folder = project(true);
		// Custom components are off here, so the custom view is a placeholder whose text is its
		// simple class name, CustomView.
		try (IdeStandIn ide = start()) {
			send(ide, "Process", "Initialize", "SdkPath", null, "XaSdkPath", XA_SDK);
			String project = loadProject(ide, folder);
			String first = session(ide, project, layout(CUSTOM));
			assertEquals("CustomView", call(ide, first, CUSTOM, "getText"));
			send(ide, "Process", "ReenableCustomComponentsInProcess");
			assertEquals("Custom", call(ide, session(ide, project, layout(CUSTOM)), CUSTOM, "getText"));
			// The first session, opened while custom components were off, must still load without
			// an error response.
			send(ide, first, "Load", "LayoutXml", layout(CUSTOM));
		}
	}

	@Test
	public void failuresToStartTheRuntimeAreReported() throws Exception
	{
		// Each case pairs a DESIGNER_HOST_FAIL_CUSTOM_CONTROLS value with the reason expected.
		// With an empty value the failure comes from the setup instead: LIBRARY_NOT_FOUND by
		// giving the project folder as XaSdkPath, and NO_ASSEMBLY_LIST by leaving out
		// MonoPackageManager.
		String[][] cases = { { "", "LIBRARY_NOT_FOUND" }, { "loadlib", "COULDNT_LOAD_LIBRARY" }, { "", "NO_ASSEMBLY_LIST" },
			{ "initwrongcorlib", "CORLIB_OUT_OF_SYNC" }, { "initgenericerror", "COULDNT_INITIALIZE_LIBRARY" } };
		for (String[] c : cases) {
			File folder = project(!c[1].equals("NO_ASSEMBLY_LIST"));
			try (IdeStandIn ide = start(true, Map.of("DESIGNER_HOST_FAIL_CUSTOM_CONTROLS", c[0]))) {
				send(ide, "Process", "Initialize", "SdkPath", null, "XaSdkPath", c[1].equals("LIBRARY_NOT_FOUND") ? folder.getPath() : XA_SDK);
				// Rendering still succeeds, with the placeholder, before the failure report is
				// read.
				assertEquals("CustomView", call(ide, session(ide, loadProject(ide, folder), layout(CUSTOM)), CUSTOM, "getText"));
				// The failure reaches the IDE as a pushed message rather than as a response.
				BinaryMessage report = ide.nextPushed(10);
				assertEquals("DisableCustomControls", report.getName());
				assertEquals(c[1], report.getArgument("Reason"));
			}
		}
	}

	@Test
	public void crashSettingsEndTheHost() throws Exception
	{
		File folder = project(true);
		try (IdeStandIn ide = start(true, Map.of("DESIGNER_HOST_CRASH", "initcustomcontrols"))) {
			send(ide, "Process", "Initialize", "SdkPath", null, "XaSdkPath", XA_SDK);
			String project = loadProject(ide, folder);
			String session = (String) send(ide, project, "CreateSession", "Parameters", sessionParameters()).getArgument("SessionId");
			// Written without waiting for a response, since this host ends instead of answering
			// the Load.
			ide.write(1, message(session, "Load", "LayoutXml", layout(CUSTOM)));
			// 0x32B7 & 0xFF is 0xB7, that is 183.
			assertEquals(0x32B7 & 0xFF, ide.waitForExit()); // the exit status keeps the low byte
		}
	}

	@Test
	public void anSdkPlatformRendersAtItsLevel() throws Exception
	{
		try (IdeStandIn ide = start()) {
			// Only the SDK path is given here, so custom components play no part.
			send(ide, "Process", "Initialize", "SdkPath", new File("target/sdk").getAbsolutePath(), "XaSdkPath", null);
			String project = loadProject(ide, copyProject());
			String session = session(ide, project, layout("TextView"), "renderingSdkVersion", 23);
			// The framework string ok reads OK (API 23) only when the platform at level 23 was
			// loaded, not the default 25.
			assertEquals("OK (API 23)", ((Map<?, ?>) send(ide, session, "GetResources", "Type", "string", "ForFramework", true).getArgument("Resources")).get("ok"));
			// The root's right edge equals the screen width of 320 from the session parameters.
			assertEquals(320, ((Map<?, ?>) send(ide, session, "RenderLayout").getArgument("RootView")).get("Right"));
			// Sent without send(), which would fail the test on the error response expected here.
			BinaryMessage missing = ide.send(message(project, "CreateSession", "Parameters", sessionParameters("renderingSdkVersion", 22)));
			assertEquals("Android version not installed", missing.getArgument("Message"));
		}
	}
}
