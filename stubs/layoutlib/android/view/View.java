// Stand-in for Android's android.view.View, part of the stand-in renderer (layoutlib.jar): a box
// with layout size, padding, background and scroll offsets that measures, lays out and draws
// itself plainly.
package android.view;

import android.content.Context;
import android.util.AttributeSet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

public class View {
	public static final int MATCH_PARENT = -1, WRAP_CONTENT = -2;
	final Context context;
	protected final Map<String, String> properties = new HashMap<String, String>();
	ViewGroup parent;
	int left, top, right, bottom;
	int measuredWidth, measuredHeight;
	int layoutWidth = WRAP_CONTENT, layoutHeight = WRAP_CONTENT;
	protected int paddingLeft, paddingTop, paddingRight, paddingBottom;
	Integer backgroundColor;
	int scrollX, scrollY;

	public View(Context context)
	{
		this.context = context;
	}

	/** Attributes of the layout that the view doesn't know are kept as they are. */
	public View(Context context, AttributeSet attrs)
	{
		this(context);
		if (attrs != null)
			for (int i = 0; i < attrs.getAttributeCount(); i++)
				if (!setAttribute(attrs.getAttributeName(i), attrs.getAttributeValue(i)))
					properties.put(attrs.getAttributeName(i), attrs.getAttributeValue(i));
	}

	/**
	 * Applies and keeps one attribute by its name without namespace; false, and nothing kept, when
	 * this view doesn't know it.
	 */
	public boolean setAttribute(String name, String value)
	{
		switch (name) {
			case "layout_width":
				layoutWidth = context.resolveDimension(value, WRAP_CONTENT);
				break;
			case "layout_height":
				layoutHeight = context.resolveDimension(value, WRAP_CONTENT);
				break;
			case "background":
				backgroundColor = context.resolveColor(value);
				break;
			case "padding":
				int padding = context.resolveDimension(value, 0);
				setPadding(padding, padding, padding, padding);
				break;
			default:
				return false;
		}
		properties.put(name, value);
		return true;
	}

	public String getAttribute(String name)
	{
		return properties.get(name);
	}

	public Context getContext() { return context; }
	public ViewGroup getParent() { return parent; }
	public int getLeft() { return left; }
	public int getTop() { return top; }
	public int getRight() { return right; }
	public int getBottom() { return bottom; }
	public int getPaddingLeft() { return paddingLeft; }
	public int getPaddingTop() { return paddingTop; }
	public int getScrollY() { return scrollY; }
	public void setScrollX(int value) { scrollX = value; }
	public void setScrollY(int value) { scrollY = value; }

	public void setBackgroundColor(int color)
	{
		backgroundColor = color;
	}

	public void setPadding(int left, int top, int right, int bottom)
	{
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	/** Width and height of what the view shows, padding included. */
	protected int[] measureContent(int maxWidth, int maxHeight)
	{
		return new int[] { paddingLeft + paddingRight, paddingTop + paddingBottom };
	}

	public void measure(int maxWidth, int maxHeight)
	{
		int innerWidth = layoutWidth >= 0 ? layoutWidth : maxWidth;
		int innerHeight = layoutHeight >= 0 ? layoutHeight : maxHeight;
		int[] content = measureContent(innerWidth, innerHeight);
		measuredWidth = size(layoutWidth, maxWidth, content[0]);
		measuredHeight = size(layoutHeight, maxHeight, content[1]);
	}

	static int size(int spec, int max, int content)
	{
		if (spec == MATCH_PARENT)
			return Math.max(max, 0);
		if (spec == WRAP_CONTENT)
			return Math.max(Math.min(content, max), 0);
		return spec;
	}

	public void layout(int x, int y)
	{
		left = x;
		top = y;
		right = x + measuredWidth;
		bottom = y + measuredHeight;
	}

	/** Draws the view at its place; the graphics are in its parent's coordinates. */
	public void draw(Graphics2D g)
	{
		if (backgroundColor != null) {
			g.setColor(new Color(backgroundColor, true));
			g.fillRect(left, top, right - left, bottom - top);
		}
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(left, top, right - left - 1, bottom - top - 1);
		Graphics2D inner = (Graphics2D) g.create(left, top, right - left, bottom - top);
		inner.translate(-scrollX, -scrollY);
		drawContent(inner);
		inner.dispose();
	}

	/** Draws what the view shows; the graphics are in the view's own coordinates. */
	protected void drawContent(Graphics2D g)
	{
	}
}
