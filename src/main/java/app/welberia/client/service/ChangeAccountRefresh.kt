/*
 * Refreshes the active session's admin role after a matching account change.
 */
package app.welberia.client.service

import app.welberia.client.service.api.ServiceSession

private suspend fun ServiceCoordinator.changeAccountRefresh(
  action: ServiceAction.ChangeAccount,
  active: ServiceSession,
  version: Long,
) {
  // Other accounts, other kinds, or changes with admin set to true are ignored.
  if (action.accountId == active.account.id && action.kind == "role" && !action.admin) refreshSelfAdminRole(active, version)
}
