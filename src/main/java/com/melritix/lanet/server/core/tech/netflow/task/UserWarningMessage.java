/*
 * Immutable warning with a non-null title and non-null content, shown to users alongside a report.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class UserWarningMessage implements Serializable {

	private final String title;
	private final String content;

	/**
	 * The header argument is stored as the title.
	 */
	public UserWarningMessage(String header, String content) {
		ValidationUtils.checkNull(header);
		ValidationUtils.checkNull(content);
		this.title = header;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
