package mono.android;

/**
 * Translates between plain framework widget names and their support-library AppCompat class names.
 * One direction strips the AppCompat class prefix to get the android.widget class. The other maps
 * a short XML tag name to the full AppCompat class through a fixed list. Names outside that list
 * give null.
 */
class AppCompatHelper 
{
	public final static String AppCompatWidgetPkgPrefix = "android.support.v7.widget";
	public final static String AppCompatWidgetBasePrefix = "android.support.v7.widget.AppCompat";
	
	public static boolean isAppCompatWidgetName (String name)
	{
		// Checks the full class prefix, not just the package, so other classes in the package are
		// rejected.
		return name != null && name.startsWith (AppCompatWidgetBasePrefix);
	}
	
	/**
	 * The caller must pass a name with the AppCompat prefix, because the prefix length is cut off
	 * without checking; android.support.v7.widget.AppCompatButton becomes android.widget.Button.
	 */
	public static String getFrameworkWidgetForAppCompatWidget (String widget)
	{
		String shortName = widget.substring (AppCompatWidgetBasePrefix.length ());
		return "android.widget." + shortName;
	}
	
	/**
	 * Takes a short tag name such as Button and returns android.support.v7.widget.AppCompatButton.
	 * Fully qualified names and unlisted widgets give null.
	 */
	public static String getAppCompatWidgetNameFromTagName (String widget)
	{
		String shortName;
		
		switch (widget) {
			case "TextView":
				shortName = "AppCompatTextView";
				break;
		
			case "ImageView":
				shortName = "AppCompatImageView";
				break;
		
			case "Button":
				shortName = "AppCompatButton";
				break;
		
			case "EditText":
				shortName = "AppCompatEditText";
				break;
		
			case "Spinner":
				shortName = "AppCompatSpinner";
				break;
		
			case "ImageButton":
				shortName = "AppCompatImageButton";
				break;
		
			case "CheckBox":
				shortName = "AppCompatCheckBox";
				break;
				
			case  "RadioButton":
				shortName = "AppCompatRadioButton";
				break;
		
			case "CheckedTextView":
				shortName = "AppCompatCheckedTextView";
				break;
		
			case "AutoCompleteTextView":
				shortName = "AppCompatAutoCompleteTextView";
				break;
		
			case "MultiAutoCompleteTextView":
				shortName = "AppCompatMultiAutoCompleteTextView";
				break;
		
			case "RatingBar":
				shortName = "AppCompatRatingBar";
				break;
		
			case "SeekBar":
				shortName = "AppCompatSeekBar";
				break;

			default:
				shortName = null;
		}

		if (shortName == null) {
			return null;
		}

		return AppCompatWidgetPkgPrefix + '.' + shortName;
	}
}
