/*
 * Describes to the layout library a platform laid out in one directory holding layoutlib.jar,
 * build.prop, data/res and data/fonts. The constructor reads build.prop once into a map that backs
 * getProperty, getProperties and the version name, and getPath maps each path id onto a location
 * under the directory. Most other target queries answer fixed values, and ordering and
 * compatibility go by API level alone.
 */
package mono.android;

import com.android.sdklib.AndroidVersion;
import com.android.sdklib.BuildToolInfo;
import com.android.sdklib.IAndroidTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The platform that sits in the host's working directory beside layoutlib.jar: build.prop with
 * its API level, data/res with its resources and data/fonts.
 */
public class EmbeddedLayoutLibTarget implements IAndroidTarget {
	final String location;
	final int apiLevel;
	final Map<String, String> properties;

	public EmbeddedLayoutLibTarget(String location, int apiLevel)
	{
		this.location = location;
		this.apiLevel = apiLevel;
		// Read at construction, so later edits to build.prop are not seen by this instance.
		this.properties = readBuildProp(location);
	}

	/** The API level in the working directory's build.prop, or -1 when there is none. */
	public static int getCurrentApiLevel(String location)
	{
		// For example build.prop holding ro.build.version.sdk=23 gives 23; trim drops stray
		// spaces, and a value that isn't an integer makes parseInt throw NumberFormatException.
		String level = readBuildProp(location).get("ro.build.version.sdk");
		return level == null ? -1 : Integer.parseInt(level.trim());
	}

	static Map<String, String> readBuildProp(String location)
	{
		Properties props = new Properties();
		try (InputStream stream = new FileInputStream(new File(location, "build.prop"))) {
			props.load(stream);
		} catch (IOException e) {
			HostProcessConnection.logWarning("No build.prop in " + location);
		}
		// Copied into a plain string map; stringPropertyNames yields only the entries whose key
		// and value are both strings.
		Map<String, String> map = new HashMap<String, String>();
		for (String name : props.stringPropertyNames())
			map.put(name, props.getProperty(name));
		return map;
	}

	@Override
	public String getPath(int pathId)
	{
		switch (pathId) {
			case LAYOUT_LIB: return new File(location, "layoutlib.jar").getPath();
			case RESOURCES: return new File(location, "data/res").getPath();
			case ATTRIBUTES: return new File(location, "data/res/values/attrs.xml").getPath();
			case FONTS: return new File(location, "data/fonts").getPath();
			// Any other path id falls back to the directory itself.
			default: return location;
		}
	}

	@Override
	public File getFile(int pathId)
	{
		return new File(getPath(pathId));
	}

	@Override
	public String getLocation() { return location; }
	@Override
	public String getVendor() { return "Android"; }
	@Override
	public String getName() { return "Embedded API " + apiLevel; }
	@Override
	public String getFullName() { return getName(); }
	@Override
	public String getClasspathName() { return getName(); }
	@Override
	public String getShortClasspathName() { return getName(); }
	@Override
	public String getDescription() { return getName(); }
	@Override
	public AndroidVersion getVersion() { return new AndroidVersion(apiLevel, null); }
	@Override
	public String getVersionName() { return properties.get("ro.build.version.release"); }
	@Override
	public int getRevision() { return 1; }
	@Override
	public boolean isPlatform() { return true; }
	@Override
	public IAndroidTarget getParent() { return null; }
	@Override
	public BuildToolInfo getBuildToolInfo() { return null; }
	@Override
	public List<String> getBootClasspath() { return Collections.emptyList(); }
	@Override
	public List<OptionalLibrary> getOptionalLibraries() { return Collections.emptyList(); }
	@Override
	public List<OptionalLibrary> getAdditionalLibraries() { return Collections.emptyList(); }
	@Override
	public boolean hasRenderingLibrary() { return true; }
	@Override
	public File[] getSkins() { return new File[0]; }
	@Override
	public File getDefaultSkin() { return null; }
	@Override
	public String[] getPlatformLibraries() { return new String[0]; }
	@Override
	public String getProperty(String name) { return properties.get(name); }
	@Override
	public Map<String, String> getProperties() { return properties; }
	/**
	 * A target can run this one when its API level is at least this one's, such as a level 24
	 * target for this level 23.
	 */
	@Override
	public boolean canRunOn(IAndroidTarget target) { return target.getVersion().getApiLevel() >= apiLevel; }
	/**
	 * For example level 23 gives "android-23".
	 */
	@Override
	public String hashString() { return "android-" + apiLevel; }

	@Override
	public int compareTo(IAndroidTarget target)
	{
		// Compares by API level only, so two targets at the same level count as equal.
		return Integer.compare(apiLevel, target.getVersion().getApiLevel());
	}
}
