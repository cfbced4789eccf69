// Stand-in for ADT's IdeScanningContext: sdk-common's ScanningContext for one project's resources.
package com.android.ide.eclipse.adt.internal.resources.manager;

import com.android.ide.common.resources.ResourceRepository;
import com.android.ide.common.resources.ScanningContext;

import org.eclipse.core.resources.IProject;

public class IdeScanningContext extends ScanningContext {
	public IdeScanningContext(ResourceRepository repository, IProject project)
	{
		super(repository);
	}
}
