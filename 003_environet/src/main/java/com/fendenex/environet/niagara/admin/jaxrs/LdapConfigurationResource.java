/*
 * Exposes the station's LDAP scheme service as a DTO for reading and partial update. Both methods
 * look the scheme up through Sys.getService and finish with convertToDto, so the answer to a PUT
 * shows the stored settings after the update. Enum values cross by their own keys: the LDAP type
 * by typeName going in and LdapType.lookup coming out, and the authentication mechanism by tag and
 * AuthenticationMechanism.lookup. The cache expiration is sent as milliseconds in both directions.
 */
package com.fendenex.environet.niagara.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.dto.LdapConfigurationDto;
import com.fendenex.environet.evo.analytics.svc.AuthenticationMechanism;
import com.fendenex.environet.evo.analytics.svc.LdapType;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.ldap.BLdapScheme;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

/**
 * The station's LDAP authentication settings. The connection password goes in, never out.
 */
@Path("/ldap-config")
public class LdapConfigurationResource extends BaseResource
{
    @GET
    public LdapConfigurationDto getLdapConfiguration()
    {
        return convertToDto(getLdapScheme());
    }

    /**
     * Settings left null stay as they are.
     */
    @PUT
    public LdapConfigurationDto updateLdapConfiguration(LdapConfigurationDto dto)
    {
        BLdapScheme scheme = getLdapScheme();
        // With no body nothing is written, and the current settings come back.
        if (dto != null)
        {
            if (dto.getLdapType() != null)
            {
                // The type is stored as its name, the same string convertToDto later passes to
                // LdapType.lookup.
                scheme.setLdapType(dto.getLdapType().typeName());
            }
            if (dto.getConnectionPoolingEnabled() != null)
            {
                scheme.setConnectionPoolingEnabled(dto.getConnectionPoolingEnabled());
            }
            if (dto.getConnectionUrl() != null)
            {
                // Only the URL is trimmed; the other strings are stored exactly as sent, including
                // any leading or trailing blanks.
                scheme.setConnectionUrl(dto.getConnectionUrl().trim());
            }
            if (dto.getSsl() != null)
            {
                scheme.setSsl(dto.getSsl());
            }
            if (dto.getUserLoginAttr() != null)
            {
                scheme.setUserLoginAttr(dto.getUserLoginAttr());
            }
            if (dto.getUserBase() != null)
            {
                scheme.setUserBase(dto.getUserBase());
            }
            if (dto.getEmailAttr() != null)
            {
                scheme.setEmailAttr(dto.getEmailAttr());
            }
            if (dto.getFullNameAttr() != null)
            {
                scheme.setFullNameAttr(dto.getFullNameAttr());
            }
            if (dto.getPrototypeAttr() != null)
            {
                scheme.setPrototypeAttr(dto.getPrototypeAttr());
            }
            if (dto.getCacheExpiration() != null)
            {
                // Milliseconds, matching what convertToDto reports, so 60000 is stored as a one
                // minute cache expiration.
                scheme.setCacheExpiration(BRelTime.make(dto.getCacheExpiration()));
            }
            if (dto.getConnectionTimeout() != null)
            {
                // Passed through as sent, with no BRelTime conversion, unlike the cache
                // expiration.
                scheme.setConnectionTimeout(dto.getConnectionTimeout());
            }
            if (dto.getDomain() != null)
            {
                scheme.setDomain(dto.getDomain());
            }
            if (dto.getConnectionUser() != null)
            {
                scheme.setConnectionUser(dto.getConnectionUser());
            }
            if (dto.getConnectionPassword() != null)
            {
                // An empty string is not null, so it is written; only leaving the field out keeps
                // the stored password.
                scheme.setConnectionPassword(dto.getConnectionPassword());
            }
            if (dto.getBindFormat() != null)
            {
                scheme.setBindFormat(dto.getBindFormat());
            }
            if (dto.getAuthenticationMechanism() != null)
            {
                // Stored by tag, the key that AuthenticationMechanism.lookup reads back in
                // convertToDto.
                scheme.setAuthenticationMechanism(dto.getAuthenticationMechanism().tag());
            }
        }
        return convertToDto(scheme);
    }

    private static BLdapScheme getLdapScheme()
    {
        // The scheme is the station's registered service of this type, fetched again on each
        // request rather than kept in a field.
        return (BLdapScheme) Sys.getService(BLdapScheme.TYPE);
    }

    private static LdapConfigurationDto convertToDto(BLdapScheme scheme)
    {
        LdapConfigurationDto dto = new LdapConfigurationDto();
        dto.setLdapType(LdapType.lookup(scheme.getLdapType()));
        dto.setConnectionPoolingEnabled(scheme.getConnectionPoolingEnabled());
        dto.setConnectionUrl(scheme.getConnectionUrl());
        dto.setSsl(scheme.getSsl());
        dto.setUserLoginAttr(scheme.getUserLoginAttr());
        dto.setUserBase(scheme.getUserBase());
        dto.setEmailAttr(scheme.getEmailAttr());
        dto.setFullNameAttr(scheme.getFullNameAttr());
        dto.setPrototypeAttr(scheme.getPrototypeAttr());
        // Sent as milliseconds so that a client can send the same number back in a PUT unchanged.
        dto.setCacheExpiration(scheme.getCacheExpiration().getMillis());
        dto.setConnectionTimeout(scheme.getConnectionTimeout());
        dto.setDomain(scheme.getDomain());
        dto.setConnectionUser(scheme.getConnectionUser());
        dto.setBindFormat(scheme.getBindFormat());
        dto.setAuthenticationMechanism(AuthenticationMechanism.lookup(scheme.getAuthenticationMechanism()));
        return dto;
    }
}
