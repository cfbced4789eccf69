// Stand-in for Android's android.widget.LinearLayout, part of the stand-in renderer (layoutlib.jar):
// its children side by side when horizontal.
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class LinearLayout extends ViewGroup {
	public static final int HORIZONTAL = 0;
	int orientation;

	public LinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean setAttribute(String name, String value)
	{
		if (!name.equals("orientation"))
			return super.setAttribute(name, value);
		Integer orientation = getContext().resolveEnum(name, value);
		if (orientation != null)
			setOrientation(orientation);
		return true;
	}

	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}

	@Override
	protected boolean isHorizontal()
	{
		return orientation == HORIZONTAL;
	}
}
