/*
 * Holds the three configuration values of one class map as MibViewerValue wrappers. Each starts as
 * NOT_RETRIEVED and is replaced by ClassMap.retrieveInfo with a parsed value or RETRIEVAL_ERROR,
 * so readers can tell unfetched, failed and real values apart. Setters replace the whole wrapper.
 */
package com.melritix.lanet.cbqosviewer.routerimage.classmap;

import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInfoObject;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.ClassMatchType;

public class ClassMapInfo implements RouterInfoObject{

	private MibViewerValue<String> name = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<String> description = MibViewerValue.NOT_RETRIEVED;
	private MibViewerValue<ClassMatchType> matchType = MibViewerValue.NOT_RETRIEVED;
	
	public MibViewerValue<String> getDescription() {
		return description;
	}
	public MibViewerValue<ClassMatchType> getMatchType() {
		return matchType;
	}
	public MibViewerValue<String> getName() {
		return name;
	}
	public void setDescription(MibViewerValue<String> description) {
		this.description = description;
	}
	public void setMatchType(MibViewerValue<ClassMatchType> matchType) {
		this.matchType = matchType;
	}
	public void setName(MibViewerValue<String> name) {
		this.name = name;
	}
	
	
	
}
