/*
 * Carries the recipients, reply-to address, subject, body text and attachment file paths of an
 * email. @XmlRootElement with field access lets JAXB bind the fields directly rather than through
 * the accessors. Lombok's @Data skips any accessor already written here and still generates
 * equals, hashCode and toString.
 */
package com.fendenex.common.jaxrs.dto;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * DTO class carrying the details of an email to be sent.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class NiagaraSendEmailDto {

    /**
     * One string for all recipients; nothing here splits it.
     */
    private String toAddresses;
    private String replyTo;
    private String subject;
    private String bodyText;
    /**
     * Stored as given: the setter keeps the caller's array and the getter hands back that same
     * array, so later edits on either side change this object.
     */
    private String[] attachmentFilePaths;

    public String getToAddresses() {
        return toAddresses;
    }

    public String getReplyTo() { return replyTo; }

    public String getSubject() {
        return subject;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String[] getAttachmentFilePaths() {
        return attachmentFilePaths;
    }

    public void setToAddresses(String toAddresses) { this.toAddresses = toAddresses; }

    public void setReplyTo(String replyTo) { this.replyTo = replyTo; }

    public void setSubject(String subject) { this.subject = subject; }

    public void setBodyText(String bodyText) { this.bodyText = bodyText; }

    public void setAttachmentFilePaths(String[] attachmentFilePaths) { this.attachmentFilePaths = attachmentFilePaths; }
}
