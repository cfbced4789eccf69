package mono.android;

import com.android.ide.common.rendering.api.ActionBarCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The action bar of the layout being rendered: the menu ids and navigation mode that the layout's
 * tools attributes ask for.
 */
public class ActionBarHandler extends ActionBarCallback {
	List<String> menuIdNames = new ArrayList<String>();
	int navigationMode = NAVIGATION_MODE_STANDARD;

	public void resetValues()
	{
		menuIdNames = new ArrayList<String>();
		navigationMode = NAVIGATION_MODE_STANDARD;
	}

	public void setMenuIdNames(List<String> menuIdNames)
	{
		this.menuIdNames = menuIdNames;
	}

	public void setNavigationMode(int navigationMode)
	{
		this.navigationMode = navigationMode;
	}

	@Override
	public List<String> getMenuIdNames()
	{
		return menuIdNames;
	}

	@Override
	public int getNavigationMode()
	{
		return navigationMode;
	}
}
