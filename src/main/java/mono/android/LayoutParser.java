/*
 * Wraps the kXML pull parser so the layout renderer sees a layout adjusted by design-time
 * attributes from the tools namespace. Input comes from a file or string, and namespace processing
 * is then switched on. next() can skip a subtree on request and reports root tools attributes and
 * adapter hints to an optional listener. getName and getAttributeValue rewrite merge and fragment
 * tags, substitute tools values and can map tag names to AppCompat widget names.
 * setToolsAttributeListener may pre-read the root tag, which next() then replays.
 */
package mono.android;

import com.android.ide.common.rendering.api.ILayoutPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

class LayoutParser extends KXmlParser implements ILayoutPullParser {

    boolean skipChildrenRequested;
    /**
     * True when setToolsAttributeListener has already read the root start tag, so the following
     * next() returns START_TAG without advancing.
     */
    boolean preprocessed;
    boolean appCompatMode;

    public interface IToolsAttributeListener {
        void onParseStart();

        void onRootAttributeRead(String name, String value);

        void onAdapterBindingDescriptionRead(Object cookie, String items, String header, String footer);
    }

    IToolsAttributeListener toolsAttributeListener;
    int idCount;

    private void init() {
        try {
            setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /** The file is read whole and closed before parsing starts. */
    public static LayoutParser parseFile(String path) throws IOException, XmlPullParserException {
        LayoutParser parser = new LayoutParser();
        parser.setInput(new ByteArrayInputStream(Files.readAllBytes(Paths.get(path))), null);
        parser.init();
        return parser;
    }

    public static LayoutParser parseXml(String xml) throws XmlPullParserException {
        LayoutParser parser = new LayoutParser();
        parser.setInput(new StringReader(xml));
        parser.init();
        return parser;
    }

    public void skipChildren() {
        skipChildrenRequested = true;
    }

    @Override
    public int next() throws XmlPullParserException, IOException {
        if (skipChildrenRequested) {
            skipChildrenRequested = false;
            // This is the depth of the element whose children are skipped. The loop reads until
            // that element's own END_TAG at this depth, or END_DOCUMENT, and returns that event,
            // so the caller never sees the nested events.
            int depth = getDepth();
            int result;
            do {
                result = super.next();
            } while ((result != END_TAG || getDepth() > depth) && result != END_DOCUMENT);

            return result;
        }
        int result;
        if (!preprocessed) {
            result = super.next();
        } else {
            preprocessed = false;
            result = START_TAG;
        }
        // Callbacks fire only on start tags. The root tag at depth 1 reports onParseStart and each
        // tools-namespace attribute. ListView, GridView, ExpandableListView and Spinner tags
        // report their listitem, listheader and listfooter tools values, any of which may be null.
        if (toolsAttributeListener != null && result == START_TAG) {

            if (getDepth() == 1) {
                toolsAttributeListener.onParseStart();
                int attributeCount = getAttributeCount();
                for (int i = 0; i < attributeCount; i++) {
                    if ("http://schemas.android.com/tools".equals(getAttributeNamespace(i))) {
                        toolsAttributeListener.onRootAttributeRead(getAttributeName(i), getAttributeValue(i));
                    }
                }
            } else {
                String name = getName();
                if ("ListView".equals(name) || "GridView".equals(name) || "ExpandableListView".equals(name)
                        || "Spinner".equals(name)) {
                    String itemsName = getAttributeValue("http://schemas.android.com/tools", "listitem");
                    String headerName = getAttributeValue("http://schemas.android.com/tools", "listheader");
                    String footerName = getAttributeValue("http://schemas.android.com/tools", "listfooter");
                    toolsAttributeListener.onAdapterBindingDescriptionRead(getViewCookie(), itemsName, headerName, footerName);
                }
            }
        }
        return result;
    }

    /**
     * Index lookups go through the name-based overload, so the tools override and the merge
     * defaults below apply to them too.
     */
    public String getAttributeValue(int index) {
        return getAttributeValue(getAttributeNamespace(index), getAttributeName(index));
    }

    public String getAttributeValue(String namespace, String name) {
        // A tools-namespace attribute with the same local name wins over whatever namespace was
        // requested, so tools:text overrides android:text.
        String value = super.getAttributeValue("http://schemas.android.com/tools", name);
        if (value != null) {
            return value;
        }

        // When the raw tag is merge and no tools value was found, android layout_width and
        // layout_height read as match_parent, so the container that getName reports for merge
        // fills its parent.
        if (("merge".equals(super.getName())) && "http://schemas.android.com/apk/res/android".equals(namespace) &&
                ("layout_width".equals(name) || "layout_height".equals(name))) {
            return "match_parent";
        }

        return super.getAttributeValue(namespace, name);
    }

    public String getName() {
        String superName = super.getName();
        // A fragment carrying tools:layout is reported as include. A merge tag is reported as its
        // tools:parentTag, or as FrameLayout when that attribute is missing or empty.
        if ("fragment".equals(superName) && getAttributeValue("http://schemas.android.com/tools", "layout") != null) {
            superName = "include";
        }

        if ("merge".equals(superName)) {
            String parentTag = getAttributeValue("http://schemas.android.com/tools", "parentTag");
            if (parentTag != null && !parentTag.isEmpty()) {
                superName = parentTag;
            } else {
                superName = "FrameLayout";
            }
        }

        // AppCompat mapping runs last, on the already rewritten name, and keeps that name when the
        // helper returns null.
        if (appCompatMode) {
            String appCompatName = AppCompatHelper.getAppCompatWidgetNameFromTagName(superName);
            superName = appCompatName != null ? appCompatName : superName;
        }

        return superName;
    }

    public Object getViewCookie() {
        // The cookie goes through the overridden lookup, so a tools __cookie attribute would take
        // precedence over the empty-namespace one.
        return getAttributeValue("", "__cookie");
    }

    @Override
    public ILayoutPullParser getParser(String layoutName) {
        return null;
    }

    public void setToolsAttributeListener(IToolsAttributeListener l) {
        // Depth 0 means nothing has been read yet. Reading the root here, before the listener is
        // stored, lets the next next() call report it to this listener once. If the read fails,
        // preprocessed stays false and next() reads normally.
        if (l != null && getDepth() == 0) {
            try {
                nextTag(); // Read the start tag of the document
                preprocessed = true;
            } catch (Exception e) {
            }
        }
        toolsAttributeListener = l;
    }

    public void setAppCompatMode(boolean value) {
        appCompatMode = value;
    }
}
