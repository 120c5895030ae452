/*
 * Parses a mediatrace XML report into a MediatraceModel and judges whether a parsed model is
 * usable. getMediatraceModel reads the document with SAXReader and takes session fields from
 * /root/SessionIndex. It then hands each Bucketindex child, or SessionIndex itself, to
 * getRequestAndHopData, which builds one MediatraceRequest and one MediatraceResponder per hop.
 * The small get*Value helpers turn missing or malformed elements into defaults (0, false, empty
 * string or null), so a partial report still parses. isAcceptableMediatraceModel then checks the
 * request status against the per-hop collection results.
 */
package com.melritix.lanet.commons.core.mediatrace;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.util.Log4jUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class MediatraceManagerFileUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Opens the file, delegates parsing, and closes the stream in the finally block, so it is
	 * released whether parsing returns a model, returns null or throws DocumentException.
	 */
	public static MediatraceModel getMediatraceModel(File file) throws DocumentException, FileNotFoundException {
		FileInputStream fileInputStream = new FileInputStream(file);
		try {
			return getMediatraceModel(fileInputStream);
		} finally {
			IoUtils.tryClose(fileInputStream);
		}
	}

	public static MediatraceModel getMediatraceModel(InputStream inputStream) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// do not resolve external entities or DTDs referenced by the document
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// An unsupported feature is only logged at debug level, and parsing goes on with the
			// reader's default for that feature.
			LOGGER.debug(e.getMessage(), e);
		}
		// Malformed XML makes read throw DocumentException, which propagates to the caller
		// unchanged.
		Document document = reader.read(inputStream);

		// /root
		Element root = document.getRootElement();

		// Returns null rather than throwing when the root or SessionIndex is absent, so callers
		// must check the result before use.
		if (root == null) {
			LOGGER.debug("mediatrace root is null");
			return null;
		}

		// /root/SessionIndex[xx]
		Element sessionIndexElement = root.element("SessionIndex");
		if (sessionIndexElement == null) {
			LOGGER.debug("mediatrace SessionIndex is missnig");
			return null;
		}

		// SId and GlobalSessionId fall back to 0 when missing or not numeric, and
		// sessionOperationState falls back to an empty string.
		int sessionIndex = getIntValue(sessionIndexElement, "SId");
		int globalSessionId = getIntValue(sessionIndexElement, "GlobalSessionId");
		String sessionOperationState = getStringValue(sessionIndexElement, "SessionOperationState");

		MediatraceRequest mediatraceRequest = null;
		List<MediatraceResponder> hopData = new ArrayList<MediatraceResponder>();

		// Each Bucketindex child is parsed in document order, and every pass replaces the request
		// and clears hopData, so only the last Bucketindex shapes the model. Example: with buckets
		// 1, 2 and 3, only bucket 3's request and hops remain. Without any Bucketindex, the
		// request fields and hops are read straight from SessionIndex.
		if (sessionIndexElement.element("Bucketindex") != null) {
			// /root/SessionIndex/Bucketindex[xx]
			Iterator bucketIndexIterator = sessionIndexElement.elementIterator("Bucketindex");
			while (bucketIndexIterator.hasNext()) {
				Element bucketindexElement = (Element) bucketIndexIterator.next();
				Pair<MediatraceRequest, List<MediatraceResponder>> pair = getRequestAndHopData(bucketindexElement);
				mediatraceRequest = pair.getFirst();
				hopData.clear();
				hopData.addAll(pair.getSecond());
			}

		} else {
			Pair<MediatraceRequest, List<MediatraceResponder>> pair = getRequestAndHopData(sessionIndexElement);
			mediatraceRequest = pair.getFirst();
			hopData.clear();
			hopData.addAll(pair.getSecond());
		}

		if (mediatraceRequest == null) {
			LOGGER.debug("mediatrace request is missing");
			return null;
		}

		// The int session values widen to the model's long fields. The model's constructor copies
		// hopData into its own list, so this local list is not shared with it.
		MediatraceModel mediatraceModel = new MediatraceModel(sessionIndex, globalSessionId, sessionOperationState, mediatraceRequest, hopData);

		return mediatraceModel;
	}

	/**
	 * Builds the request from scalar children of the given element (a Bucketindex or a
	 * SessionIndex) and builds one MediatraceResponder per hop element found under it. Absent
	 * numeric children read as 0 and absent text children as empty strings.
	 */
	private static Pair<MediatraceRequest, List<MediatraceResponder>> getRequestAndHopData(Element mediatraceRequestParentElement) {
		List<MediatraceResponder> hopData = new ArrayList<MediatraceResponder>();
		// /root/Sessionindex/Bucketindex[xx]
		int bucketId = getIntValue(mediatraceRequestParentElement, "BktId");

		String requestTimestamp = getStringValue(mediatraceRequestParentElement, "RequestTimestamp");
		long requestTimestampLong = 0L;

		String requestStatus = getStringValue(mediatraceRequestParentElement, "RequestStatus");
		int hopRespd = getIntValue(mediatraceRequestParentElement, "HopRespd");
		int numberofhopswithvaliddatareport = getIntValue(mediatraceRequestParentElement, "Numberofhopswithvaliddatareport");
		int numberofhopswitherrorreport = getIntValue(mediatraceRequestParentElement, "Numberofhopswitherrorreport");
		int numberofhopswithnodatarecord = getIntValue(mediatraceRequestParentElement, "Numberofhopswithnodatarecord");
		String lastRoutechangeTimestamp = getStringValue(mediatraceRequestParentElement, "LastRouteChangeTimestamp");
		int NumberofMediatracehopsinthepath = getIntValue(mediatraceRequestParentElement, "NumberofMediatracehopsinthepath");

		MediatraceRequest mediatraceRequest = new MediatraceRequest(bucketId, requestTimestampLong, requestStatus, hopRespd, numberofhopswithvaliddatareport, numberofhopswitherrorreport, numberofhopswithnodatarecord);

		// TODO Same hops may appear anywhere. Same hops should be added to the
		// hop only for the last Bucketindex.
		hopData.clear();

		Iterator hopNumberIterator = null;
		// MediatraceHopNumber takes precedence, and HopNumber elements are read only when no
		// MediatraceHopNumber child exists, so the two forms are never mixed. If neither exists,
		// the iterator stays null and the returned hop list is empty.
		if (mediatraceRequestParentElement.element("MediatraceHopNumber") != null) {
			hopNumberIterator = mediatraceRequestParentElement.elementIterator("MediatraceHopNumber");
		}
		if (hopNumberIterator == null && mediatraceRequestParentElement.element("HopNumber") != null) {
			hopNumberIterator = mediatraceRequestParentElement.elementIterator("HopNumber");
		}

		while (hopNumberIterator != null && hopNumberIterator.hasNext()) {
			// /root/Sessionindex/Bucketindex/HopNumber[xx]
			Element hopNumberElement = (Element) hopNumberIterator.next();

			// /root/Sessionindex/Bucketindex/HopNumber/HopType[1]
			String hopType = null;
			Element hopTypeElement = hopNumberElement.element("HopType");

			// hopType stays null when the HopType element is absent; calling getStringValue
			// without this check would give an empty string instead.
			if (hopTypeElement != null) {
				hopType = getStringValue(hopNumberElement, "HopType");
			}

			// Per-hop scalars use the same defaults: a missing HopNum or TTL reads as 0, and
			// missing names, addresses and interfaces read as empty strings.
			int hopNum = getIntValue(hopNumberElement, "HopNum");
			String hopName = getStringValue(hopNumberElement, "HopName");
			int ttl = getIntValue(hopNumberElement, "TTL");
			String metricsCollectionStatus = getStringValue(hopNumberElement, "MetricsCollectionStatus");
			String reachabilityAddress = getStringValue(hopNumberElement, "ReachabilityAddress");
			String ingressInterface = getStringValue(hopNumberElement, "IngressInterface");
			String egressInterface = getStringValue(hopNumberElement, "EgressInterface");

			MediatracePerTrafficRtpProfile profile = null;
			// profile starts as null for each hop and is overwritten by every MetricsCollected
			// that has children, so the last non-empty one wins. A hop without such an element
			// gets a null profile.
			Iterator metricsIterator = hopNumberElement.elementIterator("MetricsCollected");
			while (metricsIterator.hasNext()) {
				// /root/Sessionindex/Bucketindex/HopNumber/MetricsCollected[xx]
				Element metricsElement = (Element) metricsIterator.next();
				// A MetricsCollected with no child elements is skipped, so it cannot replace a
				// profile built from an earlier sibling.
				if (metricsElement.elements().size() == 0) {
					continue; // no metrics data
				}

				String flowSamplingStartTimestamp = getStringValue(metricsElement, "FlowSamplingStartTimestamp");
				long flowSamplingStartTimestampLong = 0L;

				boolean lossofmeasurementconfidence = getBooleanValue(metricsElement, "Lossofmeasurementconfidence");
				boolean mediaStopEventOccurred = getBooleanValue(metricsElement, "MediaStopEventOccurred");

				// Two-name lookups walk a path, for example MetricsCollected/IPPacketCount/Value.
				// If any step is missing, an int reads as 0 while a Double reads as null.
				int ipPacketDropCount = getIntValue(metricsElement, "IPPacketDropCount", "Value");
				Double ipByteCount = getDoubleValue(metricsElement, "IPByteCount", "Value");
				int ipPacketCount = getIntValue(metricsElement, "IPPacketCount", "Value");
				int ipByteRate = getIntValue(metricsElement, "IPByteRate", "Value");
				int packetDropReason = getIntValue(metricsElement, "PacketDropReason");
				int ipDscp = getIntValue(metricsElement, "IPDSCP");
				int ipTtl = getIntValue(metricsElement, "IPTTL");
				int ipProtocol = getIntValue(metricsElement, "IPProtocol");
				int mediaByteRateAverage = getIntValue(metricsElement, "MediaByteRateAverage", "Value");
				Double mediaByteCount = getDoubleValue(metricsElement, "MediaByteCount", "Value");
				int mediaPacketCount = getIntValue(metricsElement, "MediaPacketCount", "Value");
				int rtpInterarrivalJitterAverage = getIntValue(metricsElement, "RTPInterarrivalJitterAverage", "Value");
				int rtpPacketsLost = getIntValue(metricsElement, "RTPPacketsLost", "Value");
				int rtpPacketsExpected = getIntValue(metricsElement, "RTPPacketsExpected", "Value");
				int rtpPacketLostEventCount = getIntValue(metricsElement, "RTPPacketLostEventCount", "Value");
				Double rtpLossPercent = getDoubleValue(metricsElement, "RTPLossPercent", "Value");

				// traceRtt stays null unless Traceroutedata/RoundTripTimeList/Value exists and
				// parses as an integer.
				Integer traceRtt = null;
				Element tracerouteElement = metricsElement.element("Traceroutedata");
				if (tracerouteElement != null) {
					// /root/Sessionindex/Bucketindex/HopNumber/MetricsCollected/Traceroutedata/RoundTripTimeList/Value
					Element rttListElement = tracerouteElement.element("RoundTripTimeList");
					if (rttListElement != null) {
						traceRtt = getIntegerValue(rttListElement, "Value");
					}
				}

				profile = new MediatracePerTrafficRtpProfile(flowSamplingStartTimestampLong, lossofmeasurementconfidence, mediaStopEventOccurred, ipPacketDropCount, ipByteCount, ipPacketCount, ipByteRate, packetDropReason, ipDscp, ipTtl, ipProtocol, mediaByteRateAverage, mediaByteCount, mediaPacketCount, rtpInterarrivalJitterAverage, rtpPacketsLost, rtpPacketsExpected, rtpPacketLostEventCount, rtpLossPercent, traceRtt, hopType);

			}

			MediatraceResponder responder = new MediatraceResponder(metricsCollectionStatus, ingressInterface, egressInterface, ttl, hopName, reachabilityAddress, hopNum, profile);
			hopData.add(responder);

		}

		return new ImmutablePair<MediatraceRequest, List<MediatraceResponder>>(mediatraceRequest, hopData);

	}

	/**
	 * Returns null, not 0, for a missing or non-integer child, which lets callers tell an absent
	 * value from zero.
	 */
	private static Integer getIntegerValue(Element parent, String valueElement) {
		if (parent == null) {
			return null;
		}
		Element element = parent.element(valueElement);
		if (element == null) {
			return null;
		}
		try {
			return Integer.parseInt(element.getStringValue());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Any parse failure, such as empty text, "12.5" or a number beyond int range, yields 0.
	 */
	private static int getIntValue(Element element) {
		if (element == null) {
			return 0;
		}
		try {
			return Integer.parseInt(element.getStringValue());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A missing parent or path step returns 0, the same as malformed text, so a 0 here cannot be
	 * told apart from an absent value.
	 */
	private static int getIntValue(Element parent, String... valueElements) {
		if (parent == null) {
			return 0;
		}
		Element lastValueElement = getLastElement(parent, valueElements);
		return getIntValue(lastValueElement);
	}

	/**
	 * Follows the names one level at a time from parent, taking the first matching child at each
	 * level. It returns parent itself when no names are given and returns null as soon as a step
	 * is missing.
	 */
	private static Element getLastElement(Element parent, String... valueElements) {
		if (parent == null) {
			return null;
		}
		Element lastValueElement = parent;
		for (String valueElement : valueElements) {
			lastValueElement = lastValueElement.element(valueElement);
			if (lastValueElement == null) {
				return null;
			}
		}
		return lastValueElement;
	}

	/**
	 * Boolean.parseBoolean gives true only for the text "true" in any letter case, so "yes", "1",
	 * empty text or a missing child all give false.
	 */
	private static boolean getBooleanValue(Element parent, String valueElement) {
		if (parent == null) {
			return false;
		}
		Element element = parent.element(valueElement);
		if (element == null) {
			return false;
		}
		try {
			return Boolean.parseBoolean(element.getStringValue());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A missing element and any text that Double.parseDouble rejects both give null.
	 */
	private static Double getDoubleValue(Element element) {
		if (element == null) {
			return null;
		}
		try {
			return Double.parseDouble(element.getStringValue());
		} catch (Exception e) {
			return null;
		}
	}

	private static Double getDoubleValue(Element parent, String... valueElements) {
		if (parent == null) {
			return null;
		}
		Element lastElement = getLastElement(parent, valueElements);
		return getDoubleValue(lastElement);
	}

	/**
	 * dom4j's getStringValue returns the element's text together with the text of all its
	 * descendants.
	 */
	private static String getStringValue(Element element) {
		if (element == null) {
			return "";
		}
		return element.getStringValue();
	}

	private static String getStringValue(Element parent, String valueElement) {
		if (parent == null) {
			return "";
		}
		return getStringValue(parent.element(valueElement));
	}

	/**
	 * Parses a sample report from a fixed local path and evaluates whether it is acceptable,
	 * logging any file or parse error.
	 */
	public static void main(String[] args) {
		Log4jUtils.configureConsoleAppender();

		File file = new File("C:\\Users\\sampleuser\\Desktop\\samples\\medianet\\mediatrace.xml");

		try {
			MediatraceModel mediatraceModel = MediatraceManagerFileUtils.getMediatraceModel(file);

			boolean acceptable = MediatraceManagerFileUtils.isAcceptableMediatraceModel(mediatraceModel);
		} catch (FileNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (DocumentException e) {
			LOGGER.error(e.getMessage(), e);
		}

	}

	/**
	 * Returns false for a null model, a null request, or a request status that is not exactly
	 * "Completed". It also returns false when the request's no-data hop count is above zero and
	 * equals the number of responders whose metric collection did not succeed. Example: a no-data
	 * count of 2 with two failing responders gives false, while a no-data count of 0 skips that
	 * check.
	 */
	private static boolean isAcceptableMediatraceModel(MediatraceModel mediatraceModel) {
		if (mediatraceModel == null) {
			return false;
		}
		if (mediatraceModel.getMediatraceRequest() == null) {
			return false;
		}
		if (!mediatraceModel.getMediatraceRequest().getStatus().equals("Completed")) {
			return false;
		}

		int failedCount = 0;
		for (MediatraceResponder responder : mediatraceModel.getHopData()) {
			if (responder.isSuccessfulMetricCollection() == false) {
				failedCount++;
			}
		}

		if (mediatraceModel.getMediatraceRequest().getNumberHopsWithNoData() > 0 && mediatraceModel.getMediatraceRequest().getNumberHopsWithNoData() == failedCount) {
			return false;
		}

		return true;
	}

}
