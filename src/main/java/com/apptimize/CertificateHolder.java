/*
 * Wraps one X.509 certificate; its text form is the subject's distinguished name, as the
 * principal's getName gives it.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

/**
 * The signing certificate carried by a report.
 */
class CertificateHolder {
    final X509Certificate certificate;

    CertificateHolder(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        return certificate.getSubjectX500Principal().getName();
    }
}
