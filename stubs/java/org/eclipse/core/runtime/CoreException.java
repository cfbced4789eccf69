// Stand-in for Eclipse's org.eclipse.core.runtime.CoreException; the host only declares it.
package org.eclipse.core.runtime;

public class CoreException extends Exception {
}
