/*
 * Rebuilds a rack collection's derived total points from the rack's circuits. setTotalOutputs
 * first gathers point references per total kind, for the whole rack and grouped by rack feed id,
 * through collectTotalReferences. It then walks the three totals for the rack and for each feed,
 * giving a matching tagged point a new formula or creating one through CollectionService. Last, it
 * zeroes feed totals whose feed no longer has circuits. Nothing is saved here.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCircuitDao;
import com.fendenex.environet.evo.facilities.data.HibernateCollectionDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Keeps a rack's circuit totals: the amps, kVA and kW of all circuits placed in the rack
 * (RACK_CIRCUIT_TOTAL points tagged TOTAL_AMPS, TOTAL_KVA and TOTAL_KW) and the same totals for
 * each rack feed those circuits are on (RACK_CIRCUIT_FEED_TOTAL points tagged
 * "feed id:TOTAL_..."). Each total is a derived point whose formula sums the circuits'
 * phase-independent points (see CircuitUtils), or 0 when there are none.
 */
@Service
public class RackCircuitAssociationService {

	/**
	 * Tag names of the totals are the constant names, so renaming one loses existing points.
	 */
	private enum RackCircuitTotal {
		TOTAL_AMPS(ElectricalProperty.AMPS, SystemUnits.AMPERE, "Total Amps"),
		TOTAL_KVA(ElectricalProperty.KVA, SystemUnits.KILOVOLT_AMPERE, "Total kVA"),
		TOTAL_KW(ElectricalProperty.KW, SystemUnits.KILOWATT, "Total kW");

		private final ElectricalProperty electricalProperty;
		private final SystemUnits units;
		private final String pointName;

		RackCircuitTotal(ElectricalProperty electricalProperty, SystemUnits units, String pointName) {
			this.electricalProperty = electricalProperty;
			this.units = units;
			this.pointName = pointName;
		}
	}

	private static final String FEED_TAG_SEPARATOR = ":";
	/**
	 * Applies only to total points created here; existing points keep their own precision.
	 */
	private static final int TOTAL_PRECISION = 2;

	private final HibernateCollectionDao hibernateCollectionDao;
	private final HibernateCircuitDao hibernateCircuitDao;
	/**
	 * Filled from a lazy constructor parameter, so CollectionService is resolved only when first
	 * used.
	 */
	@Lazy private final CollectionService collectionService;

	/**
	 * Sets the total points of a rack's collection DTO from the rack's circuits: missing total
	 * points are added (with their tags) and existing ones get new formulas. Feed totals of feeds
	 * that no longer have circuits in the rack get the formula 0. With rackCircuits null, the
	 * circuits are read from the database for the rack that owns the collection. Only the DTO is
	 * changed; the caller saves it.
	 */
	public void setTotalOutputs(CollectionDto rackCollection, List<CircuitEntity> rackCircuits) {
		// A supplied circuit list needs no database access. Otherwise the lookup runs in its own
		// transaction, and a collection that is not found or has no rack yields empty references,
		// so every total becomes 0.
		TotalReferences totalReferences = (rackCircuits != null)
				? collectTotalReferences(rackCircuits)
				: HibernateTransactionManager.executeAndReturn(em -> {
					CollectionEntity collectionEntity = hibernateCollectionDao.findById(rackCollection.getId(), em);
					List<CircuitEntity> storedCircuits = (collectionEntity != null && collectionEntity.getRack() != null)
							? hibernateCircuitDao.findByRack(collectionEntity.getRack().getId(), em)
							: new ArrayList<>();
					return collectTotalReferences(storedCircuits);
				});

		// New points are created with these lists, so both must exist before any total is set.
		if (rackCollection.getOutputPoints() == null) {
			rackCollection.setOutputPoints(new ArrayList<>());
		}
		if (rackCollection.getTaggedPoints() == null) {
			rackCollection.setTaggedPoints(new ArrayList<>());
		}

		// Keyed by tag; a total without a point maps to null and is created in setTotal.
		Map<String, PointDto> rackTotalPoints =
				collectionService.getCollectionTagPointMap(rackCollection, CollectionTagType.RACK_CIRCUIT_TOTAL);
		// All three rack totals are always written; with no circuits rackReferences has no entry
		// for them and each formula is 0.
		for (RackCircuitTotal total : RackCircuitTotal.values()) {
			setTotal(rackCollection, CollectionTagType.RACK_CIRCUIT_TOTAL, rackTotalPoints.get(total.name()), total.name(),
					total.pointName, total, totalReferences.rackReferences.get(total));
		}

		Map<String, PointDto> feedTotalPoints =
				collectionService.getCollectionTagPointMap(rackCollection, CollectionTagType.RACK_CIRCUIT_FEED_TOTAL);
		Set<String> feedTagsSet = new HashSet<>();
		for (Map.Entry<String, FeedReferences> feedEntry : totalReferences.feedReferences.entrySet()) {
			FeedReferences feedReferences = feedEntry.getValue();
			for (RackCircuitTotal total : RackCircuitTotal.values()) {
				// Example: feed id f1 gives the tags f1:TOTAL_AMPS, f1:TOTAL_KVA and f1:TOTAL_KW.
				String tag = feedEntry.getKey() + FEED_TAG_SEPARATOR + total.name();
				setTotal(rackCollection, CollectionTagType.RACK_CIRCUIT_FEED_TOTAL, feedTotalPoints.get(tag), tag,
						getPointNameText(feedReferences.feedName) + " " + total.pointName, total,
						feedReferences.references.get(total));
				// Records every feed tag written in this call so the next loop can find feed
				// totals left from earlier circuits.
				feedTagsSet.add(tag);
			}
		}
		for (Map.Entry<String, PointDto> feedTotalEntry : feedTotalPoints.entrySet()) {
			// A leftover feed point is kept and only its formula becomes 0; null entries in the
			// map are skipped.
			if (!feedTagsSet.contains(feedTotalEntry.getKey()) && feedTotalEntry.getValue() != null) {
				setFormula(feedTotalEntry.getValue(), "0");
			}
		}
	}

	/* Private Methods */

	/**
	 * An existing point gets the new formula; otherwise a tagged system point is added, with the
	 * total's units and two decimals.
	 */
	private void setTotal(CollectionDto rackCollection, CollectionTagType tagType, PointDto totalPoint, String tag,
			String pointName, RackCircuitTotal total, List<String> pointReferences) {
		String formula = getSumFormula(pointReferences);
		if (totalPoint != null) {
			setFormula(totalPoint, formula);
		} else {
			// The point is created with the collection's own tagged and output lists; units,
			// precision and collection id are set on the returned point.
			PointDto pointDto = collectionService.createTaggedSystemPoint(formula, pointName, tag,
					rackCollection.getTaggedPoints(), rackCollection.getOutputPoints(), tagType);
			pointDto.setUnits(total.units);
			pointDto.setPrecision(TOTAL_PRECISION);
			pointDto.setCollectionId(rackCollection.getId());
		}
	}

	private void setFormula(PointDto pointDto, String formula) {
		// A point with no proxy config is made a derived point. One that already has a config
		// keeps its value source, and only its formula changes.
		if (pointDto.getProxyConfig() == null) {
			pointDto.setProxyConfig(new PointDto.ProxyConfig());
			pointDto.getProxyConfig().setValueSource(PointValueSource.DERIVED);
		}
		pointDto.getProxyConfig().setDerivedFormula(formula);
	}

	/**
	 * For example sum({a},{b}); 0 when there are no references.
	 */
	private String getSumFormula(List<String> pointReferences) {
		if (pointReferences == null || pointReferences.isEmpty()) {
			return "0";
		}
		// References keep the order in which collectTotalReferences met the circuits.
		return CollectionToken.createFunctionReference(CollectionToken.FUNCTION_SUM_STRING,
				pointReferences.toArray(new String[0]));
	}

	/**
	 * Point names cannot hold '/', '\', '{' or '}', so a feed name's are replaced with '-'.
	 */
	private String getPointNameText(String feedName) {
		// The Java string is the regex [/\\{}]; for example A/B {1} becomes A-B -1-.
		return feedName == null ? "" : feedName.replaceAll("[/\\\\{}]", "-");
	}

	private TotalReferences collectTotalReferences(List<CircuitEntity> circuits) {
		TotalReferences totalReferences = new TotalReferences();
		for (CircuitEntity circuitEntity : circuits) {
			// Only each circuit's phase-independent point per electrical property counts, so a
			// circuit with no point for a property adds nothing to that total.
			Map<ElectricalProperty, PointEntity> circuitPoints = CircuitUtils.getTypePhaseIndependentPoints(circuitEntity);
			FeedReferences feedReferences = null;
			// A circuit with no rack feed, or a blank feed id, counts toward the rack totals only.
			// The feed name comes from the first circuit seen with that id.
			if (circuitEntity.getRackFeed() != null && !StringUtils.isNullOrBlank(circuitEntity.getRackFeed().getId())) {
				feedReferences = totalReferences.feedReferences.computeIfAbsent(circuitEntity.getRackFeed().getId(),
						feedId -> new FeedReferences(circuitEntity.getRackFeed().getName()));
			}
			for (RackCircuitTotal total : RackCircuitTotal.values()) {
				PointEntity pointEntity = circuitPoints.get(total.electricalProperty);
				// A point with a null id cannot be referenced and is skipped, so a circuit whose
				// points are not yet stored adds nothing.
				if (pointEntity != null && pointEntity.getId() != null) {
					String reference = CollectionToken.createPointReference(pointEntity.getId());
					totalReferences.rackReferences.computeIfAbsent(total, t -> new ArrayList<>()).add(reference);
					if (feedReferences != null) {
						feedReferences.references.computeIfAbsent(total, t -> new ArrayList<>()).add(reference);
					}
				}
			}
		}
		return totalReferences;
	}

	/**
	 * The point references to sum, for the whole rack and per feed id.
	 */
	private static class TotalReferences {
		/**
		 * EnumMap keeps the totals in declaration order. LinkedHashMap keeps feeds in the order
		 * first met, which is the order in which feed total points are created.
		 */
		private final Map<RackCircuitTotal, List<String>> rackReferences = new EnumMap<>(RackCircuitTotal.class);
		private final Map<String, FeedReferences> feedReferences = new LinkedHashMap<>();
	}

	private static class FeedReferences {
		private final String feedName;
		private final Map<RackCircuitTotal, List<String>> references = new EnumMap<>(RackCircuitTotal.class);

		FeedReferences(String feedName) {
			this.feedName = feedName;
		}
	}

	public RackCircuitAssociationService(HibernateCollectionDao hibernateCollectionDao,
			HibernateCircuitDao hibernateCircuitDao, @Lazy CollectionService collectionService) {
		this.hibernateCollectionDao = hibernateCollectionDao;
		this.hibernateCircuitDao = hibernateCircuitDao;
		this.collectionService = collectionService;
	}
}
