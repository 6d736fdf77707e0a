/*
 * Applies the fix in two steps. First, reflection feeds OpenSSL's generator 1024 bytes from
 * /dev/urandom. Then a provider whose SHA1PRNG reads /dev/urandom directly is put first, so
 * SHA1PRNG requests resolve to it. Any seeding failure throws SecurityException instead of
 * continuing unseeded.
 */
package com.beldanix.haionvietnam.core;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * SecureRandom on Android 4.1 to 4.3 (API 16 to 18) is weakly seeded. apply() seeds OpenSSL's PRNG
 * from /dev/urandom and installs a /dev/urandom-backed SecureRandom provider at the highest
 * priority there; on other versions it does nothing.
 */
public final class PRNGFixes {
    private static final File URANDOM = new File("/dev/urandom");

    private PRNGFixes() {
    }

    public static void apply() {
        if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18)
            return;
        seedOpenSSL();
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        // The check stops a second copy of the provider from being inserted when apply runs again.
        if (providers == null || providers.length == 0 || !LinuxPRNGProvider.class.equals(providers[0].getClass()))
            Security.insertProviderAt(new LinuxPRNGProvider(), 1);
    }

    private static void seedOpenSSL() {
        try {
            // The internal class is reached by reflection because it is not public API; any
            // failure along the way, including a missing class, becomes a SecurityException.
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            byte[] seed = new byte[1024];
            new DataInputStream(new FileInputStream(URANDOM)).readFully(seed);
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed);
            // RAND_load_file reads another 1024 bytes from /dev/urandom into the same pool.
            nativeCrypto.getMethod("RAND_load_file", String.class, long.class).invoke(null, URANDOM.getPath(), 1024L);
        } catch (Exception e) {
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
    }

    private static class LinuxPRNGProvider extends Provider {
        LinuxPRNGProvider() {
            super("LinuxPRNG", 1.0, "/dev/urandom-backed SecureRandom");
            put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementationType", "Software");
        }
    }

    public static class LinuxPRNGSecureRandom extends SecureRandomSpi {
        private static final Object LOCK = new Object();
        /**
         * One stream is shared by all instances, opened on first use and kept open. LOCK
         * serialises reads and seed writes across those instances.
         */
        private static DataInputStream urandomIn;

        @Override
        protected void engineSetSeed(byte[] bytes) {
            // Mixed into the kernel's pool; the output still comes from /dev/urandom.
            synchronized (LOCK) {
                // Write failures are ignored because output never depends on this seed.
                try (OutputStream out = new FileOutputStream(URANDOM)) {
                    out.write(bytes);
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            synchronized (LOCK) {
                try {
                    if (urandomIn == null)
                        urandomIn = new DataInputStream(new FileInputStream(URANDOM));
                    urandomIn.readFully(bytes);
                } catch (IOException e) {
                    throw new SecurityException("Failed to read from " + URANDOM, e);
                }
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            byte[] seed = new byte[size];
            // Seeds come from the same /dev/urandom stream as ordinary output.
            engineNextBytes(seed);
            return seed;
        }
    }
}
