/*
 * Runs the app's VPN tunnel as a foreground service, either from a service grant picked up by id
 * from the shared handoff mailbox or from a stored profile. Each start, stop or destroy bumps the
 * generation counter. Every coroutine carries the value it started with and gives up or stays
 * silent once it no longer matches. The connection loop builds the TUN interface, starts the
 * native engine on a physical network, confirms a handshake and probes DNS through the tunnel. On
 * failure it stops the engine and retries with backoff. engineLock guards the session and engine
 * handle, and the lifecycle mutex orders closing against stop requests.
 */
package app.welberia.client.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import app.welberia.client.model.ClientException
import app.welberia.client.model.ProfileValidator
import app.welberia.client.model.StrictJson
import app.welberia.client.model.WelbeRiaProfile
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.connection.ActiveServiceLease
import app.welberia.client.service.connection.ServiceTunnelHandoff
import app.welberia.client.service.connection.ServiceVpnGrant
import app.welberia.client.storage.ProfileStore
import java.net.DatagramSocket
import java.net.Socket
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WelbeRiaVpnService : VpnService() {
	companion object {
		/**
		 * Intent actions this service handles; CONNECT and SERVICE_CONNECT carry "profile_id" and
		 * "grant_id" extras respectively.
		 */
		const val CONNECT = "app.welberia.client.CONNECT"
		const val SERVICE_CONNECT = "app.welberia.client.SERVICE_CONNECT"
		const val DISCONNECT = "app.welberia.client.DISCONNECT"
		private const val CHANNEL = "welberia.vpn"
		private const val NOTIFICATION_ID = 100
	}

	/**
	 * SupervisorJob keeps one failed child, such as a lease watchdog, from cancelling the rest;
	 * the scope is cancelled only in onDestroy.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	/**
	 * Connection token. A run may change state or stop the service only while this still equals
	 * the value it was started with.
	 */
	internal val generation = AtomicLong()
	private var job: Job? = null
	private val engineLock = Any()
	/**
	 * Read from several threads without the lock for quick checks; replaced or cleared only under
	 * engineLock.
	 */
	@Volatile
	private var session: Session? = null
	/**
	 * Socket of a DNS probe in progress, kept so a lost network, a new start or a stop can close
	 * it and unblock the probe.
	 */
	@Volatile
	internal var probeSocket: DatagramSocket? = null
	/**
	 * Lease of the current service-grant connection, set and cleared on the main thread; null for
	 * profile connections.
	 */
	@Volatile
	internal var activeLease: ActiveServiceLease? = null
	private val lifecycle = Mutex()
	@Volatile
	private var callbackRegistered = false
	private val connectivity: ConnectivityManager
		get() = getSystemService(ConnectivityManager::class.java)!!
	/**
	 * Only the network the session runs on matters: losing it closes the probe socket so a blocked
	 * path check fails at once.
	 */
	private val networkCallback = object : ConnectivityManager.NetworkCallback() { override fun onLost(network: Network) { if (session?.network == network) probeSocket?.close() } }
 	/**
 	 * Registers for non-VPN internet networks; a failed registration is ignored, and
 	 * callbackRegistered keeps onDestroy from unregistering a callback that was never added.
 	 */
 	override fun onCreate() { super.onCreate(); SplitTunnelRuntime.gate.ensureBusy(); VpnRuntime.service = this; try { connectivity.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networkCallback); callbackRegistered = true } catch (_: Exception) {} }

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		if (intent?.action == DISCONNECT) { requestStop(); return START_NOT_STICKY }
		// A non-null consent intent means VPN permission is not granted, so nothing is started.
		if (prepare(this) != null) {
			VpnRuntime.state.value = VpnState(VpnPhase.Error, code = "vpn_permission_denied")
			stopSelf()
			return START_NOT_STICKY
		}
		// The service enters the foreground before any branch, so every branch that does not
		// connect must call stopForeground itself.
		try {
			foreground()
		} catch (_: Exception) {
			VpnRuntime.state.value = VpnState(VpnPhase.Error, code = "notification_failed")
			stopSelf()
			return START_NOT_STICKY
		}
		when (intent?.action) {
			SERVICE_CONNECT -> {
				val id = intent?.getStringExtra("grant_id")
				// Taking the grant removes it from the mailbox; a missing id or an unknown grant
				// means there is nothing to connect.
				val grant = id?.let { ServiceTunnelHandoff.mailbox.take(it) }
				if (grant == null) {
					// The service stops only when no connection job is running, so a stray intent
					// never tears down a live tunnel.
					if (job?.isActive != true) {
						stopForeground(STOP_FOREGROUND_REMOVE)
						stopSelf()
					}
					return START_NOT_STICKY
				}
				startConnection(null, grant)
			}
			CONNECT -> {
				val id = intent?.getStringExtra("profile_id")
				if (id != null) startConnection(id, null)
				else if (job?.isActive != true) {
					stopForeground(STOP_FOREGROUND_REMOVE)
					stopSelf()
				}
			}
			else -> if (job?.isActive != true) {
				stopForeground(STOP_FOREGROUND_REMOVE)
				stopSelf()
			}
		}
		return START_NOT_STICKY
	}

	/**
	 * Invalidates the previous run before launching the new one: its job is cancelled, a blocked
	 * probe is unblocked and its grant goes back to the mailbox.
	 */
	private fun startConnection(id: String?, grant: ServiceVpnGrant?) {
		val current = generation.incrementAndGet()
		job?.cancel()
		probeSocket?.close()
		activeLease?.grant?.let(ServiceTunnelHandoff.mailbox::release)
		activeLease = null
		job = scope.launch { connectionBody(current, id, grant) }
	}

	/**
	 * owner is this coroutine's own Job, passed to endLease so a lease ending can cancel exactly
	 * this run.
	 */
	private suspend fun connectionBody(current: Long, id: String?, grant: ServiceVpnGrant?) {
		val owner = currentCoroutineContext().job
		// Closing under the lifecycle mutex serialises with requestStop; any leftover session is
		// closed whatever its generation.
		lifecycle.withLock { closeSession(null) }
		// Superseded while waiting for the mutex: the grant is released and no state is written.
		if (generation.get() != current) {
			grant?.let(ServiceTunnelHandoff.mailbox::release)
			return
		}
		var watchdog: Job? = null
		var termination: Job? = null
		var renewal: Job? = null
		try {
			val profile = if (grant != null) {
			 val lease = ActiveServiceLease(grant, { Instant.now() }, { SystemClock.elapsedRealtime() })
			if (!lease.valid()) throw ClientException("lease_expired")
			// Installing the lease on the main thread behind a generation check keeps a superseded
			// run from overwriting a newer lease.
			withContext(Dispatchers.Main.immediate) { adoptLease(current, lease) }
			// Watchdog and termination watcher both end the lease; endLease acts only for the
			// first of them because of its compare-and-set.
			watchdog = scope.launch { watchLease(current, lease, owner) }
			termination = scope.launch {
				val code = grant.awaitTermination()
				endLease(current, owner, lease, code)
			}
			// While the run lasts the grant is refreshed, so the lease is renewed before it lapses.
			renewal = scope.launch { keepLeaseRenewed(current, lease, grant, owner) }
			grant.initial.profile
			} else {
				val store = ProfileStore.get(this@WelbeRiaVpnService)
				val found = store.getProfile(id ?: throw ClientException("profile_missing"))
					?: throw ClientException("profile_missing")
				store.rememberProfile(found.id)
				found
			}
			ProfileValidator.validate(profile)
			// Exceptions raised from here or above become an Error state carrying their code.
			// Cancellation is silent, a LinkageError becomes engine_unavailable and any other
			// exception connection_failed.
			runConnection(current, profile)
		} catch (_: CancellationException) {
		} catch (error: ClientException) { fail(current, error.code) } catch (error: ServiceException) { fail(current, error.code) } catch (error: SplitTunnelException) { fail(current, error.code) } catch (_: LinkageError) { fail(current, "engine_unavailable") } catch (_: Exception) { fail(current, "connection_failed") } finally {
			// closeSession(current) only closes a session this run created, leaving a newer run's
			// session intact.
			watchdog?.cancel()
			termination?.cancel()
			renewal?.cancel()
			grant?.let(ServiceTunnelHandoff.mailbox::release)
			closeSession(current)
			// NonCancellable lets the shutdown run even though this coroutine is usually cancelled
			// by now; only the still-current run stops the service.
			withContext(NonCancellable + Dispatchers.Main.immediate) { releaseIfCurrent(current) }
		}
	}

	/**
	 * Ends a grant connection from the watchdog or termination watcher and shows the code as an
	 * Error.
	 */
	internal fun endLease(current: Long, owner: Job, lease: ActiveServiceLease, code: String) {
		// Moving from current to current + 1 succeeds once and only if no newer start happened.
		// That both invalidates this run and lets the check below recognise its own bump.
		if (!generation.compareAndSet(current, current + 1)) return
		lease.grant.revoke() 
		closeSession(current) 
		owner.cancel() 
		// If anything has moved the generation past current + 1 since, a newer start or stop owns
		// the service and nothing here runs.
		scope.launch(Dispatchers.Main.immediate) { if (generation.get() != current + 1L) return@launch
		activeLease = null 
		probeSocket?.close() 
		probeSocket = null 
		VpnRuntime.state.value = VpnRuntime.state.value.copy(phase = VpnPhase.Error, latency = null, code = code) 
		stopForeground(STOP_FOREGROUND_REMOVE) 
		stopSelf() }
	}

	private suspend fun runConnection(current: Long, profile: WelbeRiaProfile) {
		update(current, VpnState(VpnPhase.Connecting, profile.id, profile.name, 0, 0, SystemClock.elapsedRealtime()))
		var physical = awaitPhysical(current)
		// The endpoint is resolved through the physical network, so the lookup never goes through
		// the tunnel.
		var endpoint = resolve(profile, physical)
		// Token checks follow each blocking step so a run stopped meanwhile does not go on to
		// establish an interface.
		ensureToken(current)
		val splitTunnelStore = SplitTunnelStore(this)
		val excludedApps = splitTunnelStore.load()
		ensureToken(current)
		// A /32 address plus default IPv4 and IPv6 routes send all traffic into the tunnel; the
		// descriptor is non-blocking.
		val builder = Builder().
		setSession(profile.name).
		addAddress(profile.sourceIpv4, 32).addRoute("0.0.0.0", 0).addRoute("::", 0).setMtu(profile.mtu).setBlocking(false)
		profile.dns.forEach(builder::addDnsServer)
		// An excluded app that is no longer installed ends the connection with
		// split_app_unavailable rather than leaving it silently inside the tunnel.
		excludedApps.forEach { app -> try { builder.addDisallowedApplication(app) } catch (_: PackageManager.NameNotFoundException) { throw SplitTunnelException("split_app_unavailable") } }
		builder.setUnderlyingNetworks(arrayOf(physical))
		val descriptor = builder.establish() ?: throw ClientException("tun_failed")
		// The generation is re-checked under the lock so a superseded run closes its descriptor
		// instead of installing a session. Handle 0 makes the first loop pass start the engine.
		synchronized(engineLock) {
			if (generation.get() != current) {
				descriptor.close()
				throw CancellationException()
			}
			session = Session(current, descriptor, 0L, physical)
		}
		var failures = 0
		var checkedAt = 0L
		while (currentCoroutineContext().isActive && generation.get() == current) {
			val opened = session ?: throw ClientException("engine_stopped")
			// Stops the engine when its recovery window cannot be reused on the current physical
			// network; the handle is then 0 and the branch below restarts it.
			stopEngineOnNetworkChange(opened, physical())
			if (opened.handle == 0L) {
				// The engine was stopped: wait for a physical network and start it again on that network.
				physical = awaitPhysical(current)
				endpoint = resolve(profile, physical)
				ensureToken(current)
				synchronized(engineLock) {
					// Checked again under the lock because resolving and waiting above may have
					// taken long enough for a stop or lease expiry.
					ensureToken(current)
					opened.network = physical
					setUnderlyingNetworks(arrayOf(physical))
					val network = physical
					// The window records the network and the start time in Unix seconds before the
					// engine starts. Later checks use it for network reuse and handshake
					// confirmation.
					val recovery = EngineRecoveryWindow(network, System.currentTimeMillis() / 1000)
					// The engine gets the TUN fd and the UAPI config; each socket it opens is
					// protected and bound to the physical network so its traffic bypasses the
					// tunnel.
					opened.handle = NativeWelbeRia.start(opened.tun.fd, ProfileValidator.uapi(profile, endpoint)) { socketFd -> protectFd(socketFd, network) }
					// A non-positive handle means the start failed; it is reset to 0 so stats and
					// stop never use it.
					if (opened.handle <= 0L) {
						opened.handle = 0L
						throw ClientException("engine_start_failed")
					}
					opened.recovery = recovery
				}
				checkedAt = 0L
			}
			// The first attempt shows Checking; after failures it shows Recovering.
			update(current, VpnRuntime.state.value.copy(phase = if (failures == 0) VpnPhase.Checking else VpnPhase.Recovering, latency = null, code = null))
			val recovery = opened.recovery ?: throw ClientException("engine_stopped")
			try {
				// This first stats call fails fast with engine_stopped or engine_failed before
				// spending up to 8 s on the probe.
				stats(opened)
				val latency = pathCheck(current, profile)
				// The physical network may have changed during the probe; a handshake from the old
				// network would prove nothing.
				if (!recovery.canReuseOn(physical())) throw ClientException("network_changed")
				var engine = stats(opened)
				// The handshake is polled every 100 ms for at most 5 s.
				val deadline = SystemClock.elapsedRealtime() + 5_000
				while (!recovery.confirmsHandshake(engine.handshake, engine.rx, engine.tx)) {
					if (SystemClock.elapsedRealtime() > deadline) throw ClientException("handshake_timeout")
					delay(100)
					ensureToken(current)
					engine = stats(opened)
				}
				checkedAt = SystemClock.elapsedRealtime()
				update(current, VpnRuntime.state.value.copy(phase = VpnPhase.Connected, rx = engine.rx, tx = engine.tx, handshake = engine.handshake, latency = latency, code = null))
				failures = 0
				while (currentCoroutineContext().isActive && generation.get() == current) {
					delay(1_000)
					ensureToken(current)
					val network = physical()
					// Any change of physical network, including losing it, counts as a failure;
					// the outer loop then stops the engine.
					if (network == null || network != opened.network) throw ClientException("network_changed")
					val sample = stats(opened)
					// The DNS path is re-probed at most every 15 seconds.
					if (SystemClock.elapsedRealtime() - checkedAt >= 15_000) {
						val measured = pathCheck(current, profile)
						checkedAt = SystemClock.elapsedRealtime()
						update(current, VpnRuntime.state.value.copy(latency = measured))
					}
					update(current, VpnRuntime.state.value.copy(rx = sample.rx, tx = sample.tx, handshake = sample.handshake))
				}
			} catch (_: CancellationException) {
				throw CancellationException()
			} catch (error: ClientException) {
				// Engine failures end the connection; every other error, such as a timeout or lost
				// path, is retried.
				if (error.code == "engine_stopped" || error.code == "engine_failed") throw error
				failures++
			} catch (_: Exception) {
				failures++
			}
			if (generation.get() != current) throw CancellationException()
			// The wait is 2 s after one failure, then 4, 8 and 16 s, then 30 s from the fifth
			// failure on, since 1,000 shl 5 is 32,000.
			update(current, VpnRuntime.state.value.copy(phase = VpnPhase.Recovering, latency = null, code = "path_unavailable"))
			stopEngineOnNetworkChange(opened, physical())
			// Exponential backoff, capped at 30 seconds.
			delay((1_000L shl failures.coerceAtMost(5)).coerceAtMost(30_000L))
		}
	}

	/**
	 * Returns without stopping when the session has been replaced, the engine is not running, or
	 * the window says it is reusable on this network.
	 */
	private fun stopEngineOnNetworkChange(owned: Session, physical: Network?) {
		synchronized(engineLock) {
			val nothingToStop = session !== owned || owned.handle <= 0 || owned.recovery?.canReuseOn(physical) == true 
			if (nothingToStop) return 
			NativeWelbeRia.stop(owned.handle)
			owned.handle = 0
			owned.recovery = null 
		}
	}

	/**
	 * Throws cancellation when superseded and lease_expired when the grant lease has lapsed.
	 */
	internal fun ensureToken(current: Long) {
		if (generation.get() != current) throw CancellationException()
		activeLease?.also { if (!it.valid()) throw ClientException("lease_expired") }
	}

	/**
	 * Stale runs never overwrite the shared state.
	 */
	private fun update(current: Long, next: VpnState) { if (generation.get() == current) VpnRuntime.state.value = next }
	private fun fail(current: Long, code: String) { update(current, VpnRuntime.state.value.copy(phase = VpnPhase.Error, latency = null, code = code)) }

	/**
	 * Prefers the system's active network, then the one the session already uses, then any usable
	 * one. VPN networks are filtered out, so the tunnel itself is never returned.
	 */
	private fun physical(): Network? {
		val usable = connectivity.allNetworks.filter { network ->
			val capabilities = connectivity.getNetworkCapabilities(network)
			capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
		}
		val active = connectivity.activeNetwork?.takeIf { it in usable }
		val retained = session?.network?.takeIf { it in usable }
		return active ?: retained ?: usable.firstOrNull()
	}

	internal fun latencyPhysicalNetwork(): Network? = physical()
	/**
	 * Polls 60 times every 500 ms, about 30 s, before giving up with network_unavailable.
	 */
	private suspend fun awaitPhysical(current: Long): Network {
		update(current, VpnRuntime.state.value.copy(phase = if (session == null) VpnPhase.Connecting else VpnPhase.Recovering, latency = null))
		repeat(60) { ensureToken(current)
			physical()?.let { return it }
			delay(500) }
		throw ClientException("network_unavailable")
	}

	/**
	 * A numeric host is used as is; otherwise the first numeric address returned by the physical
	 * network's lookup is used.
	 */
	private fun resolve(profile: WelbeRiaProfile, physical: Network): String { if (ProfileValidator.numericHost(profile.endpointHost)) return profile.endpointHost
		return physical.getAllByName(profile.endpointHost).firstOrNull { ProfileValidator.numericHost(it.hostAddress.orEmpty()) }?.hostAddress ?: throw ClientException("endpoint_resolution_failed") }

	/**
	 * ParcelFileDescriptor.fromFd duplicates the descriptor, so use closes only the copy and the
	 * engine's socket stays open; any failure returns false.
	 */
	private fun protectFd(fd: Int, network: Network): Boolean { return try { if (!protect(fd)) return false
		ParcelFileDescriptor.fromFd(fd).use { network.bindSocket(it.fileDescriptor) }; true } catch (_: Exception) { false } }

	/**
	 * Returns false when there is no physical network or protecting or binding fails.
	 */
	internal fun protectManagement(socket: Socket): Boolean { return try { 
		val physical = physical() ?: return false
				protect(socket) && physical.let { it.bindSocket(socket); true }
	} catch (_: Exception) { false } }

	private suspend fun pathCheck(current: Long, profile: WelbeRiaProfile): Long {
		var tunnel: Network? = null
		val deadline = SystemClock.elapsedRealtime() + 8_000
		// Up to 8 s, the tunnel network is looked for every 100 ms. It must be a VPN carrying the
		// profile's source address and, from API 30, be owned by this app's uid.
		while (tunnel == null && SystemClock.elapsedRealtime() < deadline) { ensureToken(current)
		for (network in connectivity.allNetworks) { val capabilities = connectivity.getNetworkCapabilities(network)
		if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true 
		&& ( Build.VERSION.SDK_INT < Build.VERSION_CODES.R || capabilities.ownerUid == Process.myUid() ) 
		&& connectivity.getLinkProperties(network)?.linkAddresses?.any { it.address.hostAddress == profile.sourceIpv4 } == true) { tunnel = network
		break } }
		if (tunnel == null) delay(100) }
		val found = tunnel ?: throw ClientException("vpn_network_missing")
		// The socket is bound to the tunnel network so the probe measures the path through the
		// VPN; it is published so it can be closed from elsewhere.
		val socket = DatagramSocket(null)
		try { probeSocket = socket
		ensureToken(current)
		found.bindSocket(socket)
		// The probe uses the first configured DNS server; probeSocket is cleared only if no newer
		// probe has replaced it.
		return DnsPathProbe.run(socket, profile.dns.first()) } finally { socket.close()
		if (probeSocket === socket) probeSocket = null }
	}

	private fun stats(owned: Session): Stats { val value = StrictJson.parse(synchronized(engineLock) { if (owned.handle <= 0) throw ClientException("engine_stopped")
		NativeWelbeRia.stats(owned.handle) })
		// The engine reply must have exactly these four keys, status "running" and non-negative
		// counters; anything else is engine_failed.
		if (value.keySet() != setOf("status", "handshake_unix", "rx_bytes", "tx_bytes") || value["status"].asString != "running") throw ClientException("engine_failed")
		return Stats(value["handshake_unix"].asLong, value["rx_bytes"].asLong, value["tx_bytes"].asLong).also { if (it.handshake < 0 || it.rx < 0 || it.tx < 0) throw ClientException("engine_failed") } }

	/**
	 * A null current closes any session; otherwise only the session of that generation.
	 */
	private fun closeSession(current: Long?) {
		synchronized(engineLock) {
			val owned = session ?: return
			if (current != null && owned.generation != current) return
			session = null
			// The TUN descriptor is closed even if stopping the engine throws.
			try { if (owned.handle > 0) NativeWelbeRia.stop(owned.handle) } finally { owned.handle = 0
				owned.tun.close() }
		}
	}

	/**
	 * Revokes pending grants and bumps the generation so the running job and its watchers lose
	 * ownership at once.
	 */
	fun requestStop() {
		ServiceTunnelHandoff.mailbox.revoke()
		val current = generation.incrementAndGet()
		job?.cancel()
		probeSocket?.close()
		probeSocket = null
		VpnRuntime.state.value = VpnRuntime.state.value.copy(phase = VpnPhase.Stopping, latency = null)
		// The close waits for the lifecycle mutex and is skipped when a newer start has taken over
		// meanwhile.
		scope.launch {
			lifecycle.withLock {
				if (generation.get() != current) return@launch
				closeSession(null)
			}
			withContext(Dispatchers.Main.immediate) { stopIfCurrent(current) }
		}
	}

	/**
	 * Called when the system withdraws VPN permission.
	 */
	override fun onRevoke() { requestStop(); super.onRevoke() }

	/**
	 * Tears down synchronously, as the scope is cancelled below and no launched cleanup could
	 * still run.
	 */
	override fun onDestroy() { generation.incrementAndGet()
		job?.cancel()
		probeSocket?.close()
		probeSocket = null
		closeSession(null)
		activeLease?.grant?.let(ServiceTunnelHandoff.mailbox::release)
		activeLease = null
		ServiceTunnelHandoff.mailbox.revoke()
		if (callbackRegistered) {
			try { connectivity.unregisterNetworkCallback(networkCallback) } catch (_: Exception) {}
			callbackRegistered = false
		}
		scope.cancel()
		if (VpnRuntime.service === this) VpnRuntime.service = null
		// An Error phase is kept so its code stays visible; any other phase resets to the default
		// state.
		if (VpnRuntime.state.value.phase != VpnPhase.Error) VpnRuntime.state.value = VpnState()
		SplitTunnelRuntime.gate.end()
		super.onDestroy() }

	/**
	 * Creates a silent, low-importance channel. The notification opens the launcher activity, if
	 * any, and its action sends DISCONNECT to this service.
	 */
	private fun foreground() {
		getSystemService(NotificationManager::class.java)!!.createNotificationChannel(NotificationChannel(CHANNEL, "WelbeRia VPN", NotificationManager.IMPORTANCE_LOW).apply { setSound(null, null)
		enableVibration(false)
		setShowBadge(false) })
		val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
			PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
		val disconnect = PendingIntent.getService(this, 1, Intent(this, WelbeRiaVpnService::class.java).setAction(DISCONNECT), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
		val notification = Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("WelbeRia")
		.setContentText("Служба VPN активна").setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open)
		.addAction(Notification.Action.Builder(null as Icon?, "Отключить", disconnect).build()).build()
		// From API 34 a foreground service type must be given.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
		else startForeground(NOTIFICATION_ID, notification)
	}

	/**
	 * handle is 0 while no engine runs; network is the physical network the engine is bound to.
	 */
	private data class Session(val generation: Long, val tun: ParcelFileDescriptor, var handle: Long, var network: Network, var recovery: EngineRecoveryWindow<Network>? = null)
	private data class Stats(val handshake: Long, val rx: Long, val tx: Long)
}
