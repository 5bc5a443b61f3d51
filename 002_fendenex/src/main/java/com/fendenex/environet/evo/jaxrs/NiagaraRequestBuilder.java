package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQueryBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

/**
 * Helper class that builds NiagaraRequest objects.
 */
public class NiagaraRequestBuilder {

	/** XML utilities */
	private JaxbXml jaxbXml;

	/** The request being built. */
	private NiagaraRequestDto niagaraRequest;

	/**
	 * Sole constructor
	 */
	private NiagaraRequestBuilder() {
		// Get the xml util instance
		this.jaxbXml = JaxbXml.getInstance();
	}

	/**
	 * @return The request with any params/entity/etc set that were set during construction.
	 */
	public NiagaraRequestDto build() {
		// The locale is taken when build() runs, not when the builder is created; calling build()
		// again returns the same DTO with the locale set again.
		niagaraRequest.setLocale(LocaleService.getUserLocaleAsLanguageTag());
		return niagaraRequest;
	}

	/**
	 * Sets all the query parameters at once.
	 *
	 * @param params
	 *            The query parameters.
	 * @return this.
	 */
	public NiagaraRequestBuilder withParams(final Map<String, String> params) {
		// Replaces any parameters set earlier. A null map makes the next setParam or withQuery
		// start a new map.
		this.niagaraRequest.setQueryParameters(params);
		return this;
	}

	/**
	 * Adds all the query parameters passed in to any query parameters already on the request.
	 *
	 * @param params
	 *            The query parameters
	 * @return this
	 */
	public NiagaraRequestBuilder addParams(final Map<String, String> params) {
		if (params != null && !params.isEmpty()) {
			for (String key : params.keySet()) {
				// Existing keys are overwritten, and a null or empty map leaves the request
				// unchanged.
				setParam(key, params.get(key));
			}
		}

		return this;
	}

	/**
	 * Adds the fields of the query object as key/value pairs on the niagara request object.
	 *
	 * @param query
	 *            Query to be added
	 * @return this
	 */
	public NiagaraRequestBuilder withQuery(final Query query) {
		// If the query parameters have not been initialized, initialize them.
		if (this.niagaraRequest.getQueryParameters() == null) {
			this.niagaraRequest.setQueryParameters(new HashMap<String, String>());
		}

		// Get all the params for the query and add to the request params
		Map<String, String> queryParams = QueryBuilder.toRequestParameters(query);
		for (String key : queryParams.keySet()) {
			this.niagaraRequest.getQueryParameters().put(key, queryParams.get(key));
		}

		return this;
	}

	/**
	 * Adds the fields of the query object as key/value pairs on the niagara request object.
	 *
	 * @param query
	 *            Query to be added
	 * @return this
	 */
	public NiagaraRequestBuilder withQuery(final DataSetQuery query) {
		// If the query parameters have not been initialized, initialize them.
		if (this.niagaraRequest.getQueryParameters() == null) {
			this.niagaraRequest.setQueryParameters(new HashMap<String, String>());
		}

		// Get all the params for the query and add to the request params
		Map<String, String> queryParams = DataSetQueryBuilder.toRequestParameters(query);
		for (String key : queryParams.keySet()) {
			this.niagaraRequest.getQueryParameters().put(key, queryParams.get(key));
		}

		return this;
	}

	/**
	 * Sets a query parameter.
	 *
	 * @param key
	 *            The name of the query parameter
	 * @param value
	 *            The value of the query parameter
	 * @return this.
	 */
	public NiagaraRequestBuilder setParam(final String key, final String value) {
		// Created lazily, so parameters can be added in any order after any factory method.
		if (this.niagaraRequest.getQueryParameters() == null) {
			this.niagaraRequest.setQueryParameters(new HashMap<String, String>());
		}
		this.niagaraRequest.getQueryParameters().put(key, value);
		return this;
	}

	/**
	 * Marshals the object payload to an XML string and sets it on the request.
	 *
	 * @param payload
	 *            The object to be converted to a payload
	 * @param additionalClassesToMarshal
	 *            set of classes that aren't default EvoREST response DTO types that might be marshalled
	 * @return this
	 * @throws JAXBException
	 *             thrown if anything breaks
	 */
	public NiagaraRequestBuilder entity(final Object payload, final Class<?>... additionalClassesToMarshal)
			throws JAXBException {
		// A null payload becomes an empty string and a String payload is stored as-is, per
		// Jaxb.marshalData.
		String payloadString = jaxbXml.marshalData(payload, additionalClassesToMarshal);
		this.niagaraRequest.setPayload(payloadString);

		return this;
	}

	/**
	 * Sets the payload string on the request.
	 *
	 * @param payload
	 *            The payload
	 * @return this
	 */
	public NiagaraRequestBuilder entity(final String payload) {
		this.niagaraRequest.setPayload(payload);
		return this;
	}

	/**
	 * @return a GET request builder with the given path.
	 * @param path
	 *            The path that was being built
	 */
	public static NiagaraRequestBuilder get(final String path) {
		// The constructor is private because niagaraRequest stays null until a factory method
		// assigns it, and every other method would then throw.
		NiagaraRequestBuilder builder = new NiagaraRequestBuilder();
		// Each factory call builds a fresh DTO, so builders never share request state.
		NiagaraRequestDto niagaraRequestDto = new NiagaraRequestDto();

		niagaraRequestDto.setPath(path);
		niagaraRequestDto.setHttpMethod("GET");

		builder.niagaraRequest = niagaraRequestDto;

		return builder;
	}

	/**
	 * @return a PUT request builder with the given path.
	 * @param path
	 *            The path that was being built
	 */
	public static NiagaraRequestBuilder put(final String path) {
		NiagaraRequestBuilder builder = new NiagaraRequestBuilder();
		NiagaraRequestDto niagaraRequestDto = new NiagaraRequestDto();

		niagaraRequestDto.setPath(path);
		niagaraRequestDto.setHttpMethod("PUT");

		builder.niagaraRequest = niagaraRequestDto;

		return builder;
	}

	/**
	 * @return a PATCH request builder with the given path.
	 * @param path
	 *            The path that was being built
	 */
	public static NiagaraRequestBuilder patch(final String path) {
		NiagaraRequestBuilder builder = new NiagaraRequestBuilder();
		NiagaraRequestDto niagaraRequestDto = new NiagaraRequestDto();

		niagaraRequestDto.setPath(path);
		niagaraRequestDto.setHttpMethod("PATCH");

		builder.niagaraRequest = niagaraRequestDto;

		return builder;
	}

	/**
	 * @return a POST request builder with the given path.
	 * @param path
	 *            The path that was being built
	 */
	public static NiagaraRequestBuilder post(final String path) {
		NiagaraRequestBuilder builder = new NiagaraRequestBuilder();
		NiagaraRequestDto niagaraRequestDto = new NiagaraRequestDto();

		niagaraRequestDto.setPath(path);
		niagaraRequestDto.setHttpMethod("POST");

		builder.niagaraRequest = niagaraRequestDto;

		return builder;
	}

	/**
	 * @return a DELETE request builder with the given path.
	 * @param path
	 *            The path that was being built
	 */
	public static NiagaraRequestBuilder delete(final String path) {
		NiagaraRequestBuilder builder = new NiagaraRequestBuilder();
		NiagaraRequestDto niagaraRequestDto = new NiagaraRequestDto();

		niagaraRequestDto.setPath(path);
		niagaraRequestDto.setHttpMethod("DELETE");

		builder.niagaraRequest = niagaraRequestDto;

		return builder;
	}

}
