package mail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text e-mail over SMTP with the given account. The server comes from the system
 * properties mail.smtp.host / mail.smtp.port / mail.smtp.starttls.enable, by default Gmail's
 * submission port with STARTTLS.
 */
public class MailSender {

    private final String user;
    private final String password;
    private final String to;
    private final String subject;
    private final String body;
    private MimeMessage message;

    public MailSender(String user, String password, String to, String subject, String body) {
        this.user = user;
        this.password = password;
        this.to = to;
        this.subject = subject;
        this.body = body;
    }

    /**
     * Opens the authenticated SMTP session and builds the message (from the account, to the
     * recipient, with the subject and text).
     */
    public void prepareMessage() throws Exception {
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", System.getProperty("mail.smtp.starttls.enable", "true"));
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
        message = new MimeMessage(session);
        message.setFrom(new InternetAddress(user));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject);
        message.setText(body);
    }

    /**
     * Sends the message built by prepareMessage.
     */
    public void send() throws Exception {
        Transport.send(message);
    }
}
