/*
 * Accepts time-ordered samples into an open in-memory segment, hands closed segments to a write
 * pipeline that appends them to data files, and answers node, band and time-range queries over
 * what has been written or is still pending. Insertion state is guarded by insertLock, while the
 * state that queries and the pipeline share lives in one immutable WriteState that every writer
 * replaces through a compare-and-set retry loop, so readers take a single snapshot without
 * locking. A segment closes when its estimated size reaches the limit, when the timer fires, or
 * when closeSegment, closeFile, backup or close asks for it; the pipeline task then writes it,
 * rolls the data file by size and appends the finished file to the index file list. A semaphore
 * caps how many segments can be open or waiting to be written. Purges swap in a shorter index file
 * list and return the dropped files to the caller.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.concurrent.pipeline.Pipeline;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.epic.BandSegment;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.EpicStoreException;
import com.melritix.epic.Path;
import com.melritix.epic.Sample;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.AddSampleHook;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.common.EpicCustomizer;
import com.melritix.epic.impl.common.EpicStoreConfig;
import com.melritix.epic.impl.common.EpicVersionWriter;
import com.melritix.epic.impl.compressor.Compressor;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;

import java.io.File;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class EpicVersionWriterImpl<N, B, V, M> implements EpicVersionWriter<N, B, V, M>
{
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Throttled warning, with an interval of 60000 ms, for samples older than the last accepted
	 * one; its arguments are the instance name, the rejected time and the last inserted time, each
	 * printed as raw millis and as a date and time.
	 */
	private static final MsgLogger OUT_OF_ORDER_WARNING =
			Log4jMsgLoggers.createThrottled( LOGGER, Level.WARN, "[%1$s] skipping out-of-order sample with time %2$s < %3$s (%2$tF %2$tT.%2$tL < %3$tF %3$tT.%3$tL)", 60000L );

	private final String instanceName;
	private final DataManager<N, B, V, M> dataManager;
	private final DataHandler<N, B, V, M> currentDataHandler;
	private final DirectoryMap<N, B> directoryMap;
	private final File storeDir;
	private final long maxDataFileLength;
	private final long maxDataSegmentLength;
	private final Compressor compressor;
	private final UnitOptions unitOptions;
	private final BandSegmentDataOptions bandSegmentDataOptions;
	private final long maxSegmentIntervalMillis;

	/**
	 * Current snapshot of the index file list, open file, closing segments, open segment,
	 * closed-segment and closed-file marks, last sample time and sample count. Every update reads
	 * it, builds a new WriteState from the fields it read, and retries if another thread swapped
	 * in a different one first, so updates from the insert side and the pipeline never overwrite
	 * each other.
	 */
	private final AtomicReference<WriteState<N, B, V, M>> writeStateRef = new AtomicReference<>();

	/**
	 * Pending timer that closes the open segment; closeSegment replaces it every time it runs, so
	 * the timer is always counted from the last close.
	 */
	@GuardedBy( "scheduleLock" )
	private ScheduledFuture<?> segmentCloseTaskFuture;

	/**
	 * Data file currently being appended to, or null between files; only the write-task methods
	 * writeSegment, writeRecoveredSegment and closeFileImpl read or change it.
	 */
	private DataFileWriter<N, B, V, M> openFile;
	/**
	 * Id for the next DataFileWriter; those same write-task methods post-increment it each time
	 * they create a file.
	 */
	private int nextDataFileId;

	/**
	 * Id handed to the next segment that opens, seeded from the end segment id of the loaded index
	 * list, or 0 when that list is empty.
	 */
	@GuardedBy( "insertLock" )
	private long nextSegmentId;

	/**
	 * Segment currently collecting samples, or null when none is open;
	 * AddSampleHookDispatcher.addSample also reads it when no hook is installed.
	 */
	@GuardedBy( "insertLock" )
	private SegmentWriterImpl<N, B, V, M> openSegment;

	/**
	 * Time of the last accepted sample; insertSamples drops any sample with a smaller time. It
	 * starts at the loaded end time, or at Long.MIN_VALUE for an empty store, so that any first
	 * sample is accepted.
	 */
	@GuardedBy( "insertLock" )
	private long lastSampleInsertedTime;

	/**
	 * One permit per segment that is open or waiting to be written: insertSamples acquires a
	 * permit when it opens a segment, and writeSegment releases it after the write.
	 */
	private final Semaphore segmentWriterPermits;
	private final Pipeline<WriteTask> writePipeline;

	/**
	 * Lock order is insertLock before scheduleLock, because closeSegment and the constructor call
	 * rescheduleSegmentClose while they hold insertLock; close takes scheduleLock alone.
	 */
	private final Object scheduleLock = new Object();
	private final Object insertLock = new Object();

	/**
	 * Makes close do its work only on the first call.
	 */
	private final AtomicBoolean shutdown = new AtomicBoolean();

	private final ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();
	private final UnitIndexCache<N, B, M> unitIndexCache;
	private final AddSampleHook<N, B, V, M> addSampleHook;
	private final SegmentRecoveryLogWriteManager<N, B, V, M> segmentRecoveryLogWriteManager;

	/**
	 * Validates the arguments, copies the configuration, builds the recovery log manager, pipeline
	 * and caches, then loads the index file list and seeds the segment id, last sample time and
	 * first WriteState from its end. The body runs under insertLock so that the guarded fields are
	 * published to later holders of that lock. The customizer may be null, in which case samples
	 * go straight to the open segment.
	 */
	public EpicVersionWriterImpl( String instanceName, DataManager<N, B, V, M> dataManager, EpicStoreConfig epicStoreConfig,
			List<File> indexFiles, MetaIndexCacheGroup metaIndexCacheGroup, IndexCacheGroup indexCacheGroup, DirectoryMap<N, B> directoryMap, int nextDataFileId, EpicCustomizer<N, B, V, M> customizer ) throws EpicStoreException
	{
		if( instanceName == null )throw new IllegalArgumentException( "instanceName is null" );
		if( dataManager == null )throw new IllegalArgumentException( "dataManager is null" );
		if( epicStoreConfig == null )throw new IllegalArgumentException( "epicStoreConfig is null" );
		if( indexFiles == null )throw new IllegalArgumentException( "indexFiles is null" );
		if( metaIndexCacheGroup == null )throw new IllegalArgumentException( "metaIndexCacheGroup is null" );
		if( indexCacheGroup == null )throw new IllegalArgumentException( "indexCacheGroup is null" );

		synchronized( insertLock )
		{
			this.instanceName = instanceName;
			this.dataManager = dataManager;
			this.currentDataHandler = dataManager.getCurrentDataHandler();
			this.storeDir = epicStoreConfig.getStoreDir();
			this.maxDataFileLength = epicStoreConfig.getMaxDataFileLength();
			this.maxDataSegmentLength = epicStoreConfig.getMaxDataSegmentLength();
			this.maxSegmentIntervalMillis = epicStoreConfig.getMaxSegmentIntervalMillis();
			this.compressor = epicStoreConfig.getCompressor();
			this.unitOptions = new UnitOptions( false );
			this.bandSegmentDataOptions = new BandSegmentDataOptions( epicStoreConfig.isCompressSampleTimes(), epicStoreConfig.isCompressSampleValueLengths() );
			this.directoryMap = directoryMap;
			this.nextDataFileId = nextDataFileId;
			// The hook receives insertLock itself, so it can synchronize on the same monitor that
			// every insert holds.
			AddSampleHook<N, B, V, M> addSampleHook = ( customizer != null ) ? customizer.createAddSampleHook( insertLock ) : null;
			this.addSampleHook = new AddSampleHookDispatcher( addSampleHook );

			if( !storeDir.exists() || !storeDir.canRead() )
				throw new EpicStoreException( "failed to access epic store directory: " + storeDir );

			File srlFile = new File( epicStoreConfig.getStoreDir(), "srlog" );
			long srlWriteIntervalMillis = epicStoreConfig.getSegmentRecoveryLogWriteIntervalMillis();
			int srlFlushInterval = epicStoreConfig.getSegmentRecoveryLogBandSegmentFlushInterval();
			// Setting the write interval to Long.MAX_VALUE turns the recovery log off; otherwise
			// the manager writes to the file srlog in the store directory, and this class tells it
			// when a segment starts and when one is persisted.
			this.segmentRecoveryLogWriteManager =
					( srlWriteIntervalMillis != Long.MAX_VALUE ) ?
							new SegmentRecoveryLogWriteManager<>( instanceName, dataManager, compressor.getCompressionTypeId(), unitOptions, srlFile, srlWriteIntervalMillis, srlFlushInterval ) :
							null;

			// The same count bounds both the open-or-pending segment permits and the pipeline
			// queue length.
			int maxWriteSegments = epicStoreConfig.getMaxConcurrentWriteSegments();
			this.segmentWriterPermits = new Semaphore( maxWriteSegments );
			this.writePipeline = Pipeline.<WriteTask>start()
					.setName( "EpicStoreImpl.WritePipeline" )
					.queue( maxWriteSegments )
					.forEach( new WriteProcessor() )
					.create();

			BandUnitIndexCache<N, B, M> bandUnitIndexCache = new BandUnitIndexCache<>( instanceName, indexCacheGroup, dataManager );
			this.unitIndexCache = new UnitIndexCache<>( instanceName, metaIndexCacheGroup, dataManager, directoryMap, bandUnitIndexCache );

			IndexFileList<N, B, V, M> indexFileList;
			try
			{
				// If the index list cannot be read the object never finishes constructing, so
				// close will never run; the pipeline and recovery log manager are shut down here
				// before the exception is rethrown.
				indexFileList = EpicStoreFileOps.readIndexFileList( instanceName, dataManager, unitIndexCache, storeDir, indexFiles );
			}
			catch( Exception e )
			{
				writePipeline.shutdownAndWait();
				if( segmentRecoveryLogWriteManager != null )
				{
					try
					{
						segmentRecoveryLogWriteManager.close();
					}
					catch( Exception e2 )
					{
						LOGGER.error( String.format( "[%s] failure in segment recovery log write manager", instanceName ), e2 );
					}
				}
				throw e;
			}
			// The index end segment id is used as the next id unchanged, so it is exclusive: if
			// segment 41 was the last one written, the list ends at 42 and the first new segment
			// gets 42.
			Long endSegmentId = indexFileList.getEndSegmentId();
			this.nextSegmentId = ( endSegmentId != null ) ? endSegmentId : 0;
			Long endTime = indexFileList.getEndTime();
			long endTime2 = ( endTime != null ) ? endTime : Long.MIN_VALUE;
			this.writeStateRef.set( new WriteState<>( instanceName, indexFileList, endTime2 ) );
			this.lastSampleInsertedTime = endTime2;

			// Arms the first timed segment close.
			this.rescheduleSegmentClose();
		}
	}

	@Override
	public String getInstanceName()
	{
		return instanceName;
	}

	/**
	 * Read from the current snapshot without locking.
	 */
	List<File> getIndexFiles()
	{
		return writeStateRef.get().getIndexFileList().getFiles();
	}

	long getNextSegmentId()
	{
		synchronized( insertLock )
		{
			return nextSegmentId;
		}
	}

	/**
	 * Copied under insertLock so that the copy is never taken in the middle of an insert, which
	 * holds the same lock.
	 */
	public DirectoryMap<N, B> getDirectoryMap()
	{
		synchronized( insertLock )
		{
			return directoryMap.copy();
		}
	}

	/**
	 * Timer callback that closes the open segment without closing the file and without waiting for
	 * the write. Because closeSegment reschedules first, the task keeps re-arming itself every
	 * maxSegmentIntervalMillis even when no segment is open. Errors are logged rather than thrown.
	 */
	private class SegmentCloseTask implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				closeSegment( false, false );
			}
			catch( Exception e )
			{
				LOGGER.error( String.format( "[%s] failed to close segment", instanceName ), e );
			}
		}
	}

	/**
	 * Enqueues the open segment and blocks until the pipeline has processed it; a failure is only
	 * logged.
	 */
	@Override
	public void closeSegment()
	{
		// close current segment and wait until it has been written
		try
		{
			closeSegment( false, true );
		}
		catch( Exception e )
		{
			LOGGER.warn( String.format( "[%s] error while closing segment", instanceName ), e );
		}
	}

	/**
	 * Like closeSegment, but the file is closed after the segment is written. If no segment is
	 * open, only the file is closed.
	 */
	@Override
	public void closeFile()
	{
		// flush current segment to disk, then close current file

		try
		{
			closeSegment( true, true );
		}
		catch( Exception e )
		{
			LOGGER.warn( String.format( "[%s] error while closing segment", instanceName ), e );
		}
	}

	/**
	 * cancel(false) does not interrupt a close that is already running. Since this runs on every
	 * segment close, the timer measures time since the last close, not since the segment opened.
	 * For example, with a 60000 ms interval, a close at t=0 and a first sample at t=50000, the
	 * timer closes the segment at t=60000 holding only 10 s of data.
	 */
	private void rescheduleSegmentClose()
	{
		synchronized( scheduleLock )
		{
			if( segmentCloseTaskFuture != null )
			{
				segmentCloseTaskFuture.cancel( false );
			}
			segmentCloseTaskFuture = scheduler.schedule( new SegmentCloseTask(), maxSegmentIntervalMillis, TimeUnit.MILLISECONDS );
		}
	}

	/**
	 * Under insertLock, moves the open segment into the state's closing list, paired with the last
	 * inserted time, adds its sample count to samplesWritten, clears the open segment in the state
	 * and enqueues a write task. With no open segment and closeFile set, it enqueues a file close
	 * instead. When sync is set it waits outside the lock, so inserts can continue while the
	 * pipeline works.
	 */
	private void closeSegment( boolean closeFile, boolean sync )
	{
		WriteTask task = null;

		synchronized( insertLock )
		{
			rescheduleSegmentClose();

			if( openSegment != null )
			{
				WriteState<N, B, V, M> oldState, newState;
				do
				{
					oldState = writeStateRef.get();

					long samplesWritten = oldState.getSamplesWritten() + openSegment.getSampleCount();
					// The segment stays in closingSegments until writeSegment removes it after the
					// write.
					ImmutableList<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>> closingSegments = CollectionUtils.immutableAdd( oldState.getClosingSegments(), new ImmutablePair<>( openSegment, lastSampleInsertedTime ) );
					newState = new WriteState<>( instanceName, oldState.getIndexFileList(), oldState.getLastFileClosedTime(),
							oldState.getOpenFile(), oldState.getLastSegmentClosedTime(), oldState.getLastSegmentClosedSegmentId(),
							closingSegments, null, oldState.getLastSampleInsertedTime(), samplesWritten );
				}
				while( !writeStateRef.compareAndSet( oldState, newState ) );

				task = new SegmentWriteTask( openSegment, closeFile );
				writePipeline.accept( task );

				// The permit this segment holds is released later by writeSegment, not here.
				openSegment = null;
			}
			else if( closeFile )
			{
				task = new CloseFileTask();
				writePipeline.accept( task );
			}
		}

		if( sync && task != null )
		{
			task.waitFlushed();
		}
	}

	/**
	 * Unit of work for the pipeline. waitFlushed returns once perform has finished, whether or not
	 * it succeeded, because every implementation counts its latch down in a finally block; a
	 * caller cannot tell success from failure this way.
	 */
	private interface WriteTask
	{
		void perform() throws Exception;

		void waitFlushed();
	}

	/**
	 * Writes a closed live segment. The recovery log manager is told the segment was persisted
	 * even if the write failed, and this happens before the latch opens, so a thread returning
	 * from waitFlushed sees that notification done.
	 */
	private class SegmentWriteTask implements WriteTask
	{
		private final SegmentWriterImpl<N, B, V, M> segmentWriter;
		private final boolean closeFile;
		private final CountDownLatch flushedLatch = new CountDownLatch( 1 );

		public SegmentWriteTask( SegmentWriterImpl<N, B, V, M> segmentWriter, boolean closeFile )
		{
			if( segmentWriter == null )
				throw new IllegalArgumentException( "segmentWriter is null" );

			this.segmentWriter = segmentWriter;
			this.closeFile = closeFile;
		}

		@Override
		public void perform() throws Exception
		{
			try
			{
				writeSegment( segmentWriter, closeFile );
			}
			finally
			{
				try
				{
					if( segmentRecoveryLogWriteManager != null )
					{
						try
						{
							segmentRecoveryLogWriteManager.segmentPersisted();
						}
						catch( Exception e )
						{
							LOGGER.error( String.format( "[%s] failure in segment recovery log write manager", instanceName ), e );
						}
					}
				}
				finally
				{
					flushedLatch.countDown();
				}
			}
		}

		@Override
		public void waitFlushed()
		{
			ThreadUtils.awaitUninterruptibly( flushedLatch );
		}
	}

	/**
	 * Writes a segment replayed from recovery; unlike SegmentWriteTask it does not notify the
	 * recovery log manager.
	 */
	private class RecoveredSegmentWriteTask implements WriteTask
	{
		private final RecoveredSegmentWriter<N, B, V, M> segmentWriter;
		private final boolean closeFile;
		private final CountDownLatch flushedLatch = new CountDownLatch( 1 );

		public RecoveredSegmentWriteTask( RecoveredSegmentWriter<N, B, V, M> segmentWriter, boolean closeFile )
		{
			if( segmentWriter == null )
				throw new IllegalArgumentException( "segmentWriter is null" );

			this.segmentWriter = segmentWriter;
			this.closeFile = closeFile;
		}

		@Override
		public void perform() throws Exception
		{
			try
			{
				writeRecoveredSegment( segmentWriter, closeFile );
			}
			finally
			{
				flushedLatch.countDown();
			}
		}

		@Override
		public void waitFlushed()
		{
			ThreadUtils.awaitUninterruptibly( flushedLatch );
		}
	}

	private class CloseFileTask implements WriteTask
	{
		private final CountDownLatch flushedLatch = new CountDownLatch( 1 );

		@Override
		public void perform() throws Exception
		{
			try
			{
				closeFileImpl();
			}
			finally
			{
				flushedLatch.countDown();
			}
		}

		@Override
		public void waitFlushed()
		{
			ThreadUtils.awaitUninterruptibly( flushedLatch );
		}
	}

	/**
	 * Runs each task the pipeline delivers and rethrows any checked failure wrapped in a
	 * RuntimeException with an empty message.
	 */
	private static class WriteProcessor implements Consumer<WriteTask>
	{
		@Override
		public void accept( WriteTask task )
		{
			try
			{
				task.perform();
			}
			catch( Exception e )
			{
				throw new RuntimeException( "", e );
			}
		}
	}

	/**
	 * Appends a closed segment to the open data file, or to a new file whose first segment id and
	 * start time come from this segment. The file is closed when asked or when it reaches
	 * maxDataFileLength. Whether the write succeeds or fails, the finally block removes the
	 * segment from closingSegments and advances the closed-segment marks, and the segment's permit
	 * is always released.
	 */
	private void writeSegment( SegmentWriterImpl<N, B, V, M> segmentWriter, boolean closeFile ) throws EpicStoreException
	{
		if( segmentWriter == null )
			throw new IllegalArgumentException( "segmentWriter is null" );

		try
		{
			DataFileWriter<N, B, V, M> closedFile = null;

			try
			{
				DataFileWriter<N, B, V, M> openFile = this.openFile;
				if( openFile == null )
					openFile = new DataFileWriter<>( instanceName, dataManager, dataManager.getCurrentDataHandler(), storeDir, nextDataFileId++, segmentWriter.getSegmentId(),
							segmentWriter.getStartTimeMillis(), compressor.getCompressionTypeId(), unitOptions );

				// insertSamples can enqueue this segment while it still holds the segment's lock
				// and releases the lock only afterwards, so taking the lock here makes the write
				// wait until that insert batch is finished with the segment.
				Lock lock = segmentWriter.getLock();
				lock.lock();

				try
				{
					openFile.writeSegment( segmentWriter );
				}
				finally
				{
					lock.unlock();
				}

				// Files roll over once they reach the size limit, so a file can overshoot by up to
				// one segment. With a 100 MB limit, a file at 98 MB that receives a 5 MB segment
				// ends at 103 MB, is closed, and the next segment starts a new file.
				closeFile = closeFile || openFile.getLength() >= maxDataFileLength;

				if( closeFile )
				{
					IoUtils.tryClose( openFile );
					this.openFile = null;
					closedFile = openFile;
				}
				else
				{
					this.openFile = openFile;
				}
			}
			catch( Exception e )
			{
				IoUtils.tryClose( openFile );
				this.openFile = null;
				throw new EpicStoreException( "failed to write segment data to disk; data will be lost!!", e );
			}
			finally
			{
				long segmentId = segmentWriter.getSegmentId();

				WriteState<N, B, V, M> oldState, newState;
				do
				{
					oldState = writeStateRef.get();

					ImmutableList<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>> closingSegments = oldState.getClosingSegments();
					ImmutableListBuilder<ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long>> newClosingSegments = new ImmutableListBuilder<>( closingSegments.size() );

					// Keeps only segments with a higher id, which drops this segment and any
					// earlier ones, since segments are enqueued in id order.
					for( ImmutablePair<SegmentWriterImpl<N, B, V, M>, Long> pair : closingSegments )
					{
						if( pair.getFirst().getSegmentId() > segmentId )
						{
							newClosingSegments.add( pair );
						}
					}

					closingSegments = newClosingSegments.freeze();
					// Both marks are stored as exclusive-end minus one and id plus one: segment 7
					// ending at 1000 gives lastSegmentClosedTime 999 and
					// lastSegmentClosedSegmentId 8.
					long lastSegmentClosedTime = segmentWriter.getEndTimeMillis() - 1;
					long lastSegmentClosedSegmentId = segmentWriter.getSegmentId() + 1;

					IndexFileList<N, B, V, M> indexFileList = oldState.getIndexFileList();

					long lastFileClosedTime;

					if( closedFile != null )
					{
						// The index entry records an inclusive end time, one millisecond before
						// the file's exclusive end.
						long indexEndTime = closedFile.getEndTimeMillis() - 1;
						indexFileList = indexFileList.appendIndexFile( new IndexFileList.IndexFileInfo(
								closedFile.getIndexFile(), closedFile.getIndexFileId(), closedFile.getStartSegmentId(), closedFile.getEndSegmentId(),
								closedFile.getStartTimeMillis(), indexEndTime ) );

						lastFileClosedTime = lastSegmentClosedTime;
					}
					else
					{
						lastFileClosedTime = oldState.getLastFileClosedTime();
					}

					// Uses the field as updated above: null if the file was just closed, otherwise
					// the file still open.
					newState = new WriteState<>( instanceName, indexFileList, lastFileClosedTime,
							this.openFile, lastSegmentClosedTime, lastSegmentClosedSegmentId,
							closingSegments, oldState.getOpenSegment(), oldState.getLastSampleInsertedTime(), oldState.getSamplesWritten() );
				}
				while( !writeStateRef.compareAndSet( oldState, newState ) );
			}
		}
		finally
		{
			segmentWriterPermits.release();
		}
	}

	/**
	 * Closes the open file, if there is one, appends it to the index list, and takes its closed
	 * time from the last closed segment, since the file ends with that segment. The field is
	 * cleared in finally so that a failure never leaves a closed file in use. It does nothing when
	 * no file is open.
	 */
	private void closeFileImpl()
	{
		try
		{
			if( openFile != null )
			{

				IoUtils.tryClose( openFile );

				WriteState<N, B, V, M> oldState, newState;
				do
				{
					oldState = writeStateRef.get();

					long indexEndTime = openFile.getEndTimeMillis() - 1;
					IndexFileList<N, B, V, M> indexFileList = oldState.getIndexFileList().appendIndexFile( new IndexFileList.IndexFileInfo(
							openFile.getIndexFile(), openFile.getIndexFileId(), openFile.getStartSegmentId(), openFile.getEndSegmentId(),
							openFile.getStartTimeMillis(), indexEndTime ) );

					long lastFileClosedTime = oldState.getLastSegmentClosedTime();
					newState = new WriteState<>( instanceName, indexFileList, lastFileClosedTime,
							null, oldState.getLastSegmentClosedTime(), oldState.getLastSegmentClosedSegmentId(),
							oldState.getClosingSegments(), oldState.getOpenSegment(), oldState.getLastSampleInsertedTime(), oldState.getSamplesWritten() );
				}
				while( !writeStateRef.compareAndSet( oldState, newState ) );
			}
		}
		finally
		{
			openFile = null;
		}
	}

	/**
	 * Returns the paths of the child nodes of nodePath that appear in any unit overlapping the
	 * half-open range from startMillis to endMillis. With recurseNodes it returns all descendants.
	 * An empty range or an unknown node gives an empty list. Results are gathered in a HashSet, so
	 * duplicates across units collapse and the order is unspecified.
	 */
	@Override
	public List<Path<N>> queryNodePaths( Path<N> nodePath, long startMillis, long endMillis, TimeFilter timeFilter, boolean recurseNodes, EpicQueryTracer queryTracer )
	{
		if( nodePath == null )
			throw new IllegalArgumentException( "nodePath is null" );

		if( startMillis > endMillis )
			throw new IllegalArgumentException( "startMillis is greater than endMillis" );

		NodeIdentity<N> parentNodeIdentity;

		if( startMillis == endMillis || ( ( parentNodeIdentity = directoryMap.getNodeIdentity( nodePath ) ) == null ) )
		{
			return Collections.emptyList();
		}

		Set<NodeIdentity<N>> nodeIdentities = new HashSet<>();

		// No band filter and forward order; try-with-resources disposes the iterator, which
		// releases the read permit of the extent being read.
		try( ResourceIterator<Unit<N, B, V, M>> iter = queryUnits( null, startMillis, endMillis, false, timeFilter, queryTracer ) )
		{
			while( iter.hasNext() )
			{
				Unit<N, B, V, M> unit = iter.next();

				if( recurseNodes )
				{
					List<NodeIdentity<N>> toQuery = new ArrayList<>();
					toQuery.add( parentNodeIdentity );

					// Breadth-first walk over a list that grows during the loop; indexing by
					// position instead of using an iterator avoids a
					// ConcurrentModificationException.
					for( int i = 0; i < toQuery.size(); i++ )
					{
						NodeIdentity<N> nextNodeIdentity = toQuery.get( i );

						List<NodeIdentity<N>> results = unit.getNodeIdentities( nextNodeIdentity );
						nodeIdentities.addAll( results );
						toQuery.addAll( results );
					}
				}
				else
				{
					nodeIdentities.addAll( unit.getNodeIdentities( parentNodeIdentity ) );
				}
			}
		}

		return FunctionUtils.map( nodeIdentities, NodeIdentity::getNodePath );
	}

	/**
	 * Same walk as queryNodePaths, but for each visited node it collects that node's bands while
	 * queuing its child nodes.
	 */
	@Override
	public List<BandPath<N, B>> queryBandPaths( Path<N> nodePath, long startMillis, long endMillis, TimeFilter timeFilter, boolean recurseNodes, EpicQueryTracer queryTracer )
	{
		if( nodePath == null )
			throw new IllegalArgumentException( "nodePath is null" );

		if( startMillis > endMillis )
			throw new IllegalArgumentException( "startMillis is greater than endMillis" );

		NodeIdentity<N> parentNodeIdentity;

		if( startMillis == endMillis || ( ( parentNodeIdentity = directoryMap.getNodeIdentity( nodePath ) ) == null ) )
		{
			return Collections.emptyList();
		}

		Set<BandIdentity<N, B>> bandIdentities = new HashSet<>();

		try( ResourceIterator<Unit<N, B, V, M>> iter = queryUnits( null, startMillis, endMillis, false, timeFilter, queryTracer ) )
		{
			while( iter.hasNext() )
			{
				Unit<N, B, V, M> unit = iter.next();

				if( recurseNodes )
				{
					List<NodeIdentity<N>> toQuery = new ArrayList<>();
					toQuery.add( parentNodeIdentity );

					for( int i = 0; i < toQuery.size(); i++ )
					{
						NodeIdentity<N> nextNodeIdentity = toQuery.get( i );

						bandIdentities.addAll( unit.getBandIdentities( nextNodeIdentity ) );
						toQuery.addAll( unit.getNodeIdentities( nextNodeIdentity ) );
					}
				}
				else
				{
					bandIdentities.addAll( unit.getBandIdentities( parentNodeIdentity ) );
				}
			}
		}

		return FunctionUtils.map( bandIdentities, BandIdentity::getBandPath );
	}

	/**
	 * Answered from the snapshot with no unit scan.
	 */
	@Override
	public Long queryBandTimeRangeStart()
	{
		return writeStateRef.get().getBandTimeRangeStart();
	}

	@Override
	public Long queryBandTimeRangeEnd()
	{
		return writeStateRef.get().getBandTimeRangeEnd();
	}

	/**
	 * Scans units forward across the full time range, without a time filter, and returns the first
	 * start time any unit reports for the node. Returns null if the node is unknown or no unit
	 * reports one.
	 */
	@Override
	public Long queryBandTimeRangeStart( Path<N> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer )
	{
		if( nodePath == null )
			throw new IllegalArgumentException( "nodePath is null" );

		NodeIdentity<N> nodeIdentity = directoryMap.getNodeIdentity( nodePath );

		if( nodeIdentity != null )
		{
			try( ResourceIterator<Unit<N, B, V, M>> unitIterator = queryUnits( null, Long.MIN_VALUE, Long.MAX_VALUE, false, null, queryTracer ) )
			{
				while( unitIterator.hasNext() )
				{
					Unit<N, B, V, M> unit = unitIterator.next();
					Long start = unit.getStartTimeMillis( nodeIdentity, recurseNodes );

					if( start != null )
						return start;
				}
			}
		}

		return null;
	}

	/**
	 * Same as the start query, but scans in reverse order and returns the first end time found.
	 */
	@Override
	public Long queryBandTimeRangeEnd( Path<N> nodePath, boolean recurseNodes, EpicQueryTracer queryTracer )
	{
		if( nodePath == null )
			throw new IllegalArgumentException( "nodePath is null" );

		NodeIdentity<N> nodeIdentity = directoryMap.getNodeIdentity( nodePath );

		if( nodeIdentity != null )
		{
			try( ResourceIterator<Unit<N, B, V, M>> unitIterator = queryUnits( null, Long.MIN_VALUE, Long.MAX_VALUE, true, null, queryTracer ) )
			{
				while( unitIterator.hasNext() )
				{
					Unit<N, B, V, M> unit = unitIterator.next();
					Long end = unit.getEndTimeMillis( nodeIdentity, recurseNodes );

					if( end != null )
						return end;
				}
			}
		}

		return null;
	}

	/**
	 * Lazily yields the segments of one band that overlap the range. It pulls units from
	 * queryUnits, filtered to this band, and skips units that have no band unit or no matching
	 * segments. Disposing it disposes the unit iterator and so releases any read permit still
	 * held.
	 */
	@Override
	public ResourceIterator<BandSegment<N, B, V, M>> queryBandSegments( BandPath<N, B> bandPath, long startMillis, long endMillis,
			boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer )
	{
		if( bandPath == null )
			throw new IllegalArgumentException( "bandPath is null" );

		if( startMillis > endMillis )
			throw new IllegalArgumentException( "startMillis is greater than endMillis" );

		if( startMillis == endMillis )
			return CollectionUtils.emptyResourceIterator();

		BandIdentity<N, B> bandIdentity = directoryMap.getBandIdentity( bandPath );
		if( bandIdentity == null )
			return CollectionUtils.emptyResourceIterator();

		return new AbstractResourceIterator<BandSegment<N, B, V, M>>( true )
		{
			private final ResourceIterator<Unit<N, B, V, M>> units = queryUnits( bandIdentity, startMillis, endMillis, reverse, timeFilter, queryTracer );
			private Iterator<BandSegment<N, B, V, M>> bandSegments;

			@Override
			protected ImmutableSingleton<BandSegment<N, B, V, M>> fetchNext()
			{
				while( ( bandSegments == null ) || !bandSegments.hasNext() )
				{
					if( !units.hasNext() )
						return null;

					Unit<N, B, V, M> nextUnit = units.next();
					BandUnit<N, B, V, M> bandUnit = nextUnit.getBandUnit( bandIdentity, queryTracer );

					if( bandUnit != null )
					{
						bandSegments = bandUnit.getBandSegments( startMillis, endMillis, reverse, timeFilter ).iterator();
					}
				}

				return new ImmutableSingleton<>( bandSegments.next() );
			}

			@Override
			public void dispose()
			{
				try
				{
					units.dispose();
				}
				finally
				{
					super.dispose();
				}
			}
		};
	}

	/**
	 * Flattens extent views into their units. The read permit of only the current view is held at
	 * any time; it is released before moving to the next view, when the views run out, and on
	 * dispose. An iterator abandoned without being disposed keeps its permit.
	 */
	private ResourceIterator<Unit<N, B, V, M>> queryUnits( BandIdentity<N, B> bandIdentity, long startMillis, long endMillis,
			boolean reverse, TimeFilter timeFilter, EpicQueryTracer queryTracer )
	{
		Iterator<ExtentView<N, B, V, M>> extentViews = queryExtentViews( bandIdentity, startMillis, endMillis, reverse );

		return new AbstractResourceIterator<Unit<N, B, V, M>>( true )
		{
			private ExtentView<N, B, V, M> extentView;
			private Iterator<Unit<N, B, V, M>> units;

			@Override
			protected ImmutableSingleton<Unit<N, B, V, M>> fetchNext()
			{
				while( ( units == null ) || !units.hasNext() )
				{
					releaseExtentView();

					if( !extentViews.hasNext() )
						return null;

					extentView = extentViews.next();
					units = extentView.getUnits( reverse, timeFilter, queryTracer ).iterator();
				}

				return new ImmutableSingleton<>( units.next() );
			}

			@Override
			public void dispose()
			{
				try
				{
					units = null;
					releaseExtentView();
				}
				finally
				{
					super.dispose();
				}
			}

			private void releaseExtentView()
			{
				if( extentView != null )
				{
					try
					{
						extentView.releaseReadPermit();
					}
					finally
					{
						extentView = null;
					}
				}
			}
		};
	}

	/**
	 * Lazily yields views over the snapshot's extents in forward or reverse order. It prunes
	 * extents by time and by segment ids already covered, and acquires a read permit on each
	 * extent it returns.
	 */
	private Iterator<ExtentView<N, B, V, M>> queryExtentViews( BandIdentity<N, B> bandIdentity, long startMillis, long endMillis, boolean reverse )
	{
		if( startMillis > endMillis )
			throw new IllegalArgumentException( "startMillis is greater than endMillis" );

		WriteState<N, B, V, M> writeState = writeStateRef.get();
		// Clamps the end to just after the last inserted sample, so a query never reaches past
		// accepted data; with a last inserted time of 5000, a request ending at Long.MAX_VALUE
		// becomes 5001.
		final long endMillisFinal = Math.min( endMillis, writeState.getLastSampleInsertedTime() + 1 );

		if( startMillis >= endMillisFinal )
			return CollectionUtils.emptyIterator();

		return new AbstractIterator<ExtentView<N, B, V, M>>()
		{
			// Reversed in reverse mode, so that "greater" always means later in the direction of
			// iteration.
			private final Comparator<Long> before = reverse ? Comparators.getReverseComparator( Comparators.getLongComparator() ) : Comparators.getLongComparator();
			// Segment id boundary already handed out; each view is bounded on the near side by
			// this value, so a segment range covered by an earlier view is not repeated by a later
			// overlapping extent.
			private long lastSegmentId = reverse ? Long.MAX_VALUE : Long.MIN_VALUE;

			private final List<Extent<N, B, V, M>> extents = writeState.getExtents();
			private Iterator<Extent<N, B, V, M>> iter = reverse ? CollectionUtils.reverseIterator( extents ) : extents.iterator();
			private boolean done;

			@Override
			protected ImmutableSingleton<ExtentView<N, B, V, M>> fetchNext()
			{
				if( done )
					return null;

				while( iter.hasNext() )
				{
					Extent<N, B, V, M> extent = iter.next();

					// Skips extents with an empty segment range and extents whose far end does not
					// pass the boundary. Going forward with lastSegmentId 8, an extent covering 5
					// to 8 compares 8 with 8, which gives 0, so it is skipped.
					if( extent.getStartSegmentId() != extent.getEndSegmentId() &&
						before.compare( getSegmentRangeEnd( extent, reverse ), lastSegmentId ) > 0 )
					{
						// An extent that ends before the range ends a reverse scan, since what
						// follows is earlier, but is only skipped going forward. The check below
						// mirrors this for extents that start after the range.
						if( extent.getEndTimeMillis() < startMillis )
						{
							if( reverse )
							{
								done = true;
								iter = null;
								return null;
							}
							else
								continue;
						}

						if( extent.getStartTimeMillis() > endMillisFinal )
						{
							if( !reverse )
							{
								done = true;
								iter = null;
								return null;
							}
							else
								continue;
						}

						// If the permit cannot be acquired, the extent list is reloaded from the
						// current state and the scan restarts from its beginning; the
						// lastSegmentId check then skips extents that were already returned.
						if( extent.acquireReadPermit() )
						{
							// Going forward, a scan stops after returning an extent that is not
							// closed.
							if( !reverse && !extent.isClosed() )
							{
								done = true;
								iter = null;
							}

							long startSegmentId;
							long endSegmentId;

							if( reverse )
							{
								startSegmentId = Long.MIN_VALUE;
								endSegmentId = lastSegmentId;
								lastSegmentId = extent.getStartSegmentId();
							}
							else
							{
								startSegmentId = lastSegmentId;
								endSegmentId = Long.MAX_VALUE;
								lastSegmentId = extent.getEndSegmentId();
							}

							return new ImmutableSingleton<>( new ExtentView<>( extent, bandIdentity, startSegmentId, endSegmentId, startMillis, endMillisFinal ) );
						}
						else
						{
							List<Extent<N, B, V, M>> newExtents = writeStateRef.get().getExtents();
							iter = reverse ? CollectionUtils.reverseIterator( newExtents ) : newExtents.iterator();
						}
					}
				}

				done = true;
				iter = null;
				return null;
			}
		};
	}

	@SuppressWarnings( "BooleanParameter" )
	private static long getSegmentRangeStart( Extent<?,?,?,?> extent, boolean reverse )
	{
		if( extent == null )
			throw new IllegalArgumentException( "extent is null" );

		return reverse ? extent.getEndSegmentId() : extent.getStartSegmentId();
	}

	@SuppressWarnings( "BooleanParameter" )
	private static long getSegmentRangeEnd( Extent<?,?,?,?> extent, boolean reverse )
	{
		if( extent == null )
			throw new IllegalArgumentException( "extent is null" );

		return reverse ? extent.getStartSegmentId() : extent.getEndSegmentId();
	}

	/**
	 * Runs a removal of everything before now against the snapshot without storing the result, and
	 * sums the sizes of the index and data files it would drop; File.length counts a missing file
	 * as 0.
	 */
	@Override
	public long getPurgeableStoredSize()
	{
		long totalFileSize = 0;

		List<IndexFileList.IndexFileInfo> indexFileInfos = writeStateRef.get().getIndexFileList().removeBefore( System.currentTimeMillis(), true ).getSecond();
		for( IndexFileList.IndexFileInfo indexFileInfo : indexFileInfos )
		{
			File indexFile = indexFileInfo.getFile();
			File dataFile = EpicStoreUtils.getDataFileForIndexFile( indexFile );

			totalFileSize += indexFile.length();
			totalFileSize += dataFile.length();
		}

		return totalFileSize;

	}

	/**
	 * Closes the open segment and file first, waiting for both, so the written data is in the
	 * index list, then returns the index and data files in pairs, leaving out any pair where
	 * either file is missing.
	 */
	@Override
	public List<File> backup() throws EpicStoreException
	{
		try
		{
			closeSegment( true, true );

			List<File> files = new ArrayList<>();
			List<File> indexFiles = writeStateRef.get().getIndexFileList().getFiles();
			for( File indexFile : indexFiles )
			{
				File dataFile = EpicStoreUtils.getDataFileForIndexFile( indexFile );
				if( indexFile.exists() && dataFile.exists() )
				{
					files.add( indexFile );
					files.add( dataFile );
				}
			}

			return files;
		}
		catch( Exception e )
		{
			throw new EpicStoreException( "backup failed", e );
		}
	}

	@Override
	public List<File> purgeBefore( long endTimeMillis )
	{
		// The age string and the formatted size in purgeOldest only feed the log message passed as
		// reason.
		String age = new TimeIntervalFormat().format( System.currentTimeMillis() - endTimeMillis );

		return purge(
				oldState -> oldState.removeBefore( endTimeMillis, true ),
				String.format( "request to purge data older than %1$tF %1$tT (age %2$s)", endTimeMillis, age )
		);
	}

	@Override
	public List<File> purgeOldest( long sizeBytes )
	{
		String sizeString = new MetricSystemFormat( "b", true ).format( sizeBytes );

		return purge(
				oldState -> oldState.removeOldest( sizeBytes, true ),
				String.format( "request to purge %s of data", sizeString )
		);
	}

	/**
	 * Applies f to the current index list and stores the shortened list with compare-and-set. f
	 * can run more than once if another update intervenes, so it must not have side effects, and
	 * only the result of the successful attempt is used. Each dropped file is logged and evicted
	 * from the unit index cache, and the index and data files are returned in pairs; this method
	 * does not delete them itself.
	 */
	private List<File> purge(
			Function<IndexFileList<N, B, V, M>, ImmutablePair<IndexFileList<N, B, V, M>, List<IndexFileList.IndexFileInfo>>> f,
			String reason
	)
	{
		WriteState<N, B, V, M> oldState, newState;
		List<IndexFileList.IndexFileInfo> indexFileInfos;

		do
		{
			oldState = writeStateRef.get();

			ImmutablePair<IndexFileList<N, B, V, M>, List<IndexFileList.IndexFileInfo>> purgedIndexes = f.apply( oldState.getIndexFileList() );
			indexFileInfos = purgedIndexes.getSecond();
			newState = oldState.setIndexFileList( purgedIndexes.getFirst() );
		}
		while( !writeStateRef.compareAndSet( oldState, newState ) );

		if( !indexFileInfos.isEmpty() )
		{
			List<File> allFiles = new ArrayList<>();
			Format bytesFormat = new MetricSystemFormat( "b", true );

			for( IndexFileList.IndexFileInfo indexFileInfo : indexFileInfos )
			{
				File indexFile = indexFileInfo.getFile();
				File dataFile = EpicStoreUtils.getDataFileForIndexFile( indexFile );

				allFiles.add( indexFile );
				allFiles.add( dataFile );

				// Sizes are read after the files have left the state but before the caller has
				// deleted them.
				long sizeBytes = indexFile.length() + dataFile.length();

				LOGGER.info( String.format( "[%1$s] purging %2$s/%3$s having size %4$s and data from %5$tF %5$tT to %6$tF %6$tT; reason: %7$s",
						instanceName, indexFile.getName(), dataFile.getName(), bytesFormat.format( sizeBytes ),
						indexFileInfo.getStartTime(), indexFileInfo.getEndTime(), reason ) );

				unitIndexCache.invalidate( indexFile );
			}

			return allFiles;
		}
		else
		{
			return CollectionUtils.emptyImmutableList();
		}
	}

	/**
	 * Runs once. It enqueues a final segment and file close without waiting, shuts the pipeline
	 * down and waits, cancels the timer, and finally closes the recovery log manager.
	 */
	@Override
	public void close()
	{
		if( shutdown.compareAndSet( false, true ) )
		{
			closeSegment( true, false );
			writePipeline.shutdownAndWait();

			synchronized( scheduleLock )
			{
				if( segmentCloseTaskFuture != null )
				{
					segmentCloseTaskFuture.cancel( false );
				}
			}

			if( segmentRecoveryLogWriteManager != null )
			{
				try
				{
					segmentRecoveryLogWriteManager.close();
				}
				catch( Exception e )
				{
					LOGGER.error( String.format( "[%s] failure in segment recovery log write manager", instanceName ), e );
				}
			}
		}
	}

	/**
	 * Writes a replayed segment the same way writeSegment writes a live one, but it takes no
	 * segment lock and releases no permit, since insertRecoveredSegment acquires none. A new file
	 * uses the segment's own data handler and unit options, marked as recovered. The closing
	 * segments list is left unchanged.
	 */
	private void writeRecoveredSegment( RecoveredSegmentWriter<N, B, V, M> segmentWriter, boolean closeFile ) throws EpicStoreException
	{
		if( segmentWriter == null )
			throw new IllegalArgumentException( "segmentWriter is null" );

		try
		{
			DataFileWriter<N, B, V, M> openFile = this.openFile;

			if( openFile == null )
			{
				UnitOptions unitOptions = segmentWriter.getUnitOptions().setRecovered( true );

				openFile = new DataFileWriter<>( instanceName, dataManager, segmentWriter.getDataHandler(), storeDir, nextDataFileId++, segmentWriter.getSegmentId(),
						segmentWriter.getStartTimeMillis(), compressor.getCompressionTypeId(), unitOptions );
			}

			openFile.writeSegment( segmentWriter );

			closeFile = closeFile || openFile.getLength() >= maxDataFileLength;

			if( closeFile )
			{
				IoUtils.tryClose( openFile );
				this.openFile = null;
			}
			else
			{
				this.openFile = openFile;
			}

			long lastSegmentClosedTime = segmentWriter.getEndTimeMillis() - 1;
			long lastSegmentClosedSegmentId = segmentWriter.getSegmentId() + 1;

			WriteState<N, B, V, M> oldState, newState;
			do
			{
				oldState = writeStateRef.get();

				IndexFileList<N, B, V, M> indexFileList = oldState.getIndexFileList();

				long lastFileClosedTime;

				if( closeFile )
				{
					long indexEndTime = openFile.getEndTimeMillis() - 1;
					indexFileList = indexFileList.appendIndexFile( new IndexFileList.IndexFileInfo(
							openFile.getIndexFile(), openFile.getIndexFileId(), openFile.getStartSegmentId(), openFile.getEndSegmentId(),
							openFile.getStartTimeMillis(), indexEndTime ) );

					lastFileClosedTime = lastSegmentClosedTime;
				}
				else
				{
					lastFileClosedTime = oldState.getLastFileClosedTime();
				}

				newState = new WriteState<>( instanceName, indexFileList, lastFileClosedTime,
						closeFile ? null : openFile, lastSegmentClosedTime, lastSegmentClosedSegmentId,
						oldState.getClosingSegments(), oldState.getOpenSegment(), oldState.getLastSampleInsertedTime(), oldState.getSamplesWritten() );
			}
			while( !writeStateRef.compareAndSet( oldState, newState ) );
		}
		catch( Exception e )
		{
			IoUtils.tryClose( openFile );
			this.openFile = null;
			throw new EpicStoreException( "failed to write segment data to disk; data will be lost!!", e );
		}
	}

	/**
	 * Replays one non-empty segment from recovery. It is rejected unless no segment is open, no
	 * file is open, nothing is closing, and its id and start time do not go back before what the
	 * store already holds. It then enqueues the write and waits outside insertLock. The counters
	 * move past it: segment 12 ending at 2000 sets nextSegmentId to 13 and lastSampleInsertedTime
	 * to 1999.
	 */
	void insertRecoveredSegment( RecoveredSegmentWriter<N, B, V, M> segmentWriter ) throws EpicStoreException
	{
		if( segmentWriter == null )
			throw new IllegalArgumentException( "segmentWriter is null" );

		if( !segmentWriter.isEmpty() )
		{
			WriteTask task;

			synchronized( insertLock )
			{
				if( openSegment != null )
				{
					throw new EpicStoreException( "segment already open" );
				}

				if( segmentWriter.getSegmentId() < nextSegmentId )
				{
					throw new EpicStoreException( "out-of-order segment id: " + segmentWriter.getSegmentId() );
				}

				if( segmentWriter.getStartTimeMillis() < lastSampleInsertedTime )
				{
					throw new EpicStoreException( "out-of-order segment time range: " + segmentWriter.getStartTimeMillis() );
				}

				WriteState<N, B, V, M> state = writeStateRef.get();

				if( state.getOpenFile() != null )
				{
					throw new EpicStoreException( "file already open" );
				}

				if( state.getOpenSegment() != null )
				{
					throw new EpicStoreException( "segment already open" );
				}

				if( !state.getClosingSegments().isEmpty() )
				{
					throw new EpicStoreException( "unexpected closing segments" );
				}

				Long end = state.getBandTimeRangeEnd();

				// Allows a start one millisecond before the band range end.
				if( end != null && segmentWriter.getStartTimeMillis() < end - 1 )
				{
					throw new EpicStoreException( "out-of-order segment time range: " + segmentWriter.getStartTimeMillis() );
				}

				if( segmentWriter.getStartTimeMillis() < state.getLastSampleInsertedTime() )
				{
					throw new EpicStoreException( "out-of-order segment time range: " + segmentWriter.getStartTimeMillis() );
				}

				task = new RecoveredSegmentWriteTask( segmentWriter, false );
				writePipeline.accept( task );

				nextSegmentId = segmentWriter.getSegmentId() + 1;
				lastSampleInsertedTime = segmentWriter.getEndTimeMillis() - 1;

				WriteState<N, B, V, M> oldState, newState;
				do
				{
					oldState = writeStateRef.get();

					long samplesWritten = oldState.getSamplesWritten() + segmentWriter.getSampleCount();
					newState = new WriteState<>( instanceName, oldState.getIndexFileList(), oldState.getLastFileClosedTime(),
							oldState.getOpenFile(), oldState.getLastSegmentClosedTime(), oldState.getLastSegmentClosedSegmentId(),
							oldState.getClosingSegments(), oldState.getOpenSegment(), lastSampleInsertedTime, samplesWritten );
				}
				while( !writeStateRef.compareAndSet( oldState, newState ) );
			}

			task.waitFlushed();
		}
	}


	/**
	 * Appends samples in list order under insertLock, holding the open segment's lock for the
	 * whole batch. A sample is kept only if its time is at least the last accepted time: with a
	 * last time of 1000, a sample at 1000 is accepted and one at 999 is dropped with a throttled
	 * warning. Segments open on demand and close when their estimated size reaches the limit, and
	 * the state is republished after each sample whose time passes the check. Any exception is
	 * wrapped in EpicStoreException.
	 */
	@Override
	public void insertSamples( List<Sample<N, B, V>> samples, Object extraInfo ) throws EpicStoreException
	{
		if( samples == null )
			throw new IllegalArgumentException( "samples is null" );

		if( samples.isEmpty() )
			return;

		synchronized( insertLock )
		{
			Lock segmentWriterLock = null;

			try
			{
				if( openSegment != null )
				{
					segmentWriterLock = openSegment.getLock();
					segmentWriterLock.lock();
				}

				for( Sample<N, B, V> sample : samples )
				{
					long sampleTime = sample.getTime();

					if( sampleTime >= lastSampleInsertedTime )
					{
						if( openSegment == null )
						{
							// Blocks while insertLock is held whenever maxConcurrentWriteSegments
							// segments are already open or waiting, until writeSegment releases a
							// permit.
							segmentWriterPermits.acquireUninterruptibly();
							openSegment = new SegmentWriterImpl<>( instanceName, currentDataHandler, directoryMap, compressor,
									unitOptions, bandSegmentDataOptions,
									nextSegmentId++, sampleTime );
							segmentWriterLock = openSegment.getLock();
							segmentWriterLock.lock();

							if( segmentRecoveryLogWriteManager != null )
							{
								try
								{
									segmentRecoveryLogWriteManager.segmentStarted( openSegment );
								}
								catch( Exception e )
								{
									LOGGER.error( String.format( "[%s] failure in segment recovery log write manager", instanceName ), e );
								}
							}

							addSampleHook.segmentOpened( openSegment );
						}

						// The last inserted time moves forward only when the hook or the segment
						// accepts the sample.
						if( addSampleHook.addSample( sample, extraInfo ) )
						{
							lastSampleInsertedTime = sampleTime;
						}
						else
						{
							LOGGER.warn( String.format( "[%s] ignoring invalid sample", instanceName ) );
						}

						// Enqueues the full segment and releases its lock here, which lets the
						// pending writeSegment take the lock; the next sample in the batch opens a
						// new segment.
						if( openSegment.getEstimatedSize() >= maxDataSegmentLength )
						{
							closeSegment( false, false );
							openSegment = null;
							addSampleHook.segmentClosed();

							segmentWriterLock.unlock();
							segmentWriterLock = null;
						}

						// Publishes the open segment, which may now be null, and the new last
						// inserted time, so the clamp in queryExtentViews sees the latest sample.
						WriteState<N, B, V, M> oldState, newState;
						do
						{
							oldState = writeStateRef.get();

							newState = new WriteState<>( instanceName, oldState.getIndexFileList(), oldState.getLastFileClosedTime(),
									oldState.getOpenFile(), oldState.getLastSegmentClosedTime(), oldState.getLastSegmentClosedSegmentId(),
									oldState.getClosingSegments(), openSegment, lastSampleInsertedTime, oldState.getSamplesWritten() );
						}
						while( !writeStateRef.compareAndSet( oldState, newState ) );
					}
					else
					{
						OUT_OF_ORDER_WARNING.log( instanceName, sampleTime, lastSampleInsertedTime );
					}
				}
			}
			catch( Exception e )
			{
				throw new EpicStoreException( "failed to insert samples", e );
			}
			finally
			{
				// Releases the lock of whichever segment is still open when the batch ends or
				// fails.
				if( segmentWriterLock != null )
				{
					segmentWriterLock.unlock();
				}
			}
		}
	}

	/**
	 * Wraps the optional customizer hook so that its exceptions are logged instead of reaching the
	 * insert path. With no hook, samples are added straight to openSegment, which insertSamples
	 * has already opened before calling addSample.
	 */
	private class AddSampleHookDispatcher implements AddSampleHook<N, B, V, M>
	{
		private final AddSampleHook<N, B, V, M> hook;

		public AddSampleHookDispatcher( AddSampleHook<N, B, V, M> hook )
		{
			this.hook = hook;
		}

		@Override
		public void segmentOpened( com.melritix.epic.impl.common.SegmentWriter<N, B, V, M> segment )
		{
			if( hook != null )
			{
				try
				{
					hook.segmentOpened( segment );
				}
				catch( Exception e )
				{
					LOGGER.error( String.format( "[%s] exception in hook", instanceName ), e );
				}
			}
		}

		@Override
		public void segmentClosed()
		{
			if( hook != null )
			{
				try
				{
					hook.segmentClosed();
				}
				catch( Exception e )
				{
					LOGGER.error( String.format( "[%s] exception in hook", instanceName ), e );
				}
			}
		}

		@SuppressWarnings( "BooleanMethodIsAlwaysInverted" )
		@Override
		public boolean addSample( Sample<N, B, V> sample, Object extraInfo )
		{
			if( hook != null )
			{
				try
				{
					return hook.addSample( sample, extraInfo );
				}
				catch( Exception e )
				{
					// A hook failure counts as a rejected sample, so lastSampleInsertedTime is not
					// advanced.
					LOGGER.error( String.format( "[%s] exception in hook", instanceName ), e );
					return false;
				}
			}
			else
			{
				return openSegment.addSample( sample );
			}
		}
	}
}
