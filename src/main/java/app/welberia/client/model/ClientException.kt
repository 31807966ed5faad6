/*
 * Exception carrying a short error code, which also becomes its message.
 */
package app.welberia.client.model

class ClientException(val code: String) : Exception(code)
