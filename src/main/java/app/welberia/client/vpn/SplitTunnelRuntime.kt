/*
 * Process-wide gate between the VPN and edits of the split-tunnel list. A connection takes the gate
 * with begin (the service also marks it busy when it is created) and gives it back with end; save
 * runs a write only while no connection holds the gate, and begin fails while a write runs.
 */
package app.welberia.client.vpn

internal object SplitTunnelRuntime {
    val gate = Gate()

    class Gate {
        private var busy = false
        private var saving = false

        @Synchronized fun begin(): Boolean {
            if (saving) return false
            busy = true
            return true
        }

        @Synchronized fun end() { busy = false }

        @Synchronized fun ensureBusy() { busy = true }

        fun <T> save(block: () -> T): T {
            synchronized(this) {
                if (busy || saving) throw SplitTunnelException("split_busy")
                saving = true
            }
            try {
                return block()
            } finally {
                synchronized(this) { saving = false }
            }
        }
    }
}
