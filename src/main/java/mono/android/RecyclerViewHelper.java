package mono.android;

public class RecyclerViewHelper {
	public static byte[] getAdapterClass()
	{
		return null;
	}

	public static byte[] getViewHolder()
	{
		return null;
	}
}
