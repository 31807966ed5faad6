/*
 * Exception carrying a ProvisionError, with the error's code string as its message.
 */
package app.welberia.client.provision

internal class ProvisionFailure(val code: ProvisionError) :
    Exception(code.code)
