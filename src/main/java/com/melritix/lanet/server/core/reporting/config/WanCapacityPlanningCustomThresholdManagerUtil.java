/*
 * Converts WAN capacity-planning threshold configs between REST request and response objects, the
 * core domain types and a JSON form, and checks that a list of configs has a valid rank layout.
 * Each converter works in three nested levels: a container of configs, then each config, then each
 * config's thresholds, keeping list order. Outside the core, severity and match travel as strings.
 * On the way in they become SeverityType and SeverityComparisonOperator through those types'
 * lookup maps, and on the way out they go back through getSeverityString and getOperatorString.
 * isNotValidConfig combines hasOneDefaultConfig and haveMissingRanks, and the class holds no
 * mutable state.
 */
package com.melritix.lanet.server.core.reporting.config;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.reporting.WanCapacityPlanningCustomThresholdConfigRequest;
import com.melritix.lanet.server.rest.requests.reporting.WanCapacityPlanningCustomThresholdConfigsRequest;
import com.melritix.lanet.server.rest.requests.reporting.WanCapacityPlanningThresholdRequest;
import com.melritix.lanet.server.rest.responses.reporting.WanCapacityPlanningCustomThresholdConfigResponse;
import com.melritix.lanet.server.rest.responses.reporting.WanCapacityPlanningCustomThresholdConfigsResponse;
import com.melritix.lanet.server.rest.responses.reporting.WanCapacityPlanningThresholdResponse;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class WanCapacityPlanningCustomThresholdManagerUtil {

  public static final String JSON_FILE_NAME = "wanCapacityThresholds.json";
  /**
   * Rank that marks the default config. A valid list holds exactly one config with this rank, and
   * the rank checks leave it out of the sum, the maximum and the duplicate counts.
   */
  static final int DEFAULT_CUSTOM_THRESHOLD_RANK = -1;
  /**
   * The Integer is unboxed for the comparison, so a getRank that returns null throws
   * NullPointerException here.
   */
  private static final Predicate<Integer> IS_DEFAULT_RANK = rank -> rank == DEFAULT_CUSTOM_THRESHOLD_RANK;

  /**
   * Private so that this holder of static helpers cannot be instantiated.
   */
  private WanCapacityPlanningCustomThresholdManagerUtil() {
  }

  /**
   * Builds the REST response from domain configs in the same order, passing id, display name, flex
   * search, thresholds and rank through unchanged.
   */
  public static WanCapacityPlanningCustomThresholdConfigsResponse convertToResponse(List<WanCapacityPlanningCustomThresholdConfig> configList) {
    ValidationUtils.checkNull(configList);
    List<WanCapacityPlanningCustomThresholdConfigResponse> responses = configList.stream()
        .map(WanCapacityPlanningCustomThresholdManagerUtil::convertCustomThresholdConfigToResponse)
        .collect(Collectors.toList());
    return new WanCapacityPlanningCustomThresholdConfigsResponse(responses);
  }

  /**
   * No rank validation happens here; isNotValidConfig does that as a separate step.
   */
  public static List<WanCapacityPlanningCustomThresholdConfig> getWanCapacityPlanningCustomThresholdConfigs(WanCapacityPlanningCustomThresholdConfigsRequest request) {
    ValidationUtils.checkNull(request);
    return request.getConfigs().stream()
        .map(WanCapacityPlanningCustomThresholdManagerUtil::convertWanCapacityConfigRequestToConfig)
        .collect(Collectors.toList());
  }

  private static WanCapacityPlanningCustomThresholdConfig convertWanCapacityConfigRequestToConfig(WanCapacityPlanningCustomThresholdConfigRequest request) {
    ValidationUtils.checkNull(request);
    List<WanCapacityPlanningThreshold> thresholdsFromRequest = request.getThresholds().stream()
        .map(WanCapacityPlanningCustomThresholdManagerUtil::convertThresholdRequestToThreshold)
        .collect(Collectors.toList());
    // The id is passed as null because the request carries none, and the rank is copied as sent,
    // so a request rank of -1 marks the default.
    return new WanCapacityPlanningCustomThresholdConfig(null, request.getDisplayName(), request.getFlexSearch(), thresholdsFromRequest, request.getRank());
  }

  private static WanCapacityPlanningCustomThresholdConfigResponse convertCustomThresholdConfigToResponse(WanCapacityPlanningCustomThresholdConfig config) {
    ValidationUtils.checkNull(config);
    List<WanCapacityPlanningThresholdResponse> thresholdResponses = config.getThresholds().stream()
        .map(WanCapacityPlanningCustomThresholdManagerUtil::convertThresholdToResponse)
        .collect(Collectors.toList());
    return new WanCapacityPlanningCustomThresholdConfigResponse(config.getId(), config.getDisplayName(), config.getFlexSearch(), thresholdResponses, config.getRank());
  }

  private static WanCapacityPlanningThreshold convertThresholdRequestToThreshold(WanCapacityPlanningThresholdRequest request) {
    ValidationUtils.checkNull(request);
    // Severity is upper-cased before the lookup but match is looked up exactly as sent. An
    // unmatched string gets null from the map, and that null then reaches the threshold
    // constructor's null checks. A null severity in the request throws NullPointerException at
    // toUpperCase.
    return new WanCapacityPlanningThreshold(
        SeverityType.severityStringToSeverityType.get(request.getSeverity().toUpperCase()),
        request.getValue(),
        SeverityComparisonOperator.operatorStringToMatchType.get(request.getMatch())
    );
  }

  private static WanCapacityPlanningThresholdResponse convertThresholdToResponse(WanCapacityPlanningThreshold threshold) {
    ValidationUtils.checkNull(threshold);
    return new WanCapacityPlanningThresholdResponse(
        threshold.getSeverity().getSeverityString(),
        threshold.getValue(),
        threshold.getMatch().getOperatorString()
    );
  }

  /**
   * Pairs with convertToConfigs. The JSON form keeps the useCustomThreshold flag beside the
   * configs, and severity and match become their string forms so that the reverse lookup can
   * restore them.
   */
  static WanCapacityPlanningCustomThresholdConfigsJson convertToConfigsJson(WanCapacityPlanningCustomThresholdConfigs configs) {
    ValidationUtils.checkNull(configs);
    List<WanCapacityPlanningCustomThresholdConfigJson> configListJson = configs.getConfigs().stream()
        .map(WanCapacityPlanningCustomThresholdManagerUtil::convertToConfigJson)
        .collect(Collectors.toList());
    return new WanCapacityPlanningCustomThresholdConfigsJson(configs.isUseCustomThreshold(), configListJson);
  }

  private static WanCapacityPlanningCustomThresholdConfigJson convertToConfigJson(WanCapacityPlanningCustomThresholdConfig config) {
    ValidationUtils.checkNull(config);
    List<WanCapacityPlanningThresholdJson> thresholdsJson = config.getThresholds().stream()
        .map(WanCapacityPlanningCustomThresholdManagerUtil::convertToThresholdJson)
        .collect(Collectors.toList());
    return new WanCapacityPlanningCustomThresholdConfigJson(
        config.getId(),
        config.getDisplayName(),
        config.getFlexSearch(),
        thresholdsJson,
        config.getRank()
    );
  }

  private static WanCapacityPlanningThresholdJson convertToThresholdJson(WanCapacityPlanningThreshold wanCapacityPlanningThreshold) {
    ValidationUtils.checkNull(wanCapacityPlanningThreshold);
    return new WanCapacityPlanningThresholdJson(wanCapacityPlanningThreshold.getSeverity().getSeverityString(),
        wanCapacityPlanningThreshold.getValue(),
        wanCapacityPlanningThreshold.getMatch().getOperatorString());
  }

  /**
   * Reverses convertToConfigsJson and keeps the ids and ranks stored in the JSON, unlike the
   * request path, which has no id.
   */
  static WanCapacityPlanningCustomThresholdConfigs convertToConfigs(WanCapacityPlanningCustomThresholdConfigsJson configsJson) {
    ValidationUtils.checkNull(configsJson);
    List<WanCapacityPlanningCustomThresholdConfig> configList = configsJson.getConfigs().stream()
        .map(WanCapacityPlanningCustomThresholdManagerUtil::convertToConfig)
        .collect(Collectors.toList());
    return new WanCapacityPlanningCustomThresholdConfigs(configsJson.isUseCustomThreshold(), configList);
  }

  private static WanCapacityPlanningCustomThresholdConfig convertToConfig(WanCapacityPlanningCustomThresholdConfigJson wanCapacityPlanningCustomThresholdConfigJson) {
    ValidationUtils.checkNull(wanCapacityPlanningCustomThresholdConfigJson);
    List<WanCapacityPlanningThreshold> thresholds = wanCapacityPlanningCustomThresholdConfigJson.getThresholds().stream()
        .map(WanCapacityPlanningCustomThresholdManagerUtil::convertToConfigThresholdConfig)
        .collect(Collectors.toList());
    return new WanCapacityPlanningCustomThresholdConfig(
        wanCapacityPlanningCustomThresholdConfigJson.getId(),
        wanCapacityPlanningCustomThresholdConfigJson.getDisplayName(),
        wanCapacityPlanningCustomThresholdConfigJson.getFlexSearch(),
        thresholds,
        wanCapacityPlanningCustomThresholdConfigJson.getRank()
    );
  }

  private static WanCapacityPlanningThreshold convertToConfigThresholdConfig(WanCapacityPlanningThresholdJson wanCapacityPlanningThresholdJson) {
    ValidationUtils.checkNull(wanCapacityPlanningThresholdJson);
    // Strings are looked up exactly as stored, with no upper-casing, so they must match what
    // getSeverityString and getOperatorString wrote.
    return new WanCapacityPlanningThreshold(
        SeverityType.severityStringToSeverityType.get(wanCapacityPlanningThresholdJson.getSeverity()),
        wanCapacityPlanningThresholdJson.getValue(),
        SeverityComparisonOperator.operatorStringToMatchType.get(wanCapacityPlanningThresholdJson.getMatch())
    );
  }

  /**
   * Counts the configs whose rank equals -1 and requires exactly one, so zero defaults and two
   * defaults both return false. For example, ranks -1, 1, -1 give a count of 2 and fail.
   */
  public static <T> boolean hasOneDefaultConfig(List<T> configs, Function<T, Integer> getRank) {
    ValidationUtils.checkEmptyCollection(configs);
    ValidationUtils.checkNull(getRank);
    return configs.stream()
        .map(getRank)
        .filter(IS_DEFAULT_RANK)
        .count() == 1;
  }

  /**
   * With n configs, the non-default ranks must add up to n*(n-1)/2 and peak at n-1. For example,
   * four configs holding the default plus ranks 1, 2, 3 give sum 6 and max 3, so nothing is
   * missing. Ranks 0, 1, 2 give sum 3 and report a gap. The sum, the maximum and repeated ranks are
   * checked.
   */
  public static <T> boolean haveMissingRanks(List<T> configs, Function<T, Integer> getRank) {
    ValidationUtils.checkEmptyCollection(configs);
    ValidationUtils.checkNull(getRank);
    // A single config is reported as having no gaps whatever its rank, which leaves that case to
    // hasOneDefaultConfig.
    if (configs.size() == 1) {
      return false;
    }
    Integer actualSum = configs.stream()
        .map(getRank).filter(IS_DEFAULT_RANK.negate()).reduce((sum, rank) -> sum + rank).orElse(0);
    // Equals 1 + 2 + ... + (n-1), which assumes exactly one default takes the remaining slot.
    int expectedSum = configs.size() * (configs.size() - 1) / 2;
    Integer maxRank = configs.stream()
        .map(getRank)
        .filter(IS_DEFAULT_RANK.negate())
        .reduce(Math::max)
        .orElse(0);
    // Sum and maximum alone miss repeats. Five configs ranked -1, 1, 1, 4, 4 give sum 10 and max
    // 4, matching 5*4/2 and 5-1, but only 2 distinct ranks against 4 non-default ones, so a gap is
    // reported.
    long nonDefaultCount = configs.stream().map(getRank).filter(IS_DEFAULT_RANK.negate()).count();
    long distinctCount = configs.stream().map(getRank).filter(IS_DEFAULT_RANK.negate()).distinct().count();
    return actualSum != expectedSum || configs.size() - 1 != maxRank || distinctCount != nonDefaultCount;
  }

  /**
   * Scans from the end, so when several configs have rank -1 the last one is returned, and null
   * comes back when none has it.
   */
  static <T> T getDefaultThresholdConfig(List<T> configs, Function<T, Integer> getRank) {
    ValidationUtils.checkEmptyCollection(configs);
    ValidationUtils.checkNull(getRank);
    for (int i = configs.size() - 1; i >= 0; i--) {
      if(getRank.apply(configs.get(i)) == -1) {
        return configs.get(i);
      }
    }
    return null;
  }

  /**
   * True when the default count is not exactly one or when the non-default ranks are not exactly 1
   * to n-1. For ranks -1, 2, n is 2, the expected sum is 1 and the actual sum is 2, so the list is
   * invalid, while -1, 1 passes.
   */
  public static boolean isNotValidConfig(List<WanCapacityPlanningCustomThresholdConfig> configList) {
    ValidationUtils.checkEmptyCollection(configList);
    return !hasOneDefaultConfig(configList, WanCapacityPlanningCustomThresholdConfig::getRank) || haveMissingRanks(configList, WanCapacityPlanningCustomThresholdConfig::getRank);
  }
}
