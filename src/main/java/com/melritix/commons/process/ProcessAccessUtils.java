/*
 * Runs external commands with Runtime.exec and collects their results. Except for execAndGrep,
 * each runner closes the child's stdin and drains stdout and stderr concurrently so the child
 * cannot stall on a full pipe. It then waits for the exit and for the pipes to finish, and turns a
 * nonzero exit code into a RuntimeException that quotes stderr. The runners differ in what happens
 * to stdout: it is discarded, returned as a String, or handed to a Parser running on its own
 * thread.
 */
package com.melritix.commons.process;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.NullOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessAccessUtils {

  private static final Logger LOGGER = LogManager.getLogger();

  public static void exec(String command) throws IOException {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    // The string form splits the command on whitespace, so quoted arguments that contain spaces
    // are not kept together.
    Process process = Runtime.getRuntime().exec(command);
    // Closing stdin gives the child an immediate end of input, so a command that reads stdin does
    // not wait forever.
    process.getOutputStream().close();

    ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    // Counts down once per piped stream; waiting on it after the exit makes sure stderr is fully
    // copied before it is read below.
    CountDownLatch doneLatch = new CountDownLatch(2);
    IoUtils.pipeStream(process.getInputStream(), new NullOutputStream(), doneLatch);
    IoUtils.pipeStream(process.getErrorStream(), stderr, doneLatch);

    int exitCode = ThreadUtils.waitForUninterruptibly(process);
    ThreadUtils.awaitUninterruptibly(doneLatch);

    if (exitCode != 0) {
      throw new RuntimeException(String.format("error in exec'd process for command \"%s\"; exit code %s; stderr = \"%s\"",
          command, exitCode, new String(stderr.toByteArray())));
    }
  }

  public static String execAndCapture(String command) throws IOException {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    Process process = Runtime.getRuntime().exec(command);
    return captureProcessOutput(command, process);
  }

  public static String execAndCapture(String[] command) throws IOException {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    Process process = Runtime.getRuntime().exec(command);
    // The array form passes each element as one argument, and the joined string is used only in
    // the error message.
    return captureProcessOutput(String.join(" ", command), process);
  }

  private static String captureProcessOutput(String command, Process process) throws IOException {
    process.getOutputStream().close();

    ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    CountDownLatch doneLatch = new CountDownLatch(2);
    IoUtils.pipeStream(process.getInputStream(), stdout, doneLatch);
    IoUtils.pipeStream(process.getErrorStream(), stderr, doneLatch);

    int exitCode = ThreadUtils.waitForUninterruptibly(process);
    ThreadUtils.awaitUninterruptibly(doneLatch);

    if (exitCode != 0) {
      throw new RuntimeException(String.format("error in exec'd process for command \"%s\"; exit code %s; stderr = \"%s\"",
          command, exitCode, new String(stderr.toByteArray())));
    }

    return new String(stdout.toByteArray());
  }

  public static <T> T execAndParse(String command, Parser<T> parser)
                                                                    throws IOException, ParseException {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }
    if (parser == null) {
      throw new IllegalArgumentException("parser is null");
    }
    LOGGER.debug("Command: {}", command);
    Process process = Runtime.getRuntime().exec(command);
    process.getOutputStream().close();

    // One slot is enough because the parser thread offers exactly one pair, holding either the
    // parsed value or the exception.
    BlockingQueue<ImmutablePair<T, Exception>> resultQueue =
                                                           new ArrayBlockingQueue<>(1);
    // Parse stdout in a separate thread while the process runs; the result or failure is handed back through the queue.
    ThreadManagement.performInThread(new Runnable() {
      @Override
      public void run() {
        T parsed = null;
        Exception exception = null;
        try {
          Reader reader =
                        new InputStreamReader(process.getInputStream());
          parsed = parser.parse(reader);
        } catch (Exception e) {
          exception = e;
        }
        resultQueue.offer(ImmutablePair.makePair(parsed, exception));
      }
    });

    ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    CountDownLatch doneLatch = new CountDownLatch(1);
    IoUtils.pipeStream(process.getErrorStream(), stderr, doneLatch);

    int exitCode = ThreadUtils.waitForUninterruptibly(process);
    ThreadUtils.awaitUninterruptibly(doneLatch);

    // A nonzero exit throws here before the queue is read, so the exit error takes precedence over
    // any parse error.
    if (exitCode != 0) {
      throw new RuntimeException(String.format("error in exec'd process for command \"%s\"; exit code %s; stderr = \"%s\"",
          command, exitCode, new String(stderr.toByteArray())));
    }

    ImmutablePair<T, Exception> result = ThreadUtils.takeUninterruptibly(resultQueue);
    Exception e = result.getSecond();
    if (e != null) {
      // A ParseException from the parser is rethrown as it is, and any other failure is wrapped.
      if (e instanceof ParseException) {
        throw (ParseException) e;
      }
      throw new ParseException("parse failed", e);
    }
    return result.getFirst();
  }

  public static String execAndGrep(String[] rootCommands, String[] grepCommands) throws IOException {
    Process process1 = Runtime.getRuntime().exec(rootCommands);
    Process process2 = Runtime.getRuntime().exec(grepCommands);
    // Closing process2's stdin after the copy signals the end of input, which lets the second
    // command finish its output.
    try (InputStream input = process1.getInputStream(); OutputStream output = process2.getOutputStream()) {
      IoUtils.copyStream(input, output);
    }
    // The second command's output is read only after all of the first command's output has been
    // copied in.
    return parseOutputToString(process2);
  }

  /**
   * Reads the standard output of a process into a String, one line per output line.
   *
   * @param process The input process to be parsed to a String.
   * @return String containing command output.
   */
  public static String parseOutputToString(Process process) {
    if (process == null) {
      // A null process yields this message as the result instead of an exception.
      return "Process can not be null for parse into output string.";
    }
    StringBuilder out = new StringBuilder();
    try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
      String s;
      while ((s = br.readLine()) != null) {
        // Every line, including the last, ends with a single "\n" whatever the original line
        // endings were.
        out.append(s.concat("\n"));
      }
    } catch (IOException ioe) {
      // On a read error the output gathered so far is still returned.
      LOGGER.error("", ioe.getMessage());
    }
    return out.toString();
  }

  /**
   * Callback that turns a command's stdout into a value; it may throw ParseException, which
   * execAndParse passes through unchanged.
   */
  public interface Parser<T> {
    T parse(Reader input) throws com.melritix.commons.ex.ParseException;
  }
}
