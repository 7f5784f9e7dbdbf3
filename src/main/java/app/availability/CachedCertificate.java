/*
 * Caches the computed certificate bytes behind a weak reference, so subclasses compute them on
 * first use and again only after the garbage collector has cleared the cache.
 */
package app.availability;

import java.lang.ref.WeakReference;

abstract class CachedCertificate extends SignatureCertificate {
    private static final WeakReference emptyRef = new WeakReference(null);
    private WeakReference cachedBytes = emptyRef;

    CachedCertificate(byte[] bytes) {
        super(bytes);
    }

    @Override
    final byte[] getCertificateBytes() {
        byte[] computeCertificateBytes;
        // Locking on this lets one caller compute at a time, and a caller that waited then finds
        // the array just stored.
        synchronized (this) {
            computeCertificateBytes = (byte[]) this.cachedBytes.get();
            if (computeCertificateBytes == null) {
                computeCertificateBytes = computeCertificateBytes();
                this.cachedBytes = new WeakReference(computeCertificateBytes);
            }
        }
        return computeCertificateBytes;
    }

    protected abstract byte[] computeCertificateBytes();
}
