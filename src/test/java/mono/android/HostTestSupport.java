package mono.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import static org.junit.Assert.assertFalse;

/**
 * Starts the host under the stand-in IDE in the built working directory and talks to it. A test
 * class that extends it shares one host, ide, among its tests.
 */
public abstract class HostTestSupport {
	static final File HOST_DIRECTORY = new File("target/host");
	static IdeStandIn ide;

	@BeforeClass
	public static void startHost() throws Exception
	{
		ide = start();
	}

	@AfterClass
	public static void stopHost() throws Exception
	{
		ide.close();
	}

	static IdeStandIn start(boolean customComponents, Map<String, String> environment) throws IOException
	{
		return new IdeStandIn(HOST_DIRECTORY, customComponents, environment);
	}

	static IdeStandIn start() throws IOException
	{
		return start(false, Collections.emptyMap());
	}

	static BinaryMessage message(String target, String name, Object... arguments)
	{
		BinaryMessage message = new BinaryMessage(name, target);
		for (int i = 0; i < arguments.length; i += 2)
			message.addArgument((String) arguments[i], arguments[i + 1]);
		return message;
	}

	/** Sends the message and returns its response, which must not be an error. */
	static BinaryMessage send(IdeStandIn ide, String target, String name, Object... arguments) throws IOException
	{
		BinaryMessage response = ide.send(message(target, name, arguments));
		assertFalse(response.toString(), response.isError());
		return response;
	}

	/** A copy of the tests' project, with its library, in a new folder. */
	static File copyProject() throws IOException
	{
		Path source = Paths.get("src/test/resources/project"), target = Files.createTempDirectory("project");
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator)
				if (!Files.isDirectory(path))
					Files.copy(path, Files.createDirectories(target.resolve(source.relativize(path)).getParent()).resolve(path.getFileName()));
		}
		return target.toFile();
	}

	/** Loads a copy of the tests' project and returns its id; the folder is the copy. */
	static String loadProject(IdeStandIn ide, File folder) throws IOException
	{
		return (String) send(ide, "Process", "LoadProject", "ResourcesDir", new File(folder, "res").getPath(),
			"AndroidDir", folder.getPath(), "AssembliesDir", new File(folder, "assemblies").getPath(), "Name", "Demo",
			"Icon", null, "ExtraLibraryLocations", new Object[] { new File(folder, "aar").getPath() }).getArgument("ProjectId");
	}

	/** The parameters of a session at the embedded level; entries given replace the defaults. */
	static Map<String, Object> sessionParameters(Object... entries)
	{
		Map<String, Object> parameters = map("qualifiers", map(), "renderingSdkVersion", 25, "theme", "AppTheme",
			"isProjectTheme", true, "isAppCompatTheme", false, "forceNoDecor", true, "layoutOnly", false,
			"isXamarinFormsDesigner", false, "useIndirectRendering", false, "density", "MEDIUM", "screenWidth", 320,
			"screenHeight", 480, "xdpi", 160f, "ydpi", 160f, "minSdkVersion", 15, "targetSdkVersion", 25,
			"extraThemeAttributes", map(), "indirectRenderingScreen", 0);
		parameters.putAll(map(entries));
		return parameters;
	}

	static Map<String, Object> map(Object... entries)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < entries.length; i += 2)
			map.put((String) entries[i], entries[i + 1]);
		return map;
	}
}
