/*
 * Answers three yes/no questions without a Context. Whether a network is connected is judged from
 * the network interfaces. Whether external storage is readable or writable is judged from
 * Environment.
 */
package com.mivorio.dev130378.app295281;

import android.os.Environment;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Checks of the device's network and of the external storage that holds the audio cache. They
 * take no Context: the network is read from the network interfaces, the storage from Environment.
 */
public class NetworkUtils {
    /**
     * A network is connected: an interface other than loopback is up and has an address beyond
     * link-local.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration counts as no network.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                    continue;
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress address = interfaceAddress.getAddress();
                    // One address that is neither loopback nor link-local, on one interface that
                    // is up and not loopback, is enough. An interface with only an fe80:: IPv6
                    // address does not count.
                    if (!address.isLinkLocalAddress() && !address.isLoopbackAddress())
                        return true;
                }
            }
        } catch (SocketException e) {
            // An error while listing interfaces is printed, and the answer is false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Cached files may be used: the external storage can be read.
     */
    public static boolean isCacheAvailable() {
        String state = Environment.getExternalStorageState();
        // Read-only storage still allows reading cached files; downloads need MEDIA_MOUNTED only,
        // as in isDownloadAllowed.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Downloads may run: a network is connected and the external storage can be written.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
