/*
 * Holds a command's exit code and output; hashCode uses the output's content, and toString never
 * prints it.
 */
package app.welberia.client.provision

data class CommandReply(val exitCode: Int, val output: ByteArray) {
    override fun hashCode(): Int = 31 * exitCode + output.contentHashCode()

    override fun toString(): String = "CommandReply(exitCode=$exitCode, output=redacted)"
}
