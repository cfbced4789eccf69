/*
 * Presents an unpacked library archive directory as an IProject so the resource manager can load
 * its resources like a real project. All paths are fixed child names resolved against the archive
 * root. The constructor registers the object with the resource manager only when a res folder
 * exists, and getProjectResources later reads back that registration. getFolder and
 * getResourcesFolder both wrap the same res directory in an AdtFolder. Jar lookups walk the
 * directory on each call and never cache results.
 */
package mono.android;

import com.android.ide.eclipse.adt.internal.resources.manager.ProjectResources;
import com.android.ide.eclipse.adt.internal.resources.manager.ResourceManager;
import com.android.ide.eclipse.adt.io.IFolderWrapper;
import com.android.io.IAbstractFolder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;

import mono.android.eclipse.AdtFolder;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class AarProject implements IProject 
{
	Project parentProject;
	/**
	 * Root of the unpacked archive; every path getter appends one fixed name to it, for example
	 * R.txt, res or libs.
	 */
	String explodedAarPath;
	
	public AarProject (Project parent, String explodedAarPath)
	{
		this.parentProject = parent;
		this.explodedAarPath = explodedAarPath;
		// The project is registered only when res exists, so for an archive without res the
		// resource manager is never told about this object.
		if (Files.exists (getResFolderPath()))
			ResourceManager.getInstance ().createProject (this, null);
	}
	
	public Project getParentProject()
	{
		return parentProject;
	}
	
	public ProjectResources getProjectResources () 
	{
        return ResourceManager.getInstance ().getProjectResources (this);
	}
	
	/**
	 * Tries classes.jar at the root, then any .jar at the root, then any .jar under bin, and
	 * returns the first hit or null.
	 */
	public Path getClassesJarPath () 
	{
		Path path = Paths.get (explodedAarPath, "classes.jar");
		if (path.toFile().exists())
			return path;
		
		try (DirectoryStream<Path> foundJar = Files.newDirectoryStream (Paths.get (explodedAarPath), "*.jar")) {
			// Directory stream order is not specified, so with several root jars the one chosen is
			// not fixed.
			Path first = Iterables.getFirst (foundJar, null);
			if (first != null)
				return first;
		} catch (IOException e) {
			return null;
		}
		
		// Otherwise look for a jar in the bin folder
		Path binPath = Paths.get (explodedAarPath, "bin");
		if (binPath.toFile().exists()) {
			try (DirectoryStream<Path> foundJar = Files.newDirectoryStream (binPath, "*.jar")) {
				return Iterables.getFirst (foundJar, null);
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	public Path getRDotTxtPath () 
	{
		return Paths.get (explodedAarPath, "R.txt");
	}

	public Path getResFolderPath () 
	{
		return Paths.get (explodedAarPath, "res");
	}
	
	public Path getManifestPath () 
	{
		return Paths.get (explodedAarPath, "AndroidManifest.xml");
	}

	/**
	 * Every .jar directly under libs, not subfolders; a missing folder or a listing error both
	 * give an empty list rather than null.
	 */
	public Collection<Path> getExtraJarDependencies ()
	{
		final Path jars = Paths.get (explodedAarPath, "libs");
		
		if(!Files.exists(jars))
			return Collections.emptyList();
		
		try (DirectoryStream<Path> foundJars = Files.newDirectoryStream (jars, "*.jar")) {
			return Lists.newArrayList (foundJars);
		} catch (IOException e) {
			return Collections.emptyList();
		}
	}

	@Override
	public Object getName () {
		return null;
	}

	@Override
	public IFolder getFolder (String name)
	{
		// Only the name res is mapped; any other name gives null.
		if (name.equals ("res"))
			return new AdtFolder (this, getResFolderPath().toFile());
		
		return null;
	}

	@Override
	public boolean hasNature (String id) throws CoreException {
		return true;
	}

	@Override
	public boolean isOpen () {
		return true;
	}

	@Override
	public void setPersistentProperty (QualifiedName name, String value) throws CoreException
	{
		
	}

	@Override
	public IProject [] getFullLibraryProjects () {
		return new IProject [0];
	}
	
	@Override
	public IAbstractFolder getResourcesFolder()
	{
		return new IFolderWrapper (new AdtFolder (this, getResFolderPath().toFile()));
	}
}
