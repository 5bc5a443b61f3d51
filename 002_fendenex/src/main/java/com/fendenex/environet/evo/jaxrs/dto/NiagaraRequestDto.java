package com.fendenex.environet.evo.jaxrs.dto;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * One request from the web application to the station, built by NiagaraRequestBuilder and sent
 * as XML. The station routes it by path and HTTP method, as if it had arrived as a REST call.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class NiagaraRequestDto {

    /**
     * Resource path on the station, e.g. "/alarms/{id}".
     */
    private String path;

    /**
     * GET, PUT, PATCH, POST or DELETE.
     */
    private String httpMethod;

    /**
     * Query parameters by name. Stays null until the builder sets the first one.
     */
    private Map<String, String> queryParameters;

    /**
     * The request entity as marshalled XML; null or empty when the request carries none.
     */
    private String payload;

    /**
     * Language tag of the user's locale, for localized replies.
     */
    private String locale;
}
