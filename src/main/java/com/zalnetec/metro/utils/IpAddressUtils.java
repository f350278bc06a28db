/*
 * Finds a usable local IP address by walking the device's network interfaces and trimming the text
 * form of the address, and tests whether a string resolves to an IPv6 address. main prints the
 * lookup result for a quick run from the command line.
 */
package com.zalnetec.metro.utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class IpAddressUtils
{
  public static String getLocalIpAddress()
  {
    try
    {
      Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
      while ((en != null) && (en.hasMoreElements()))
      {
        NetworkInterface intf = en.nextElement();
        Enumeration<InetAddress> addr = intf.getInetAddresses();
        while (addr.hasMoreElements())
        {
          InetAddress inetAddress = addr.nextElement();
          // Loopback and link-local addresses are skipped. The first other address in enumeration
          // order is returned, whether IPv4 or IPv6, and any exception yields null.
          if ((inetAddress.isLoopbackAddress()) || 
            (inetAddress.isLinkLocalAddress()))
          {
            continue;
          }
          return extractHostAddress(inetAddress.getHostAddress());
        }
      }
    }
    catch (Exception ex) {
    }
    return null;
  }

  public static String extractHostAddress(String hostAddress) {
    if (hostAddress != null) {
      int indexOfSlash = hostAddress.indexOf("/");
      if (indexOfSlash != -1) {
        hostAddress = hostAddress.substring(0, indexOfSlash);
      }

      int indexOfPercent = hostAddress.indexOf("%");
      if (indexOfPercent != -1) {
        hostAddress = hostAddress.substring(0, indexOfPercent);
      }
    }
    return hostAddress;
  }

  public static boolean isIPv6(String ipAddress)
  {
    boolean isIPv6 = false;
    try {
      // getByName may do a DNS lookup when given a host name; input that cannot be resolved
      // returns false.
      InetAddress addr = InetAddress.getByName(ipAddress);
      isIPv6 = addr instanceof Inet6Address;
    }
    catch (UnknownHostException e)
    {
    }
    return isIPv6;
  }

  public static void main(String[] args)
  {
    System.out.println(getLocalIpAddress());
  }
}
