/*
 * Stand-in for the phone's SMS service (Wireless Messaging, "sms://" addresses), which is billing
 * and cannot be had here. MicroEmulator's Connector finds it by the scheme's name; it stands before
 * the no-op class of the same name in microemu-jsr-120 on the class path. Like any billing
 * stand-in it answers unpaid: every connection is refused, so no message ever goes out.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection
{
    public javax.microedition.io.Connection open(String name) throws IOException
    {
        throw new IOException("SMS service refused: " + name);
    }
}
