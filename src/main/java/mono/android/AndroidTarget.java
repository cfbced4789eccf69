/*
 * Bundles an SDK platform target with what rendering needs. The constructor eagerly loads the
 * platform's framework resources and parses its attrs.xml, keeping the enum and flag values and
 * the Theme styleable. The layout library is loaded only on the first getLayoutLibrary call. That
 * load passes in the parsed enum map, the target's properties and its fonts folder.
 */
package mono.android;

import com.android.ide.common.api.IAttributeInfo;
import com.android.ide.common.rendering.LayoutLibrary;
import com.android.ide.common.resources.ResourceRepository;
import com.android.ide.common.resources.platform.AttrsXmlParser;
import com.android.ide.common.resources.platform.DeclareStyleableInfo;
import com.android.ide.eclipse.adt.internal.resources.manager.ResourceManager;
import com.android.sdklib.IAndroidTarget;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AndroidTarget 
{
	private IAndroidTarget target;
	private ResourceRepository frameworkResources;
	Map<String,Map<String,Integer>> enumValueMap;
	DeclareStyleableInfo themeAttrs;
	LayoutLibrary layoutLib;
	String layoutLibPath;
	
	public AndroidTarget (IAndroidTarget target, String layoutLibPath)
	{
		this.target = target;
		this.layoutLibPath = layoutLibPath;
		frameworkResources = ResourceManager.getInstance ().loadFrameworkResources (target);
		
		String attrsXmlPath = target.getPath (IAndroidTarget.ATTRIBUTES);
		// The parsed enum and flag values feed layoutlib init, and the Theme styleable backs
		// getThemeAttributes.
		AttrsXmlParser parser = new AttrsXmlParser (attrsXmlPath, new MyLogger (), 100);
		parser.preload();
		enumValueMap = parser.getEnumFlagValues ();
		themeAttrs = parser.getDeclareStyleableList ().get ("Theme");
	}
	
	public ResourceRepository getFrameworkResources () 
	{
		return frameworkResources;
	}
	
	public List<IAttributeInfo> getThemeAttributes ()
	{
		return Arrays.asList ((IAttributeInfo[]) themeAttrs.getAttributes ());
	}
	
	public LayoutLibrary getLayoutLibrary () 
	{
		// Loaded lazily, so targets that only serve resource or theme queries never load
		// layoutlib.
		if (layoutLib == null)
			loadLayoutLibrary ();
		return layoutLib;
	}
	
	private void loadLayoutLibrary ()
	{
		// A null path falls back to the layoutlib shipped with the target itself.
		if (layoutLibPath == null)
			layoutLibPath = target.getPath (IAndroidTarget.LAYOUT_LIB);
		
		String databasePath = target.getPath (IAndroidTarget.FONTS);
		MyLayoutLog layoutLibLog = new MyLayoutLog ();
		layoutLib = LayoutLibrary.load (layoutLibPath, new MyLogger (), "MonoDevelop");
		layoutLib.init (target.getProperties (), new File (databasePath), enumValueMap, layoutLibLog);
	}
}
