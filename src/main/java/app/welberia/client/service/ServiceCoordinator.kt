/*
 * Caps the number of audit events at 2,000.
 */
package app.welberia.client.service

private const val MAX_AUDIT_EVENTS = 2_000
