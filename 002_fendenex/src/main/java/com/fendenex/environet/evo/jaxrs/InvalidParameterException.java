package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Exception thrown if a parameter passed to a resource is invalid which results in a 409
 */
public class InvalidParameterException extends RuntimeException {

	/** Serialization version */
	private static final long serialVersionUID = 1L;

	/** Localized message. */
	private String localizedMessage;

	/**
	 * Default constructor.
	 */
	public InvalidParameterException() {

	}

	/**
	 * @param message
	 *            English message, also given as the localized one
	 */
	public InvalidParameterException(final String message) {
		super(message);
	}

	/**
	 * @param message
	 *            English message, also given as the localized one
	 * @param cause
	 *            Throwable that caused this one
	 */
	public InvalidParameterException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param messageKey
	 *            Message key of the message
	 * @param messageArguments
	 *            Arguments to be plugged into the message
	 */
	public InvalidParameterException(final MessageKeys messageKey, final Object... messageArguments) {
		// The English text becomes getMessage(), so logs and stack traces stay in English while
		// the localized text is kept separately for getLocalizedMessage().
		super(LocaleService.formatEnglishMessage(messageKey, messageArguments));
		localizedMessage = LocaleService.formatMessage(messageKey, messageArguments);
	}

	/**
	 * @param message
	 *            Formatted English message
	 * @param localizedMessage
	 *            Formatted Localized message
	 */
	public InvalidParameterException(final String message, final String localizedMessage) {
		super(message);
		this.localizedMessage = localizedMessage;
	}

	/**
	 * @param messageKey
	 *            Message key of the message
	 * @param cause
	 *            Throwable that caused this one
	 * @param messageArguments
	 *            Arguments to be plugged into the message
	 */
	public InvalidParameterException(final MessageKeys messageKey, final Throwable cause, final Object... messageArguments) {
		super(LocaleService.formatEnglishMessage(messageKey, messageArguments), cause);
		localizedMessage = LocaleService.formatMessage(messageKey, messageArguments);
	}

	/**
	 * @param messageKey
	 *            Message key of the message
	 * @param cause
	 *            InvalidParameterException that caused this one
	 * @param messageArguments
	 *            Arguments to be plugged into the message
	 */
	// The English message takes the cause's message; the localized one takes the cause's localized message
	// followed by the given arguments.
	public InvalidParameterException(final MessageKeys messageKey, final InvalidParameterException cause,
			final Object... messageArguments) {
		// Only the cause's English message is passed as the argument here; messageArguments do not
		// reach the English text.
		super(LocaleService.formatEnglishMessage(messageKey, cause.getMessage()), cause);
		// The cause's localized message is put first, so the key's pattern must keep its first
		// placeholder for it; e.g. arguments (a, b) become (causeText, a, b).
		Object[] arguments = ArrayUtils.insert(0, messageArguments, cause.getLocalizedMessage());
		localizedMessage = LocaleService.formatMessage(messageKey, arguments);
	}

	/**
	 * @see Throwable#getLocalizedMessage()
	 */
	@Override
	public String getLocalizedMessage() {
		// Falls back to the English message when built with the default constructor or given a
		// null localized message.
		return localizedMessage != null ? localizedMessage : getMessage();
	}
}
