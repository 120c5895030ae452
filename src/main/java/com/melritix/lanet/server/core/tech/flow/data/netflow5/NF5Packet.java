/*
 * Wraps a NetFlow v5 datagram held in an immutable byte buffer and exposes it through the
 * fixed-packet interface. interpret builds the wrapper, then checks the version and that the
 * length equals the 24-byte header plus the flow count times the template record length. Header
 * getters read fixed offsets from the shared buffer on each call. The packet has one fixed flow
 * template, so template queries return that template or nothing, and options methods return empty
 * collections or do nothing. getFlowRecords decodes records lazily through an iterator, while
 * processPacket walks the same layout eagerly and pushes each record to a processor.
 */
package com.melritix.lanet.server.core.tech.flow.data.netflow5;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.DataSet;
import com.melritix.lanet.server.core.tech.flow.data.FixedFlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacketProcessor;
import com.melritix.lanet.server.core.tech.flow.data.FlowTemplates;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.Set;
import com.melritix.lanet.server.core.tech.flow.data.TemplateSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.StructureCount;

import java.nio.BufferUnderflowException;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import net.jcip.annotations.Immutable;

@Immutable
public final class NF5Packet implements FixedFlowPacket
{
	/**
	 * Header byte offsets; the getters give the widths: 2-byte version and count, 4-byte uptime,
	 * seconds, nanoseconds and sequence, 1-byte engine type and id, and a 2-byte sampling interval
	 * ending at HEADER_SIZE.
	 */
	public static final int FLOW_VERSION_POSITION = 0;
	public static final int FLOW_COUNT_POSITION = 2;
	public static final int SYSTEM_UPTIME_POSITION = 4;
	public static final int UNIX_SECONDS_POSITION = 8;
	public static final int UNIX_NANOSECONDS_POSITION = 12;
	public static final int FLOW_SEQUENCE_POSITION = 16;
	public static final int ENGINE_TYPE_POSITION = 20;
	public static final int ENGINE_ID_POSITION = 21;
	public static final int SAMPLING_INTERVAL_POSITION = 22;

	public static final int HEADER_SIZE = 24;


	/**
	 * Fixed ids under which the single v5 template is reported and cached.
	 */
	private static final int SOURCE_ID = 0;
	private static final int FLOW_TEMPLATE_ID = 0;

	private static final Template FLOW_TEMPLATE = FlowTemplates.V5_TEMPLATE;
	private static final TemplateSource FLOW_TEMPLATE_SOURCE = FlowTemplates.V5_TEMPLATE_SOURCE;
	/**
	 * Taken from the template, and used both to validate the total length and to step from record
	 * to record.
	 */
	public static final int FLOW_RECORD_SIZE = FLOW_TEMPLATE.getRecordLength();


	private final ImmutableByteBuffer buffer;

	/**
	 * Private so that every instance comes through interpret and has passed checkValid.
	 */
	private NF5Packet(ImmutableByteBuffer buffer)
	{
		if (buffer == null)
			throw new IllegalArgumentException("buffer is null");

		this.buffer = buffer;
	}

	public static NF5Packet interpret(ImmutableByteBuffer buffer) throws InvalidDataException
	{
		NF5Packet p = new NF5Packet(buffer);
		p.checkValid();
		return p;
	}

	/**
	 * Reads that run past a buffer too short for the version or count raise
	 * BufferUnderflowException, which is turned into InvalidDataException so callers see one
	 * failure type.
	 */
	private void checkValid() throws InvalidDataException
	{
		try
		{
			if (buffer.getUnsignedShort(FLOW_VERSION_POSITION) != 5)
				throw new InvalidDataException("not a v5 flow packet");

			// Exact equality: with a count of 2 the length must be 24 + 2 * FLOW_RECORD_SIZE, so
			// trailing bytes or a cut-off record reject the packet, and a count of 0 accepts a
			// header-only buffer.
			if (HEADER_SIZE +
					(getFlowCount() * FLOW_RECORD_SIZE) != buffer.length())
				throw new InvalidDataException(String.format("malformed v5 packet: %s + %s * %s != %s", HEADER_SIZE, getFlowCount(), FLOW_RECORD_SIZE, buffer.length()));
		}
		catch (BufferUnderflowException bue)
		{
			throw new InvalidDataException("malformed v5 packet");
		}
	}


	@Override
	public ImmutableByteBuffer getBuffer()
	{
		return buffer;
	}

	@Override
	public int getHeaderLength()
	{
		// Same value as HEADER_SIZE.
		return 24;
	}

	@Override
	public int getVersionId()
	{
		return 5;
	}

	@Override
	public FlowVersion getFlowVersion()
	{
		return FlowVersion.NETFLOW_V5;
	}

	@Override
	public int getSourceId()
	{
		// Matches SOURCE_ID, which is used when the template is cached.
		return 0;
	}

	@Override
	public int getFlowCount()
	{
		// Read as unsigned, so the count runs from 0 to 65535.
		return buffer.getUnsignedShort(FLOW_COUNT_POSITION);
	}

	public long getSystemUptimeMillis()
	{
		return buffer.getUnsignedInt(SYSTEM_UPTIME_POSITION);
	}

	public long getTimeSeconds()
	{
		return buffer.getUnsignedInt(UNIX_SECONDS_POSITION);
	}

	public long getTimeNanoseconds()
	{
		return buffer.getUnsignedInt(UNIX_NANOSECONDS_POSITION);
	}

	/**
	 * Joins the two timestamp fields; for example 10 seconds and 2,500,000 nanoseconds give 10002
	 * ms, with the sub-millisecond rest dropped by integer division.
	 */
	public long getTimeMillis()
	{
		return getTimeSeconds() * 1000L + (getTimeNanoseconds() / 1000000);
	}

	/**
	 * Read as a signed int, so sequence values of 2^31 or more come back negative.
	 */
	public int getFlowSequence()
	{
		return buffer.getInt(FLOW_SEQUENCE_POSITION);
	}

	/**
	 * The engine fields and the sampling interval are returned as signed Java types, so raw values
	 * of 128 or more (32768 or more for the interval) read as negative.
	 */
	public byte getEngineType()
	{
		return buffer.getByte(ENGINE_TYPE_POSITION);
	}

	public byte getEngineId()
	{
		return buffer.getByte(ENGINE_ID_POSITION);
	}

	public short getSamplingInterval()
	{
		return buffer.getShort(SAMPLING_INTERVAL_POSITION);
	}


	@Override
	public Collection<? extends Set> getSets(final PacketErrorHandler packetErrorHandler)
	{
		ValidationUtils.checkNull(packetErrorHandler);

		// Template set first, then data set; the inner methods ignore their sourceId and template
		// arguments because the packet has one fixed template.
		return Arrays.asList(
				new TemplateSet()
				{
					@Override
					public FlowVersion getFlowVersion()
					{
						return FlowVersion.NETFLOW_V5;
					}

					@Override
					public boolean isFlowTemplateSet()
					{
						return true;
					}

					@Override
					public boolean isOptionsTemplateSet()
					{
						return false;
					}

					@Override
					public Collection<Template> getTemplates(int sourceId, PacketErrorHandler packetErrorHandler)
					{
						ValidationUtils.checkNull(packetErrorHandler);
						return Arrays.asList(FLOW_TEMPLATE);
					}

					@Override
					public Collection<TemplateSource> getTemplateSources(int sourceId, PacketErrorHandler packetErrorHandler)
					{
						ValidationUtils.checkNull(packetErrorHandler);
						return Arrays.asList(FLOW_TEMPLATE_SOURCE);
					}
				},
				new DataSet()
				{
					@Override
					public FlowVersion getFlowVersion()
					{
						return FlowVersion.NETFLOW_V5;
					}

					@Override
					public int getTemplateId()
					{
						return NF5Packet.FLOW_TEMPLATE_ID;
					}

					@Override
					public Collection<DataRecord> getDataRecords(Template template, BandPath<String, ExporterId> bandPath, long timeMillis, PacketErrorHandler packetErrorHandler)
					{
						ValidationUtils.checkNull(packetErrorHandler);
						// Passes null cache, template filter and record filter, so every record in
						// the packet is decoded and returned unfiltered.
						return NF5Packet.this.getFlowRecords(null, null, null, bandPath, timeMillis, packetErrorHandler);
					}
				}
		);
	}

	@Override
	public Collection<TemplateSource> getFlowTemplateSources(PacketErrorHandler packetErrorHandler)
	{
		ValidationUtils.checkNull(packetErrorHandler);
		return Arrays.asList(FLOW_TEMPLATE_SOURCE);
	}

	@Override
	public Collection<TemplateSource> getOptionsTemplateSources(PacketErrorHandler packetErrorHandler)
	{
		ValidationUtils.checkNull(packetErrorHandler);
		return Collections.emptyList();
	}

	@Override
	public Collection<Template> getFlowTemplates(TemplateFilter templateFilter, PacketErrorHandler packetErrorHandler)
	{
		ValidationUtils.checkNull(packetErrorHandler);

		// Filters are tested against the bare template; a null filter accepts it.
		if (templateFilter != null && !templateFilter.accept(FLOW_TEMPLATE.getBareTemplate()))
			return Collections.emptyList();
		else
			return Arrays.asList(FLOW_TEMPLATE);
	}

	@Override
	public Collection<Template> getOptionsTemplates(TemplateFilter templateFilter, PacketErrorHandler packetErrorHandler)
	{
		ValidationUtils.checkNull(packetErrorHandler);
		return Collections.emptyList();
	}


	@Override
	public void processFlowTemplates(ExporterTemplateCache templateCache, TemplateFilter templateFilter, PacketErrorHandler packetErrorHandler)
	{
		ValidationUtils.checkNull(packetErrorHandler);

		// Same cache update as in matches, with source id 0 given literally.
		templateCache.updateTemplate(FlowVersion.NETFLOW_V5, 0, FLOW_TEMPLATE_SOURCE, templateFilter);
	}

	@Override
	public void processOptionsTemplates(ExporterTemplateCache templateCache, TemplateFilter templateFilter, PacketErrorHandler packetErrorHandler)
	{
		// Only checks the handler; there are no options templates to cache.
		ValidationUtils.checkNull(packetErrorHandler);
	}


	@Override
	public Collection<DataRecord> getFlowRecords(
			ExporterTemplateCache templateCache,
			TemplateFilter templateFilter,
			final RecordFilter recordFilter,
			final BandPath<String, ExporterId> bandPath,
			final long timeMillis,
			final PacketErrorHandler packetErrorHandler)
	{
		ValidationUtils.checkNull(packetErrorHandler);

		// A rejected template yields an empty collection before any record is read.
		if (templateFilter != null && !templateFilter.accept(FLOW_TEMPLATE.getBareTemplate()))
			return Collections.emptyList();


		// Read once and captured, so every record of this packet gets the same uptime alongside
		// timeMillis.
		final long systemUptimeMillis = getSystemUptimeMillis();


		// Nothing is decoded until iteration, and each new iterator starts again at the first
		// record, so records are decoded again on every pass.
		return new AbstractCollection<DataRecord>()
		{
			@Override
			public Iterator<DataRecord> iterator()
			{
				return new AbstractIterator<DataRecord>()
				{
					// Each iterator keeps its own offset, starting just past the header.
					private int position = HEADER_SIZE;

					protected ImmutableSingleton<DataRecord> fetchNext()
					{
						for (;;)
						{
							// Stopping on equality relies on checkValid having made the length a
							// header plus a whole number of records.
							if (position == buffer.length())
								return null; // end


							try
							{
								ImmutableByteBuffer recordBuffer = buffer.view(position, FLOW_RECORD_SIZE);
								// Advancing before interpret means a record that fails to decode
								// is skipped rather than retried forever by the loop.
								position += FLOW_RECORD_SIZE;

								DataRecord flowRecord = DataRecord.interpret(FLOW_TEMPLATE, recordBuffer, bandPath, timeMillis, systemUptimeMillis);

								// A record rejected by the filter does not end iteration; the loop
								// goes on to the next record.
								if (recordFilter != null && !recordFilter.accept(flowRecord))
									continue;

								return ImmutableSingleton.makeSingleton(flowRecord);
							}
							catch (BufferUnderflowException bue)
							{
								packetErrorHandler.handleError("unexpected end of flow packet");
								// Moving to the end makes later calls stop at the length check
								// instead of reading again.
								position = buffer.length();
								return null;
							}
							catch (InvalidDataException ide)
							{
								// The offset has already moved past this record, so the loop
								// reports it and carries on with the next one.
								packetErrorHandler.handleError("invalid flow record data");
							}
						}
					}
				};
			}

			@Override
			public int size()
			{
				// Found by iterating and decoding every record, so it costs a full pass and counts
				// only records that pass the record filter, which can be fewer than getFlowCount.
				return CollectionUtils.count(iterator());
			}
		};
	}

	@Override
	public Collection<DataRecord> getOptionsRecords(
			ExporterTemplateCache templateCache,
			TemplateFilter templateFilter,
			RecordFilter recordFilter,
			BandPath<String, ExporterId> bandPath,
			long timeMillis,
			PacketErrorHandler packetErrorHandler)
	{
		ValidationUtils.checkNull(packetErrorHandler);
		return Collections.emptyList();
	}


	@Override
	public void processPacket(
			FlowPacketProcessor processor,
			java.util.Set<StructureType> structureTypes,
			ExporterTemplateCache templateCache,
			TemplateFilter templateFilter,
			RecordFilter recordFilter,
			BandPath<String, ExporterId> bandPath,
			long timeMillis,
			PacketErrorHandler packetErrorHandler)
	{
		if (processor == null)
			throw new IllegalArgumentException("processor is null");
		if (structureTypes == null)
			throw new IllegalArgumentException("structureTypes is null");
		if (templateCache == null)
			throw new IllegalArgumentException("templateCache is null");
		if (bandPath == null)
			throw new IllegalArgumentException("bandPath is null");
		if (packetErrorHandler == null)
			throw new IllegalArgumentException("packetErrorHandler is null");


		// When flow records are not requested, neither the template nor any record is handed to
		// the processor.
		if (!structureTypes.contains(StructureType.FLOW_RECORD))
			return; // filters out everything

		if (templateFilter != null && !templateFilter.accept(FLOW_TEMPLATE.getBareTemplate()))
			return; // filters out everything


		long systemUptimeMillis = getSystemUptimeMillis();
		// The template is delivered before any record, so the processor has the layout first.
		processor.processTemplate(FLOW_TEMPLATE);


		// Same stepping as the iterator, relying on the length check in checkValid; a record that
		// fails to decode is reported and skipped.
		for (int position = HEADER_SIZE; position < buffer.length(); position += FLOW_RECORD_SIZE)
		{
			ImmutableByteBuffer recordBuffer = buffer.view(position, FLOW_RECORD_SIZE);

			DataRecord flowRecord;
			try
			{
				flowRecord = DataRecord.interpret(FLOW_TEMPLATE, recordBuffer, bandPath, timeMillis, systemUptimeMillis);
			}
			catch (InvalidDataException ide)
			{
				packetErrorHandler.handleError("invalid flow record data");
				continue;
			}

			// A null record filter passes every record.
			if (recordFilter == null || recordFilter.accept(flowRecord))
				processor.processDataRecord(flowRecord);
		}
	}


	@Override
	public boolean matches(final TemplateFilter templateFilter, ExporterTemplateCache templateCache, PacketErrorHandler packetErrorHandler)
	{
		if (templateFilter == null)
			throw new IllegalArgumentException("templateFilter is null");
		if (templateCache == null)
			throw new IllegalArgumentException("templateCache is null");
		if (packetErrorHandler == null)
			throw new IllegalArgumentException("packetErrorHandler is null");


		// The cache is updated before the filter verdict is taken, so the update happens whether
		// or not the packet matches.
		templateCache.updateTemplate(FlowVersion.NETFLOW_V5, SOURCE_ID, FLOW_TEMPLATE_SOURCE, templateFilter);
		return templateFilter.accept(FlowTemplates.V5_BARE_TEMPLATE);
	}

	@Override
	public StructureCount getStructureCount(ExporterTemplateCache templateCache, ExporterId exporterId, PacketErrorHandler packetErrorHandler)
	{
		ValidationUtils.checkNull(packetErrorHandler);
		// Counts come from the header alone; the flow count goes in the second field, zero in the
		// others, and no record is decoded.
		return new StructureCount(0, getFlowCount(), 0, 0);
	}


	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;

		if (!(o instanceof NF5Packet))
			return false;

		NF5Packet p = (NF5Packet) o;

		// Equality and hash both delegate to the buffer, so two wrappers over equal buffers are
		// equal.
		return buffer.equals(p.buffer);
	}

	@Override
	public int hashCode()
	{
		return buffer.hashCode();
	}
}
