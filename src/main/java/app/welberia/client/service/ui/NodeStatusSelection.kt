/*
 * The status change an administrator picked for a node, waiting for confirmation, with the node
 * revision it was picked against; nodeStatusOrder sorts the admin node list by status.
 */
package app.welberia.client.service.ui

internal data class NodeStatusSelection(
    val nodeId: String,
    val status: String,
    val expectedRevision: Long,
)

// Drafts first, then published, withdrawn and retired nodes; unknown statuses last.
internal fun nodeStatusOrder(status: String): Int =
    listOf("draft", "published", "withdrawn", "retired").indexOf(status).let { if (it < 0) 4 else it }
