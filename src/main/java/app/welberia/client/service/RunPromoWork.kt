/*
 * Runs promotion work against the service, records its failures and clears the promoWork flag when
 * done.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

private suspend fun ServiceCoordinator.runPromoWork(
  block: suspend (ServiceApi, ServiceSession) -> Unit,
  service: ServiceApi,
  active: ServiceSession,
  epoch: Long,
) {
  try { block(service, active) }
  // Cancellation ends the work quietly; the finally block still resets the flag.
  catch (error: CancellationException) { }
  catch (error: Exception) { if (epoch == promotionEpoch && session?.token == active.token) mutable.update { it.copy(error = code(error)) } }
  finally { if (epoch == promotionEpoch) mutable.update { it.copy(promoWork = false) } }
}
