// Stand-in for ADT's com.android.ide.eclipse.adt.io.IFileWrapper: a project's file on disk seen as
// sdk-common's IAbstractFile.
package com.android.ide.eclipse.adt.io;

import com.android.io.IAbstractFile;
import com.android.io.IAbstractFolder;
import com.android.io.StreamException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.resources.IFile;

public class IFileWrapper implements IAbstractFile {
	final IFile file;

	public IFileWrapper(IFile file)
	{
		this.file = file;
	}

	@Override
	public InputStream getContents() throws StreamException
	{
		try {
			return new FileInputStream(file.getLocation());
		} catch (FileNotFoundException e) {
			throw new StreamException(e, this, StreamException.Error.FILENOTFOUND);
		}
	}

	@Override
	public void setContents(InputStream source) throws StreamException
	{
		// Throws in this stub, while ADT's IFileWrapper writes the stream into the workspace file.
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

	@Override
	public long getModificationStamp()
	{
		return file.getModificationStamp();
	}

	@Override
	public String getName()
	{
		return file.getName();
	}

	@Override
	public String getOsLocation()
	{
		return file.getLocation().getPath();
	}

	@Override
	public String getPath()
	{
		return getOsLocation();
	}

	@Override
	public boolean exists()
	{
		return file.getLocation().isFile();
	}

	@Override
	public IAbstractFolder getParentFolder()
	{
		return new IFolderWrapper(file.getParent());
	}

	@Override
	public boolean delete()
	{
		// Deletes nothing here, while ADT's IFileWrapper deletes the workspace file.
		return false;
	}
}
