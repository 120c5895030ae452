/*
 * Builds a license-expiry warning email and passes it to the injected AppMailer. sendMail creates
 * the warning sentence and places it in one data map, which both a plain-text and an HTML
 * FreeMarker template render. It then attaches the logo under the id "logo" and hands the message
 * to the mailer. The FreeMarker configuration and the logo data source are static, so they are
 * created once when the class loads and every instance shares them.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.io.DataSourceAdapter;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.commons.email.MessageContent;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;
import javax.activation.URLDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseExpiryMailer
{
   private static final Logger LOGGER = LogManager.getLogger();

   private static final String PLAIN_CONTENT_TEMPLATE_RESOURCE = "plain_license_expiry_message.ftl";
   private static final String HTML_CONTENT_TEMPLATE_RESOURCE = "html_license_expiry_message.ftl";

   private static final String LOGO_RESOURCE = "/com/melritix/lanet/commons/ui/images/email_header_logo.png";

   /**
    * The logo is looked up on the classpath by absolute path once, at class initialization, and
    * the same data source is reused for every message.
    */
   private static final DataSource LOGO_DATA_SOURCE =
         new URLDataSource(LicenseExpiryMailer.class.getResource(LOGO_RESOURCE));

   private static final Configuration FREE_MARKER_CONFIG = makeFreemarkerConfig();


   private final AppMailer appMailer;

   public LicenseExpiryMailer(AppMailer appMailer)
   {
      super();
      ValidationUtils.checkNull(appMailer);
      this.appMailer = appMailer;
   }

   /**
    * Every exception from building the message or from the mailer is caught and only logged, so
    * callers get no sign that sending failed.
    */
   public void sendMail(long licenseExpiryRemainingDays, List<Address> toAddresses)
   {
      try
      {
         final MessageContent message = generateMessageContent(licenseExpiryRemainingDays);
         appMailer.sendMail(toAddresses, message);
      }
      catch (Exception e)
      {
         LOGGER.error("unable to send email", e);
      }
   }

   private static Configuration makeFreemarkerConfig()
   {
      return FreeMarkerUtils.createConfig(LicenseExpiryMailer.class, "");
   }

   private static MessageContent generateMessageContent(long remainingDays) throws IOException
   {
      final MessageContent content = new MessageContent();
      content.setSubject("LiveNX License Expiration Warning");

      // The singular "day." is used only when remainingDays is exactly 1. For example, 1 gives
      // "... 1 day." while 0, 3 or a negative count all end in "days.".
      final String message = "Your LiveNX license will expire in " + remainingDays + (remainingDays == 1 ? " day." : " days.");

      Map<String, Object> data = new HashMap<>();
      data.put("message", message);
      // logoCid carries the same id "logo" that is given to the embedded logo at the end of this
      // method, so the two values must be changed together.
      data.put("logoCid", "logo");
      data.put("title", "LiveNX - License Expiration Warning");

      String plain = mergeTemplate(data, PLAIN_CONTENT_TEMPLATE_RESOURCE);
      String html = mergeTemplate(data, HTML_CONTENT_TEMPLATE_RESOURCE);

      content.setPlainBody(plain);
      content.setHtmlBody(html);
      content.addEmbedment(new DataSourceAdapter(LOGO_DATA_SOURCE, "logo"));

      return content;
   }

   private static String mergeTemplate(Object data, String templateResource)
         throws IOException
   {
      if (data == null) throw new IllegalArgumentException("data is null");
      if (templateResource == null) throw new IllegalArgumentException("templateResource is null");

      // The whole rendered text is buffered in memory. A TemplateException is wrapped into an
      // IOException so callers see only IOException. An IOException from getTemplate, such as a
      // missing template resource, propagates unwrapped.
      try (CharArrayWriter out = new CharArrayWriter())
      {
         final Template template = FREE_MARKER_CONFIG.getTemplate(templateResource);
         template.process(data, out);
         return out.toString();
      }
      catch (TemplateException te)
      {
         throw new IOException("template exception", te);
      }
   }
}
