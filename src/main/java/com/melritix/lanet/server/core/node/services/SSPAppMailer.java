/*
 * Serves mail settings and test messages to remote clients. Configuration calls are delegated to a
 * wrapped AppMailer. sendTestMail renders a plain and an HTML FreeMarker template with the
 * recipient address and a logo content id, attaches the logo image as an embedment, and hands the
 * message to the AppMailer. The FreeMarker configuration and the logo data source are static: they
 * are created once when the class loads and shared by all instances.
 */
package com.melritix.lanet.server.core.node.services;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.io.DataSourceAdapter;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.commons.email.AppMailerConfig;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.commons.email.MailException;
import com.melritix.lanet.commons.email.MessageContent;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataSource;
import javax.activation.URLDataSource;
import javax.mail.AuthenticationFailedException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPAppMailer implements AppMailerService, RecipientListCallback {
  private static final Logger LOGGER = LogManager.getLogger();

  private static final String PLAIN_CONTENT_TEMPLATE_RESOURCE = "plain_test_message.ftl";
  private static final String HTML_CONTENT_TEMPLATE_RESOURCE = "html_test_message.ftl";
  private static final String LOGO_RESOURCE = "/com/melritix/lanet/commons/ui/images/email_header_logo.png";
  /**
   * Resolved from the class path at class load. The same DataSource object is embedded in every
   * test message.
   */
  private static final DataSource LOGO_DATA_SOURCE = new URLDataSource(SSPAppMailer.class.getResource(LOGO_RESOURCE));

  /**
   * Shared by every mergeTemplate call. It is built during static initialization, after the
   * constants above.
   */
  private static final Configuration freemarkerConfig = makeFreemarkerConfig();

  private final ClientStreamSender sender;
  private AppMailer appMailer;

  public SSPAppMailer(AppMailer appMailer, ClientStreamSender sender) {
    checkNull(appMailer);
    checkNull(sender, "ClientStreamSender is null");
    this.sender = sender;
    this.appMailer = appMailer;
  }

  @Override
  public AppMailerConfig getAppMailerConfig() {
    return appMailer.getAppMailerConfig();
  }

  @Override
  public void setAppMailerConfig(AppMailerConfig appMailerConfig) {
    appMailer.setAppMailerConfig(appMailerConfig);
  }

  @Override
  public boolean isConfigured() {
    return appMailer.isConfigured();
  }

  @Override
  public void sendTestMail(Address toAddress) throws AuthenticationFailedException, MailException {
    MessageContent message;
    try {
      // A null address makes generateTestMessageContent throw IllegalArgumentException, which
      // passes through here uncaught. Only an IOException from template rendering becomes a
      // MailException. The cause is logged here, and the thrown MailException carries only the
      // message text.
      message = generateTestMessageContent(toAddress.getAddress());
    } catch (IOException e) {
      LOGGER.error("unable to send test email", e);
      throw new MailException("unable to send test email");
    }
    // Sending starts only after both bodies have rendered. AuthenticationFailedException and
    // MailException from the mailer propagate to the caller.
    appMailer.sendMail(toAddress, message);
  }

  private static Configuration makeFreemarkerConfig() {
    return FreeMarkerUtils.createConfig(SSPAppMailer.class, "");
  }

  private static MessageContent generateTestMessageContent(String recipientAddress) throws IOException {
    if (recipientAddress == null)
      throw new IllegalArgumentException("recipientAddress is null");
    MessageContent content = new MessageContent();
    content.setSubject("LiveNX Test Message");
    Map<String, Object> data = new HashMap<>();
    data.put("recipientAddress", recipientAddress);
    // The same "logo" string is given to the DataSourceAdapter below as its name.
    data.put("logoCid", "logo");
    final String plain = mergeTemplate(data, PLAIN_CONTENT_TEMPLATE_RESOURCE);
    final String html = mergeTemplate(data, HTML_CONTENT_TEMPLATE_RESOURCE);
    content.setPlainBody(plain);
    content.setHtmlBody(html);
    final DataSourceAdapter adapter = new DataSourceAdapter(LOGO_DATA_SOURCE, "logo");
    content.addEmbedment(adapter);
    return content;
  }

  private static String mergeTemplate(Object data, String templateResource) throws IOException {
    if (data == null)
      throw new IllegalArgumentException("data is null");
    if (templateResource == null)
      throw new IllegalArgumentException("templateResource is null");
    try {
      // The whole rendered template is buffered in memory and then copied into a String.
      CharArrayWriter out = new CharArrayWriter();
      Template template = freemarkerConfig.getTemplate(templateResource);
      template.process(data, out);
      out.close();
      return new String(out.toCharArray());
    } catch (TemplateException te) {
      // TemplateException is wrapped as IOException. Callers then handle one checked type for both
      // a missing template (FreeMarker's getTemplate throws IOException) and a rendering error.
      throw new IOException("template exception", te);
    }
  }

  private static void writeFile(String content, File file) throws IOException {
    // The text is encoded as UTF-8 explicitly rather than with the platform default charset.
    Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    out.write(content);
    out.close();
  }

  // RecipientListCallback
  @Override
  public void recipientRemoved(RecipientRemovedEvent event) {
    event.getRecipientList();
  }
}
