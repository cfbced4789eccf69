// Stand-in for Android's android.widget.TextView, part of the stand-in renderer (layoutlib.jar):
// one line of text in the session's font.
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class TextView extends View {
	CharSequence text;
	Integer textColor;
	int gravity;

	public TextView(Context context)
	{
		super(context);
	}

	public TextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean setAttribute(String name, String value)
	{
		switch (name) {
			case "text":
				properties.put(name, value);
				setText(getContext().resolve(value));
				return true;
			case "textColor":
				properties.put(name, value);
				textColor = getContext().resolveColor(value);
				return true;
			case "gravity":
				properties.put(name, value);
				Integer gravity = getContext().resolveEnum(name, value);
				setGravity(gravity == null ? 0 : gravity);
				return true;
			default:
				return super.setAttribute(name, value);
		}
	}

	public void setText(CharSequence text)
	{
		this.text = text;
	}

	public CharSequence getText()
	{
		return text == null ? "" : text;
	}

	public void setTextColor(int color)
	{
		textColor = color;
	}

	public void setGravity(int gravity)
	{
		this.gravity = gravity;
	}

	public static FontMetrics metrics(Context context)
	{
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(context.getFont());
	}

	@Override
	protected int[] measureContent(int maxWidth, int maxHeight)
	{
		int[] own = super.measureContent(maxWidth, maxHeight);
		FontMetrics metrics = metrics(getContext());
		// Measures one unwrapped line; Android's TextView breaks text into lines to fit the width.
		return new int[] { own[0] + metrics.stringWidth(getText().toString()), own[1] + metrics.getHeight() };
	}

	@Override
	protected void drawContent(Graphics2D g)
	{
		super.drawContent(g);
		// Only one gravity value centers the text and every other draws at the padding corner,
		// while Android's TextView honours each gravity flag.
		drawText(g, this, getText().toString(), textColor == null ? Color.BLACK : new Color(textColor, true), gravity == 17);
	}

	/** Draws a view's text at its padding's corner, or centered. */
	public static void drawText(Graphics2D g, View view, String text, Color color, boolean centered)
	{
		g.setFont(view.getContext().getFont());
		g.setColor(color);
		FontMetrics metrics = g.getFontMetrics();
		int x = view.getPaddingLeft(), y = view.getPaddingTop() + metrics.getAscent();
		if (centered) {
			x = (view.getRight() - view.getLeft() - metrics.stringWidth(text)) / 2;
			y = (view.getBottom() - view.getTop() - metrics.getHeight()) / 2 + metrics.getAscent();
		}
		g.drawString(text, x, y);
	}
}
