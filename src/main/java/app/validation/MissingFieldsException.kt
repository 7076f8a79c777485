/*
 * Validation error carrying the names of missing fields with its message.
 */
package app.validation

class MissingFieldsException(
    @JvmField val missingFields: List<String>,
    message: String?, cause: MissingFieldsException?
) : ValidationException(message, cause)
