/*
 * Base for certificates identified by a 25-byte array: the constructor checks the length and keeps
 * only Arrays.hashCode of the bytes, while subclasses supply the bytes through
 * getCertificateBytes. Equality compares against any CertificateData, first by hash and then by
 * the full unwrapped bytes, so equals and hashCode agree only when getCertificateBytes returns the
 * constructor's content.
 */
package app.availability;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import common.CertificateData;
import common.CertificateDataStub;
import common.Checks;
import wrapper.WrappedObject;
import wrapper.Wrappers;

abstract class SignatureCertificate extends CertificateDataStub {
    private final int hashValue;

    protected SignatureCertificate(byte[] bytes) {
        Checks.checkArgument(bytes.length == 25);
        this.hashValue = Arrays.hashCode(bytes);
    }

    /**
     * ISO-8859-1 maps each char from 0 to 255 to one byte of the same value, and every Java
     * platform must support it, so the AssertionError is not expected.
     */
    protected static byte[] toBytes(String value) {
        try {
            return value.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final int getHashValue() {
        return this.hashValue;
    }

    @Override
    public final WrappedObject getWrappedBytes() {
        return Wrappers.wrap(getCertificateBytes());
    }

    /**
     * A different hash or null wrapped bytes returns false without comparing arrays; a
     * RemoteException is logged and also gives false.
     */
    @Override
    public final boolean equals(Object obj) {
        WrappedObject wrapped;
        if (obj != null && (obj instanceof CertificateData)) {
            try {
                CertificateData other = (CertificateData) obj;
                if (other.getHashValue() != this.hashValue || (wrapped = other.getWrappedBytes()) == null) {
                    return false;
                }
                byte[] otherBytes = (byte[]) Wrappers.unwrap(wrapped);
                return Arrays.equals(getCertificateBytes(), otherBytes);
            } catch (RemoteException e) {
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.hashValue;
    }

    abstract byte[] getCertificateBytes();
}
