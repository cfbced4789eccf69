/*
 * Loads a layout with hard-coded text and an image lacking a content description, then reads the
 * LintResults the host pushes. It checks the line reported for each finding and that the __cookie
 * attributes raise no MissingPrefix finding. It also checks that a layout with neither problem
 * yields an empty list.
 */
package mono.android;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static mono.android.HostTestSupport.*;
import static org.junit.Assert.*;

/** Lint of the layout that each Load loads, pushed to the IDE. */
public class LintTest {
	static final String ROOT = "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
		+ " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\"\n__cookie=\"root\">\n%s</LinearLayout>";

	@Test
	public void eachLoadPushesTheFindingsOfItsLayout() throws Exception
	{
		try (IdeStandIn ide = start()) {
			String project = loadProject(ide, copyProject());
			String session = (String) send(ide, project, "CreateSession", "Parameters", sessionParameters()).getArgument("SessionId");
			send(ide, session, "Load", "LayoutXml", String.format(ROOT, "<TextView android:text=\"Hard coded\" android:layout_width=\"wrap_content\""
				+ " android:layout_height=\"wrap_content\" __cookie=\"text\" />\n<ImageView android:layout_width=\"wrap_content\""
				+ " android:layout_height=\"wrap_content\" __cookie=\"image\" />\n"));
			// Lint runs after Load answers, so its results are awaited as the next pushed message.
			BinaryMessage results = ide.nextPushed(60);
			assertEquals("LintResults", results.getName());
			assertEquals(session, results.getArgument("SessionId"));
			Map<Object, Object> lines = new HashMap<Object, Object>();
			for (Object issue : (Object[]) results.getArgument("Issues"))
				lines.put(((Map<?, ?>) issue).get("Id"), ((Map<?, ?>) issue).get("Line"));
			assertEquals(3, lines.get("HardcodedText"));
			assertEquals(4, lines.get("ContentDescription"));
			assertFalse(lines.containsKey("MissingPrefix"));

			send(ide, session, "Load", "LayoutXml", String.format(ROOT, "<TextView android:text=\"@string/hello\""
				+ " android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\" />\n"));
			assertEquals(0, ((Object[]) ide.nextPushed(60).getArgument("Issues")).length);
		}
	}
}
