/*
 * Holds the flow and alert naming trees as shared constants, built by FlexNamingTreeFactory when
 * the class is initialised. main logs each preferred path of the flow tree together with its
 * InfoElement name.
 */
package com.melritix.lanet.commons.core.flexsearch.naming;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexNamingTrees {
	private static final Logger LOGGER = LogManager.getLogger();

	public static final FlexNamingTree FLOW = FlexNamingTreeFactory.getFlexFlowNamingTree();
	public static final FlexNamingTree ALERT = FlexNamingTreeFactory.getFlexAlertNamingTree();
	
	public static void main(String... args) {
		// The console appender is configured before any logging so the listing is printed.
		Log4jUtils.configureConsoleAppender();
		FlexNamingTree flowTree = FLOW;
		Map<InfoElement<?>, String> paths = flowTree.preferredPaths;
		for (Map.Entry<InfoElement<?>, String> e : paths.entrySet()) {
			LOGGER.info(e.getValue() + ", " + e.getKey().getName());
		}
	}
}
