/*
 * Wraps the bytes of one IPFIX (version 10) packet and reads its header fields and its sets on
 * demand, keeping the buffer as its only state. interpret() checks the minimum size, the version
 * and the length field before any other method runs. getSets() walks the sets after the 16-byte
 * header by their length fields, and the template, record, processing, matching and counting
 * methods build on that walk. Template sets are pushed into the ExporterTemplateCache as they are
 * met, so data sets later in the same packet can be decoded with templates defined earlier in it.
 */
package com.melritix.lanet.server.core.tech.flow.data.ipfix;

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
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecordTemplateSource;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacketProcessor;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleDataSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleFlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleSet;
import com.melritix.lanet.server.core.tech.flow.data.flexible.FlexibleTemplateSet;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.StructureCount;

import java.nio.BufferUnderflowException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * IPFIXv10 packet wrapper.
 */
@Immutable
public final class IpfixPacket implements FlexibleFlowPacket {
	/**
	 * Position of the flow version in the header.
	 */
	public static final int FLOW_VERSION_POSITION = 0;

	/**
	 * Position of the length in the header.
	 */
	public static final int LENGTH_POSITION = 2;

	/**
	 * Position of the system time, in seconds since the Unix Epoch, in the header.
	 */
	public static final int UNIX_SECONDS_POSITION = 4;

	/**
	 * Position of the sequence number of the flow packet.
	 */
	public static final int PACKAGE_SEQUENCE_POSITION = 8;

	/**
	 * Position of the observation domain ID, which is the ID of the exporter.
	 */
	public static final int SOURCE_ID_POSITION = 12;

	/**
	 * Fixed size of the IPFIX header
	 */
	public static final int HEADER_SIZE = 16;

	/** Offset in a set of the set length */
	private static final int SET_LENGTH_OFFSET = 2;

	/** The minimum size of a set */
	private static final int MINIMUM_SET_SIZE = 4;

	/** Minimum size of a packet */
	private static final int MINIMUM_PACKET_SIZE = 20;

	/**
	 * Whole packet, header included; every offset below is from its start, and it is the only
	 * state equals() and hashCode() use.
	 */
	private final ImmutableByteBuffer buffer;

	/** Internal constructor used by interpret(). */
	private IpfixPacket(ImmutableByteBuffer buffer) {
		if (buffer == null) {
			throw new IllegalArgumentException("buffer is null");
		}
		this.buffer = buffer;
	}

	/**
	 * Factory method to create a IpfixPacket object. Checks the buffer size and the flow version to ensure that the
	 * buffer does represent an IPFIX flow packet.
	 */
	public static IpfixPacket interpret(ImmutableByteBuffer buffer, PacketErrorHandler packetErrorHandler) throws InvalidDataException {
		ValidationUtils.checkNull(buffer);
		ValidationUtils.checkNull(packetErrorHandler);

		// The instance is built first so checkValid() can read through the same buffer field the
		// accessors use; a packet that fails the checks is never returned.
		IpfixPacket packet = new IpfixPacket(buffer);
		packet.checkValid(packetErrorHandler);
		return packet;
	}

	private void checkValid(PacketErrorHandler packetErrorHandler) throws InvalidDataException {
		ValidationUtils.checkNull(packetErrorHandler);

		try {
			// 20 is the 16-byte header plus one 4-byte set header, so a packet with no room for
			// any set is rejected before any field is read.
			if (buffer.length() < MINIMUM_PACKET_SIZE) {
				throw new InvalidDataException(String.format(
						"invalid ipfix packet: buffer smaller than the minimum ipfix packet size (%,d  < %,d)", buffer.length(),
						MINIMUM_PACKET_SIZE));
			}

			// The first two bytes must hold 10; for example a buffer starting with 0x0009 fails
			// here even if it is long enough.
			if (buffer.getUnsignedShort(FLOW_VERSION_POSITION) != 10) {
				throw new InvalidDataException(String.format(
						"invalid ipfix packet: flow version field doesn't contain ipfix version (%,d != 10)",
						buffer.getUnsignedShort(FLOW_VERSION_POSITION)));
			}

			// The length field must equal the buffer length exactly, so the set walk in getSets()
			// never has to look past the buffer's end.
			int length = buffer.getUnsignedShort(LENGTH_POSITION);
			if (length != buffer.length()) {
				throw new InvalidDataException(String.format(
						"invalid ipfix packet: buffer size doesn't match the packet length field (%s != %s)",
						buffer.length(), length));
			}
		} catch (BufferUnderflowException bue) {
			// A read past the end is reported as invalid data rather than left to escape as a
			// runtime exception.
			throw new InvalidDataException("", bue);
		}
	}

	@Override
	public ImmutableByteBuffer getBuffer() {
		return buffer;
	}

	@Override
	public int getHeaderLength() {
		return HEADER_SIZE;
	}

	@Override
	public int getVersionId() {
		return 10;
	}

	@Override
	public FlowVersion getFlowVersion() {
		return FlowVersion.IPFIX;
	}

	/** Returns the system time, in seconds from the Unix Epoch. */
	public long getSystemTimeSeconds() {
		// Read as an unsigned 32-bit value, so it is always in the range 0 to 4294967295 and never
		// negative.
		return buffer.getUnsignedInt(UNIX_SECONDS_POSITION);
	}

	/** Returns the system time, in milliseconds from the Unix Epoch. */
	public long getSystemTimeMillis() {
		// The long multiplier keeps the product from overflowing: 4294967295 seconds becomes
		// 4294967295000 milliseconds, which fits easily in a long.
		return 1000L * getSystemTimeSeconds();
	}

	/** Returns the source identifier of this flow packet. */
	@Override
	public int getSourceId() {
		// Read as a signed int, so observation domain IDs above 2147483647 come back negative;
		// every cache lookup in this class uses this same signed value.
		return buffer.getInt(SOURCE_ID_POSITION);
	}

	/**
	 * Returns a collection of all the ipfix sets.
	 */
	@Override
	public Collection<FlexibleSet> getSets(final PacketErrorHandler packetErrorHandler) {
		ValidationUtils.checkNull(packetErrorHandler);

		// Captured once; it cannot change, because the wrapped buffer does not change.
		final int bufferLength = buffer.length();
		return new AbstractCollection<FlexibleSet>() {
			@Override
			public Iterator<FlexibleSet> iterator() {
				return new AbstractIterator<FlexibleSet>() {
					// Each iterator starts its own walk just after the header, so several
					// iterations over the same collection do not share a position.
					private int position = HEADER_SIZE;

					@Override
					protected ImmutableSingleton<FlexibleSet> fetchNext() {
						// Returning null signals that no further set follows; every exit that
						// gives up on the packet first moves the position to the end so later
						// calls also stop.
						while (position < bufferLength) {
							try {
								// Check that the set size can fit within the buffer.
								if (bufferLength - position < 4) {
									// Fewer than 4 bytes are left, too few for a set ID and a set
									// length, so the trailing bytes are reported and dropped.
									packetErrorHandler.handleError(String.format(
											"invalid set: set size is smaller than minimum set size (%,d < %,d); the remainder of the packet will be ignored", bufferLength - position, MINIMUM_SET_SIZE));
									position = bufferLength;
									return null;
								}
								// Check that the set size is large enough
								int setLength = buffer.getUnsignedShort(position + SET_LENGTH_OFFSET);
								// A length below 4 is rejected, not just reported, because a
								// length of 0 would leave the position where it is and the walk
								// would never advance.
								if (setLength < MINIMUM_SET_SIZE) {
									packetErrorHandler.handleError(String.format(
											"invalid set: set size is smaller than minimum set size (%,d < %,d); the remainder of the packet will be ignored", setLength, MINIMUM_SET_SIZE));
									position = bufferLength;
									return null;
								}
								// Check that the set bounds fit the current buffer bounds.
								if (position + setLength > bufferLength) {
									// Example: with a 40-byte packet, a set at position 16
									// claiming 30 bytes would end at 46, past 40, so the rest of
									// the packet is dropped.
									packetErrorHandler.handleError(String.format(
											"invalid set: set bounds exceed the bounds of the buffer (%,d > %,d); the remainder of the packet will be ignored", position + setLength, bufferLength));
									position = bufferLength;
									return null;
								}
								// Create the view of the set.
								ImmutableByteBuffer setBuffer = buffer.view(position, setLength);
								// The position advances before the set is interpreted, so an
								// invalid set is skipped and the while loop goes on to the next
								// one. Example: a 24-byte set at 16 moves the position to 40.
								position += setLength;
								// Return the set object.
								try {
									// The export time from the header, in milliseconds, is passed
									// to every set.
									return new ImmutableSingleton<FlexibleSet>(IpfixSets.interpret(setBuffer, getSystemTimeMillis()));
								} catch (InvalidDataException ide) {
									// Only this one set is lost; the loop continues with the
									// position already past it.
									packetErrorHandler.handleError("skipping invalid set", ide);
								}
							} catch (BufferUnderflowException bue) {
								// Any read past the end while walking the sets stops the walk for
								// the rest of the packet.
								packetErrorHandler.handleError("unexpected end of packet", bue);
								position = bufferLength;
								return null;
							}
						}
						return null;
					}
				};
			}

			@Override
			public int size() {
				// Counting walks and parses every set again, so each call costs a full pass and
				// reports the same set errors to the handler again.
				return CollectionUtils.count(iterator());
			}
		};
	}

	/**
	 * Returns a collection of all of the flow template sources.
	 */
	@Override
	public Collection<TemplateSource> getFlowTemplateSources(final PacketErrorHandler packetErrorHandler) {
		ValidationUtils.checkNull(packetErrorHandler);

		final int sourceId = getSourceId();

		return new AbstractCollection<TemplateSource>() {
			// Created once per collection; each iterator below asks it for a fresh set iterator.
			private final Collection<FlexibleSet> sets = getSets(packetErrorHandler);

			@Override
			public Iterator<TemplateSource> iterator() {
				return new AbstractIterator<TemplateSource>() {
					private final Iterator<FlexibleSet> setIter = sets.iterator();
					private Iterator<? extends TemplateRecord> templateRecords;

					@Override
					protected ImmutableSingleton<TemplateSource> fetchNext() {
						// Loops past sets that are not flow template sets and past template sets
						// with no records; a stale, exhausted record iterator left from an earlier
						// set just keeps the loop going.
						while (templateRecords == null || !templateRecords.hasNext()) {
							if (!setIter.hasNext()) {
								return null;
							}
							FlexibleSet set = setIter.next();
							if (set instanceof IpfixFlowTemplateSet) {
								IpfixFlowTemplateSet templateSet = (IpfixFlowTemplateSet) set;
								templateRecords = templateSet.getTemplateRecords(packetErrorHandler).iterator();
							}
						}
						// Each template record is bound to this packet's observation domain ID
						// when it is turned into a source.
						return new ImmutableSingleton<>(templateRecords.next().getTemplateSource(sourceId));
					}
				};
			}

			@Override
			public int size() {
				// Counting re-parses the packet's sets and template records each time.
				return CollectionUtils.count(iterator());
			}
		};
	}

	/**
	 * Returns a collection of all of the options template sources.
	 */
	@Override
	public Collection<TemplateSource> getOptionsTemplateSources(final PacketErrorHandler packetErrorHandler) {
		ValidationUtils.checkNull(packetErrorHandler);

		final int sourceId = getSourceId();

		return new AbstractCollection<TemplateSource>() {
			private final Collection<FlexibleSet> sets = getSets(packetErrorHandler);

			@Override
			public Iterator<TemplateSource> iterator() {
				return new AbstractIterator<TemplateSource>() {
					private final Iterator<FlexibleSet> setIter = sets.iterator();
					private Iterator<? extends TemplateRecord> templateRecords;

					@Override
					protected ImmutableSingleton<TemplateSource> fetchNext() {
						while (templateRecords == null || !templateRecords.hasNext()) {
							if (!setIter.hasNext()) {
								return null;
							}
							FlexibleSet set = setIter.next();
							if (set instanceof IpfixOptionsTemplateSet) {
								IpfixOptionsTemplateSet templateSet = (IpfixOptionsTemplateSet) set;
								templateRecords = templateSet.getTemplateRecords(packetErrorHandler).iterator();
							}
						}
						// Same walk as for flow template sources, but only options template sets
						// are read.
						return new ImmutableSingleton<>(templateRecords.next().getTemplateSource(sourceId));
					}
				};
			}

			@Override
			public int size() {
				return CollectionUtils.count(iterator());
			}
		};
	}

	@Override
	public Collection<Template> getFlowTemplates(TemplateFilter templateFilter, PacketErrorHandler packetErrorHandler) {
		return getTemplates(templateFilter, false, packetErrorHandler);
	}

	@Override
	public Collection<Template> getOptionsTemplates(TemplateFilter templateFilter, PacketErrorHandler packetErrorHandler) {
		return getTemplates(templateFilter, true, packetErrorHandler);
	}

	private Collection<Template> getTemplates(final TemplateFilter templateFilter, final boolean options, final PacketErrorHandler packetErrorHandler) {
		ValidationUtils.checkNull(packetErrorHandler);

		return new AbstractCollection<Template>() {
			// Chosen once per collection, and the set of sources it picks decides whether flow or
			// options templates are produced.
			private final Collection<TemplateSource> templateSources = options ? getOptionsTemplateSources(packetErrorHandler)
					: getFlowTemplateSources(packetErrorHandler);

			@Override
			public Iterator<Template> iterator() {
				return new AbstractIterator<Template>() {
					private final Iterator<TemplateSource> templateSourceIter = templateSources.iterator();
					// Local to one iteration, so duplicates are only suppressed within a single
					// pass, not across passes or packets.
					private final Map<Integer, TemplateSource> seenTemplateSources = new HashMap<Integer, TemplateSource>();

					@Override
					protected ImmutableSingleton<Template> fetchNext() {
						while (templateSourceIter.hasNext()) {
							try {
								TemplateSource templateSource = templateSourceIter.next();

								// Deduplication happens before the template is built or filtered,
								// so a source that later fails to build or is filtered out still
								// counts as seen.
								if (!isNewTemplate(templateSource)) {
									continue;
								}

								Template template = templateSource.createTemplate();

								// A null filter accepts every template; the filter sees the bare
								// template, not the full one.
								if (templateFilter != null && !templateFilter.accept(template.getBareTemplate())) {
									continue;
								}

								return ImmutableSingleton.makeSingleton(template);
							} catch (InvalidDataException ide) {
								// A template that cannot be built is reported and skipped, and the
								// remaining sources are still tried.
								packetErrorHandler.handleError("skipping invalid template", ide);
							}
						}
						return null;	
					}

					private boolean isNewTemplate(TemplateSource templateSource) {
						if (templateSource == null) {
							throw new IllegalArgumentException("templateSource is null");
						}

						// Keyed by template ID, with the latest source replacing the earlier one.
						// Example: sources with ID 256 in the order A, A, B give A and then B; the
						// second A equals the stored one and is skipped.
						TemplateSource old = seenTemplateSources.put(templateSource.getTemplateId(), templateSource);
						return old == null || !old.equals(templateSource);
					}
				};
			}

			@Override
			public int size() {
				return CollectionUtils.count(iterator());
			}
		};
	}

	@Override
	public void processFlowTemplates(ExporterTemplateCache templateCache, TemplateFilter templateFilter, PacketErrorHandler packetErrorHandler) {
		ValidationUtils.checkNull(packetErrorHandler);

		final int sourceId = getSourceId();

		for (TemplateSource templateSource : getFlowTemplateSources(packetErrorHandler)) {
			// The filter is handed to the cache with each source; no template is built or filtered
			// in this method.
			templateCache.updateTemplate(FlowVersion.IPFIX, sourceId, templateSource, templateFilter);
		}
	}

	@Override
	public void processOptionsTemplates(ExporterTemplateCache templateCache, TemplateFilter templateFilter, PacketErrorHandler packetErrorHandler) {
		ValidationUtils.checkNull(packetErrorHandler);

		final int sourceId = getSourceId();

		// Same as the flow case, but only options template sources reach the cache.
		for (TemplateSource templateSource : getOptionsTemplateSources(packetErrorHandler)) {
			templateCache.updateTemplate(FlowVersion.IPFIX, sourceId, templateSource, templateFilter);
		}
	}

	@Override
	public Collection<DataRecord> getFlowRecords(ExporterTemplateCache templateCache, TemplateFilter templateFilter, RecordFilter recordFilter,
			BandPath<String, ExporterId> bandPath, long timeMillis, PacketErrorHandler packetErrorHandler) {
		return getDataRecords(templateCache, templateFilter, recordFilter, bandPath, timeMillis, false, packetErrorHandler);
	}

	@Override
	public Collection<DataRecord> getOptionsRecords(ExporterTemplateCache templateCache, TemplateFilter templateFilter,
			RecordFilter recordFilter, BandPath<String, ExporterId> bandPath, long timeMillis, PacketErrorHandler packetErrorHandler) {
		return getDataRecords(templateCache, templateFilter, recordFilter, bandPath, timeMillis, true, packetErrorHandler);
	}

	private Collection<DataRecord> getDataRecords(final ExporterTemplateCache exporterTemplateCache, final TemplateFilter templateFilter,
			final RecordFilter recordFilter, final BandPath<String, ExporterId> bandPath, final long timeMillis, final boolean options,
			final PacketErrorHandler packetErrorHandler) {
		ValidationUtils.checkNull(packetErrorHandler);

		final int sourceId = getSourceId();

		return new AbstractCollection<DataRecord>() {
			@Override
			public Iterator<DataRecord> iterator() {
				return new AbstractIterator<DataRecord>() {
					// Each iteration re-walks the sets, so template sets are pushed into the cache
					// again on every pass.
					private final Iterator<FlexibleSet> sets = getSets(packetErrorHandler).iterator();
					private Iterator<DataRecord> flowRecords;

					@Override
					protected ImmutableSingleton<DataRecord> fetchNext() {
						for (;;) {
							// Records from the current data set are used up first, so sets are
							// only advanced once the current set has no more records.
							if (flowRecords != null && flowRecords.hasNext()) {
								DataRecord flowRecord = flowRecords.next();
								if (recordFilter != null && !recordFilter.accept(flowRecord)) {
									continue;
								}
								return ImmutableSingleton.makeSingleton(flowRecord);
							}

							if (!sets.hasNext()) {
								return null;
							}

							FlexibleSet set = sets.next();
							// Both flow and options template sets update the cache here, whatever
							// the options flag is, so a later data set of either kind can find its
							// template.
							if (set instanceof FlexibleTemplateSet) {
								FlexibleTemplateSet templateSet = (FlexibleTemplateSet) set;
								// This cache update is a side effect of iterating; the order of
								// sets in the packet decides which templates are known when each
								// data set is reached.
								for (TemplateSource templateSource : templateSet.getTemplateSources(sourceId, packetErrorHandler)) {
									exporterTemplateCache.updateTemplate(FlowVersion.IPFIX, sourceId, templateSource, templateFilter);
								}
							} else if (set instanceof FlexibleDataSet) {
								FlexibleDataSet dataSet = (FlexibleDataSet) set;
								// In a data set the set ID is the ID of the template that
								// describes its records.
								int templateId = dataSet.getSetId();
								Template template = exporterTemplateCache.getTemplate(FlowVersion.IPFIX, sourceId, templateId);
								// Data sets with no cached template, or whose template kind does
								// not match the options flag, are skipped without an error.
								if (template == null || template.isOptionsTemplate() != options) {
									continue;
								}
								// Replaces the exhausted iterator from the previous data set; sets
								// other than template or data sets leave it untouched and the loop
								// moves on.
								flowRecords = dataSet.getDataRecords(template, bandPath, timeMillis, packetErrorHandler).iterator();
							}
						}
					}
				};
			}

			@Override
			public int size() {
				return CollectionUtils.count(iterator());
			}
		};
	}

	@Override
	public void processPacket(FlowPacketProcessor processor, Set<StructureType> structureTypes, ExporterTemplateCache templateCache,
			TemplateFilter templateFilter, RecordFilter recordFilter, BandPath<String, ExporterId> bandPath, long timeMillis, PacketErrorHandler packetErrorHandler) {
		if (processor == null) {
			throw new IllegalArgumentException("processor is null");
		}
		if (structureTypes == null) {
			throw new IllegalArgumentException("structureTypes is null");
		}
		if (templateCache == null) {
			throw new IllegalArgumentException("templateCache is null");
		}
		if (bandPath == null) {
			throw new IllegalArgumentException("exporterId is null");
		}
		if (packetErrorHandler == null) {
			throw new IllegalArgumentException("packetErrorHandler is null");
		}

		// With nothing requested the sets are not parsed at all, so no errors are reported and the
		// cache is left as it is.
		if (structureTypes.isEmpty()) {
			return;
		}

		int sourceId = getSourceId();

		// Each flag decides whether a kind of structure reaches the processor; the record flags
		// also decide whether templates must be cached for later data sets.
		boolean processFlowTemplateRecords = structureTypes.contains(StructureType.FLOW_TEMPLATE_RECORD);
		boolean processFlowTemplates = structureTypes.contains(StructureType.FLOW_TEMPLATE);
		boolean processFlowRecords = structureTypes.contains(StructureType.FLOW_RECORD);
		boolean processOptionsTemplateRecords = structureTypes.contains(StructureType.OPTIONS_TEMPLATE_RECORD);
		boolean processOptionsTemplates = structureTypes.contains(StructureType.OPTIONS_TEMPLATE);
		boolean processOptionsRecords = structureTypes.contains(StructureType.OPTIONS_RECORD);

		for (FlexibleSet set : getSets(packetErrorHandler)) {
			if (set instanceof FlexibleTemplateSet) {
				FlexibleTemplateSet templateSet = (FlexibleTemplateSet) set;
				boolean isFlowTemplateSet = templateSet.isFlowTemplateSet();
				if (isFlowTemplateSet) {
					// A template set is skipped whole only when neither its records, its templates
					// nor the data records that depend on it are wanted.
					if (!processFlowTemplateRecords && !processFlowTemplates && !processFlowRecords) {
						continue;
					}
				} else {
					if (!processOptionsTemplateRecords && !processOptionsTemplates && !processOptionsRecords) {
						continue;
					}
				}

				for (TemplateRecord record : templateSet.getTemplateRecords(packetErrorHandler)) {
					// Raw template records are handed over before any template filter is applied.
					if (isFlowTemplateSet ? processFlowTemplateRecords : processOptionsTemplateRecords) {
						processor.processTemplateRecord(record);
					}

					// When only template records were asked for, nothing is cached and no template
					// is built.
					if (isFlowTemplateSet ? !processFlowTemplates && !processFlowRecords : !processOptionsTemplates && !processOptionsRecords) {
						continue;
					}

					// Make sure that we always make sure that the template is cached since we will need it
					// for flow records.
					templateCache.updateTemplate(FlowVersion.IPFIX, sourceId, new TemplateRecordTemplateSource(record, sourceId), templateFilter);

					// Attempt to get the template, continue on error.
					Template template;
					try {
						template = record.createTemplate(sourceId);
					} catch (InvalidDataException ide) {
						packetErrorHandler.handleError("skipping invalid flow template", ide);
						continue;
					}

					// Apply the filter, continue if filtered out.
					if (templateFilter != null && !templateFilter.accept(template.getBareTemplate())) {
						continue;
					}

					// Only templates that built and passed the filter get here.
					if (isFlowTemplateSet ? processFlowTemplates : processOptionsTemplates) {
						processor.processTemplate(template);
					}
				}
			} else if (set instanceof FlexibleDataSet) {
				// Data sets are only decoded when some kind of record is wanted.
				if (!processFlowRecords && !processOptionsRecords) {
					continue;
				}

				FlexibleDataSet dataSet = (FlexibleDataSet) set;
				int templateId = dataSet.getSetId();
				// The cache, filled by earlier template sets in this or earlier packets, supplies
				// the template; data sets whose template is not yet known are skipped without an
				// error.
				Template template = templateCache.getTemplate(FlowVersion.IPFIX, sourceId, templateId);
				if (template != null) {
					boolean isFlowTemplate = template.isFlowTemplate();

					// The cached template, not the set, decides whether these are flow or options
					// records.
					if (isFlowTemplate ? processFlowRecords : processOptionsRecords) {
						for (DataRecord record : dataSet.getDataRecords(template, bandPath, timeMillis, packetErrorHandler)) {
							if (recordFilter != null && !recordFilter.accept(record)) {
								continue;
							}
							processor.processDataRecord(record);
						}
					}
				}
			} else {
				// Sets of any other type are reported but do not stop processing of the rest of
				// the packet.
				packetErrorHandler.handleError("unhandled set type: " + set);
			}
		}
	}

	@Override
	public boolean matches(TemplateFilter templateFilter, ExporterTemplateCache templateCache, PacketErrorHandler packetErrorHandler) {
		if (templateFilter == null) {
			throw new IllegalArgumentException("templateFilter is null");
		}
		if (templateCache == null) {
			throw new IllegalArgumentException("templateCache is null");
		}
		if (packetErrorHandler == null) {
			throw new IllegalArgumentException("packetErrorHandler is null");
		}

		int sourceId = getSourceId();

		// The loop does not stop at the first match, so every template set in the packet is still
		// pushed into the cache.
		boolean matches = false;

		for (FlexibleSet set : getSets(packetErrorHandler)) {
			if (set instanceof FlexibleTemplateSet) {
				FlexibleTemplateSet templateSet = (FlexibleTemplateSet) set;
				for (TemplateSource templateSource : templateSet.getTemplateSources(sourceId, packetErrorHandler)) {
					// The cache is updated before the filter is tried, so templates are kept
					// whether or not they match.
					templateCache.updateTemplate(FlowVersion.IPFIX, sourceId, templateSource, templateFilter);

					try {
						// Every template defined in the packet is tried against the filter, flow
						// and options alike.
						if (templateFilter.accept(templateSource.createTemplate().getBareTemplate())) {
							matches = true;
						}
					} catch (InvalidDataException ide) {
						packetErrorHandler.handleError("skipping invalid flow template", ide);
					}
				}
			} else if (set instanceof FlexibleDataSet) {
				// Once a match is found, data sets are no longer looked up, because the result
				// cannot change.
				if (!matches) {
					FlexibleDataSet dataSet = (FlexibleDataSet) set;
					int templateId = dataSet.getSetId();
					Template template = templateCache.getTemplate(FlowVersion.IPFIX, sourceId, templateId);
					if (template != null && templateFilter.accept(template.getBareTemplate())) {
						matches = true;
					}
				}
			} else {
				packetErrorHandler.handleError("unhandled set type: " + set);
			}
		}

		return matches;
	}

	@Override
	public StructureCount getStructureCount(ExporterTemplateCache templateCache, ExporterId exporterId, PacketErrorHandler packetErrorHandler) {
		if (templateCache == null) {
			throw new IllegalArgumentException("templateCache is null");
		}
		if (exporterId == null) {
			throw new IllegalArgumentException("exporterId is null");
		}
		if (packetErrorHandler == null) {
			throw new IllegalArgumentException("packetErrorHandler is null");
		}

		int sourceId = getSourceId();

		// Counts are built from this packet only, but record counts depend on templates the cache
		// already holds.
		StructureCount structureCount = new StructureCount();

		for (FlexibleSet set : getSets(packetErrorHandler)) {
			if (set instanceof FlexibleDataSet) {
				FlexibleDataSet dataSet = (FlexibleDataSet) set;
				int templateId = dataSet.getSetId();
				Template template = templateCache.getTemplate(FlowVersion.IPFIX, sourceId, templateId);
				if (template != null) {
					// Only data sets whose template is already cached are counted; a data set
					// placed before the template set that defines it in the same packet is left
					// out.
					int recordCount = dataSet.getRecordCount(template);
					if (template.isFlowTemplate()) {
						structureCount.addFlowRecordCount(recordCount);
					} else {
						structureCount.addOptionsRecordCount(recordCount);
					}
				}
			} else if (set instanceof FlexibleTemplateSet) {
				FlexibleTemplateSet templateSet = (FlexibleTemplateSet) set;
				// This counts template records, including any that later fail to become templates.
				int templateCount = templateSet.getTemplateRecords(packetErrorHandler).size();
				if (templateSet.isFlowTemplateSet()) {
					structureCount.addFlowTemplateCount(templateCount);
				} else {
					structureCount.addOptionsTemplateCount(templateCount);
				}
				for (TemplateSource templateSource : templateSet.getTemplateSources(sourceId, packetErrorHandler)) {
					// Templates are cached with no filter here, after the counting, so data sets
					// later in the packet can be counted with them.
					templateCache.updateTemplate(FlowVersion.IPFIX, sourceId, templateSource, null);
				}
			}
		}

		return structureCount;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IpfixPacket)) {
			return false;
		}
		IpfixPacket p = (IpfixPacket) o;
		// Two packets are equal when their buffers are equal.
		return buffer.equals(p.buffer);
	}

	@Override
	public int hashCode() {
		return buffer.hashCode();
	}
}
