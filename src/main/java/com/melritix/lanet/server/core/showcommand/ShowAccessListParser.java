/*
 * Turns the text of an access-list listing into a map from list name to AclStatistics. parseOutput
 * walks the lines once: a header line opens a new AclStatistics, and each later line is tried
 * against the entry matchers, which add an AclEntryStatistic to the list that is currently open. A
 * list is stored when the next header appears or the input ends, and the sorted result is returned
 * in a LinkedHashMap.
 */
package com.melritix.lanet.server.core.showcommand;

import com.melritix.lanet.commons.remote.dto.acl.AclEntryStatistic;
import com.melritix.lanet.commons.remote.dto.acl.AclStatistics;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowAccessListParser {

	/**
	 * Matches a header such as "Extended IP access list 101": group 1 is the list type and group 2
	 * is the name.
	 */
	private static final String ACCESS_LIST_PATTERN = "\\s*(Extended|Standard)\\s+IP\\s+access\\s+list\\s+(\\S+)\\s*$";

	/**
	 * Holds a single entry matcher, and each matcher keeps its own reusable Matcher, so one parser
	 * instance must not be used by two threads at once.
	 */
	private List<AccessListMatch> aclMatchers = null;
	
	private abstract class AccessListMatch {
		
		protected Matcher matcher;

		protected AccessListMatch(String pattern) {
			this.matcher = Pattern.compile(pattern).matcher("");
		}
		
		public boolean matches(String line) {
			this.matcher.reset(line);
			return this.matcher.matches();
		}
		
		public abstract void perform(AclStatistics statistics, String[] lines, LineIndex lineIndex);
	}
	
	private class AclEntryMatches extends AccessListMatch {
	
		public AclEntryMatches() {
			// For "    10 permit ip any any (5 matches)", group 1 is 10, group 2 is "permit ip any
			// any" and group 4 is 5. Without the parenthesised count, group 4 is null. At least
			// one leading space is required, so header lines never match here.
			super("\\s+(\\d+)\\s+(.*?)(\\s+\\((\\d+)\\s+matches\\))*\\s*");
		}

		@Override
		public void perform(AclStatistics statistics, String[] lines, LineIndex lineIndex) {
			AclEntryStatistic newEntry = 
					new AclEntryStatistic(statistics.getId(),Integer.valueOf(this.matcher.group(1).trim()));
			// A missing or unparseable match count is recorded as zero instead of aborting the
			// whole parse.
			try {
				String matches = this.matcher.group(4);
				if(matches != null) {
					newEntry.setMatches(Long.valueOf(matches.trim()));
				} else {
					newEntry.setMatches(0l);
				}
			} catch(Exception ex) {
				newEntry.setMatches(0l);
			}
			newEntry.setConfiguration(this.matcher.group(2));
			statistics.putEntryStatistic(newEntry.getEntryNumber(),newEntry);
		}
		
	}
	
	/**
	 * Mutable holder that gives matchers the current position; parseOutput advances it exactly
	 * once per line.
	 */
	private static class LineIndex {
		public int lineIndex;

		private LineIndex(int index) {
			lineIndex = index;
		}
	}

	public ShowAccessListParser() {
		this.aclMatchers = Arrays.asList(
			new AclEntryMatches());
	}

	public Map<String, AclStatistics> parseOutput(String data) {
		// Names that are both integers sort numerically and before other names, which sort
		// case-insensitively with case as tie-break. The result is copied into a LinkedHashMap
		// so callers keep that order.
		Map<String, AclStatistics> statistics = new TreeMap<String, AclStatistics>(new AclComparator());
		// Splitting on runs of newlines drops blank lines. A carriage return from CRLF output
		// stays at the line end: the header pattern tolerates it through its trailing \s*$, and
		// entry lines have it stripped before matching.
		String[] lines = data.split("\n+");
		LineIndex lineIndex = new LineIndex(0);
		Matcher newAclMatcher = Pattern.compile(ACCESS_LIST_PATTERN).matcher(lines[0]);
		AclStatistics newAclStatistics = null;
		while(lineIndex.lineIndex < lines.length) {
			String line = lines[lineIndex.lineIndex];
			newAclMatcher.reset(line);
			if(newAclMatcher.matches()) {
				// Lines before the first header are ignored, and a later header with the same name
				// replaces the earlier list in the map.
				if(newAclStatistics != null) {
					statistics.put(newAclStatistics.getId(),newAclStatistics);
				}
				newAclStatistics = 
					new AclStatistics(newAclMatcher.group(2).trim(),newAclMatcher.group(1).trim());
			} else {
				for(AccessListMatch matcher : this.aclMatchers) {
					if(newAclStatistics != null && matcher.matches(this.removeTrailingWhitespace(line))) {
						matcher.perform(newAclStatistics, lines, lineIndex);
					}
				}
			}
			lineIndex.lineIndex++;
		}
		if(newAclStatistics != null) {
			statistics.put(newAclStatistics.getId(),newAclStatistics);
		}
		Map<String, AclStatistics> result = 
				new LinkedHashMap<String, AclStatistics>(statistics);
		return result;
	}
	
    private String removeTrailingWhitespace(String line) {
        int len = line.length();
        int st = 0;
        char[] val = line.toCharArray();

        // st stays 0, so the loop stops once the string is empty. Every character at or below
        // space, such as \r or \t, counts as whitespace.
        while ((st < len) && (val[len - 1] <= ' ')) {
            len--;
        }
        return line.substring(0, len);
    }

    private static class AclComparator implements Comparator<String>, Serializable {
    	
    	@Override
    	public int compare(String o1, String o2) {
    		try {
    			return Integer.valueOf(o1).compareTo(Integer.valueOf(o2));
    		} catch(Exception ex) {
    			// Reached when at least one name is not an int. Comparing "10" with "abc" gives
    			// Boolean.compare(false, true) = -1, so the integer sorts first. A number too
    			// large for int, such as "99999999999", counts as a non-integer here.
    			int kind = Boolean.compare(isInteger(o2), isInteger(o1));
    			if(kind != 0) {
    				return kind;
    			}
    			int c = o1.compareToIgnoreCase(o2);
    			return c != 0 ? c : o1.compareTo(o2);
    	    }
    	}

    	private static boolean isInteger(String s) {
    		try {
    			Integer.valueOf(s);
    			return true;
    		} catch(NumberFormatException ex) {
    			return false;
    		}
    	}
    }

}
