// Part of the stand-in renderer (layoutlib.jar): one layout, built from the session's parser into
// views, laid out, and drawn into the image of the session's image factory.
package com.android.layoutlib.bridge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.ide.common.rendering.RenderParamsFlags;
import com.android.ide.common.rendering.api.ActionBarCallback;
import com.android.ide.common.rendering.api.AdapterBinding;
import com.android.ide.common.rendering.api.DataBindingItem;
import com.android.ide.common.rendering.api.IAnimationListener;
import com.android.ide.common.rendering.api.ILayoutPullParser;
import com.android.ide.common.rendering.api.IProjectCallback;
import com.android.ide.common.rendering.api.LayoutlibCallback;
import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.ResourceReference;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.ide.common.rendering.api.ViewInfo;
import com.android.resources.ResourceType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Unlike the real layoutlib, which inflates the framework's own views through the platform
 * inflater, this session builds only the few views of this jar itself and asks the callback for
 * every other class.
 */
public class BridgeRenderSession extends RenderSession {
	static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	static final String TOOLS_NS = "http://schemas.android.com/tools";
	static final List<String> ADAPTER_VIEWS = Arrays.asList("ListView", "GridView", "ExpandableListView", "Spinner");
	final SessionParams params;
	final LayoutlibCallback callback;
	final Context context;
	final Map<View, Object> cookies = new IdentityHashMap<View, Object>();
	final Map<View, String> classNames = new IdentityHashMap<View, String>();
	final List<View> roots = new ArrayList<View>();
	Result result;
	BufferedImage image;

	BridgeRenderSession(Bridge bridge, SessionParams params)
	{
		this.params = params;
		this.callback = params.getLayoutlibCallback();
		this.context = bridge.createContext(params);
		try {
			View root = inflate(params.getLayoutDescription(), null, -1);
			if (root != null)
				roots.add(root);
			result = render(params.getTimeout(), true);
		} catch (Throwable t) {
			result = Result.Status.ERROR_INFLATION.createResult(t.getMessage(), t);
		}
	}

	/** Builds the views of the parser's elements; under a parent, the first goes at the index. */
	View inflate(XmlPullParser parser, ViewGroup parent, int index) throws Exception
	{
		List<ViewGroup> parents = new ArrayList<ViewGroup>();
		parents.add(parent);
		View first = null;
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				View view = createView(parser);
				ViewGroup group = parents.get(parents.size() - 1);
				if (group != null)
					group.addView(view, group == parent && first == null ? index : -1);
				if (first == null)
					first = view;
				parents.add(view instanceof ViewGroup ? (ViewGroup) view : null);
			} else if (event == XmlPullParser.END_TAG) {
				parents.remove(parents.size() - 1);
				if (parents.isEmpty())
					break;
			}
		}
		return first;
	}

	View createView(XmlPullParser parser) throws Exception
	{
		String tag = parser.getName();
		// An unqualified tag other than View or ViewGroup is looked up only under android.widget,
		// whereas Android's inflater also tries its other framework packages.
		String name = tag.indexOf('.') != -1 ? tag : (tag.equals("View") || tag.equals("ViewGroup") ? "android.view." : "android.widget.") + tag;
		Attributes attrs = new Attributes(parser);
		Object cookie = parser instanceof ILayoutPullParser ? ((ILayoutPullParser) parser).getViewCookie() : null;
		Object object;
		Class<?> own = ownClass(name);
		if (own != null)
			object = own.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
		else
			object = callback.loadView(name, new Class[] { Context.class, AttributeSet.class }, new Object[] { context, attrs });
		View view;
		if (object instanceof View) {
			view = (View) object;
		} else {
			MockView mock = new MockView(context);
			mock.setText(tag);
			view = mock;
		}
		view.setAttribute("layout_width", attrs.getAttributeValue(ANDROID_NS, "layout_width"));
		view.setAttribute("layout_height", attrs.getAttributeValue(ANDROID_NS, "layout_height"));
		cookies.put(view, cookie);
		classNames.put(view, name);
		if (ADAPTER_VIEWS.contains(tag) && view instanceof ViewGroup) {
			ResourceReference ref = reference(attrs.getAttributeValue(ANDROID_NS, "id"));
			AdapterBinding binding = callback.getAdapterBinding(ref, cookie, view);
			if (binding != null)
				fillAdapterView((ViewGroup) view, binding, ref, cookie);
		}
		if (name.endsWith(".RecyclerView") && Boolean.TRUE.equals(callback.getFlag(RenderParamsFlags.FLAG_KEY_RECYCLER_VIEW_SUPPORT)))
			setRecyclerViewAdapter(view);
		return view;
	}

	static Class<?> ownClass(String name)
	{
		try {
			Class<?> c = Class.forName(name, false, Bridge.class.getClassLoader());
			return c.getClassLoader() == Bridge.class.getClassLoader() ? c : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	static ResourceReference reference(String id)
	{
		return id == null ? null : new ResourceReference(id.substring(id.indexOf('/') + 1), id.startsWith("@android:"));
	}

	/** Headers, the items repeated with their values from the callback, then footers. */
	void fillAdapterView(ViewGroup list, AdapterBinding binding, ResourceReference listRef, Object cookie) throws Exception
	{
		for (int i = 0; i < binding.getHeaderCount(); i++)
			list.addView(inflateLayout(binding.getHeaderAt(i)));
		int position = 0;
		for (int repeat = 0; repeat < binding.getRepeatCount(); repeat++) {
			for (DataBindingItem item : binding) {
				for (int i = 0; i < item.getCount(); i++) {
					View row = inflateLayout(item.getViewReference());
					fillRow(row, listRef, cookie, item.getViewReference(), position++, i);
					list.addView(row);
				}
			}
		}
		for (int i = 0; i < binding.getFooterCount(); i++)
			list.addView(inflateLayout(binding.getFooterAt(i)));
	}

	void fillRow(View view, ResourceReference listRef, Object cookie, ResourceReference itemRef, int position, int positionPerType)
	{
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			Object value = callback.getAdapterItemValue(listRef, cookie, itemRef, position, positionPerType, -1, -1,
				reference(text.getAttribute("id")), IProjectCallback.ViewAttribute.TEXT, text.getText().toString());
			if (value instanceof String)
				text.setText((String) value);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				fillRow(((ViewGroup) view).getChildAt(i), listRef, cookie, itemRef, position, positionPerType);
		}
	}

	/** The views of a layout resource, from the callback's parser or else from its file. */
	View inflateLayout(ResourceReference ref) throws Exception
	{
		ResourceValue value = ref.isFramework() ? params.getResources().getFrameworkResource(ResourceType.LAYOUT, ref.getName())
			: params.getResources().getProjectResource(ResourceType.LAYOUT, ref.getName());
		XmlPullParser parser = value == null ? null : callback.getParser(value);
		if (parser == null && value != null) {
			parser = callback.getParserFactory().createParser(value.getValue());
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new FileInputStream(value.getValue()), null);
		}
		View view = parser == null ? null : inflate(parser, null, -1);
		if (view == null) {
			MockView mock = new MockView(context);
			mock.setText(ref.getName());
			view = mock;
		}
		return view;
	}

	/** Gives a RecyclerView the adapter that the callback makes for it. */
	void setRecyclerViewAdapter(View view) throws Exception
	{
		Object adapter = callback.loadClass("android.support.v7.widget.RecyclerView$Adapter", new Class[0], new Object[0]);
		for (Method method : view.getClass().getMethods()) {
			if (method.getName().equals("setAdapter") && method.getParameterCount() == 1) {
				method.invoke(view, adapter);
				return;
			}
		}
	}

	int getDecorHeight()
	{
		return params.isForceNoDecor() ? 0 : Math.round(48 * context.getDensity());
	}

	@Override
	public Result render(long timeout, boolean forceMeasure)
	{
		// The image always has the full screen size; the session's rendering mode, which the real
		// renderer uses to shrink or expand the image to the layout, is ignored here, as are the
		// timeout and forceMeasure.
		int width = params.getHardwareConfig().getScreenWidth(), height = params.getHardwareConfig().getScreenHeight();
		int decor = getDecorHeight();
		for (View root : roots) {
			root.measure(width, height - decor);
			root.layout(0, decor);
		}
		image = params.getImageFactory() != null ? params.getImageFactory().getImage(width, height)
			: new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// Only a color from the theme fills the window; a drawable background falls back to white,
		// where Android would draw the drawable.
		g.setColor(new Color(themeColor("windowBackground", 0xFFFFFFFF), true));
		g.fillRect(0, 0, width, height);
		if (decor > 0)
			drawDecor(g, width, decor);
		for (View root : roots)
			root.draw(g);
		g.dispose();
		return Result.Status.SUCCESS.createResult();
	}

	/** A color of the theme, the project's attribute before the framework's. */
	int themeColor(String attribute, int defaultColor)
	{
		Integer color = context.resolveColor("?attr/" + attribute);
		if (color == null)
			color = context.resolveColor("?android:attr/" + attribute);
		return color == null ? defaultColor : color;
	}

	/** The top bar: the app label, then the menu ids and navigation mode of the action bar. */
	void drawDecor(Graphics2D g, int width, int height)
	{
		// One plain bar with text stands for all the system decor, where the real renderer builds
		// a status bar and an action bar from framework views.
		g.setColor(new Color(themeColor("colorPrimary", 0xFF455A64), true));
		g.fillRect(0, 0, width, height);
		ActionBarCallback actionBar = callback.getActionBarCallback();
		StringBuilder text = new StringBuilder(params.getAppLabel() == null ? "" : params.getAppLabel());
		if (actionBar.getNavigationMode() == ActionBarCallback.NAVIGATION_MODE_LIST)
			text.append(" \u25BE");
		else if (actionBar.getNavigationMode() == ActionBarCallback.NAVIGATION_MODE_TABS)
			text.append(" | TAB 1 | TAB 2");
		for (String menuId : actionBar.getMenuIdNames())
			text.append("  ").append(menuId);
		g.setFont(context.getFont());
		g.setColor(Color.WHITE);
		g.drawString(text.toString(), height / 3, (height + g.getFontMetrics().getAscent()) / 2);
	}

	@Override
	public Result getResult()
	{
		return result;
	}

	@Override
	public BufferedImage getImage()
	{
		return image;
	}

	@Override
	public List<ViewInfo> getRootViews()
	{
		List<ViewInfo> infos = new ArrayList<ViewInfo>();
		for (View root : roots)
			infos.add(getViewInfo(root));
		return infos;
	}

	ViewInfo getViewInfo(View view)
	{
		ViewInfo info = new ViewInfo(classNames.containsKey(view) ? classNames.get(view) : view.getClass().getName(),
			cookies.get(view), view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), view, null);
		List<ViewInfo> children = new ArrayList<ViewInfo>();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				children.add(getViewInfo(((ViewGroup) view).getChildAt(i)));
		info.setChildren(children);
		return info;
	}

	@Override
	public Result insertChild(Object parentView, ILayoutPullParser childXml, int index, IAnimationListener listener)
	{
		try {
			// The listener is never called here, whereas the real renderer animates the change and
			// reports its frames to a listener that is given.
			inflate(childXml, (ViewGroup) parentView, index);
			return render(params.getTimeout(), true);
		} catch (Exception e) {
			return Result.Status.ERROR_UNKNOWN.createResult(e.getMessage(), e);
		}
	}

	@Override
	public Result removeChild(Object childView, IAnimationListener listener)
	{
		View view = (View) childView;
		if (view.getParent() == null)
			return Result.Status.ERROR_UNKNOWN.createResult("The view has no parent");
		view.getParent().removeView(view);
		return render(params.getTimeout(), true);
	}

	@Override
	public Result setProperty(Object objectView, String propertyName, String propertyValue)
	{
		String name = propertyName.substring(propertyName.indexOf(':') + 1);
		if (!((View) objectView).setAttribute(name, propertyValue))
			return Result.Status.ERROR_UNKNOWN.createResult("Unknown property " + propertyName);
		return Result.Status.SUCCESS.createResult();
	}

	@Override
	public Result getProperty(Object objectView, String propertyName)
	{
		String value = ((View) objectView).getAttribute(propertyName.substring(propertyName.indexOf(':') + 1));
		return value == null ? Result.Status.ERROR_UNKNOWN.createResult("No property " + propertyName)
			: Result.Status.SUCCESS.createResult((Object) value);
	}

	@Override
	public void dispose()
	{
		roots.clear();
		cookies.clear();
		classNames.clear();
	}

	/** The attributes of one element as read when it started; tools attributes are left out. */
	static class Attributes implements AttributeSet {
		final List<String> namespaces = new ArrayList<String>();
		final List<String> names = new ArrayList<String>();
		final List<String> values = new ArrayList<String>();

		Attributes(XmlPullParser parser)
		{
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String name = parser.getAttributeName(i);
				if (TOOLS_NS.equals(parser.getAttributeNamespace(i)) || name.startsWith("__"))
					continue;
				namespaces.add(parser.getAttributeNamespace(i));
				names.add(name);
				values.add(parser.getAttributeValue(i));
			}
		}

		@Override
		public int getAttributeCount()
		{
			return names.size();
		}

		@Override
		public String getAttributeName(int index)
		{
			return names.get(index);
		}

		@Override
		public String getAttributeValue(int index)
		{
			return values.get(index);
		}

		@Override
		public String getAttributeValue(String namespace, String name)
		{
			for (int i = 0; i < names.size(); i++)
				if (names.get(i).equals(name) && namespace.equals(namespaces.get(i)))
					return values.get(i);
			return null;
		}
	}
}
