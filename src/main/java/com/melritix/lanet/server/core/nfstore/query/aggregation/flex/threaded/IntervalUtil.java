package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntervalUtil {
  private static final Logger LOGGER = LogManager.getLogger();


  /**
   * Given a start and end time, and a number of intervals, divide up the time range into a number of
   * query intervals
   */

  public static List<Pair<Long, Long>> getIntervals(long queryStartTime, long queryEndTime, int numberOfIntervals){
    List<Pair<Long, Long>> intervalPairs = new ArrayList<Pair<Long, Long>>();

    if(numberOfIntervals <= 0){
      //return empty List
      return intervalPairs;
    }
    //singular interval (no division required)
    else if(numberOfIntervals == 1){
      intervalPairs.add(ImmutablePair.makePair(Long.valueOf(queryStartTime), Long.valueOf(queryEndTime)));
      return intervalPairs;
    }

    //now handle actual division to build a list of intervals
    else{
      //get new duration of each interval in time it should match the # of intervals exactly
      LOGGER.info("queryStartTime: " + queryStartTime);
      LOGGER.info("queryEndTime: " + queryEndTime);
      // Integer division, so the remainder goes to the last interval. Example: 0 to 10 in 3
      // intervals gives duration 3 and pairs (0,3), (3,6), (6,10).
      long intervalDuration =  ( queryEndTime - queryStartTime ) / numberOfIntervals;
      LOGGER.info("numberOfIntervals: " + numberOfIntervals);
      LOGGER.info("intervalDuration: " + intervalDuration);


      long queryIntervalStart = queryStartTime;
      long queryIntervalEnd = queryStartTime + intervalDuration;

      //add first interval start time and end time and then we will use an incremental approach
      intervalPairs.add(ImmutablePair.makePair(Long.valueOf(queryIntervalStart), Long.valueOf(queryIntervalEnd)));

      // Runs numberOfIntervals - 2 times because the first and last intervals are added outside
      // the loop; with 2 intervals it runs zero times.
      for(int i = 0; i < numberOfIntervals - 2; i++){
        queryIntervalStart = queryIntervalEnd;
        queryIntervalEnd = queryIntervalStart + intervalDuration;
        intervalPairs.add(ImmutablePair.makePair(Long.valueOf(queryIntervalStart), Long.valueOf(queryIntervalEnd)));
      }

      //ensure that exact end time is correctly added as last interval end (ensure full query interval is covered despite long arithmetic)
      //assumption here is that the final queryIntervalEnd holds the start of the last interval
      intervalPairs.add(ImmutablePair.makePair(Long.valueOf(queryIntervalEnd), Long.valueOf(queryEndTime)));

      for(Pair<Long,Long> interval : intervalPairs){
        LOGGER.info(new Date(interval.getFirst()) + "(" + interval.getFirst() +  ") - " +
                new Date(interval.getSecond()) + "(" + interval.getSecond() + ")");
      }

      return intervalPairs;
    }



  }
}
