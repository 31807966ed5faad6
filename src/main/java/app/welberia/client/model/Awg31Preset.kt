/*
 * Fixed preset naming the amneziawg31 protocol and its default option values.
 */
package app.welberia.client.model

object Awg31Preset {
    const val PROTOCOL = "amneziawg31"

    /**
     * linkedMapOf keeps insertion order, so iteration sees keys as listed; every value, numbers
     * included, is text.
     */
    val options: Map<String, String> = linkedMapOf(
        "jc" to "5",
        "jmin" to "10",
        "jmax" to "50",
        "content_padding_addition" to "10-100",
        "rekey_after_time" to "100-120",
        "rekey_timeout" to "3-7",
        "reject_after_time" to "150-180",
        "keepalive_timeout" to "5-15",
        "max_handshake_attempts" to "15-20",
        "disable_cookies" to "false"
    )
}
