/*
 * Carries HTTPS settings and status flags between client and server; Lombok generates the
 * accessors, and the Boolean wrapper fields let an omitted flag stay null.
 */
package com.fendenex.environet.evo.system.jaxrs.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@Data
public class HttpsConfigDto {

    private Boolean httpsConfigFailed;
    private Boolean httpsOn;
    private Boolean usingProvidedCert;
    private String privateKeyFileBytes;
    private String publicCertFileBytes;
    private String intermediateCertFileBytes;

}
