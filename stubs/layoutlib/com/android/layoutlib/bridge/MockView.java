// Part of the stand-in renderer (layoutlib.jar): the placeholder for a view whose class can't be
// loaded, a FrameLayout that shows a text in its middle.
package com.android.layoutlib.bridge;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public class MockView extends FrameLayout {
	CharSequence text;
	Integer textColor;

	public MockView(Context context)
	{
		super(context);
	}

	public void setText(CharSequence text)
	{
		this.text = text;
	}

	public CharSequence getText()
	{
		return text;
	}

	public void setTextColor(int color)
	{
		textColor = color;
	}

	@Override
	protected int[] measureContent(int maxWidth, int maxHeight)
	{
		int[] content = super.measureContent(maxWidth, maxHeight);
		FontMetrics metrics = TextView.metrics(getContext());
		int textWidth = text == null ? 0 : metrics.stringWidth(text.toString());
		return new int[] { Math.max(content[0], textWidth + paddingLeft + paddingRight),
			Math.max(content[1], metrics.getHeight() + paddingTop + paddingBottom) };
	}

	@Override
	protected void drawContent(Graphics2D g)
	{
		if (text != null)
			TextView.drawText(g, this, text.toString(), textColor == null ? Color.DARK_GRAY : new Color(textColor, true), true);
		super.drawContent(g);
	}
}
