/*
 * Describes what can be selected for a data set category, as a JAXB root element serialized by
 * field. The entry list stays null until addEntry or addEntries creates it, so a consumer must
 * allow for a null list when nothing was added. Each Entry is either filled from a fixed
 * CategoryEntry.Entry through its constructor, or built empty and set through the Lombok setters.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import com.fendenex.common.CategoryEntry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The entries that can be selected for a data set category, or for one instance of it.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSetCategoryMetadataDto {

    /**
     * Name of the DataSetQuery.Category constant.
     */
    private String category;

    /**
     * Set when the metadata describes one instance of the category.
     */
    private String categoryId;

    private String displayName;

    private List<Entry> entries;

    /**
     * Appends one entry, creating the list on first use.
     */
    public void addEntry(Entry entry) {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        entries.add(entry);
    }

    /**
     * Appends the given entries in order, creating the list on first use; null adds nothing.
     */
    public void addEntries(List<Entry> entriesToAdd) {
        if (entriesToAdd != null) {
            // Going through addEntry keeps the lazy list creation in one place; an empty list adds
            // nothing and leaves entries as it was, possibly null.
            for (Entry entry : entriesToAdd) {
                addEntry(entry);
            }
        }
    }

    /**
     * One selectable entry: its name, the name of its CategoryEntry.EntryType and what its values
     * are like.
     */
    @Data
    @NoArgsConstructor
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entry {
        private String name;
        private String type;
        private boolean numeric;
        private boolean historical;
        private boolean collection;

        /**
         * True when only some of the instances matched by the query have this entry.
         */
        private boolean partiallyMatchesFilter;

        /**
         * The metadata of a fixed entry of a category.
         */
        public Entry(CategoryEntry.Entry categoryEntry) {
            // Copies the constant name and its type's name and flags; partiallyMatchesFilter is
            // not taken from the category entry and stays false until it is set.
            this.name = categoryEntry.name();
            this.type = categoryEntry.getType().name();
            this.numeric = categoryEntry.getType().isNumeric();
            this.historical = categoryEntry.getType().isHistorical();
            this.collection = categoryEntry.isCollection();
        }
    }
}
