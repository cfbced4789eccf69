// Stand-in for Eclipse's org.eclipse.core.runtime.QualifiedName, a property key; the host only
// names the type.
package org.eclipse.core.runtime;

public final class QualifiedName {
}
