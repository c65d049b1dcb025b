/*
 * Robolectric shadow of VpnService.Builder that records addresses, routes, the session name and
 * disallowed apps for tests to check. establish opens a temporary file read-write in place of a
 * tun device and keeps it in tun.
 */
package dev.ZallaNix.XposedFirewall;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's VPN layer, which the JVM cannot run: records what the service puts in the tunnel,
 * and establish opens a file in place of the tun device.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Each recorder returns the real builder, so the service's chained calls go on unchanged.
     */
    @RealObject
    VpnService.Builder real;
    final List<String> addresses = new ArrayList<>();
    final List<String> routes = new ArrayList<>();
    final List<String> disallowed = new ArrayList<>();
    String session;
    ParcelFileDescriptor tun;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Every call creates a new temporary file and overwrites tun, so tun holds only the last
        // established descriptor.
        tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
        return tun;
    }
}
