/*
 * Stands in for the parts of Android's package manager that Robolectric lacks for APK signatures:
 * - the installed app's signing certificate: Robolectric installs the app from its manifest, unsigned, so the host
 *   gives it the certificate of the build's update key (target/update/signer.cer, made by src/build/PrepareAndroid.java),
 *   the key the build signs its update packages with, as a device has it for an app installed from a signed APK;
 * - reading an archive's signers: PackageManager.getPackageArchiveInfo runs Android's own parser and APK Signature
 *   Scheme v2/v3 verifier, which map the file into a DirectByteBuffer the JVM does not have (here the same bytes are
 *   read from the file), and Robolectric's SigningInfo shadow hides the verified signers the parser put in it (here
 *   they show when no signer was set on the shadow).
 * The two shadows are named in src/test/resources/robolectric.properties; install() is called by HostRun and tests.
 */
package app.welberia.host

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

object HostPackages {
    /** The build's update signer: the certificate the installed app is signed with. */
    val signerCertificate: File get() = File(System.getProperty("welberia.update.dir") ?: "target/update", "signer.cer")

    /** Signs the installed app with the build's update key; [installsAllowed]: the person let this app install apps. */
    fun install(context: Context, installsAllowed: Boolean) {
        val manager = shadowOf(context.packageManager)
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(Signature(signerCertificate.readBytes())))
        manager.getInternalMutablePackageInfo(context.packageName).signingInfo = signing
        manager.setCanRequestPackageInstalls(installsAllowed)
    }
}

/** The verifier's view of a file region, read from the file instead of mapped into memory. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class HostFileDataSource {
    @RealObject
    lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        // The stream shares the verifier's descriptor and is not closed here: the verifier closes its file.
        val channel = FileInputStream(fd).channel
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw java.io.EOFException("apk region past its end")
        }
        buffer.flip()
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer)
    }
}

/** Robolectric's SigningInfo shadow, which also shows the signers Android's parser verified. */
@Implements(value = SigningInfo::class, minSdk = 28)
class HostSigningInfo : ShadowSigningInfo() {
    @RealObject
    lateinit var real: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? =
        super.getApkContentsSigners() ?: ReflectionHelpers.getField<SigningDetails?>(real, "mSigningDetails")?.signatures
}
