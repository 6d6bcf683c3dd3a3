package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class CertificateInfo {
    private final Certificate certificate;

    public CertificateInfo(Certificate certificate) {
        this.certificate = certificate;
    }

    public Certificate getCertificate() {
        return certificate;
    }
}
