// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.email;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;

/**
 * An e-mail. There is no mail server: send() hands the message to the station's e-mail service,
 * which writes it, MIME-encoded with its attachments, as a new .eml file in the folder "outbox"
 * under the station home.
 */
public class BEmail extends BObject {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final Headers headers = new Headers();
    private final String body;
    private BEmailPartList attachments = new BEmailPartList();

    public BEmail(String to, String subject, String body) {
        headers.addHeader("To", to);
        headers.addHeader("Subject", subject);
        this.body = body == null ? "" : body;
    }

    public Headers getHeaders() {
        return headers;
    }

    public void setAttachments(BEmailPartList attachments) {
        this.attachments = attachments == null ? new BEmailPartList() : attachments;
    }

    /** Sends the message through the station's e-mail service. */
    public void send() throws IOException {
        ((BEmailService) Sys.getService(BEmailService.TYPE)).send(this);
    }

    /** Writes the message to a new file in the outbox, named by time and a sequence number. */
    void writeTo(File outbox, String from) throws IOException {
        Files.createDirectories(outbox.toPath());
        String nl = "\r\n";
        StringBuilder sb = new StringBuilder();
        sb.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now())).append(nl);
        if (from != null && !from.isEmpty()) {
            sb.append("From: ").append(from).append(nl);
        }
        for (String[] h : headers.list) {
            sb.append(h[0]).append(": ").append(h[1]).append(nl);
        }
        sb.append("MIME-Version: 1.0").append(nl);
        if (attachments.size() == 0) {
            sb.append("Content-Type: text/plain; charset=UTF-8").append(nl).append(nl).append(body).append(nl);
        } else {
            String boundary = "part-" + UUID.randomUUID();
            sb.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append('"').append(nl).append(nl);
            sb.append("--").append(boundary).append(nl);
            sb.append("Content-Type: text/plain; charset=UTF-8").append(nl).append(nl).append(body).append(nl);
            for (int i = 0; i < attachments.size(); i++) {
                sb.append("--").append(boundary).append(nl);
                sb.append("Content-Type: application/octet-stream").append(nl);
                sb.append("Content-Disposition: attachment; filename=\"").append(attachments.name(i)).append('"').append(nl);
                sb.append("Content-Transfer-Encoding: base64").append(nl).append(nl);
                sb.append(Base64.getMimeEncoder().encodeToString(attachments.content(i))).append(nl);
            }
            sb.append("--").append(boundary).append("--").append(nl);
        }
        String fileName = String.format("%1$tY%1$tm%1$td-%1$tH%1$tM%1$tS%1$tL-%2$d.eml",
                System.currentTimeMillis(), SEQUENCE.incrementAndGet());
        Files.write(new File(outbox, fileName).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Message headers in the order added. */
    public static final class Headers {
        private final List<String[]> list = new ArrayList<>();

        public void addHeader(String name, String value) {
            list.add(new String[] {name, value == null ? "" : value});
        }

        public void removeHeader(String name) {
            list.removeIf(h -> h[0].equalsIgnoreCase(name));
        }
    }
}
