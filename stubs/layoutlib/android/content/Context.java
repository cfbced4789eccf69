// Stand-in for Android's android.content.Context, part of the stand-in renderer (layoutlib.jar):
// what a view needs of its session to read its attributes: the resources with the theme, the
// density and the enum and flag values of attrs.xml.
package android.content;

import com.android.ide.common.rendering.api.RenderResources;
import com.android.ide.common.rendering.api.ResourceValue;

import java.awt.Font;
import java.util.Map;

public class Context {
	final RenderResources resources;
	final float density;
	final Map<String, Map<String, Integer>> enumValues;
	final Font font;

	public Context(RenderResources resources, float density, Map<String, Map<String, Integer>> enumValues, Font font)
	{
		this.resources = resources;
		this.density = density;
		this.enumValues = enumValues;
		this.font = font;
	}

	public float getDensity()
	{
		return density;
	}

	public Font getFont()
	{
		return font.deriveFont(14 * density);
	}

	/** The value with its @ and ? references followed to the end, or null when one doesn't resolve. */
	public String resolve(String value)
	{
		if (value == null || !(value.startsWith("@") || value.startsWith("?")) || value.startsWith("@+"))
			return value;
		ResourceValue resource = resources.findResValue(value, false);
		if (resource == null)
			return null;
		resource = resources.resolveResValue(resource);
		return resource == null ? null : resource.getValue();
	}

	/** A color "#RGB", "#ARGB", "#RRGGBB" or "#AARRGGBB", or null. */
	public Integer resolveColor(String value)
	{
		value = resolve(value);
		if (value == null || !value.startsWith("#"))
			return null;
		String hex = value.substring(1);
		if (hex.length() <= 4) {
			StringBuilder sb = new StringBuilder();
			for (char c : hex.toCharArray())
				sb.append(c).append(c);
			hex = sb.toString();
		}
		try {
			long color = Long.parseLong(hex, 16);
			return (int) (hex.length() == 6 ? color | 0xFF000000L : color);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Pixels of a dimension in px, dp, dip or sp; match_parent is -1, wrap_content -2. */
	public int resolveDimension(String value, int defaultValue)
	{
		value = resolve(value);
		if (value == null)
			return defaultValue;
		if (value.equals("match_parent") || value.equals("fill_parent"))
			return -1;
		if (value.equals("wrap_content"))
			return -2;
		String number = value.replaceAll("[a-z]+$", "");
		String unit = value.substring(number.length());
		try {
			float amount = Float.parseFloat(number);
			return Math.round(unit.equals("px") || unit.isEmpty() ? amount : amount * density);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The value of an enum or flag attribute; flags are joined with "|". */
	public Integer resolveEnum(String attribute, String value)
	{
		Map<String, Integer> values = enumValues == null ? null : enumValues.get(attribute);
		value = resolve(value);
		if (values == null || value == null)
			return null;
		int result = 0;
		for (String part : value.split("\\|")) {
			Integer v = values.get(part.trim());
			if (v == null)
				return null;
			result |= v;
		}
		return result;
	}
}
