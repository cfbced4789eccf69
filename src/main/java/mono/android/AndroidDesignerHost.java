/*
 * Runs as a helper process that connects to a host on a localhost port and answers its messages.
 * Handled messages set up SDK paths, return device definitions as XML, load projects and turn
 * custom components back on. State is static and shared by every project in the process: the SDK
 * handler, working directory, an id counter and a cache of rendering targets keyed by API level.
 * Initialize must arrive before getAndroidTarget can search the SDK; until then only the embedded
 * layoutlib level resolves. Targets are built once per requested level and reused afterwards.
 */
package mono.android;

import com.android.prefs.AndroidLocation;
import com.android.repository.api.ConsoleProgressIndicator;
import com.android.sdklib.IAndroidTarget;
import com.android.sdklib.devices.Device;
import com.android.sdklib.devices.DeviceManager;
import com.android.sdklib.devices.State;
import com.android.sdklib.repository.AndroidSdkHandler;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.kxml2.io.KXmlSerializer;

public class AndroidDesignerHost extends MessageListener 
{
	static AndroidSdkHandler sdk;
	static String xaSdkPath;
	static String workingPath;
	static int idCounter;
	static final Map<Integer, AndroidTarget> targets = new HashMap<Integer, AndroidTarget>();
	static ImageFactory imageFactory = new ImageFactory ();  
	public static boolean debugMode;
	public static boolean defaultEnableCustomComponents;
	
	public static void main (String[] args)
	{
		// The working directory is where the bundled layoutlib.jar and embedded target are looked
		// up later.
		workingPath = System.getProperty ("user.dir");
		AndroidDesignerHost h = new AndroidDesignerHost ();
		// With no arguments it runs in debug mode on port 6688. Otherwise args[0] is the port and
		// args[1] enables custom components only when it is exactly True, case-sensitive.
		if (args.length == 0) {
			debugMode = true;
			h.run (6688);
		} else {
			defaultEnableCustomComponents = args[1].equals ("True");
			h.run (Integer.valueOf (args[0]));
		}
	}

    public AndroidDesignerHost () 
    {
    	super (true);
    }

    public void run (int localhostPort) 
    {
    	// Connection failures are printed rather than rethrown, so main simply returns.
    	try {
    		HostProcessConnection.Connect (localhostPort, this);
    	} catch (Exception ex) {
    		ex.printStackTrace ();
    	}
    }

    public static AndroidSdkHandler getSdkManager () {
        return sdk;
    }

    public static ImageFactory getImageFactory() {
        return imageFactory;
    }
    
    public static String getXamarinAndroidSdkPath() {
    	return xaSdkPath;
    }
    
    public static boolean getDefaultEnableCustomComponents () {
    	return defaultEnableCustomComponents;
    }
    
    /**
     * Synchronized on the class so concurrent callers cannot build the same target twice. The
     * cache is checked first.
     */
    public static synchronized AndroidTarget getAndroidTarget (int apiLevel) 
    {
    	AndroidTarget t = targets.get (apiLevel);
    	if (t != null)
    		return t;
    	
    	int currApiLevel = EmbeddedLayoutLibTarget.getCurrentApiLevel (workingPath);
    	
    	IAndroidTarget target = null;
    	// The level matching the embedded layoutlib is served from the working directory even when
    	// an SDK is set or lacks that platform.
    	if (apiLevel == currApiLevel) { // Embedded layoutlib version
    		HostProcessConnection.logInfo ("Using full embedded version of layoutlib");
    		target = new EmbeddedLayoutLibTarget (workingPath, apiLevel);
    	}
    	else if (sdk != null) {
    		ConsoleProgressIndicator log = new ConsoleProgressIndicator ();
    		Collection<IAndroidTarget> sdkTargets = sdk.getAndroidTargetManager (log).getTargets (log);
    		for (IAndroidTarget tt : sdkTargets) {
    			if (tt.getVersion ().getApiLevel () == apiLevel) {
    				target = tt;
    				break;
    			}
    		}
    		// Matching by feature level is a fallback used only when no installed target's API
    		// level equals the request.
    		if (target == null) {
        		for (IAndroidTarget tt : sdkTargets) {
	    			if (tt.getVersion().getFeatureLevel() == apiLevel) {
	    				target = tt;
	    				break;
	    			}
    			}
    		}
    	}
    	
    	// Whichever target is found, rendering uses the layoutlib.jar in the working directory.
    	// Only successes are cached, so a miss is searched again on the next call.
    	if (target != null) {
    		String layoutLibPath = Paths.get (workingPath, "layoutlib.jar").toAbsolutePath().toString();
    		AndroidTarget lt = new AndroidTarget (target, layoutLibPath);
    		targets.put (apiLevel, lt);
    		return lt;
    	}
    	return null;
    }
	
	/**
	 * Locks the targets map so concurrent callers never share a suffix; two calls with Project
	 * give Project/0 then Project/1.
	 */
	public static String NewId (String name)
	{
		synchronized (targets) {
			return name + "/" + idCounter++;
		}
	}
	
	/**
	 * A null SDK location clears any earlier handler, leaving only the embedded target reachable
	 * and building the device list without an SDK location.
	 */
	void initialize (String sdkLocation, String xaSdkLocation)
	{
		sdk = sdkLocation != null? 
				AndroidSdkHandler.getInstance (new File (sdkLocation)) : null;
		xaSdkPath = xaSdkLocation;
	}
	
    String devicesNs = "http://schemas.android.com/sdk/android/layout-devices/1";

    /**
     * Builds the whole layout-devices document from scratch on each call. Each device gets id,
     * name, manufacturer and tag-id attributes, with an empty tag-id when none is set. It then
     * gets a default block of hardware values and the default state, followed by one config
     * element per named state.
     */
    String getDevices () throws IOException 
    {
    	KXmlSerializer ser = new KXmlSerializer ();
    	StringWriter writer = new StringWriter ();
		ser.setOutput (writer);
		ser.startDocument ("utf8", null);
		ser.startTag (devicesNs, "layout-devices");
    	DeviceManager dm = DeviceManager.createInstance (sdk != null ? sdk.getLocation() : null, new MyLogger ());
    	for (Device device : dm.getDevices (DeviceManager.ALL_DEVICES)) {
    		ser.startTag (devicesNs, "device");
    		ser.attribute (null, "id", device.getId ());
    		ser.attribute (null, "name",device.getDisplayName ());
    		ser.attribute (null, "manufacturer", device.getManufacturer ());
    		ser.attribute (null, "tag-id", device.getTagId () != null? device.getTagId() : "");
    		
    		ser.startTag (devicesNs, "default");
    		appendValue (ser, "screen-size", device.getDefaultHardware ().getScreen ().getSize ().getResourceValue ());
    		appendValue (ser, "screen-ratio", device.getDefaultHardware ().getScreen ().getRatio().getResourceValue());
    		appendValue (ser, "pixel-density", device.getDefaultHardware ().getScreen ().getPixelDensity().getResourceValue());
    		appendValue (ser, "touch-type", device.getDefaultHardware ().getScreen ().getMechanism().getResourceValue());
    		appendValue (ser, "text-input-method", device.getDefaultHardware ().getKeyboard().getResourceValue());
    		appendValue (ser, "nav-method", device.getDefaultHardware ().getNav().getResourceValue());
    		appendValue (ser, "screen-circular", getDeviceCircularProp (device));
    		appendValue (ser, "screen-chin-height", getDeviceChinHeight (device));
    		
    		ser.startTag (devicesNs, "screen-dimension");
    		// Both dimensions use the tag name size, so readers tell them apart only by order: X
    		// first, then Y.
    		appendValue (ser, "size", device.getDefaultHardware ().getScreen ().getXDimension());
    		appendValue (ser, "size", device.getDefaultHardware ().getScreen ().getYDimension());
    		ser.endTag (devicesNs, "screen-dimension");
    		
    		appendValue (ser, "xdpi", device.getDefaultHardware ().getScreen ().getXdpi ());
    		appendValue (ser, "ydpi", device.getDefaultHardware ().getScreen ().getYdpi ());
    		
    		appendState (ser, device.getDefaultState ());
    		ser.endTag (devicesNs, "default");
    		
    		for (State state : device.getAllStates ()) {
    			ser.startTag (devicesNs, "config");
    			ser.attribute (null, "name", state.getName ());
    			appendState (ser, state);
    			ser.endTag (devicesNs, "config");
    		}
    		ser.endTag (devicesNs, "device");
    	}
		ser.endTag (devicesNs, "layout-devices");
		ser.endDocument ();
		ser.flush ();
		return writer.toString ();
    }
    
    /**
     * Writes val as the text of a namespaced element, so booleans appear as true or false and ints
     * as digits. val must not be null.
     */
    void appendValue (KXmlSerializer ser, String name, Object val) throws IOException
    {
		ser.startTag (devicesNs, name);
		ser.text (val.toString ());
		ser.endTag (devicesNs, name);
    }
    
    void appendState (KXmlSerializer ser, State state) throws IOException
    {
		appendValue (ser, "screen-orientation", state.getOrientation().getResourceValue());
		appendValue (ser, "nav-state", state.getNavState().getResourceValue());
		appendValue (ser, "keyboard-state", state.getKeyState().getResourceValue());
    }
    
    /**
     * ro.emulator.circular wins when present; otherwise ro.display.circular is read. A missing
     * value or anything other than true, in any case, means false.
     */
    boolean getDeviceCircularProp (Device device)
    {
    	Map<String, String> props = device.getBootProps ();
		String value = props.get ("ro.emulator.circular");
		if (value == null)
			value = props.get ("ro.display.circular");
		return "true".equalsIgnoreCase (value);
	}
	
    /**
     * A missing or non-numeric property gives 0; for example 30 gives 30 and abc gives 0.
     */
    int getDeviceChinHeight (Device device)
    {
    	Map<String, String> props = device.getBootProps ();
		String value = props.get ("ro.emu.win_outset_bottom_px");
		if (value == null)
			return 0;
		Integer i = Ints.tryParse (value);
		return i == null? 0 : i.intValue ();
    }
	
	/**
	 * The id is taken before the Project is built and is the only thing returned. The Project
	 * instance itself is not kept here.
	 */
	String loadProject (String resourcesDir, String androidDir, String assembliesDir, String name, String icon, String[] extraLibraryLocations)
	{
		String id = NewId ("Project");
		new Project (id, resourcesDir, androidDir, assembliesDir, name, icon, extraLibraryLocations);
		return id;
	}
	
	/**
	 * Every branch replaces m with its response, so unknown messages still get an empty reply.
	 * Initialize returns the same device data as GetDevices, so the host needs no second round
	 * trip.
	 */
	@Override
	public BinaryMessage processMessage (BinaryMessage m) throws Exception
	{
		if (m.isMessage ("Initialize")) {
			initialize ((String)m.getArgument ("SdkPath"), (String)m.getArgument ("XaSdkPath"));
			m = m.createResponse ();
			m.addArgument ("DevicesXml", getDevices ());
			m.addArgument ("DevicesFile", new File (AndroidLocation.getFolder (), "devices.xml").toString ());
		} else if (m.isMessage ("GetDevices")) {
			m = m.createResponse ();
			m.addArgument ("DevicesXml", getDevices ());
			m.addArgument ("DevicesFile", new File (AndroidLocation.getFolder (), "devices.xml").toString ());
		} else if (m.isMessage ("LoadProject")) {
			// The list arrives as Object[] and is copied into a String[]. A non-string element
			// makes the copy throw ArrayStoreException.
			Object[] extraLibs = (Object[]) m.getArgument ("ExtraLibraryLocations");
			String id = loadProject ((String)m.getArgument ("ResourcesDir"), (String)m.getArgument ("AndroidDir"), 
				(String)m.getArgument ("AssembliesDir"), (String)m.getArgument ("Name"), (String) m.getArgument ("Icon"),
				Arrays.copyOf(extraLibs, extraLibs.length, String[].class));
			m = m.createResponse ();
			m.addArgument ("ProjectId", id);
		} else if (m.isMessage ("ReenableCustomComponentsInProcess")) {
			// Just reenable defaultEnableCustomComponents
			defaultEnableCustomComponents = true;
			m = m.createResponse ();
		} else {
			m = m.createResponse ();
		}
		return m;
	}

	@Override
	public String getTarget ()
	{
		return "Process";
	}
}
