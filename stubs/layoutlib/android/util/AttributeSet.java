// Stand-in for Android's android.util.AttributeSet, part of the stand-in renderer (layoutlib.jar):
// the attributes of one layout element.
package android.util;

public interface AttributeSet {
	int getAttributeCount();

	String getAttributeName(int index);

	String getAttributeValue(int index);

	String getAttributeValue(String namespace, String name);
}
