package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;

import javax.xml.bind.JAXBException;

/**
 * Helper class which makes a convenient way to build Response objects.
 */
public class NiagaraResponseBuilder {

	/** XML utilities */
	private JaxbXml jaxbXml;

	/** The response being built. */
	private NiagaraResponseDto niagaraResponse;

	/**
	 * Sole constructor.
	 */
	private NiagaraResponseBuilder(final NiagaraResponseDto niagaraResponseDto) {
		// Get the xml util instance
		this.jaxbXml = JaxbXml.getInstance();
		// The DTO is held by reference; later entity or payload calls change the same object that
		// build() returns.
		this.niagaraResponse = niagaraResponseDto;
	}

	/**
	 * @return The response with any params/entity/etc set that were set during construction.
	 */
	public NiagaraResponseDto build() {
		return this.niagaraResponse;
	}

	/**
	 * Marshals the object payload to an XML string and sets it on the response.
	 *
	 * @param payload
	 *            The object to be jaxb marshaled into xml
	 * @param additionalClassesToMarshal
	 *            set of classes that aren't default EvoREST response DTO types that might be marshalled
	 * @return this
	 * @throws JAXBException
	 *             thrown if anything breaks
	 */
	public NiagaraResponseBuilder entity(final Object payload, final Class<?>... additionalClassesToMarshal)
			throws JAXBException {
		// A null payload becomes an empty string and a String payload is stored as-is, without
		// marshaling.
		String payloadString = jaxbXml.marshalData(payload, additionalClassesToMarshal);
		this.niagaraResponse.setPayload(payloadString);

		return this;
	}

	/**
	 * Sets the payload string on the response
	 *
	 * @param payload
	 *            payload set on the response
	 * @return this
	 */
	public NiagaraResponseBuilder entity(final String payload) {
		this.niagaraResponse.setPayload(payload);
		return this;
	}

	/**
	 * Sets the localized payload string on the response.
	 *
	 * @param localizedPayload
	 *            localized payload set on the response
	 * @return this
	 */
	public NiagaraResponseBuilder localizedPayload(final String localizedPayload) {
		this.niagaraResponse.setLocalizedPayload(localizedPayload);
		return this;
	}

	/**
	 * @param status
	 *            The desired status
	 * @return a response builder with the given status
	 */
	public static NiagaraResponseBuilder status(final int status) {
		NiagaraResponseDto response = new NiagaraResponseDto();
		response.setStatus(status);
		// Any int is accepted; no range check is made.
		return new NiagaraResponseBuilder(response);
	}

	/**
	 * Shortcut for 204 response w/ no msg.
	 *
	 * @return a response builder with a 204 response
	 */
	public static NiagaraResponseBuilder ok() {
		// The no-argument ok() means 204 No Content, while ok(payload) gives 200.
		return status(204);
	}

	/**
	 * Shortcut for 200 response w/ entity.
	 *
	 * @param payload
	 *            payload of the response
	 * @return a response builder with a 200 response
	 * @throws JAXBException
	 *             thrown if anything breaks
	 */
	public static NiagaraResponseBuilder ok(final Object payload) throws JAXBException {
		// A null payload still yields 200, with an empty-string payload rather than 204.
		return status(200).entity(payload);
	}

	/**
	 * Shortcut for 500 response w/ no msg.
	 *
	 * @return a response builder with a 500 status
	 */
	public static NiagaraResponseBuilder serverError() {
		return status(500);
	}

	/**
	 * Shortcut for 500 response w/ entity.
	 *
	 * @param message
	 *            message to base the entity on
	 * @return a response builder with a 500 status and message
	 */
	public static NiagaraResponseBuilder serverError(final String message) {
		NiagaraResponseBuilder builder = serverError();
		// The message is stored raw, not marshaled, so it is not wrapped in XML.
		builder.niagaraResponse.setPayload(message);
		return builder;
	}

	/**
	 * Shortcut for a 201 "created" response.
	 *
	 * @return a response builder with a 201 status
	 */
	public static NiagaraResponseBuilder created() {
		return status(201);
	}

	/**
	 * Shortcut for a 201 "created" response w/ an entity.
	 *
	 * @param payload
	 *            payload of the response
	 * @return a response builder with a 201 response
	 * @throws JAXBException
	 *             thrown if anything breaks
	 */
	public static NiagaraResponseBuilder created(final Object payload) throws JAXBException {
		return created().entity(payload);
	}
}
