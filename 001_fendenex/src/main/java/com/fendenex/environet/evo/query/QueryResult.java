package com.fendenex.environet.evo.query;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of the results of a query, with the total count of items that matched it before paging.
 * An empty page read from XML has an empty list of results, not none.
 */
@XmlRootElement
public class QueryResult<T> {
	private List<T> results = new ArrayList<>();
	private int totalCount;

	public List<T> getResults() {
		return results;
	}

	public void setResults(List<T> results) {
		this.results = results;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

}
