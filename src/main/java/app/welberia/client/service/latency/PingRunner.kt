/*
 * Abstracts one ping run against a target, which returns the exit code and output.
 */
package app.welberia.client.service.latency

internal fun interface PingRunner { fun run(target: PingTarget): PingOutput }
