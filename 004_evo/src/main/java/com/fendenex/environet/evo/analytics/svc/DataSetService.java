/*
 * Builds analytics data sets for a query. It validates the query and its entry selectors, drops
 * selectors whose feature is disabled, expands wildcard selectors from category metadata, then
 * sends the query to a per-category builder or to the Niagara DAO. Most categories get historical
 * values filled in from Niagara point data, and device and point sets can have Niagara entries
 * merged in. The results are de-duplicated by category id and run through Query.executeQuery with
 * the filter cleared. After that, null values are stripped, calculated entries are added, entries
 * are sorted into selector order and hidden entries are removed. The passed query and its
 * selectors are modified along the way: labels are defaulted, wildcard selectors are replaced and
 * the filter is cleared.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.analytics.data.NiagaraDataSetDao;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.metadata.svc.MetadataService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultDto;
import com.fendenex.environet.evo.svc.SystemFeatureService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service with constructor injection; most collaborators are injected lazily and
 * are only used from the category-specific paths.
 */
@Service
public class DataSetService {

	/**
	 * Supplies alarm and maintenance data sets directly, batched historical point values, and the
	 * Niagara data sets that are merged into device and point results.
	 */
	private final NiagaraDataSetDao niagaraDataSetDao;
	private final SystemFeatureService systemFeatureService;
	@Lazy private final AssetDtoBuilder assetDtoBuilder;
	@Lazy private final CircuitDtoBuilder circuitDtoBuilder;
	@Lazy private final CollectionService collectionService;
	@Lazy private final DeviceDtoBuilder deviceDtoBuilder;
	@Lazy private final GroupDtoBuilder groupDtoBuilder;
	@Lazy private final LocationDtoBuilder locationDtoBuilder;
	@Lazy private final MetadataService metadataService;
	@Lazy private final PointDtoBuilder pointDtoBuilder;
	@Lazy private final RackDtoBuilder rackDtoBuilder;
	@Lazy private final TenantDtoBuilder tenantDtoBuilder;

	/**
	 * Throws InvalidParameterException for a null query, for a null category or one whose feature
	 * is disabled, and for any selector verifyEntries rejects; otherwise returns the QueryResult
	 * built from the de-duplicated list.
	 */
	public QueryResult<DataSetDto> getDataSets(DataSetQuery dataSetQuery) {
		if (dataSetQuery == null) throw new InvalidParameterException(MessageKeys.ANALYTICS_NULL_DATA_SET_QUERY);
		
		DataSetQuery.Category category = dataSetQuery.getCategory();
		if (category == null || !this.systemFeatureService.isFeatureEnabled(category.getFeature())) {
			throw new InvalidParameterException(MessageKeys.ANALYTICS_INVALID_DATA_SET_CATEGORY);
		}

		// Runs before parseEntries, so wildcard selectors are checked with their raw names and get
		// their default label here; that label is later used by getMatchedEntryLabel when the
		// wildcard is expanded.
		verifyEntries(dataSetQuery.getEntrySelectors());

		//drops entries of disabled features and expands wildcard entries
		//using the category metadata
		parseEntries(dataSetQuery);

		List<DataSetDto> dataSetDtoList = new ArrayList<>();
		// ALARM and MAINTENANCE go straight to the Niagara DAO with the full query; there is no
		// default branch, so any other category leaves the list empty.
		switch (category) {
			case ALARM:
				dataSetDtoList = this.niagaraDataSetDao.getDataSets(dataSetQuery);
				break;
			case ASSET:
				dataSetDtoList = getAssetDataSets(dataSetQuery);
				break;
			case CIRCUIT:
				dataSetDtoList = getCircuitDataSets(dataSetQuery);
				break;
			case DEVICE:
				dataSetDtoList = getDeviceDataSets(dataSetQuery);
				break;
			case GROUP:
				dataSetDtoList = getGroupDataSets(dataSetQuery);
				break;
			case LOCATION:
				dataSetDtoList = getLocationDataSets(dataSetQuery);
				break;
			case MAINTENANCE:
				dataSetDtoList = this.niagaraDataSetDao.getDataSets(dataSetQuery);
				break;
			case POINT:
				dataSetDtoList = getPointDataSets(dataSetQuery);
				break;
			case RACK:
				dataSetDtoList = getRackDataSets(dataSetQuery);
				break;
			case TENANT:
				dataSetDtoList = getTenantDataSets(dataSetQuery);
				break;
		}
		// Done before executeQuery so each category id is counted and sorted only once.
		dataSetDtoList = removeDuplicateDataSets(dataSetDtoList);

		// Pull the filter out so we don't re-apply it. Then, once we have the
		// final data set results, we can pull off our calculated entries, and
		// then apply our sorting and limiting.
		dataSetQuery.setFilter(null);

		// Runs before values are cleaned and calculated entries are added, so those later steps
		// work on the DataSetDto objects in dataSetDtoList, not on queryResult itself.
		QueryResult<DataSetDto> queryResult = Query.executeQuery(dataSetQuery, dataSetDtoList);
		
		cleanDataSetValues(dataSetDtoList);
		
		// Handle calculated entries.
		for (DataSetDto dataSetDto : dataSetDtoList) {
			// Calculated entries are added before sorting, so they are placed by their label's
			// position among the selectors like every other entry.
			DataSetCalculatedEntryHelper.addCalculatedEntriesToDataSet(dataSetDto, dataSetQuery);
			sortDataSetEntries(dataSetDto, dataSetQuery);
		}

		//now iterate through the entries and remove the ones that are not desired in return
		for (DataSetQuery.EntrySelector entrySelector : dataSetQuery.getEntrySelectors()) {
			// Hidden selectors are handled only after calculated entries and sorting, so their
			// entries are still present during those steps; labels are unique after verifyEntries,
			// so removing the first match per data set is enough.
			if (entrySelector.isNotDisplayed()) {
				String label = entrySelector.getEntryLabel();
				
				for (DataSetDto dataSetDto : dataSetDtoList) {
					// Iterates over a copy because removeEntry changes the data set's own entry
					// list.
					for (DataSetDto.Entry entry : new ArrayList<DataSetDto.Entry>(dataSetDto.getEntries())) {
						if (entry.getLabel().equals(label)) {
							dataSetDto.removeEntry(entry);
							break;
						}
					}
				}
			}
		}

		return queryResult;
	}
	
	/**
	 * This method will remove Entry.Value objects from the DataSetDto Entries so that only Value's with
	 * non-null String Values exists.
	 */
	private void cleanDataSetValues(List<DataSetDto> dataSetDtoList) {
		if (dataSetDtoList != null) {
			for (DataSetDto dto : dataSetDtoList) {
				List<DataSetDto.Entry> entryList = dto.getEntries();
				if (entryList != null) {
					for (DataSetDto.Entry entry : entryList) {
						
						List<DataSetDto.Entry.Value> originalValuesList = entry.getValues();
						if (originalValuesList != null) {
							
							// We need to create a COPY so the original values aren't shifting (Concurrent modification exception)
							ArrayList<DataSetDto.Entry.Value> tempValuesList = new ArrayList<>(originalValuesList);
							// Counts removals made so far, so index i in the unchanged copy maps
							// to i - offset in the shrinking original. For [a, null, null, d]: i=1
							// removes index 1 (offset 1), i=2 removes index 1 again (offset 2),
							// and d ends at index 1.
							int offset = 0;
							
							for (int i = 0; i < tempValuesList.size(); i++) {
								// We want to remove any Value's that have a null String Value.
								DataSetDto.Entry.Value value = tempValuesList.get(i);
								
								String val = value.getValue();
								if (val == null) {
									originalValuesList.remove(i - offset);
									offset ++;
								}
							}
						}
					}
					
				}
			}
		}
	}

	/**
	 * Keeps the first data set seen for each category id and logs later ones; LinkedHashMap keeps
	 * the first-seen order, so ids 7, 9, 7 give [7, 9], and a null list gives an empty list.
	 */
	private List<DataSetDto> removeDuplicateDataSets(List<DataSetDto> dataSetDtos) {
		Map<String, DataSetDto> dataSetDtoMap = new LinkedHashMap<>();
		if (dataSetDtos != null) {
			for (DataSetDto dataSetDto : dataSetDtos) {
				if (!dataSetDtoMap.containsKey(dataSetDto.getCategoryId())) {
					dataSetDtoMap.put(dataSetDto.getCategoryId(), dataSetDto);
				} else {
					EvoLogger.warning("Duplicate DataSet Removed: " + dataSetDto.getDisplayName() + " : " + dataSetDto.getCategoryId());
				}
			}
		}

		return new ArrayList<>(dataSetDtoMap.values());
	}

	/*
	 Remove any unlicensed categories from the list that was passed through in the DataSetQuery request.
	 This will occur before metadata stuff is executed.
	*/
	private void parseEntries(DataSetQuery dataSetQuery) {
		List<DataSetQuery.EntrySelector> entrySelectors = dataSetQuery.getEntrySelectors();

		// This will contain all category entries that are referencing a disabled feature
		List<String> disabledEntries = new ArrayList<>();

		// Collects the names of this category's entries whose feature is off; selector names are
		// trimmed and upper-cased before comparison, so " history_state" matches HISTORY_STATE.
		// This runs before wildcard expansion, so it only sees names as sent.
		for (CategoryEntry.Entry entry : CategoryEntry.getCategoryEntries(dataSetQuery.getCategory())) {
			if (!this.systemFeatureService.isFeatureEnabled(entry.getFeature())) {
				disabledEntries.add(entry.name());
			}
		}

		if (CollectionUtils.isNotEmpty(disabledEntries)) {
			entrySelectors.removeIf(entrySelector -> disabledEntries.contains(entrySelector.getEntryName().trim().toUpperCase()));
		}
		
		// look for entries containing a '*' - if so, get the category metadata
		// for the category and add entries as appropriate for the selected devices
		boolean mustFetchEntryMetadata = false;

		// Metadata is fetched at most once, and only if at least one selector holds a '*'.
		for (DataSetQuery.EntrySelector entrySelector : entrySelectors) {
			if (entrySelector.getEntryName().contains("*")) {
				mustFetchEntryMetadata = true;
				break;
			}
		}
		
		if (mustFetchEntryMetadata) {
			List<com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetCategoryMetadataDto.Entry> metadataEntries =
					this.metadataService.getDataSetCategoryMetadata(dataSetQuery).getEntries();

			// Walks backwards so that inserting the expanded selectors at i never shifts selectors
			// not yet visited. For [x, "temp*", y] with two matches, i=1 becomes [x, t1, t2, y]
			// and i=0 is unaffected. A wildcard that matches nothing is simply removed.
			for (int i = entrySelectors.size() - 1; i >= 0; i --) {
				DataSetQuery.EntrySelector entrySelector = entrySelectors.get(i);
				String entryName = entrySelector.getEntryName();
				String entryLabel = entrySelector.getEntryLabel();

				// remove this DataSetQuery.EntrySelector and parse out the new ones to add; add them at this index
				if (entryName.contains("*")) {
					entrySelectors.remove(i);

					List<DataSetQuery.EntrySelector> selectorsToAdd = new ArrayList<>();

					for (com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetCategoryMetadataDto.Entry metadataEntry : metadataEntries) {
						String metadataEntryName = metadataEntry.getName();
						if (matchesEntrySelector(entryName, metadataEntryName)) {
							// Each expanded selector inherits the wildcard's roll-up, timeframe
							// and display settings; only its name and label differ.
							DataSetQuery.EntrySelector newSelector = new DataSetQuery.EntrySelector();
							newSelector.setEntryName(metadataEntryName);
							newSelector.setEntryLabel(getMatchedEntryLabel(entryLabel, entryName, metadataEntryName));
							newSelector.setRollUp(entrySelector.getRollUp());
							newSelector.setRollUpFunction(entrySelector.getRollUpFunction());
							newSelector.setTimeframe(entrySelector.getTimeframe());
							newSelector.setUserTimeFrameStart(entrySelector.getUserTimeFrameStart());
							newSelector.setUserTimeFrameEnd(entrySelector.getUserTimeFrameEnd());					
							newSelector.setNotDisplayed(entrySelector.isNotDisplayed());

							selectorsToAdd.add(newSelector);
						}
					}
					
					entrySelectors.addAll(i, selectorsToAdd);
				}
			}
		}
	}

	/**
	 * Turns '*' into '.*' and matches case-insensitively against the whole entry name, as
	 * String.matches requires; other characters in the selector are used as regex syntax as they
	 * stand. "temp*" matches "Temperature" but not "ZoneTemp".
	 */
	private boolean matchesEntrySelector(String selectorValue, String entryValue) {
		String pattern = "(?i)" + selectorValue.replace("*", ".*");
		return entryValue.matches(pattern);
	}

	/**
	 * After verifyEntries, a selector sent without a label has its label equal to its name. For
	 * name "zone*": label "zone*" gives "ZoneTemp", and label "Avg " gives "Avg ZoneTemp".
	 */
	private String getMatchedEntryLabel(String selectorLabel, String selectorValue, String entryValue) {
		if (selectorValue.equals(selectorLabel)) {
			// name and label are identical - so return matched entry name
			return entryValue;
		} else {
			// return label + match
			return selectorLabel + entryValue;
		}
	}

	private void sortDataSetEntries(DataSetDto dataSetDto, DataSetQuery dataSetQuery) {
		// Our resulting entries are in arbitrary order. We need to sort them to match
		// the order of our original query.
		List<String> filterOrder = new ArrayList<>();
		for (DataSetQuery.EntrySelector entrySelector : dataSetQuery.getEntrySelectors()) {
			filterOrder.add(entrySelector.getEntryLabel());
		}
		
		// A label not found among the selectors gets index -1 and sorts first; List.sort is
		// stable, so such entries keep their relative order. For labels [b, a] and entries [a, x,
		// b], the result is [x, b, a].
		dataSetDto.getEntries().sort((DataSetDto.Entry e1, DataSetDto.Entry e2) -> {
			int i1 = filterOrder.indexOf(e1.getLabel());
			int i2 = filterOrder.indexOf(e2.getLabel());
			return Integer.compare(i1, i2);
		});
	}

	/**
	 * An empty selector list passes. Each selector must have a non-blank name and a timeframe, and
	 * its label (or its name when no label is given) must be unique, compared exactly and
	 * case-sensitively.
	 */
	private void verifyEntries(List<DataSetQuery.EntrySelector> entrySelectors) {
		List<String> entryLabels = new ArrayList<>();
		
		for (DataSetQuery.EntrySelector entrySelector : entrySelectors) {
			String entryName = entrySelector.getEntryName();
			
			if (entryName == null || entryName.trim().length() == 0) {
				throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_MISSING_NAME);
			}
			
			String entryLabel = entrySelector.getEntryLabel();
			// Rejects any label containing '(', ')' or ','; (?s) lets '.' cross line breaks, so a
			// multi-line label is checked in full.
			if (entryLabel != null && entryLabel.matches("(?s).*[)(,].*")) {
				throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_INVALID_CHARACTERS);
			}
			// The defaulted label is the untrimmed name and is written back onto the selector, so
			// later steps match entries against it.
			if (entryLabel == null) {
				entryLabel = entrySelector.getEntryName();
				entrySelector.setEntryLabel(entryLabel);
			}
			if (entryLabels.contains(entryLabel)) {
				throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_DUPLICATE_LABEL);
			}
			if (entrySelector.getTimeframe() == null) {
				throw new InvalidParameterException(MessageKeys.ANALYTICS_ENTRY_MISSING_TIMEFRAME);
			}
			
			entryLabels.add(entryLabel);
		}
		
	}

	/**
	 * Asset data sets, like location ones below, come back from the builder without historical
	 * point values filled in.
	 */
	private List<DataSetDto> getAssetDataSets(DataSetQuery dataSetQuery) {
		List<DataSetDto> dataSetDtos = this.assetDtoBuilder.getDataSets(dataSetQuery);
		return dataSetDtos;
	}

	private List<DataSetDto> getCircuitDataSets(DataSetQuery dataSetQuery) {
		List<DataSetDto> dataSetDtos = this.circuitDtoBuilder.getDataSets(dataSetQuery);
		expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
		return dataSetDtos;
	}

	private List<DataSetDto> getDeviceDataSets(DataSetQuery dataSetQuery) {
		List<DataSetDto> dataSetDtos = this.deviceDtoBuilder.getDataSets(dataSetQuery);
		expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
		
		// Checked against selector names after wildcard expansion, so a wildcard that expanded to
		// the alarm count entry also triggers the merge.
		if (dataSetQueryHasEntry(dataSetQuery, CategoryEntry.DEVICE.ALARM_COUNT)) {
			// Alarm counts come from the Niagara data sets, so fetch those and
			// merge them into the device data sets.
			dataSetDtos = getAndMergeNiagaraDataSets(dataSetDtos, dataSetQuery);
		}
		return dataSetDtos;
	}

	private List<DataSetDto> getGroupDataSets(DataSetQuery dataSetQuery) {
		List<DataSetDto> dataSetDtos = this.groupDtoBuilder.getDataSets(dataSetQuery);
		expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
		return dataSetDtos;
	}

	private List<DataSetDto> getLocationDataSets(DataSetQuery dataSetQuery) {
		List<DataSetDto> dataSetDtos = this.locationDtoBuilder.getDataSets(dataSetQuery);
		return dataSetDtos;
	}

	private List<DataSetDto> getPointDataSets(DataSetQuery dataSetQuery) {
		List<DataSetDto> dataSetDtos = this.pointDtoBuilder.getDataSets(dataSetQuery);
		expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
		
		if (dataSetQueryHasEntry(dataSetQuery, CategoryEntry.POINT.HISTORY_STATE) || dataSetQueryHasEntry(dataSetQuery, CategoryEntry.POINT.HISTORY_FAULT_CAUSE)) {
			// History state and fault cause come from the Niagara data sets, so fetch
			// those and merge them into the point data sets.
			dataSetDtos = getAndMergeNiagaraDataSets(dataSetDtos, dataSetQuery);
		}
		return dataSetDtos;
	}
	
	private List<DataSetDto> getRackDataSets(DataSetQuery dataSetQuery) {
		List<DataSetDto> dataSetDtos = this.rackDtoBuilder.getDataSets(dataSetQuery);
		expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
		return dataSetDtos;
	}

	private List<DataSetDto> getTenantDataSets(DataSetQuery dataSetQuery) {
		List<DataSetDto> dataSetDtos = this.tenantDtoBuilder.getDataSets(dataSetQuery);
		expandEntriesWithHistoricalValues(dataSetDtos, dataSetQuery);
		return dataSetDtos;
	}

	/**
	 * Uses the entry's equalsName to compare against each selector's name; returns false for an
	 * empty selector list.
	 */
	private boolean dataSetQueryHasEntry(DataSetQuery dataSetQuery, CategoryEntry.Entry entry) {
		List<DataSetQuery.EntrySelector> entrySelectors = dataSetQuery.getEntrySelectors();
		for (DataSetQuery.EntrySelector entrySelector : entrySelectors) {
			if (entry.equalsName(entrySelector.getEntryName())) return true;
		}
		
		return false;
	}

	/**
	 * Only selectors whose timeframe is not NOW count as historical, keyed by label. Each entry
	 * with a point id and a matching label gets one point-data query carrying that selector's
	 * roll-up and timeframe. Its values are then replaced wholesale by the result with the same
	 * query id. Entries with no point id, or whose selector is NOW, keep the builder's values.
	 */
	private void expandEntriesWithHistoricalValues(List<DataSetDto> dataSetDtos, DataSetQuery dataSetQuery) {
		Map<String, DataSetQuery.EntrySelector> historicalEntrySelectorLabelMap = new HashMap<>();
		for (DataSetQuery.EntrySelector entrySelector : dataSetQuery.getEntrySelectors()) {
			if (!DataSetQuery.TimeFrame.NOW.equals(entrySelector.getTimeframe())) {
				historicalEntrySelectorLabelMap.put(entrySelector.getEntryLabel(), entrySelector);
			}
		}
		
		if (historicalEntrySelectorLabelMap.size() > 0) {
			Map<String, DataSetDto.Entry> queryIdToEntryMap = new HashMap<>();
			List<PointDataQueryDto> pointDataQueryDtos = new ArrayList<>();
			for (DataSetDto dataSetDto : dataSetDtos) {
				if (dataSetDto.getEntries() != null) {
					for (DataSetDto.Entry entry : dataSetDto.getEntries()) {
						if (entry.getPointId() != null && historicalEntrySelectorLabelMap.containsKey(entry.getLabel())) {
							DataSetQuery.EntrySelector entrySelector = historicalEntrySelectorLabelMap.get(entry.getLabel());
							PointDataQueryDto pointDataQueryDto = new PointDataQueryDto();
							pointDataQueryDto.setPointId(entry.getPointId());
							pointDataQueryDto.setRollUp(entrySelector.getRollUp());
							pointDataQueryDto.setRollUpFunction(entrySelector.getRollUpFunction());
							pointDataQueryDto.setTimeframe(entrySelector.getTimeframe());
							pointDataQueryDto.setUserTimeFrameEnd(entrySelector.getUserTimeFrameEnd());
							pointDataQueryDto.setUserTimeFrameStart(entrySelector.getUserTimeFrameStart());
							pointDataQueryDtos.add(pointDataQueryDto);
							queryIdToEntryMap.put(pointDataQueryDto.getQueryId(), entry);
						}
					}
				}
			}

			// One batched DAO call covers every data set; results whose query id was not issued
			// here are ignored.
			List<PointDataQueryResultDto> pointDataQueryResultDtos = this.niagaraDataSetDao.getPointData(pointDataQueryDtos);
			for (PointDataQueryResultDto result : pointDataQueryResultDtos) {
				if (queryIdToEntryMap.containsKey(result.getQueryId())) {
					DataSetDto.Entry entry = queryIdToEntryMap.get(result.getQueryId());
					entry.setValues(result.getValues());
				}
			}
		}
	}

	private List<DataSetDto> getAndMergeNiagaraDataSets(List<DataSetDto> evoDataSetDtos, DataSetQuery dataSetQuery) {
		// No data sets to merge into: the in-filters below refuse an empty id list
		if (evoDataSetDtos.isEmpty()) return evoDataSetDtos;
		// Get the Niagara Data Sets for the entries in the query and merge them together
		DataSetQuery niagaraDataSetQuery = new DataSetQuery(dataSetQuery);
		niagaraDataSetQuery.setCategory(dataSetQuery.getCategory());
		niagaraDataSetQuery.setEntrySelectors(dataSetQuery.getEntrySelectors());
		List<String> categoryIds = new ArrayList<>();
		Map<String, String> translatedCategoryIdMap = new HashMap<>();
		for (DataSetDto dataSetDto : evoDataSetDtos) {
			categoryIds.add(dataSetDto.getCategoryId());
		}

		// Device data has a different categoryId in Niagara's system, so we need to translate the ids.
		if (dataSetQuery.getCategory() == DataSetQuery.Category.DEVICE) {
			Query query = new Query();
			query.setFilter(new Query.QueryInFilter("device.id", categoryIds));
			QueryResult<CollectionDto> queryResult = this.collectionService.getCollections(query, true);
			categoryIds.clear();
			for (CollectionDto collectionDto : queryResult.getResults()) {
				categoryIds.add(collectionDto.getId());
				translatedCategoryIdMap.put(collectionDto.getDevice().getId(), collectionDto.getId());
			}
			// No collections matched: nothing to merge, and the in-filter refuses an empty id list
			if (categoryIds.isEmpty()) return evoDataSetDtos;
		}

		// For DEVICE the ids here are collection ids; for other categories they are the data sets'
		// own category ids.
		Query.QueryInFilter categoryIdFilter = new Query.QueryInFilter("categoryId", categoryIds);
		niagaraDataSetQuery.setFilter(categoryIdFilter);
		List<DataSetDto> niagaraDataSetDtos = this.niagaraDataSetDao.getDataSets(niagaraDataSetQuery);
		return mergeNiagaraDataSets(evoDataSetDtos, niagaraDataSetDtos, translatedCategoryIdMap);
	}

	/**
	 * Every evo data set is kept, in order, whether or not it found a match; Niagara sets without
	 * a matching evo set are dropped. If two Niagara sets share a category id, the later one wins
	 * in the map.
	 */
	private List<DataSetDto> mergeNiagaraDataSets(List<DataSetDto> evoDataSetDtos, List<DataSetDto> niagaraDataSetDtos, Map<String, String> translatedCategoryIdMap) {
		List<DataSetDto> mergedDataSetDtoList = new ArrayList<>();

		Map<String, DataSetDto> niagaraDataSetMap = new HashMap<>();
		if (niagaraDataSetDtos != null) {
			for (DataSetDto dataSetDto : niagaraDataSetDtos) {
				niagaraDataSetMap.put(dataSetDto.getCategoryId(), dataSetDto);
			}
		}
		
		if (evoDataSetDtos != null) {
			for (DataSetDto dataSetDto : evoDataSetDtos) {
				String translatedCategoryId = dataSetDto.getCategoryId();
				if (translatedCategoryIdMap.containsKey(translatedCategoryId)) {
					translatedCategoryId = translatedCategoryIdMap.get(translatedCategoryId);
				}

				if (niagaraDataSetMap.containsKey(translatedCategoryId)) {
					mergeDataSets(dataSetDto, niagaraDataSetMap.get(translatedCategoryId));
				}
				mergedDataSetDtoList.add(dataSetDto);
			}
		}

		return mergedDataSetDtoList;
	}

	/**
	 * The target's entries come first, then source entries with labels not already present. Target
	 * [A, B] and source [B, C] give [A, B, C] with the target's own B. A source with null entries
	 * leaves the target unchanged.
	 */
	private void mergeDataSets(DataSetDto target, DataSetDto source) {
		if (source.getEntries() != null) {
			// Source entries whose label already exists in the target are skipped
			List<DataSetDto.Entry> entries = new ArrayList<>();
			if (target.getEntries() != null) {
				entries.addAll(target.getEntries());
			}

			List<String> entryLabels = new ArrayList<>();
			if (target.getEntries() != null) {
				for (DataSetDto.Entry e : target.getEntries()) {
					entryLabels.add(e.getLabel());
				}
			}

			for (DataSetDto.Entry e : source.getEntries()) {
				if (!entryLabels.contains(e.getLabel())) {
					entries.add(e);
				}
			}

			target.setEntries(entries);
		}
	}

	public DataSetService(NiagaraDataSetDao niagaraDataSetDao, SystemFeatureService systemFeatureService,
						  @Lazy AssetDtoBuilder assetDtoBuilder, @Lazy CircuitDtoBuilder circuitDtoBuilder,
						  @Lazy CollectionService collectionService, @Lazy DeviceDtoBuilder deviceDtoBuilder,
						  @Lazy GroupDtoBuilder groupDtoBuilder, @Lazy LocationDtoBuilder locationDtoBuilder,
						  @Lazy MetadataService metadataService, @Lazy PointDtoBuilder pointDtoBuilder,
						  @Lazy RackDtoBuilder rackDtoBuilder, @Lazy TenantDtoBuilder tenantDtoBuilder) {
		this.niagaraDataSetDao = niagaraDataSetDao;
		this.systemFeatureService = systemFeatureService;
		this.assetDtoBuilder = assetDtoBuilder;
		this.circuitDtoBuilder = circuitDtoBuilder;
		this.collectionService = collectionService;
		this.deviceDtoBuilder = deviceDtoBuilder;
		this.groupDtoBuilder = groupDtoBuilder;
		this.locationDtoBuilder = locationDtoBuilder;
		this.metadataService = metadataService;
		this.pointDtoBuilder = pointDtoBuilder;
		this.rackDtoBuilder = rackDtoBuilder;
		this.tenantDtoBuilder = tenantDtoBuilder;
	}
}
