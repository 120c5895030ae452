/*
 * Watches one file by registering its parent directory with the default NIO watch service and
 * running a callback when a matching event arrives. start() creates the watcher, registers the
 * directory for create, delete and modify events, and launches one named thread that loops on
 * take(), filters each key's events by kind and file name, and runs the task. stop() sets the
 * stopped flag, interrupts that thread and closes the watcher. Calls must alternate: a second
 * start() or stop() in a row throws IllegalStateException.
 */
package com.melritix.commons.io;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.concurrent.FixedNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @Description: 监视文件的服务对象,使用 NIO 的文件观察服务,能主动监听到文件系统的变化而不需要轮询.
 */
@ThreadSafe
public class FileWatchService {
    private static final Logger LOGGER = LogManager.getLogger();   // 日志

    private final String threadName;   //线程名
    /**
     * The directory is always registered for create, delete and modify, so this set only filters
     * which of those three kinds trigger the task; any other kind in it never matches.
     */
    private final ImmutableSet<WatchEvent.Kind<Path>> fileWatchKinds;   // 关注的文件事件种类(文件变动)
    private final File file;   // 待监视的文件
    private final Runnable task;    // 文件变动时执行的任务

    // 文件监视器的同步对象
    private final Object watcherLock = new Object();
    @GuardedBy("watcherLock")
    private WatchService watcher;

    /**
     * Starts as true so the first start() proceeds; volatile so the watcher thread sees the write
     * made by stop().
     */
    private volatile boolean stopped = true;   // 是否已停止
    private volatile ExecutorService watcherExecutor;   // 执行服务线程池

    /**
     * 构造一个新的文件监视器对象,该文件观察者对象要使用到传递过来的参数.
     * @param threadName 文件观察线程的名字
     * @param fileWatchKinds 要关注的文件事件类型（如 修改,创建等事件）
     * @param file 要进行监听的文件
     * @param task 执行的任务
     * @throws IOException 如果发生 I/O 异常
     */
    public FileWatchService(String threadName, Set<WatchEvent.Kind<Path>> fileWatchKinds, File file, Runnable task) throws IOException {
        ValidationUtils.checkEmptyString(threadName);
        ValidationUtils.checkNull(fileWatchKinds);
        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(task);

        this.threadName = threadName;
        this.fileWatchKinds = CollectionUtils.toImmutableSet(fileWatchKinds);
        this.file = file;
        this.task = task;
    }

    /**
     * 返回是否启动了该文件观察服务.
     * @return 是否启动了该观察者服务
     */
    public boolean isStarted() {
        return !stopped;
    }

    /**
     * 启动该文件系统观察服务.
     * @throws IOException 如果创建或注册观察服务失败
     */
    public synchronized void start() throws IOException {
        if (stopped) {
            // 创建并为观察目录注册观察服务
            synchronized (watcherLock) {
                // A fresh watch service is made on every start(), so a stopped instance can be
                // started again.
                watcher = FileSystems.getDefault().newWatchService();  // 创建一个watcher对象来侦听文件系统的变化事件.

                try {
                    // 确保被监视文件的父目录可读写
                    FileManagementUtils.checkDirReadWrite(file.getAbsoluteFile().getParentFile());

                    // 获得要监视文件的(父)目录,并向其注册修改观察服务
                    Paths.get(file.getAbsoluteFile().getParentFile().getAbsolutePath()).register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
                } catch (IOException | RuntimeException e) {
                    // On a failed directory check or registration the new watcher is closed and
                    // stopped stays true, so start() may be retried.
                    watcher.close();
                    throw e;
                }
            }

            // 创建 watcher.take() 线程
            Runnable fileWatcherTask = new Runnable() {
                @Override
                public void run() {
                    // The loop ends in three ways: stopped is set, the thread is interrupted while
                    // blocked in take(), or the key becomes invalid.
                    while (true) {
                        if (stopped) {
                            break; // abort the file watcher Runnable
                        }

                        // wait for key to be signaled
                        WatchKey key;
                        try {
                            synchronized (watcherLock) {
                                key = watcher.take();
                            }
                        } catch (InterruptedException ex) {
                            return; // service has been interrupted, break out of the loop
                        }

                        // 被监视文件是否已更改
                        boolean fileChanged = false;

                        // 检查 key, 决定该文件在目录中发生了什么事情变动
                        for (WatchEvent<?> event : key.pollEvents()) {
                            // 获得该事件的种类(可能创建,删除,修改某类型的文件等等)
                            WatchEvent.Kind<Path> kind = (WatchEvent.Kind<Path>) event.kind();

                            @SuppressWarnings("unchecked")
                            WatchEvent<Path> ev = (WatchEvent<Path>) event;
                            // 获得发生事件的文件名称
                            Path fileName = ev.context();

                            // 确保发生的事件属于关注的事件种类且发生变化的文件与被观察文件一致
                            if (fileWatchKinds.contains(kind) && fileName.toString().equals(file.getName())) {
                                // Only a flag is set here, so several matching events in one key,
                                // such as a create followed by a modify, run the task once.
                                fileChanged = true;
                            }
                        }

                        if (fileChanged) {
                            // 异常捕捉
                            try {
                                // The task runs on the watcher thread, so a slow task delays
                                // handling of later keys; an Exception is logged and the loop
                                // continues.
                                task.run();  // 运行任务
                            } catch (Exception e) {
                                LOGGER.error("An exception occurred while executing the task to be run when ", e);
                            }
                        }

                        // reset key
                        boolean valid = key.reset();
                        // reset() returns false once the key is no longer valid, for example after
                        // the watched directory is removed or the watcher is closed; the thread
                        // then ends, but stopped stays false, so isStarted() still returns true.
                        if (!valid) {
                            break;
                        }
                    }
                }
            };

            // 使用固定线程名创建单线程执行器
            ThreadFactory threadFactory = new FixedNameThreadFactory(threadName);
            watcherExecutor = Executors.newSingleThreadExecutor(threadFactory);
            watcherExecutor.execute(fileWatcherTask);  // 执行文件观察任务

            // Set only after the thread is launched; because start() is synchronized, two
            // concurrent calls cannot both pass the stopped check.
            stopped = false;
        } else {
            throw new IllegalStateException("The " + this.getClass().getSimpleName() + " has already been started.");  // 该服务已启动
        }
    }

    /**
     * 停止服务,结束被观察的文件目录观察服务线程.
     */
    public void stop() {
        if (!stopped) {
            stopped = true;
            try {
                if (watcherExecutor != null) {
                    // shutdownNow interrupts the thread blocked in take(), which throws
                    // InterruptedException and releases watcherLock. That must happen before the
                    // synchronized block below, which needs the same lock the blocked thread
                    // holds.
                    watcherExecutor.shutdownNow();  // 停止服务执行线程池中所有线程
                    watcherExecutor = null;  // 指定线程执行对象为空
                }
                synchronized (watcherLock) {
                    watcher.close();   // 关闭文件观察服务
                }
            } catch (IOException ioe) {
                LOGGER.error("An exception occurred while closing the file watcher service.", ioe);   // 结束有异常,日志记录异常信息
            }
        } else {
            throw new IllegalStateException("The " + this.getClass().getSimpleName() + " is already stopped."); // 该服务已停止
        }
    }
}
