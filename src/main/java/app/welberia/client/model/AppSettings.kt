/*
 * Holds display preferences, defaulting to the system theme and Russian.
 */
package app.welberia.client.model

data class AppSettings(
    val theme: String = "system",
    val language: String = "ru"
)
