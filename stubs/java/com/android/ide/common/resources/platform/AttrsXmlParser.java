// Stand-in for ADT's AttrsXmlParser: reads a platform's attrs.xml for the enum and flag values of
// its attributes and for its declare-styleables, each attribute with its formats.
package com.android.ide.common.resources.platform;

import com.android.ide.common.api.IAttributeInfo;
import com.android.ide.common.api.IAttributeInfo.Format;
import com.android.utils.ILogger;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AttrsXmlParser {
	final String path;
	final ILogger log;
	final Map<String, EnumSet<Format>> formats = new HashMap<String, EnumSet<Format>>();
	final Map<String, Map<String, Integer>> enumFlagValues = new HashMap<String, Map<String, Integer>>();
	final Map<String, DeclareStyleableInfo> styleables = new HashMap<String, DeclareStyleableInfo>();

	/**
	 * The expectedAttributeCount argument is ignored in this stub, while ADT's AttrsXmlParser uses
	 * it as the initial size of its attribute map.
	 */
	public AttrsXmlParser(String path, ILogger log, int expectedAttributeCount)
	{
		this.path = path;
		this.log = log;
	}

	public AttrsXmlParser preload()
	{
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
			// Attributes first, wherever they are declared, so a styleable's reference to an
			// attribute gets its formats.
			NodeList attrs = root.getElementsByTagName("attr");
			for (int i = 0; i < attrs.getLength(); i++)
				readAttr((Element) attrs.item(i));
			for (Element styleable : children(root, "declare-styleable")) {
				List<IAttributeInfo> infos = new ArrayList<IAttributeInfo>();
				for (Element attr : children(styleable, "attr"))
					infos.add(new AttributeInfo(attr.getAttribute("name"), formats.get(attr.getAttribute("name"))));
				String name = styleable.getAttribute("name");
				styleables.put(name, new DeclareStyleableInfo(name, infos.toArray(new IAttributeInfo[infos.size()])));
			}
		} catch (Exception e) {
			log.error(e, "Failed to parse %s", path);
		}
		return this;
	}

	void readAttr(Element attr)
	{
		String name = attr.getAttribute("name");
		EnumSet<Format> set = formats.get(name);
		if (set == null)
			formats.put(name, set = EnumSet.noneOf(Format.class));
		for (String format : attr.getAttribute("format").split("\\|"))
			if (!format.isEmpty())
				set.add(Format.valueOf(format.trim().toUpperCase(Locale.US)));
		for (String kind : new String[] { "enum", "flag" }) {
			for (Element value : children(attr, kind)) {
				set.add(Format.valueOf(kind.toUpperCase(Locale.US)));
				Map<String, Integer> values = enumFlagValues.get(name);
				if (values == null)
					enumFlagValues.put(name, values = new HashMap<String, Integer>());
				values.put(value.getAttribute("name"), Long.decode(value.getAttribute("value")).intValue());
			}
		}
	}

	static List<Element> children(Element parent, String tag)
	{
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals(tag))
				result.add((Element) nodes.item(i));
		return result;
	}

	public Map<String, Map<String, Integer>> getEnumFlagValues()
	{
		return enumFlagValues;
	}

	public Map<String, DeclareStyleableInfo> getDeclareStyleableList()
	{
		return styleables;
	}

	static class AttributeInfo implements IAttributeInfo {
		final String name;
		final EnumSet<Format> formats;

		AttributeInfo(String name, EnumSet<Format> formats)
		{
			this.name = name;
			this.formats = formats == null ? EnumSet.noneOf(Format.class) : formats;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public EnumSet<Format> getFormats()
		{
			return formats;
		}
	}
}
