package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * The certificate given goes nowhere: CertificateProvisioning refuses it without an active Knox
 * licence. On a Knox device the framework's own class is used instead.
 */
public class CertificateInfo {
    public CertificateInfo(Certificate certificate) {
    }
}
