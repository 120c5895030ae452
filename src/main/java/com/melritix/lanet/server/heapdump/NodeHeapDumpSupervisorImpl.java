/*
 * Does heap dump work on the local node against the files HeapDumpUtils lists; none of the methods
 * uses its nodeId argument. Generation is guarded by a non-blocking lock, so overlapping requests
 * to one instance fail at once, and every generation failure reaches the caller as
 * HeapDumpException.
 */
package com.melritix.lanet.server.heapdump;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.HeapDumpUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.management.service.ManagementDebugService;
import com.melritix.lanet.server.management.service.ManagementDebugServiceImpl;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class NodeHeapDumpSupervisorImpl implements HeapDumpSupervisor{

    /**
     * Created here rather than passed in, so each instance has its own service.
     */
    private final ManagementDebugService managementDebugService =  new ManagementDebugServiceImpl();
    private final Lock generationLock = new ReentrantLock();

    @Override
    public void generateSanitizedHeapDump(NodeId nodeId) throws HeapDumpException {

        // tryLock returns at once; a second concurrent call gets an exception instead of waiting.
        if (generationLock.tryLock() == false) {
            throw new HeapDumpException("Already running a heap dump generation process.");
        }

        // The finally unlock runs only when the lock is held, because a failed tryLock throws
        // before this try.
        try {
            String uniqueHeapDumpFileName = HeapDumpUtils.generateUniqueHeapDumpFileName();
            File heapDumpFile = managementDebugService.sanitizedHeapDump(uniqueHeapDumpFileName);

            if (heapDumpFile == null) {
                throw new HeapDumpException("HeapDump didn't generated successfully.");
            }
        } catch (HeapDumpException heapDumpException) {
            // The method's own exceptions pass through unchanged.
            throw heapDumpException;
        } catch (Exception exception) {
            // Any other exception is replaced by a generic HeapDumpException with no cause
            // attached.
            throw new HeapDumpException("Unable to generate the heap dump");
        } finally {
            generationLock.unlock();
        }
    }

    @Override
    public List<HeapDumpResult> getAllSanitizedHeapDumps(NodeId nodeId){
        // One result per listed file, in the order HeapDumpUtils returns them; no files gives an
        // empty list.
        return HeapDumpUtils.getSanitizedHeapDumpFiles().stream()
                .map(HeapDumpResult::newHeapDumpResult)
                .collect(Collectors.toList());
    }

    @Override
    public boolean deleteHeapDump(final NodeId nodeId, final String fileName) throws HeapDumpException {
        ValidationUtils.checkNull(fileName);

        // Case-insensitive, first match wins: a request for "dump.hprof" also matches a file named
        // "DUMP.HPROF".
        Optional<File> fileToBeDelete = HeapDumpUtils.getSanitizedHeapDumpFiles().stream()
                .filter(file -> file.getName().equalsIgnoreCase(fileName)).findFirst();
        if (fileToBeDelete.isPresent()) {
            // A false from File.delete becomes an exception, so this method either returns true or
            // throws and never returns false.
            if (!fileToBeDelete.get().delete()) {
                throw new HeapDumpException("Unable to delete the given heap dump file.");
            }
            return true;
        } else {
            throw new HeapDumpException("Unable to find the given heap dump file.");
        }

    }
}
