/*
 * Generic body whose T is the data shape of the command being sent.
 */
package com.fendenex.environet.evo.hardware.jaxrs.entity;

import com.fendenex.environet.evo.hardware.data.GeistHardwareApiCommand;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The body of a command posted to a unit's HTTP API: the command (lower case on the wire), the
 * session token of a login, and the command's data.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApiCmdBaseBody<T> {

    private String cmd;
    private String token;
    private T data;

    public void setCmd(GeistHardwareApiCommand command) {
        // Overloads the String setter with the enum's name in lower case, so an
        // underscore-separated name keeps its underscores; null clears the command.
        this.cmd = command == null ? null : command.name().toLowerCase();
    }
}
