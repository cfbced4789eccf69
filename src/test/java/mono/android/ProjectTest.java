/*
 * Checks a project's resources through messages to its target on the host shared by
 * HostTestSupport. Each test loads a fresh copy of the project, so changes to files or virtual
 * resources do not leak into the others. The tests cover resolving resource files, virtual
 * resources, change notifications, forced reloads and library resources. The last test builds a
 * Project in this JVM over a socket the test holds.
 */
package mono.android;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import com.android.resources.ResourceType;
import com.android.util.Pair;

import org.junit.Test;

import static mono.android.HostTestSupport.*;
import static org.junit.Assert.*;

/** A project's resources, through the messages to its target. */
public class ProjectTest extends HostTestSupport {
	/**
	 * A new session is opened for each query, so the value reflects the project's resources at
	 * that moment; the value is null when no string has that name.
	 */
	static String value(String project, String name) throws Exception
	{
		String session = (String) send(ide, project, "CreateSession", "Parameters", sessionParameters()).getArgument("SessionId");
		return (String) send(ide, session, "GetResourceValue", "ResourceType", "string", "Name", name).getArgument("Value");
	}

	/**
	 * Every resource is asked for with the land orientation qualifier.
	 */
	static Object[] files(String project, String type, String name) throws Exception
	{
		return (Object[]) send(ide, project, "ResolveResourceFiles", "Resources", new Object[] {
			map("type", type, "name", name, "qualifiers", map("ScreenOrientationQualifier", "land")) }).getArgument("Files");
	}

	@Test
	public void resolveResourceFilesNamesTheHoldingFileOrWhereItWouldGo() throws Exception
	{
		File folder = copyProject();
		String project = loadProject(ide, folder);
		assertArrayEquals(new Object[] { new File(folder, "res/values-land/strings.xml").getPath() }, files(project, "string", "hello"));
		// A color that exists nowhere still gets a path: the file in values-land where it would be
		// added, Colors.xml.
		assertArrayEquals(new Object[] { new File(folder, "res/values-land/Colors.xml").getPath() }, files(project, "color", "missing"));
		// With null qualifiers the layout resolves to the default folder, in the file named after
		// it.
		assertArrayEquals(new Object[] { new File(folder, "res/layout/row.xml").getPath() }, (Object[]) send(ide, project, "ResolveResourceFiles",
			"Resources", new Object[] { map("type", "layout", "name", "row", "qualifiers", null) }).getArgument("Files"));
	}

	@Test
	public void virtualResourcesOverrideUntilRemovedAndAreNotFilesOnDisk() throws Exception
	{
		File folder = copyProject();
		String project = loadProject(ide, folder);
		Object[] styleFiles = { new File(folder, "res/values/styles.xml").getPath() };
		assertArrayEquals(styleFiles, (Object[]) send(ide, project, "FindStyleSourceFiles", "StyleName", "AppTheme").getArgument("Paths"));
		// One resource is set alone and two in a batch; their ids v1 to v3 are what removes them
		// later.
		send(ide, project, "SetVirtualResource", "Id", "v1", "Value", "Virtual", "Qualifiers", map(), "ResourceType", "string", "Name", "hello");
		send(ide, project, "SetVirtualResources", "Resources", new Object[] {
			map("Id", "v2", "Value", "Virtual title", "Qualifiers", null, "ResourceType", "string", "Name", "title"),
			map("Id", "v3", "Value", "New", "Qualifiers", map(), "ResourceType", "string", "Name", "added") });
		// The virtual values count after a reload without Force.
		send(ide, project, "ReloadResources", "Force", false);
		assertEquals("Virtual", value(project, "hello"));
		assertEquals("Virtual title", value(project, "title"));
		assertEquals("New", value(project, "added"));
		// Once virtual resources are set, AppTheme no longer reports its styles.xml source.
		assertEquals(0, ((Object[]) send(ide, project, "FindStyleSourceFiles", "StyleName", "AppTheme").getArgument("Paths")).length);
		// A null value removes the resource by id, and an id that was never set is accepted
		// without an error.
		send(ide, project, "SetVirtualResources", "Resources", new Object[] { map("Id", "v1", "Value", null), map("Id", "v3", "Value", null),
			map("Id", "never-set", "Value", null) });
		send(ide, project, "ReloadResources", "Force", false);
		// hello is back to its value on disk, added is gone, and no Strings.xml was written to
		// disk.
		assertEquals("Hello World", value(project, "hello"));
		assertNull(value(project, "added"));
		assertFalse(new File(folder, "res/values/Strings.xml").exists());
	}

	@Test
	public void changesOnDiskAreSeenWhenNotifiedOrOnAForcedReload() throws Exception
	{
		File folder = copyProject();
		String project = loadProject(ide, folder);
		File file = new File(folder, "res/values/more.xml");
		Files.write(file.toPath(), "<resources><string name=\"more\">One</string></resources>".getBytes());
		// The new file is seen after the host is told its path changed; the same holds below when
		// it is rewritten and when it is deleted.
		send(ide, project, "NotifyPathChange", "Path", file.getPath(), "Change", 1, "IsFolder", false);
		assertEquals("One", value(project, "more"));
		Files.write(file.toPath(), "<resources><string name=\"more\">Two</string></resources>".getBytes());
		send(ide, project, "NotifyPathChange", "Path", file.getPath(), "Change", 4, "IsFolder", false);
		assertEquals("Two", value(project, "more"));
		Files.write(file.toPath(), "<resources><string name=\"more\">Three</string></resources>".getBytes());
		// A forced reload picks up the third edit with no path notification.
		send(ide, project, "ReloadResources", "Force", true);
		assertEquals("Three", value(project, "more"));
		Files.delete(file.toPath());
		send(ide, project, "NotifyPathChange", "Path", file.getPath(), "Change", 2, "IsFolder", false);
		assertNull(value(project, "more"));
	}

	@Test
	public void libraryResourcesLoseToTheProjectsAndFollowTheLibraryList() throws Exception
	{
		String project = loadProject(ide, copyProject());
		assertEquals("From library", value(project, "lib_text"));
		assertEquals("Hello World", value(project, "hello"));
		// An empty library list drops the library's string, which the project does not define.
		send(ide, project, "ReloadLibraryProjects", "ExtraLibraryLocations", new Object[0]);
		assertNull(value(project, "lib_text"));
		send(ide, project, "Unload");
		// After Unload the project's target is gone, so any further message to it is an error.
		assertTrue(ide.send(message(project, "ReloadResources", "Force", false)).isError());
	}

	@Test
	public void registeredIdsResolveBothWaysAndNewNamesGetFreshIds() throws Exception
	{
		// The host's side runs in this JVM, connected to the IDE's side that this test holds.
		try (ServerSocket ideSide = new ServerSocket(0)) {
			// The connection must be made before accept, which then returns the host's side of it.
			HostProcessConnection.Connect(ideSide.getLocalPort(), new AndroidDesignerHost());
			try (Socket accepted = ideSide.accept()) {
				File folder = copyProject();
				// The project is built directly, with target Project/test, and is not loaded
				// through the host.
				Project project = new Project("Project/test", new File(folder, "res").getPath(), folder.getPath(), folder.getPath(), "Demo", null, null);
				// Each id entry reads type, name and value, separated by commas.
				project.processMessage(message(project.getTarget(), "SetResourceIds", "Ids", new Object[] { "id,button1,2131230720" }));
				assertEquals(Integer.valueOf(2131230720), project.getResourceId(ResourceType.ID, "button1"));
				assertEquals(Pair.of(ResourceType.ID, "button1"), project.resolveResourceId(2131230720));
				// Names with no registered id get new ones in the order asked, counting up across
				// types: other gets 1001, then layout main gets 1002.
				assertEquals(Integer.valueOf(1001), project.getResourceId(ResourceType.ID, "other"));
				assertEquals(Integer.valueOf(1002), project.getResourceId(ResourceType.LAYOUT, "main"));
				assertEquals(Pair.of(ResourceType.ID, "other"), project.resolveResourceId(1001));
				assertEquals("com.example.demo", project.getProjectPackageName());
			}
		}
	}
}
