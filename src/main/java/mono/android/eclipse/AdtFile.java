package mono.android.eclipse;

import com.android.ide.eclipse.adt.io.IFolderWrapper;
import com.android.io.IAbstractFile;
import com.android.io.IAbstractFolder;
import com.android.io.StreamException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import mono.android.Project;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

/**
 * A file of a project. When the project holds the file in memory, that content is read in place
 * of the file on disk. An in-memory file is handed to the resource repository as itself, so it is
 * never taken for a file on disk.
 */
public class AdtFile extends AdtResource implements IFile, IAbstractFile {
	public AdtFile(IProject project, File file)
	{
		super(project, file);
	}

	byte[] getInMemoryContent()
	{
		return project instanceof Project ? ((Project) project).getInMemoryFileContent(file.getPath()) : null;
	}

	public boolean isInMemory()
	{
		return getInMemoryContent() != null;
	}

	@Override
	public boolean exists()
	{
		return isInMemory() || file.isFile();
	}

	@Override
	public InputStream getContents() throws StreamException
	{
		byte[] content = getInMemoryContent();
		if (content != null)
			return new ByteArrayInputStream(content);
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new StreamException(e, this, StreamException.Error.FILENOTFOUND);
		}
	}

	@Override
	public long getModificationStamp()
	{
		return file.lastModified();
	}

	@Override
	public String getOsLocation()
	{
		return file.getPath();
	}

	@Override
	public String getPath()
	{
		return file.getPath();
	}

	@Override
	public IFolder getParent()
	{
		return new AdtFolder(project, file.getParentFile(), true);
	}

	@Override
	public IAbstractFolder getParentFolder()
	{
		return new IFolderWrapper(getParent());
	}

	@Override
	public boolean delete()
	{
		return false;
	}

	@Override
	public void setContents(InputStream source) throws StreamException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public OutputStream getOutputStream() throws StreamException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public PreferredWriteMode getPreferredWriteMode()
	{
		return PreferredWriteMode.INPUTSTREAM;
	}
}
