package mono.android.inspections.lint;

import com.android.tools.lint.LintCliClient;
import com.android.tools.lint.LintCliFlags;
import com.android.tools.lint.Warning;
import com.android.tools.lint.checks.ApiDetector;
import com.android.tools.lint.checks.BuiltinIssueRegistry;
import com.android.tools.lint.client.api.LintRequest;
import com.android.tools.lint.detector.api.Issue;
import com.android.tools.lint.detector.api.Scope;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mono.android.BinaryMessage;
import mono.android.HostProcessConnection;
import mono.android.Project;

/**
 * Runs lint's checks of a layout file on a session's layout XML, in the context of its project:
 * the project's manifest and resource folder. Lint reads the XML from a file in a layout folder of
 * its own, without the IDE's __cookie attributes and with every line where it was. The findings go
 * to the IDE as one pushed LintResults message; a failure of lint is only logged.
 */
public class XamarinLintController {
	final Project project;

	public XamarinLintController(Project project)
	{
		this.project = project;
	}

	public void runLintTool(String sessionId, String xml)
	{
		File layout = null;
		try {
			layout = Files.createDirectories(Files.createTempDirectory("lint").resolve("layout")).resolve("layout.xml").toFile();
			Files.write(layout.toPath(), xml.replaceAll("(\\s)__cookie=\"[^\"]*\"", "$1").getBytes(StandardCharsets.UTF_8));
			Client client = new Client(layout);
			client.run(new Registry(), Collections.singletonList(layout));
			List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
			for (Warning warning : client.getWarnings()) {
				Map<String, Object> issue = new HashMap<String, Object>();
				issue.put("Id", warning.issue.getId());
				issue.put("Severity", warning.severity.getName());
				issue.put("Message", warning.message);
				issue.put("Line", warning.line + 1);
				issues.add(issue);
			}
			HostProcessConnection.sendMessage(new BinaryMessage("LintResults").addArgument("SessionId", sessionId).addArgument("Issues", issues));
		} catch (Throwable t) {
			HostProcessConnection.logError("Lint failed on " + sessionId);
			HostProcessConnection.logError(t);
		} finally {
			if (layout != null) {
				layout.delete();
				layout.getParentFile().delete();
				layout.getParentFile().getParentFile().delete();
			}
		}
	}

	/** Lint's checks, less those that need the API database of an SDK. */
	static class Registry extends BuiltinIssueRegistry {
		@Override
		public List<Issue> getIssues()
		{
			List<Issue> issues = new ArrayList<Issue>();
			for (Issue issue : super.getIssues())
				if (issue.getImplementation().getDetectorClass() != ApiDetector.class)
					issues.add(issue);
			return issues;
		}
	}

	/** Lint's own client, on the project's folders, checking the one layout file. */
	class Client extends LintCliClient {
		final File layout;

		Client(File layout)
		{
			super(new LintCliFlags(), "designer");
			flags.setQuiet(true);
			this.layout = layout;
		}

		List<Warning> getWarnings()
		{
			return warnings;
		}

		@Override
		protected void addProgressPrinter()
		{
		}

		@Override
		protected LintRequest createLintRequest(List<File> files)
		{
			LintRequest request = super.createLintRequest(files);
			com.android.tools.lint.detector.api.Project lintProject = getProject(project.getAndroidFolderPath().toFile(), project.getAndroidFolderPath().toFile());
			lintProject.addFile(layout);
			request.setProjects(Collections.singletonList(lintProject));
			request.setScope(Scope.RESOURCE_FILE_SCOPE);
			return request;
		}
	}
}
