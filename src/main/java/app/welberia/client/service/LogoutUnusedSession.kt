/*
 * Logs the session out, or returns null without a call when api is absent.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceSession

private suspend fun ServiceCoordinator.logoutUnusedSession(session: ServiceSession): Unit? {
  val service = api ?: return null
  service.logout(session.token)
  return Unit
}
