// The stand-in renderer (a renderer is not rebuilt): this layoutlib.jar holds the layout
// library's entry point and the few android.* views that it draws plainly. It is loaded by
// sdk-common's LayoutLibrary.load from the host's working directory, never from the host's class
// path.
package com.android.layoutlib.bridge;

import android.content.Context;

import com.android.ide.common.rendering.api.Capability;
import com.android.ide.common.rendering.api.DrawableParams;
import com.android.ide.common.rendering.api.LayoutLog;
import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.SessionParams;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

public class Bridge extends com.android.ide.common.rendering.api.Bridge {
	Map<String, Map<String, Integer>> enumValues;
	Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 1);

	@Override
	public int getApiLevel()
	{
		return API_CURRENT;
	}

	@Override
	public boolean supports(int feature)
	{
		return feature == Capability.RENDER.ordinal();
	}

	/** Keeps the enum and flag values of attrs.xml, and takes the first font of the fonts folder. */
	@Override
	public boolean init(Map<String, String> platformProperties, File fontLocation,
			Map<String, Map<String, Integer>> enumValueMap, LayoutLog log)
	{
		enumValues = enumValueMap;
		File[] fonts = fontLocation.listFiles((dir, name) -> name.endsWith(".ttf"));
		if (fonts != null && fonts.length > 0) {
			try {
				font = Font.createFont(Font.TRUETYPE_FONT, fonts[0]);
			} catch (Exception e) {
				log.error(LayoutLog.TAG_BROKEN, "Can't read font " + fonts[0], e, null);
			}
		}
		return true;
	}

	@Override
	public RenderSession createSession(SessionParams params)
	{
		return new BridgeRenderSession(this, params);
	}

	Context createContext(com.android.ide.common.rendering.api.RenderParams params)
	{
		return new Context(params.getResources(), params.getHardwareConfig().getDensity().getDpiValue() / 160f, enumValues, font);
	}

	/** A color fills the image; a bitmap file is drawn scaled to the size asked for. */
	@Override
	public Result renderDrawable(DrawableParams params)
	{
		try {
			ResourceValue value = params.getResources().resolveResValue(params.getDrawable());
			int width = params.getScreenWidth(), height = params.getScreenHeight();
			Integer color = createContext(params).resolveColor(value.getValue());
			BufferedImage bitmap = color != null ? null : ImageIO.read(new File(value.getValue()));
			if (color == null && bitmap == null)
				return Result.Status.ERROR_UNKNOWN.createResult("Can't draw " + value.getValue());
			BufferedImage image = params.getImageFactory() != null ? params.getImageFactory().getImage(width, height)
				: new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			if (color != null) {
				g.setColor(new Color(color, true));
				g.fillRect(0, 0, width, height);
			} else {
				g.drawImage(bitmap, 0, 0, width, height, null);
			}
			g.dispose();
			return Result.Status.SUCCESS.createResult(image);
		} catch (Exception e) {
			return Result.Status.ERROR_UNKNOWN.createResult(e.getMessage(), e);
		}
	}
}
