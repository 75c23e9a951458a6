/*
 * A mutable record reused across reads, in which UdpReadThread stores the return code in com.
 */
package com.wf200.motionclient;

public class Udp_Data_Info
{
    public int com;
    public int result;
    public int iArg1;
    public int iArg2;
    public int iArg3;
    public String strArg1;
    public String strArg2;
}
