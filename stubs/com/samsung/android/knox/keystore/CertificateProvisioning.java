package com.samsung.android.knox.keystore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Plain stand-in for the Samsung Knox SDK class of this name: only the members the agent calls.
 * It keeps what is set in memory and answers from it; it enforces nothing on the device. On a
 * Knox device the framework's own class is used instead.
 */
public class CertificateProvisioning {
    public static final int KEYSTORE_DEFAULT = 1;

    private static class Entry {
        final byte[] value;
        final String name;
        final int keystore;

        Entry(byte[] value, String name, int keystore) {
            this.value = value;
            this.name = name;
            this.keystore = keystore;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public synchronized boolean installCertificateToKeystore(String type, byte[] value, String name, String password, int keystore) {
        entries.add(new Entry(value, name, keystore));
        return true;
    }

    /**
     * Removes the entries of that keystore holding this certificate's encoding.
     */
    public synchronized boolean deleteCertificateFromKeystore(CertificateInfo info, int keystore) {
        byte[] encoded;
        try {
            encoded = info.getCertificate().getEncoded();
        } catch (Exception e) {
            return false;
        }
        boolean removed = false;
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (entry.keystore == keystore && Arrays.equals(entry.value, encoded)) {
                entries.remove(i);
                removed = true;
            }
        }
        return removed;
    }
}
