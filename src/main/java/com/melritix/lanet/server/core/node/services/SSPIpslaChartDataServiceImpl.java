/*
 * Serves IP SLA chart data on the server. getData logs the request, fetches the event through the
 * inherited nodeForwarder and runs processEvent on it before returning it, so callers get datasets
 * already passed through colorDatasets. processEvent visits the optional basic, jitter and video
 * chart groups of the event's IpslaChartsDto and skips any group that is null. The nested factory
 * builds a placeholder event with an empty IpslaChartsDto that carries the request's serial and
 * key.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaBasicChartDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartDataEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaJitterChartDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaVideoChartDto;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.commons.remote.service.DataStreamQueryServiceEmptyDataFactory;
import com.melritix.lanet.server.core.tech.qos.QosServerDataServices;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPIpslaChartDataServiceImpl extends AbstractServerDataService<IpslaChartDataEvent> {

	private final static Logger LOGGER = LogManager.getLogger();

	public SSPIpslaChartDataServiceImpl(QosServerDataServices services, ClientStreamSender sender,
			DataStreamQueryService<IpslaChartDataEvent> dataStreamQueryService) {
		super(services, sender, dataStreamQueryService);
	}

	@Override
	public IpslaChartDataEvent getData(DataRequest request) {
		LOGGER.debug("getData: {}", request);

		IpslaChartDataEvent event = nodeForwarder.getData(request);
		// The event is changed in place and that same object is returned. A null event from the
		// forwarder would throw a NullPointerException inside processEvent.
		processEvent(event);
		return event;
	}

	@Override
	public IpslaChartDataEvent getData(DataRequest request, Date start, Date stop) {
		return null;
	}

	@Override
	public void processEvent(IpslaChartDataEvent event) {
		// The event and its charts DTO must not be null; only the three chart groups below may be
		// missing.
		IpslaChartsDto chartsDto = event.getChartsDto();

		IpslaBasicChartDto basicDto = chartsDto.getBasicDto();
		if (basicDto != null) {
			colorDatasets(basicDto.getAttempts());
			colorDatasets(basicDto.getLatency());
		}

		IpslaJitterChartDto jitterDto = chartsDto.getJitterDto();
		// Jitter charts keep each direction separately, dest-to-src and src-to-dest, so each of
		// the eight datasets is colored on its own.
		if (jitterDto != null) {
			colorDatasets(jitterDto.getAttempts());
			colorDatasets(jitterDto.getJitterDestSrc());
			colorDatasets(jitterDto.getJitterSrcDest());
			colorDatasets(jitterDto.getLatencyDestSrc());
			colorDatasets(jitterDto.getLatencySrcDest());
			colorDatasets(jitterDto.getMos());
			colorDatasets(jitterDto.getPacketLossDestSrc());
			colorDatasets(jitterDto.getPacketLossSrcDest());
		}

		IpslaVideoChartDto videoDto = chartsDto.getVideoDto();
		if (videoDto != null) {
			colorDatasets(videoDto.getAttempts());
			colorDatasets(videoDto.getJitter());
			colorDatasets(videoDto.getLatency());
			colorDatasets(videoDto.getPacketLoss());
		}
	}

	/**
	 * Creates an empty data object.
	 */
	public static class IpslaChartDataServiceEmptyDataFactory implements DataStreamQueryServiceEmptyDataFactory<IpslaChartDataEvent> {
		@Override
		public IpslaChartDataEvent getEmptyData(DataRequest request) {
			DeviceSerial serial = request.getSerial();
			String key = request.getKey();
			// The empty event carries the same serial and key the request asked for, so a caller
			// can match it to its query even though it holds no chart data.
			QueryKey queryKey = new QueryKey(serial, key);
			IpslaChartDataEvent data = null;

			IpslaChartsDto chartsDto = new IpslaChartsDto();
			data = new IpslaChartDataEvent(serial, queryKey, chartsDto);
			return data;
		}
	}

}
