/*
 * Lists Linux processes by scanning the numeric directories under /proc, reading each one's
 * NUL-separated cmdline file, and keeping those that pass the optional PID, name and command-line
 * filters. The first cmdline token becomes the process name, and the remaining tokens, joined by
 * single spaces, become the command line. Killing runs the kill command through
 * ProcessAccessUtils.exec. A nested parser reads pstree-style tree output into the same
 * ProcessInfo form.
 */
package com.melritix.commons.process;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LinuxProcessAccess implements ProcessAccess {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String NEW_LINE = "\n";
	private static final ProcessAccessUtils.Parser<List<ProcessInfo>> PARSER = new PstreeProcessListParser();

	@Override
	public List<ProcessInfo> getProcesses(List<ProcessPropertyType> propertyTypes, Map<ProcessPropertyType, String> filter) throws ProcessException {
		ValidationUtils.checkNull(propertyTypes);
		if (propertyTypes.isEmpty()) {
			throw new IllegalArgumentException("propertyTypes cannot be empty");
		}
		try {
			List<ProcessInfo> result = new ArrayList<>();
			// If /proc is missing or is not a directory, the scan is skipped and an empty list is
			// returned.
			File procRoot = new File(File.separator + "proc");
			if (procRoot.exists() && procRoot.isDirectory()) {
				File[] processDirs = procRoot.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						// Only all-digit names are process directories, so entries such as
						// /proc/self or /proc/cpuinfo are excluded.
						return (pathname.exists() && pathname.isDirectory() && pathname.getName().matches("[0-9]{1,}"));
					}
				});
				for (File processDir : processDirs) {
					File cmdlineFile = new File(processDir, "cmdline");
					if (cmdlineFile.exists() && cmdlineFile.isFile()) {
						String processId = processDir.getName();
						// The filter must be non-null, because a null map throws here and surfaces
						// as a ProcessException. A null or empty PID filter matches every process;
						// otherwise the directory name must equal it exactly.
						String filterValue = filter.get(ProcessPropertyType.PROCESS_ID);
						boolean match = true;
						if (filterValue == null) {
							match = true;
						} else if (!(filterValue == null || filterValue.isEmpty())) {
							if (filterValue.equals(processId)) {
								match = true;
							} else {
								match = false;
							}
						}
						if (match) {
							Map<ProcessPropertyType, String> propertyMap = new EnumMap<>(ProcessPropertyType.class);
							propertyMap.put(ProcessPropertyType.PROCESS_ID, processDir.getName());
							String[] cmdlineParams;
							FileInputStream fileIn = new FileInputStream(cmdlineFile);
							try {
								// Arguments in cmdline are separated by NUL bytes, and split drops
								// the trailing empty token, so "/usr/bin/java\0-Xmx1g\0Main\0"
								// gives three tokens.
								cmdlineParams = IoUtils.readString(fileIn).split(String.valueOf('\0'));
							} finally {
								fileIn.close();
							}
							String processName;
							StringBuilder cmdline = new StringBuilder();
							int i = 0;
							for (String param : cmdlineParams) {
								if (i == 0) {
									filterValue = filter.get(ProcessPropertyType.PROCESS_NAME);
									if (!(filterValue == null || filterValue.isEmpty())) {
										// A filter containing a path separator must equal the full
										// first token; otherwise it is compared only to the
										// file-name part, so "java" matches "/usr/bin/java".
										if (filterValue.contains(File.separator)) {
											match = param.equals(filterValue);
										} else {
											File processName2 = new File(param);
											match = processName2.getName().equals(filterValue);
										}
									} else {
										match = true;
									}
									if (match) {
										processName = param;
										propertyMap.put(ProcessPropertyType.PROCESS_NAME, processName);
									} else {
										break;
									}
								} else {
									if (cmdline.length() > 0) {
										cmdline.append(" ");
									}
									cmdline.append(param);
								}
								i++;
							}
							if (match) {
								filterValue = filter.get(ProcessPropertyType.COMMAND_LINE);
								if (!(filterValue == null || filterValue.isEmpty())) {
									// The command-line filter is a plain substring test on the
									// joined arguments after the first token, so it does not see
									// the process name.
									match = cmdline.toString().contains(filterValue);
								} else {
									match = true;
								}
								if (match) {
									propertyMap.put(ProcessPropertyType.COMMAND_LINE, cmdline.toString());
									result.add(new ProcessInfo(propertyMap));
								}
							}
						}
					}
				}
			}
			LOGGER.debug("********** Found Process List");
			for (ProcessInfo processInfo : result) {
				LOGGER.debug(() -> processInfo.getProcessId() + " " + processInfo.getProcessName() + " " + processInfo.getCommandLine());
			}
			LOGGER.debug("**********");
			return result;
		} catch (Exception e) {
			throw new ProcessException("Failed to get process list", e);
		}
	}

	@Override
	public void killProcess(String processId) throws ProcessException {
		ValidationUtils.checkEmptyString(processId);
		try {
			// exec runs kill directly without a shell and reports a nonzero exit as an exception,
			// which is wrapped here.
			ProcessAccessUtils.exec(String.format("kill %s", processId));
		} catch (Exception e) {
			throw new ProcessException("Failed to kill process with process ID " + processId, e);
		}
	}

	private static class PstreeProcessListParser implements ProcessAccessUtils.Parser<List<ProcessInfo>> {

		@Override
		public List<ProcessInfo> parse(Reader in) throws ParseException {
			ValidationUtils.checkNull(in);
			try {
				String pstreeOutput = IoUtils.readString(in);
				String[] outputLines = pstreeOutput.split(LinuxProcessAccess.NEW_LINE);
				LOGGER.debug("*******************Output Lines:");
				int i = 1;
				if (LOGGER.isDebugEnabled()) {
					for (String line : outputLines) {
						LOGGER.debug(i++ + " " + line);
					}
				}
				List<ProcessInfo> result = new ArrayList<>();
				for (String line : outputLines) {
					// Only child lines carrying a "|-" or "`-" branch marker are parsed; the root
					// line and lines without a marker are logged and skipped.
					int pos = line.indexOf("|-");
					if (pos < 0) {
						pos = line.indexOf("`-");
					}
					if (pos >= 0) {
						line = line.substring(pos + 2);
						LOGGER.debug("Line to Parse: " + line);
						// The name runs up to the first comma after the marker, and a marked line
						// with no comma aborts the whole parse.
						pos = line.indexOf(",");
						if (pos < 0) {
							LOGGER.debug("Unable to parse PID");
							throw new ParseException("Unable to parse PID");
						}
						Map<ProcessPropertyType, String> propertyMap = new EnumMap<>(ProcessPropertyType.class);
						propertyMap.put(ProcessPropertyType.PROCESS_NAME, line.substring(0, pos));
						LOGGER.debug(() -> "Process Name: " + propertyMap.get(ProcessPropertyType.PROCESS_NAME));

						line = line.substring(pos + 1);
						pos = 0;
						// Consumes the digits after the comma. For "sshd,812 -D" the scan stops at
						// the space with PID "812", while a non-digit right after the comma is a
						// parse error.
						while (pos < line.length()) {
							if (Character.isDigit(line.charAt(pos))) {
								pos++;
							} else if (pos == 0) {
								throw new ParseException("Unable to parse PID");
							} else {
								propertyMap.put(ProcessPropertyType.PROCESS_ID, line.substring(0, pos));
								LOGGER.debug(() -> "PID: " + propertyMap.get(ProcessPropertyType.PROCESS_ID));
								break;
							}
						}
						// The scan reached the end without meeting a non-digit, as in "bash,4021",
						// so the whole remainder is the PID and the command line below becomes
						// empty.
						if (pos > 0 && pos == line.length()) {
							propertyMap.put(ProcessPropertyType.PROCESS_ID, line);
							LOGGER.debug(() -> "PID: " + propertyMap.get(ProcessPropertyType.PROCESS_ID));
						}
						// Skips the one separator character after the PID; the rest, trimmed, is
						// the command line, which is "-D" in the sshd example.
						if (pos + 1 < line.length()) {
							line = line.substring(pos + 1);
						} else {
							line = "";
						}
						propertyMap.put(ProcessPropertyType.COMMAND_LINE, line.trim());
						LOGGER.debug(() -> "Command Line Args: " + propertyMap.get(ProcessPropertyType.COMMAND_LINE));
						result.add(new ProcessInfo(propertyMap));
					} else {
						LOGGER.debug("Ignoring the parsing of line \"{}\"", line);
					}
				}

				return result;
			} catch (Exception e) {
				throw new ParseException("An unexpected exception occurred while parsing the process list", e);
			}
		}
	}
}
