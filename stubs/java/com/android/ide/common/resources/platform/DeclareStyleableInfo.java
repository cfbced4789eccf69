// Stand-in for ADT's DeclareStyleableInfo: one declare-styleable of attrs.xml and its attributes.
package com.android.ide.common.resources.platform;

import com.android.ide.common.api.IAttributeInfo;

public class DeclareStyleableInfo {
	final IAttributeInfo[] attributes;

	public DeclareStyleableInfo(String name, IAttributeInfo[] attributes)
	{
		this.attributes = attributes;
	}

	public IAttributeInfo[] getAttributes()
	{
		return attributes;
	}
}
