/*
 * Keeps the mailer configuration in a volatile field and in a PropNodeStore, and builds and sends
 * MIME messages with JavaMail. The constructor loads any stored configuration. setAppMailerConfig
 * writes the store before updating the field, so memory never holds a config that failed to save.
 * Each send reads the field once, checks recipients and body, builds a new Session from the SMTP
 * settings and hands the message to Transport. close sets a flag that makes later sets and sends
 * throw.
 */
package com.melritix.lanet.commons.email;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends the application's email through the SMTP server of its configuration, which is kept in
 * the given configuration store under "appMailer" (the SMTP password encrypted). A message is
 * sent as plain text and HTML alternatives; the HTML body shows the embedments inline, by the
 * Content-ID given by their names, and the attachments follow as files.
 */
@ThreadSafe
public class AppMailerImpl implements AppMailer {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String CONFIG_NODE = "appMailer";
    /**
     * One minute as a string, because it goes into the JavaMail Properties as the connect, read
     * and write timeout.
     */
    private static final String TIMEOUT_MILLIS = "60000";

    private final PropNodeStore configStore;
    /**
     * volatile because sends run unsynchronized and must see the latest set; null means not
     * configured.
     */
    private volatile AppMailerConfig appMailerConfig;
    /**
     * Only ever set to true; setAppMailerConfig and sendMail check it first.
     */
    private volatile boolean closed;

    public AppMailerImpl(PropNodeStore configStore) throws PropNodeStoreException {
        ValidationUtils.checkNull(configStore);
        this.configStore = configStore;
        // A store read failure leaves the constructor, so no mailer is built without its stored
        // configuration.
        this.appMailerConfig = readConfig();
    }

    @Override
    public AppMailerConfig getAppMailerConfig() {
        return appMailerConfig;
    }

    @Override
    public synchronized void setAppMailerConfig(AppMailerConfig appMailerConfig) {
        checkOpen();
        try {
            // The store is written first, so a failed write leaves both the store and the field as
            // before. synchronized keeps concurrent sets from interleaving their writes and field
            // updates.
            writeConfig(appMailerConfig);
            this.appMailerConfig = appMailerConfig;
        } catch (PropNodeStoreException e) {
            throw new IllegalStateException("unable to save the mailer configuration", e);
        }
    }

    @Override
    public boolean isConfigured() {
        return appMailerConfig != null;
    }

    @Override
    public void sendMail(Address toAddress, MessageContent content) throws AuthenticationFailedException, MailException {
        ValidationUtils.checkNull(toAddress);
        // Wraps the one recipient so both overloads share the same checks and send path.
        sendMail(Collections.singletonList(toAddress), content);
    }

    @Override
    public void sendMail(List<Address> toAddresses, MessageContent content) throws AuthenticationFailedException, MailException {
        ValidationUtils.checkNull(toAddresses);
        ValidationUtils.checkNull(content);
        checkOpen();

        // Read once into a local so a concurrent set cannot change the config between these checks
        // and the send.
        final AppMailerConfig config = this.appMailerConfig;
        if (config == null) {
            throw new MailException("the mailer is not configured");
        }
        if (toAddresses.isEmpty()) {
            throw new MailException("no recipients");
        }
        // Either body alone is enough; createBody then puts only that part into the alternative.
        if (content.getPlainBody() == null && content.getHtmlBody() == null) {
            throw new MailException("the message has no body");
        }

        final SmtpConfig smtp = config.getSmtpConfig();
        // An empty username counts as none, so "" sends without SMTP authentication.
        final boolean authenticate = smtp.getUsername() != null && !smtp.getUsername().isEmpty();
        try {
            final MimeMessage message = new MimeMessage(createSession(smtp, authenticate));
            message.setFrom(toInternetAddress(config.getFromAddress()));
            final InternetAddress[] recipients = new InternetAddress[toAddresses.size()];
            for (int i = 0; i < recipients.length; i++) {
                recipients[i] = toInternetAddress(toAddresses.get(i));
            }
            message.setRecipients(MimeMessage.RecipientType.TO, recipients);
            message.setSubject(content.getSubject() != null ? content.getSubject() : "", "UTF-8");
            message.setSentDate(new Date());
            message.setContent(createBody(content));
            // saveChanges updates headers such as Message-ID and the content types before sending.
            message.saveChanges();

            if (authenticate) {
                // A null password is sent as an empty string.
                Transport.send(message, smtp.getUsername(), smtp.getPassword() != null ? smtp.getPassword() : "");
            } else {
                Transport.send(message);
            }
        } catch (AuthenticationFailedException e) {
            LOGGER.warn("SMTP authentication failed on {}", smtp.getServerAddress());
            throw e;
        } catch (MessagingException | UnsupportedEncodingException e) {
            throw new MailException("unable to send mail through " + smtp.getServerAddress() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Stops the mailer; later configuration changes and sends throw IllegalStateException.
     */
    public void close() {
        // A send that has already passed checkOpen still completes.
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("the mailer is closed");
        }
    }

    private static Session createSession(SmtpConfig smtp, boolean authenticate) {
        final Properties properties = new Properties();
        properties.put("mail.transport.protocol", "smtp");
        properties.put("mail.smtp.host", smtp.getServerAddress());
        properties.put("mail.smtp.port", String.valueOf(smtp.getServerPort()));
        properties.put("mail.smtp.auth", String.valueOf(authenticate));
        properties.put("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
        properties.put("mail.smtp.timeout", TIMEOUT_MILLIS);
        properties.put("mail.smtp.writetimeout", TIMEOUT_MILLIS);
        // TLS upgrades the plain connection with STARTTLS and fails if the server does not offer
        // it. SSL encrypts the connection from the start. NONE adds no properties.
        switch (smtp.getSmtpSecurity()) {
            case TLS:
                properties.put("mail.smtp.starttls.enable", "true");
                properties.put("mail.smtp.starttls.required", "true");
                break;
            case SSL:
                properties.put("mail.smtp.ssl.enable", "true");
                break;
            case NONE:
            default:
                break;
        }
        // getInstance rather than getDefaultInstance, so each send gets its own session from the
        // current settings.
        return Session.getInstance(properties);
    }

    private static InternetAddress toInternetAddress(Address address) throws UnsupportedEncodingException, MessagingException {
        // The display name is encoded as UTF-8 where needed, and validate rejects a malformed
        // address before any connection is made.
        final InternetAddress internetAddress = new InternetAddress(address.getAddress(), address.getName(), "UTF-8");
        internetAddress.validate();
        return internetAddress;
    }

    /**
     * multipart/mixed (when there are attachments) of: multipart/alternative of the plain text and
     * the HTML, the latter in a multipart/related with its embedments.
     */
    private static MimeMultipart createBody(MessageContent content) throws MessagingException {
        final MimeMultipart alternative = new MimeMultipart("alternative");
        if (content.getPlainBody() != null) {
            final MimeBodyPart plain = new MimeBodyPart();
            plain.setText(content.getPlainBody(), "UTF-8");
            alternative.addBodyPart(plain);
        }
        if (content.getHtmlBody() != null) {
            final MimeBodyPart html = new MimeBodyPart();
            // The "html" subtype makes this part text/html.
            html.setText(content.getHtmlBody(), "UTF-8", "html");
            final List<DataSource> embedments = content.getEmbedments();
            // Without embedments the HTML goes straight into the alternative, with no related
            // wrapper.
            if (embedments.isEmpty()) {
                alternative.addBodyPart(html);
            } else {
                final MimeMultipart related = new MimeMultipart("related");
                related.addBodyPart(html);
                for (DataSource embedment : embedments) {
                    final MimeBodyPart part = createDataPart(embedment, Part.INLINE);
                    // The HTML refers to the part by cid and its name, e.g. an embedment named
                    // logo.png is shown by src="cid:logo.png".
                    part.setContentID("<" + embedment.getName() + ">");
                    related.addBodyPart(part);
                }
                final MimeBodyPart relatedPart = new MimeBodyPart();
                relatedPart.setContent(related);
                alternative.addBodyPart(relatedPart);
            }
        }

        final List<DataSource> attachments = content.getAttachments();
        if (attachments.isEmpty()) {
            // With no attachments the alternative is the whole message content.
            return alternative;
        }
        final MimeMultipart mixed = new MimeMultipart("mixed");
        final MimeBodyPart alternativePart = new MimeBodyPart();
        alternativePart.setContent(alternative);
        mixed.addBodyPart(alternativePart);
        for (DataSource attachment : attachments) {
            final MimeBodyPart part = createDataPart(attachment, Part.ATTACHMENT);
            // The data source's name becomes the attachment's file name.
            part.setFileName(attachment.getName());
            mixed.addBodyPart(part);
        }
        return mixed;
    }

    private static MimeBodyPart createDataPart(DataSource dataSource, String disposition) throws MessagingException {
        final MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(dataSource));
        part.setDisposition(disposition);
        return part;
    }

    private AppMailerConfig readConfig() throws PropNodeStoreException {
        // No node means null, which leaves the mailer unconfigured.
        return configStore.perform(root -> {
            if (!root.hasChild(CONFIG_NODE)) {
                return null;
            }
            final PropNode node = root.getChild(CONFIG_NODE);
            final String password = node.getString("password", null);
            // smtpSecurity is stored by enum name, so renaming an SmtpSecurity constant makes
            // valueOf throw IllegalArgumentException for configs saved before the rename.
            final SmtpConfig smtpConfig = new SmtpConfig(node.getString("serverAddress"), node.getInt("serverPort"),
                    node.getString("username", null), ConfigPropNodeEncryptionUtils.decryptString(password),
                    SmtpSecurity.valueOf(node.getString("smtpSecurity")));
            return new AppMailerConfig(smtpConfig, new Address(node.getString("fromAddress"), node.getString("fromName", null)));
        });
    }

    private void writeConfig(AppMailerConfig config) throws PropNodeStoreException {
        configStore.perform(root -> {
            // A null config removes the node, so the next readConfig returns null.
            if (config == null) {
                if (root.hasChild(CONFIG_NODE)) {
                    root.removeChild(CONFIG_NODE);
                }
                return null;
            }
            final PropNode node = root.addOrReplaceChild(CONFIG_NODE);
            final SmtpConfig smtp = config.getSmtpConfig();
            node.putString("serverAddress", smtp.getServerAddress());
            node.putInt("serverPort", smtp.getServerPort());
            // Optional values (username, password, fromName) are written only when non-null, which
            // matches the null defaults readConfig uses for missing keys.
            if (smtp.getUsername() != null) {
                node.putString("username", smtp.getUsername());
            }
            if (smtp.getPassword() != null) {
                // Only the encrypted form of the password reaches the store; readConfig decrypts
                // it.
                node.putString("password", ConfigPropNodeEncryptionUtils.encryptString(smtp.getPassword()));
            }
            node.putString("smtpSecurity", smtp.getSmtpSecurity().name());
            node.putString("fromAddress", config.getFromAddress().getAddress());
            if (config.getFromAddress().getName() != null) {
                node.putString("fromName", config.getFromAddress().getName());
            }
            return null;
        });
    }
}
