package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.OtherAggregationSetting;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * This class is used as an entry for the setting of an aggregation
 */
@Immutable
public final class TopKAndOtherAggregationSetting<T extends Serializable> extends OtherAggregationSetting<T>{
   private final ReportTypeDto reportUsedToGetTopK;
   private final int topK;
   private final TotalDataSortBy sortBy;

   /**
    *
    * @param reportUsedToGetTopK, is used to as a mean to specify withch generator (technology specific)
    *                             should be used
    */
   public TopKAndOtherAggregationSetting(ReportTypeDto reportUsedToGetTopK, InfoElement<T> infoElement, int topK, TotalDataSortBy sortBy, T valueOfOther) {
      super(infoElement, valueOfOther);
      ValidationUtils.checkNull(reportUsedToGetTopK);
      ValidationUtils.checkNull(sortBy);
      this.reportUsedToGetTopK = reportUsedToGetTopK;
      // topK is stored as given, with no range check; reportUsedToGetTopK and sortBy are checked
      // for null.
      this.topK = topK;
      this.sortBy = sortBy;
   }

   public ReportTypeDto getReportUsedToGetTopK() {
      return reportUsedToGetTopK;
   }

   public TotalDataSortBy getSortBy() {
      return sortBy;
   }

   public int getK() {
      return topK;
   }
}
