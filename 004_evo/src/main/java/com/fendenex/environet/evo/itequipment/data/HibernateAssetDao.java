/*
 * Adds lookups to the generic entity access for assets that sit in no rack and no enclosure. Both
 * queries run on the EntityManager the caller passes in.
 */
package com.fendenex.environet.evo.itequipment.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateAssetDao extends HibernateDao<AssetEntity>
{
    @Override
    protected Class getType()
    {
        // Tells the base class which entity type its generic operations work on.
        return AssetEntity.class;
    }

    public AssetEntity findByNameNoParent(String name, EntityManager entityManager)
    {
        Query query = entityManager.createQuery("SELECT asset FROM AssetEntity asset " +
                "WHERE asset.name = :name " +
                "AND asset.rack IS NULL " +
                "AND asset.enclosure IS NULL");
        query.setParameter("name", name);
        AssetEntity assetEntity = null;
        try
        {
            // A single match is returned. More than one unplaced asset with this name makes
            // getSingleResult throw, and that exception is not caught here.
            assetEntity = (AssetEntity) query.getSingleResult();
        }
        catch (NoResultException e)
        {
            // No result expected in some cases
        }

        // The result is null when no unplaced asset has this name.
        return assetEntity;
    }

    public List<String> getNamesNoParent(List<String> names, EntityManager entityManager)
    {
        Query query = entityManager.createQuery("SELECT asset.name FROM AssetEntity asset " +
                "WHERE asset.name IN :names " +
                "AND asset.rack IS NULL " +
                "AND asset.enclosure IS NULL");
        query.setParameter("names", names);
        // Returns the subset of the given names that belong to unplaced assets, with one entry per
        // matching asset.
        return query.getResultList();
    }
}
