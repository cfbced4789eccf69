// Stand-in for ADT's com.android.ide.common.api.IAttributeInfo: an attribute declared in attrs.xml
// with its formats.
package com.android.ide.common.api;

import java.util.EnumSet;

public interface IAttributeInfo {
	enum Format {
		STRING, BOOLEAN, INTEGER, FLOAT, COLOR, DIMENSION, FRACTION, ENUM, FLAG, REFERENCE
	}

	String getName();

	EnumSet<Format> getFormats();
}
