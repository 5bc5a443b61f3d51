/*
 * Generic envelope whose data type T each subclass fixes; callers test isSuccess before trusting
 * data.
 */
package com.fendenex.environet.evo.hardware.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A unit's HTTP API answer: a return code (0 for success), its message, and the data asked for.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ApiBaseResponse<T> {

    private Integer retCode;
    private String retMsg;
    private T data;

    public boolean isSuccess() {
        // A missing code counts as failure, and the null check runs first so unboxing cannot
        // throw; e.g. null or 3 gives false.
        return retCode != null && retCode == 0;
    }

    public String getErrorMessage() {
        return String.format("%s (return code %s)", retMsg, retCode);
    }
}
