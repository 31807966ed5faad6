/*
 * Exception carrying a string code, which also serves as its message.
 */
package app.welberia.client.service.api

class ServiceException(val code: String) : Exception(code)
