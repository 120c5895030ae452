/*
 * Supplies a table report's content to GenericTableHtmlReportGenerator: its technology, names,
 * time period, criteria, column headers and rows, with each row a list of cell strings.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.util.List;
import java.util.Map;

public interface GenericTableReportTemplater {

    public TechnologyType getTechnologyType();

    public String getReportName();

    public String getCustomReportName();

    public LongRange getReportPeriod();

    public Map<String, String> getReportCriteria();

    public List<String> getTableHeaders();

    public List<List<String>> getTableData();
}
