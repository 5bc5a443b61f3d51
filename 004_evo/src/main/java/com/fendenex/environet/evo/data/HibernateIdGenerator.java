/*
 * Hibernate identifier generator that ignores the session and the entity and returns the value of
 * CommonUtils.generateUUID as each new id.
 */
package com.fendenex.environet.evo.data;

import com.fendenex.common.util.CommonUtils;

import java.io.Serializable;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

/**
 * Identifier generator that assigns a generated UUID.
 */
public class HibernateIdGenerator implements IdentifierGenerator, Configurable {

    private String prefix;

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object obj) throws HibernateException {
        return CommonUtils.generateUUID();
    }

    /**
     * Reads none of the mapping parameters, so settings given for this generator have no effect on
     * the ids it produces.
     */
    @Override
    public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
    }
}
