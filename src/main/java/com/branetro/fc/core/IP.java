/*
 * Holds an IPv4 or IPv6 address as raw bytes copied from buffers, compares and hashes it by those
 * bytes, and prints it in dotted or compressed colon form. Version 4 means four bytes; any other
 * version means sixteen.
 */
package com.branetro.fc.core;

import java.util.Arrays;

public class IP
{
    private static final StringBuilder stringBuidler = new StringBuilder();

    private int version;

    private byte[] ip;

    /**
     * The array is zero-filled until fromBytes copies an address in.
     */
    IP( int v )
    {
        version = v;
        ip = new byte[ ( v == 4 ? 4 : 16 ) ];
    }

    /**
     * Copies ip.length bytes starting at pos, so data needs at least 4 or 16 bytes from that
     * offset.
     */
    public IP( int v, byte[] data, int pos )
    {
        version = v;
        ip = new byte[ ( v == 4 ? 4 : 16 ) ];

        System.arraycopy( data, pos, ip, 0, ip.length );
    }

    public IP( final IP original )
    {
        this( original.version, original.ip, 0 );
    }

    public void fromBytes( byte[] buffer, int offset )
    {
        System.arraycopy( buffer, offset, ip, 0, ip.length );
    }

    public byte[] toBytes( byte[] buffer, int offset )
    {
        System.arraycopy( ip, 0, buffer, offset, ip.length );
        return buffer;
    }

    public byte[] getBytes()
    {
        // Returns the internal array, not a copy; writing to it changes this address and its hash.
        return ip;
    }

    @Override
    public int hashCode()
    {
        return ( ( ip[ ip.length - 4 ] & 0xFF ) << 24 ) + ( ( ip[ ip.length - 3 ] & 0xFF ) << 16 ) + ( ( ip[ ip.length - 2 ] & 0xFF ) << 8 ) + ( ip[ ip.length - 1 ] & 0xFF );
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof IP))
            return false;

        IP o = (IP)obj;
        // Version is not compared, so equal byte arrays mean equal addresses, consistent with
        // hashCode.
        return Arrays.equals(ip, o.ip);
    }

    @Override
    public String toString()
    {
        // The shared builder is static, so the lock keeps concurrent toString calls from mixing
        // their output.
        synchronized (stringBuidler) {
            stringBuidler.setLength( 0 );

            if ( version == 4) {
                stringBuidler.append( ip[ 0 ] & 0xFF );
                stringBuidler.append( "." );
                stringBuidler.append( ip[ 1 ] & 0xFF );
                stringBuidler.append( "." );
                stringBuidler.append( ip[ 2 ] & 0xFF );
                stringBuidler.append( "." );
                stringBuidler.append( ip[ 3 ] & 0xFF );
                return stringBuidler.toString();
            } else
                return compress( String.format( "%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X:%02X%02X", ip[ 0 ], ip[ 1 ], ip[ 2 ], ip[ 3 ], ip[ 4 ], ip[ 5 ], ip[ 6 ], ip[ 7 ], ip[ 8 ], ip[ 9 ], ip[ 10 ], ip[ 11 ], ip[ 12 ], ip[ 13 ], ip[ 14 ], ip[ 15 ] ) );
        }
    }

    /**
     * Strips leading zeros from each group and replaces the first longest run of two or more zero
     * groups with "::". For 2001:0DB8:0000:0000:0000:0000:0000:0001 the groups become 2001, DB8,
     * five zeros and 1. The zero run starts at index 2, giving 2001:DB8::1.
     */
    private static String compress( String full )
    {
        String[] g = full.split( ":" );
        // bestLen starts at 1, so a single zero group is never collapsed, and the strict > keeps
        // the earliest of equal-length runs.
        int best = -1, bestLen = 1;
        for ( int i = 0, run = 0; i < g.length; i++ ) {
            g[ i ] = g[ i ].replaceFirst( "^0+(?=.)", "" );
            run = g[ i ].equals( "0" ) ? run + 1 : 0;
            if ( run > bestLen ) { bestLen = run; best = i - run + 1; }
        }
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < g.length; i++ ) {
            if ( i == best ) { sb.append( "::" ); i += bestLen - 1; continue; }
            if ( sb.length() > 0 && sb.charAt( sb.length() - 1 ) != ':' ) sb.append( ':' );
            sb.append( g[ i ] );
        }
        return sb.toString();
    }
}
