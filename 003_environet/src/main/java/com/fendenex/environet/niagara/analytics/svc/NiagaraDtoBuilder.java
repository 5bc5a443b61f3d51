/*
 * Base of the station's data set builders: it chooses the concrete builder for a category and
 * holds the context and category-id filter they share. getBuilder makes a fresh builder on every
 * call. Any state a builder caches, such as alarm counts, therefore lasts only as long as the
 * caller keeps that builder.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.environet.evo.analytics.svc.DtoBuilder;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;

import java.util.List;

import javax.baja.sys.Context;

/**
 * Station side of the web application's data set builders: the same building and filtering
 * (DtoBuilder), with the context the station's values are converted to text in, and the category
 * ids a query asks for so a builder can load only those instances.
 *
 * @param <T> the instances the data sets are built from
 */
public abstract class NiagaraDtoBuilder<T> extends DtoBuilder<T> {

    /**
     * Field the web application filters data sets on to ask for some of them.
     */
    public static final String CATEGORY_ID = "categoryId";

    /**
     * Context the station's values are converted to text in.
     */
    protected final Context cx;

    protected NiagaraDtoBuilder(Context cx) {
        // The context is kept as given, null included, and subclasses read it as cx.
        this.cx = cx;
    }

    /**
     * Gets the builder of a data set category the station keeps.
     *
     * @param category the category
     * @param cx context the station's values are converted to text in
     * @return the builder, or null for a category the station does not keep
     */
    public static NiagaraDtoBuilder<?> getBuilder(DataSetQuery.Category category, Context cx) {
        if (category == null) {
            return null;
        }
        switch (category) {
            case ALARM:
                return new AlarmDtoBuilder(cx);
            case MAINTENANCE:
                return new MaintenanceDtoBuilder(cx);
            case DEVICE:
                return new DeviceDtoBuilder(cx);
            case POINT:
                return new PointDtoBuilder(cx);
            // Any other category has no station builder and gives null, which DataSetResource
            // turns into an invalid category error.
            default:
                return null;
        }
    }

    /**
     * Gets the category ids the query asks for: the values of its categoryId equality or in-list
     * filters.
     *
     * @param query the query
     * @return the ids, or null when the query does not narrow the category ids (all are wanted)
     */
    protected List<String> getCategoryIdsFromQuery(Query query) {
        // A null query, like a query with no categoryId filter, means all ids are wanted.
        return query == null ? null : query.getAllowedPrefilterValues(CATEGORY_ID, String.class);
    }
}
