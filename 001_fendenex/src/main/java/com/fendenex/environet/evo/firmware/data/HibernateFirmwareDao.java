/*
 * Thin JPA data access for FirmwareDto. Every method works through the EntityManager the caller
 * supplies, so begin, commit and rollback stay with the caller.
 */
package com.fendenex.environet.evo.firmware.data;

import com.fendenex.environet.evo.firmware.data.dto.FirmwareDto;

import java.util.List;

import javax.persistence.EntityManager;

public class HibernateFirmwareDao {
    
    public FirmwareDto create(FirmwareDto firmware, EntityManager em) {

        em.persist(firmware);

        return firmware;
    }

    @SuppressWarnings("unchecked")
    public List<FirmwareDto> find(EntityManager em) {

        return em.createQuery("SELECT firmware FROM FirmwareDto firmware").getResultList();
    }

    public FirmwareDto findById(long id, EntityManager em) {

        return em.find(FirmwareDto.class, id);
    }

    public void update(FirmwareDto firmware, EntityManager em) {

        em.merge(firmware);
    }

    /**
     * Looks the row up first and removes it only when found, so an unknown id is a no-op.
     */
    public void delete(long id, EntityManager em) {
        
        FirmwareDto firmware = em.find(FirmwareDto.class, id);
        
        if (firmware != null) {
            em.remove(firmware);
        }
    }
}
