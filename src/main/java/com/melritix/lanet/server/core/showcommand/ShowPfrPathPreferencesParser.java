package com.melritix.lanet.server.core.showcommand;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShowPfrPathPreferencesParser {

    /**
     * Needs at least one non-word character before "Path", then captures up to "|" or line end.
     * Example: " Path: ISP1 | up" gives "ISP1".
     */
    private static final String REG_EX = "[^\\w\\d]+Path *:([^|\r\n]+)";

    private ShowPfrPathPreferencesParser() {
    }

    /**
     * This will search for Paths: [Service Provider] in the output of
     * "show domain ... master exits" and return each service provider once, in order of appearance.
     */
    public static List<String> parseCli(String cli) {
        List<String> pathPreferences = new ArrayList<String>();

        Pattern pattern = Pattern.compile(REG_EX, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(cli);
        while (matcher.find()) {
            String serviceProvider = matcher.group(1).trim();
            if (!pathPreferences.contains(serviceProvider)) {
                pathPreferences.add(serviceProvider);
            }
        }
        return pathPreferences;
    }

}
