/*
 * Turns a route-map listing into a map from route-map tag to RouteMapStatistics, sorted by tag.
 * parseOutput reads the lines in order. A header line starts a new entry for a tag and sequence
 * and makes sure the tag has a RouteMapStatistics. A following policy-routing line fills packet
 * and byte counts into that entry and stores it under its sequence number.
 */
package com.melritix.lanet.server.core.showcommand;

import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapEntryStatistic;
import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapStatistics;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowRouteMapParser {

	/**
	 * Matches headers such as "route-map RM1, permit, sequence 10": group 1 is the tag and group 3
	 * is the sequence. Group 2, permit or deny, is not read.
	 */
	private static final String ROUTE_MAP_PATTERN = "\\s*route-map\\s+(\\S+)\\s*,\\s*(permit|deny)\\s*,\\s*sequence\\s+(\\d+)\\s*$";

	private List<RouteMapMatch> routeMapMatchers = null;
	
	private abstract class RouteMapMatch {
		
		protected Matcher matcher;
		
		protected RouteMapMatch(String pattern) {
			this.matcher = Pattern.compile(pattern).matcher("");
		}
		
		public boolean matches(String line) {
			this.matcher.reset(line);
			return this.matcher.matches();
		}
		
		public abstract void perform(RouteMapEntryStatistic statistics, String[] lines, LineIndex lineIndex);
		
	}

	private class PolicyRoutingMatches extends RouteMapMatch {
		
		public PolicyRoutingMatches() {
			// For "  Policy routing matches: 5 packets, 320 bytes", group 1 gives 5 packets and
			// group 2 gives 320 bytes. Counts too big for long make the Long constructor throw and
			// stop the parse.
			super("\\s+Policy\\s+routing\\s+matches:\\s+(\\d+)\\s+packets\\s*,\\s*(\\d+)\\s+bytes");
		}
		
		@Override
		public void perform(RouteMapEntryStatistic statistics, String[] lines, LineIndex lineIndex) {
			Long bytes = new Long(this.matcher.group(2));
			Long packets = new Long(this.matcher.group(1));
			statistics.setBytes(bytes);
			statistics.setPackets(packets);
		}

	}
	
	private static class LineIndex {
		public int lineIndex;
		
		private LineIndex(int index) {
			lineIndex = index;
		}
	}
	
	public ShowRouteMapParser() {
		this.routeMapMatchers = 
			Arrays.asList(
					new PolicyRoutingMatches());
	}
	
	public Map<String, RouteMapStatistics> parseOutput(String data) {
		Map<String, RouteMapStatistics> statistics =  new TreeMap<String, RouteMapStatistics>(new RouteMapComparator());
		// Runs of newlines are collapsed, so blank lines are skipped; data must be non-null.
		String[] lines = data.split("\n+");
		LineIndex lineIndex = new LineIndex(0);
		Matcher newRouteMapMatcher = Pattern.compile(ROUTE_MAP_PATTERN).matcher(lines[0]);
		RouteMapEntryStatistic newEntryStatistic = null;
		while (lineIndex.lineIndex < lines.length) {
			String line = lines[lineIndex.lineIndex];
			newRouteMapMatcher.reset(line);

			if (newRouteMapMatcher.matches()) {
				String mapTag = newRouteMapMatcher.group(1).trim();
				// A sequence number beyond int range makes parseInt throw and ends the whole
				// parse.
				Integer sequenceNumber = Integer.parseInt(newRouteMapMatcher.group(3).trim());
				// The entry is stored only once a policy-routing line follows it, so a sequence
				// without counters never appears, although its tag still gets an empty
				// RouteMapStatistics.
				newEntryStatistic = new RouteMapEntryStatistic(mapTag, sequenceNumber);
				// Headers repeat the tag for each sequence, so the statistics object is created
				// only for the first one.
				if(!statistics.containsKey(mapTag)) {
					statistics.put(mapTag, new RouteMapStatistics(mapTag));
				}
			} else {
				for (RouteMapMatch matcher : this.routeMapMatchers) {
					if (newEntryStatistic != null && matcher.matches(this.removeTrailingWhitespace(line))) {
						matcher.perform(newEntryStatistic, lines, lineIndex);
						RouteMapStatistics routeMapStatistics = statistics.get(newEntryStatistic.getMapTag());
						if(routeMapStatistics != null) {
							routeMapStatistics.putEntryStatistic(newEntryStatistic.getSequenceNumber(), newEntryStatistic);
						}
					}
				}
			}
			lineIndex.lineIndex++;
		}
		return new LinkedHashMap<String, RouteMapStatistics>(statistics);
	}

	/**
	 * Trailing characters at or below space, including a carriage return from CRLF output, are
	 * dropped before matching. st never changes, so the loop stops once the string is empty.
	 */
	private String removeTrailingWhitespace(String line) {
		int len = line.length();
		int st = 0;
		char[] val = line.toCharArray();

		while ((st < len) && (val[len - 1] <= ' ')) {
			len--;
		}
		return line.substring(0, len);
	}

	private static class RouteMapComparator implements Comparator<String>, Serializable {

		@Override
		public int compare(String o1, String o2) {
			// "rm" and "RM" compare equal when case is ignored, so the case-sensitive tie-break
			// puts "RM" first and both keys are kept.
			int c = o1.compareToIgnoreCase(o2);
			return c != 0 ? c : o1.compareTo(o2);
		}
	}

}
