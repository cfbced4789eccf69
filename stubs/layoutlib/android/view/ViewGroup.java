// Stand-in for Android's android.view.ViewGroup, part of the stand-in renderer (layoutlib.jar): a
// view whose children are stacked top to bottom.
package android.view;

import android.content.Context;
import android.util.AttributeSet;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's ViewGroup is abstract and leaves placement to subclasses; this one stacks children
 * itself.
 */
public class ViewGroup extends View {
	final List<View> children = new ArrayList<View>();

	public ViewGroup(Context context)
	{
		super(context);
	}

	public ViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void addView(View child)
	{
		addView(child, -1);
	}

	public void addView(View child, int index)
	{
		child.parent = this;
		// Android throws for a child with a parent or an index past the end; here both are just
		// added.
		children.add(index < 0 || index > children.size() ? children.size() : index, child);
	}

	public void removeView(View child)
	{
		children.remove(child);
		child.parent = null;
	}

	public int getChildCount()
	{
		return children.size();
	}

	public View getChildAt(int index)
	{
		return children.get(index);
	}

	protected boolean isHorizontal()
	{
		return false;
	}

	@Override
	protected int[] measureContent(int maxWidth, int maxHeight)
	{
		int width = maxWidth - paddingLeft - paddingRight, height = maxHeight - paddingTop - paddingBottom;
		int used = 0, across = 0;
		for (View child : children) {
			if (isHorizontal()) {
				child.measure(width - used, height);
				used += child.measuredWidth;
				across = Math.max(across, child.measuredHeight);
			} else {
				child.measure(width, height - used);
				used += child.measuredHeight;
				across = Math.max(across, child.measuredWidth);
			}
		}
		int[] content = isHorizontal() ? new int[] { used, across } : new int[] { across, used };
		int[] own = super.measureContent(maxWidth, maxHeight);
		return new int[] { Math.max(content[0] + own[0], own[0]), Math.max(content[1] + own[1], own[1]) };
	}

	@Override
	public void layout(int x, int y)
	{
		super.layout(x, y);
		int cx = paddingLeft, cy = paddingTop;
		for (View child : children) {
			child.layout(cx, cy);
			if (isHorizontal())
				cx += child.measuredWidth;
			else
				cy += child.measuredHeight;
		}
	}

	@Override
	protected void drawContent(Graphics2D g)
	{
		for (View child : children)
			child.draw(g);
	}
}
