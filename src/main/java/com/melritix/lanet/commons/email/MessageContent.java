package com.melritix.lanet.commons.email;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;

import net.jcip.annotations.NotThreadSafe;

/**
 * The content of a message: subject, plain and HTML bodies, embedments and attachments. An
 * embedment is shown inline by the HTML body, which refers to it as "cid:" plus the data source's
 * name; an attachment is sent as a file named by the data source.
 */
@NotThreadSafe
public final class MessageContent {

    private String subject;
    /**
     * Either body may be null; a message needs at least one of them.
     */
    private String plainBody;
    private String htmlBody;
    private final List<DataSource> embedments = new ArrayList<>();
    private final List<DataSource> attachments = new ArrayList<>();

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPlainBody() {
        return plainBody;
    }

    public void setPlainBody(String plainBody) {
        this.plainBody = plainBody;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    /** Returns a copy of the internal list of embedments. */
    public List<DataSource> getEmbedments() {
        return new ArrayList<>(embedments);
    }

    public void addEmbedment(DataSource embedment) {
        if (embedment == null) {
            throw new IllegalArgumentException("embedment is null");
        }

        embedments.add(embedment);
    }

    /** Returns a copy of the internal list of attachments. */
    public List<DataSource> getAttachments() {
        return new ArrayList<>(attachments);
    }

    public void addAttachment(DataSource attachment) {
        if (attachment == null) {
            throw new IllegalArgumentException("attachment is null");
        }

        attachments.add(attachment);
    }
}
