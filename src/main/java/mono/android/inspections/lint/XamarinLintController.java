package mono.android.inspections.lint;

import mono.android.Project;

public class XamarinLintController {
	final Project project;

	public XamarinLintController(Project project)
	{
		this.project = project;
	}

	public void runLintTool(String sessionId, String xml)
	{
	}
}
