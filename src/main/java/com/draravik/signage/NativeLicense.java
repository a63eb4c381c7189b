/*
 * Exposes two native license checks through one shared instance; the native library they rely on
 * is loaded once, when the class is first initialized.
 */
package com.draravik.signage;

final class NativeLicense {
    public static final NativeLicense INSTANCE;

    public final native boolean attest(String str);

    public final native boolean verifyKey(String licenseB64, String product, String hardwareId);

    public NativeLicense() {
    }

    static {
        NativeLicense nativeLicense = new NativeLicense();
        INSTANCE = nativeLicense;
        try {
            System.loadLibrary("draravik_license");
        } catch (Throwable unused) {
            // load failures are ignored
        }
    }
}
