/*
 * Keeps only the rows whose e-mail contains the trimmed, lowercased query. Because sortedBy is
 * stable, rows of equal rank keep their input order.
 */
package app.welberia.client.service.ui

import java.util.Locale

// Ranks exact e-mail matches first, then prefix matches, then substring matches.
fun <T> searchAdminAccounts(rows: List<T>, query: String, email: (T) -> String): List<T> {
    val needle = query.trim().lowercase(Locale.ROOT)
    // A blank query returns a copy of every row, in input order and unranked.
    if (needle.isEmpty()) return rows.toList()
    return rows.mapNotNull { item ->
        val itemEmail = email(item).lowercase(Locale.ROOT)
        when {
            itemEmail == needle -> item to 0
            itemEmail.startsWith(needle) -> item to 1
            itemEmail.contains(needle) -> item to 2
            else -> null
        }
    }.sortedBy { (_, rank) -> rank }
        .map { (item, _) -> item }
}
