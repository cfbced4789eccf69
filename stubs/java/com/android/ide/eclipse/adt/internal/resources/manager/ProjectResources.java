// Stand-in for ADT's ProjectResources: one project's resource repository, on sdk-common's
// ResourceRepository, with the ids of the compiled resources and the resources of its library
// projects.
package com.android.ide.eclipse.adt.internal.resources.manager;

import com.android.ide.common.resources.IntArrayWrapper;
import com.android.ide.common.resources.ResourceItem;
import com.android.ide.common.resources.ResourceRepository;
import com.android.ide.common.resources.ResourceValueMap;
import com.android.ide.common.resources.configuration.FolderConfiguration;
import com.android.io.IAbstractFolder;
import com.android.resources.ResourceType;
import com.android.util.Pair;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

public class ProjectResources extends ResourceRepository {
	final IProject project;
	Map<Integer, Pair<ResourceType, String>> resIdValueToNameMap;
	Map<IntArrayWrapper, String> styleableValueMap;
	Map<ResourceType, Map<String, Integer>> resourceValueMap;

	public ProjectResources(IProject project, IAbstractFolder resFolder)
	{
		super(resFolder, false);
		this.project = project;
	}

	@Override
	protected ResourceItem createResourceItem(String name)
	{
		return new ResourceItem(name);
	}

	public void setCompiledResources(Map<Integer, Pair<ResourceType, String>> resIdValueToNameMap,
			Map<IntArrayWrapper, String> styleableValueMap, Map<ResourceType, Map<String, Integer>> resourceValueMap)
	{
		this.resIdValueToNameMap = resIdValueToNameMap;
		this.styleableValueMap = styleableValueMap;
		this.resourceValueMap = resourceValueMap;
	}

	/**
	 * A name without a compiled id gives null here whatever its type, while ADT's ProjectResources
	 * hands out a generated dynamic id for an unknown name of type ID.
	 */
	public Integer getResourceId(ResourceType type, String name)
	{
		Map<String, Integer> ids = resourceValueMap == null ? null : resourceValueMap.get(type);
		return ids == null ? null : ids.get(name);
	}

	public Pair<ResourceType, String> resolveResourceId(int id)
	{
		return resIdValueToNameMap == null ? null : resIdValueToNameMap.get(id);
	}

	public String resolveStyleable(int[] ids)
	{
		return styleableValueMap == null ? null : styleableValueMap.get(new IntArrayWrapper(ids));
	}

	/** The library projects' resources come first, so the project's own win over theirs. */
	@Override
	public Map<ResourceType, ResourceValueMap> getConfiguredResources(FolderConfiguration config)
	{
		Map<ResourceType, ResourceValueMap> result = new EnumMap<ResourceType, ResourceValueMap>(ResourceType.class);
		for (ResourceType type : ResourceType.values())
			result.put(type, ResourceValueMap.create());
		for (IProject library : project.getFullLibraryProjects()) {
			ProjectResources resources = ResourceManager.getInstance().getProjectResources(library);
			if (resources != null)
				merge(result, resources.getConfiguredResources(config));
		}
		merge(result, super.getConfiguredResources(config));
		return result;
	}

	static void merge(Map<ResourceType, ResourceValueMap> into, Map<ResourceType, ResourceValueMap> from)
	{
		// One put at a time: ResourceValueMap keeps its own key set in put.
		for (Map.Entry<ResourceType, ResourceValueMap> entry : from.entrySet())
			for (String name : entry.getValue().keySet())
				into.get(entry.getKey()).put(name, entry.getValue().get(name));
	}
}
