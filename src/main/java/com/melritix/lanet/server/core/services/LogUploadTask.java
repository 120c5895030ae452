package com.melritix.lanet.server.core.services;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task to upload the chosen log zip file to an AWS bucket.
 */
public class LogUploadTask implements Runnable {
	/**
	 * Logs the upload size, the HTTP failure code and message, and any exceptions.
	 */
	private final static Logger LOGGER = LogManager.getLogger();
	private final static int BUFFER_SIZE = 4096;

	private final String awsSignedUrl;
	private final File file;
	private final SystemDiagnosticService.LogUploadStatus logUploadStatus;
	private final SystemDiagnosticService systemDiagnosticService;
	private final String logType;

	public LogUploadTask(String _awsSignedUrl, File _file, String _logType, SystemDiagnosticService _systemDiagnosticService) {
		ValidationUtils.checkNull(_awsSignedUrl, "awsSignedUrl is null");
		ValidationUtils.checkNull(_file, "Upload file is null");
		ValidationUtils.checkNull(_logType, "logType is null");
		ValidationUtils.checkNull(_systemDiagnosticService, "systemDiagnosticsService instance is null");

		awsSignedUrl = _awsSignedUrl;
		file = _file;
		logType = _logType;
		systemDiagnosticService = _systemDiagnosticService;
		// The status object is fetched once here, and every later progress and result update is
		// written to that shared instance.
		logUploadStatus = systemDiagnosticService.getLogUploadStatus();
	}

	public void doUpload() {
		setLogUploadStatus(SystemDiagnosticService.UploadStatus.LOG_ZIP_UPLOAD_STARTED, 0, logType, null);

		HttpsURLConnection connection = null;
		try {
			URL url = new URL(awsSignedUrl);
			connection = (HttpsURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("PUT");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			// Content-Length is fixed up front from file.length(), so the body is streamed rather
			// than buffered in memory. The bytes written must add up to exactly that length.
			connection.setFixedLengthStreamingMode(file.length());

			try (final OutputStream outputStream = connection.getOutputStream();
			     final FileInputStream inputStream = new FileInputStream(file)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead = -1;
				long total = 0;

				LOGGER.info(" Upload File length : " + file.length());

				logUploadStatus.setUploadStatus(SystemDiagnosticService.UploadStatus.LOG_ZIP_UPLOAD_IN_PROGRESS);

				// read returns -1 at end of file, which ends the loop. An empty file never enters
				// the loop, so there is no division by its zero length.
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					total += bytesRead;
					// The percentage is set before each chunk is written. For example, a
					// 10000-byte file reads 4096, 8192 and then 10000 bytes in total, giving 40,
					// 81 and then 100.
					logUploadStatus.setProgressPerc((int)(total * 100 / file.length()));
					outputStream.write(buffer, 0, bytesRead);
				}
				int status = connection.getResponseCode();

				// Any status of 300 or above, redirects included, is treated as a failed upload.
				if (status >= 300) {
					setLogUploadStatus(SystemDiagnosticService.UploadStatus.LOG_ZIP_UPLOAD_FAILED, -1, logType, null);
					LOGGER.error(" Logs Upload Failed : " + connection.getResponseCode() + " - " + connection.getResponseMessage());
				} else {
					LOGGER.info("Logs upload completed, sending file meta data to slm");
					// Metadata is sent only after a successful PUT. A null return means no
					// download link, which is reported as a separate failure state with the
					// progress still at 100.
					String downloadUrl = systemDiagnosticService.sendUploadFileMetaDataToSlm(file.getName());
					if (downloadUrl == null) {
						LOGGER.error("Unable to get the download link for the uploaded file");
						setLogUploadStatus(SystemDiagnosticService.UploadStatus.LOG_ZIP_UPLOAD_DOWNLOAD_URL_FAILED, 100,
								logType, null);
					} else {
						setLogUploadStatus(SystemDiagnosticService.UploadStatus.LOG_ZIP_UPLOAD_COMPLETED, 100, logType, downloadUrl);
					}
				}
			}
		} catch (MalformedURLException mue) {
			// Every failure path reports -1 as the progress so it can be told apart from a real
			// percentage.
			setLogUploadStatus(SystemDiagnosticService.UploadStatus.LOG_ZIP_UPLOAD_FAILED, -1, logType, null);
			LOGGER.error(" Upload Logs : Malformed URL Exception : ", mue);
		} catch (IOException ioe) {
			setLogUploadStatus(SystemDiagnosticService.UploadStatus.LOG_ZIP_UPLOAD_FAILED, -1, logType, null);
			LOGGER.error(" Upload Logs : IOException : ", ioe);
		} finally {
			// The connection is released on every path, including after exceptions.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void run() {
		doUpload();
	}

	/**
	 * percentage is boxed for its null check, so that check always passes. A null downloadLink
	 * overwrites any link left by an earlier upload.
	 */
	private void setLogUploadStatus(SystemDiagnosticService.UploadStatus uploadStatus, int percentage, String logType, String downloadLink) {
		ValidationUtils.checkNull(uploadStatus, "uploadStatus is null");
		ValidationUtils.checkNull(percentage, "progress percentage is null");
		ValidationUtils.checkNull(logType, "logType is null");

		logUploadStatus.setUploadStatus(uploadStatus);
		logUploadStatus.setProgressPerc(percentage);
		logUploadStatus.setLogType(logType);
		logUploadStatus.setDownloadLink(downloadLink);
	}
}
