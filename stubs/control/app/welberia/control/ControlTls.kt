/*
 * Stands in for the control service's public TLS certificate and the certificate authority that vouches for it:
 * a CA made for this machine's runs and a server certificate for the control host, both made here (BouncyCastle)
 * on first use and kept in one folder, so the stand-in process and the JVM that trusts it (javax.net.ssl.trustStore
 * = <dir>/ca.p12, password "changeit") see the same CA. The app verifies the chain and the host name as in
 * production; nothing trusts all.
 */
package app.welberia.control

import java.io.File
import java.io.RandomAccessFile
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object ControlTls {
    val PASSWORD = "changeit".toCharArray()

    /** The server's key store (key and chain) for [host]; makes the CA and the certificate when missing. */
    fun serverKeyStore(dir: File, host: String): KeyStore {
        dir.mkdirs()
        RandomAccessFile(File(dir, ".lock"), "rw").channel.use { channel ->
            channel.lock().use {
                val ca = File(dir, "ca-key.p12")
                val trust = File(dir, "ca.p12")
                if (!ca.exists() || !trust.exists()) makeCa(ca, trust)
                val server = File(dir, "server-${host.lowercase()}.p12")
                if (!server.exists()) makeServer(load(ca), host, server)
                return load(server)
            }
        }
    }

    private fun load(file: File) = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }

    private fun save(store: KeyStore, file: File) {
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.outputStream().use { store.store(it, PASSWORD) }
        temp.renameTo(file)
    }

    private fun makeCa(caFile: File, trustFile: File) {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=WelbeRia test control CA")
        val now = System.currentTimeMillis()
        val cert = sign(
            JcaX509v3CertificateBuilder(name, serial(), Date(now - 3_600_000), Date(now + 3650L * 86_400_000), name, keys.public)
                .addExtension(Extension.basicConstraints, true, BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign)),
            keys.private,
        )
        save(KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("ca", keys.private, PASSWORD, arrayOf(cert)) }, caFile)
        save(KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("welberia-test-ca", cert) }, trustFile)
    }

    private fun makeServer(ca: KeyStore, host: String, file: File) {
        val caKey = ca.getKey("ca", PASSWORD) as java.security.PrivateKey
        val caCert = ca.getCertificate("ca") as X509Certificate
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val now = System.currentTimeMillis()
        val cert = sign(
            JcaX509v3CertificateBuilder(caCert, serial(), Date(now - 3_600_000), Date(now + 825L * 86_400_000), X500Name("CN=$host"), keys.public)
                .addExtension(Extension.basicConstraints, true, BasicConstraints(false))
                .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature))
                .addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
                .addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, host))),
            caKey,
        )
        save(KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("server", keys.private, PASSWORD, arrayOf(cert, caCert)) }, file)
    }

    private fun sign(builder: org.bouncycastle.cert.X509v3CertificateBuilder, key: java.security.PrivateKey): X509Certificate =
        JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(key)))

    private fun serial() = BigInteger(64, SecureRandom()).add(BigInteger.ONE)
}
