// Stand-in for ADT's DeclareStyleableInfo: one declare-styleable of attrs.xml and its attributes.
package com.android.ide.common.resources.platform;

import com.android.ide.common.api.IAttributeInfo;

public class DeclareStyleableInfo {
	final String name;
	final IAttributeInfo[] attributes;

	public DeclareStyleableInfo(String name, IAttributeInfo[] attributes)
	{
		this.name = name;
		this.attributes = attributes;
	}

	public IAttributeInfo[] getAttributes()
	{
		return attributes;
	}
}
