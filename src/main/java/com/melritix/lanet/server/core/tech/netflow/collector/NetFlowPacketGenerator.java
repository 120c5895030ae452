/*
 * Builds NetFlow export datagrams in memory for testing a collector: v1, v5 and v7 packets of
 * fixed-layout records, and v9 packets whose IPv6 data records, template and options template are
 * written as separate packets. Each method seeds its own Random with the current time and writes a
 * big-endian header and records through a DataOutputStream over a ByteArrayOutputStream. It then
 * installs the bytes into a DatagramPacket and sets only its destination address. The v9 data
 * methods write 58-byte records in the field order and widths that generateV9Ipv6Template
 * announces, so a receiver can decode them once that template has been seen under a matching ID.
 * No method keeps state between calls, and randomIP is the shared helper for IPv4 values.
 */
package com.melritix.lanet.server.core.tech.netflow.collector;

import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * Builds NetFlow v1, v5, v7 and v9 (IPv6) test packets filled with random flow records.
 */
public class NetFlowPacketGenerator {

    /**
     * Public and not final, so any code can change this count at run time.
     */
    public static short SAMPLE_COUNT = 30;


    /**
     * Packs four random values in 0..255 into one int, most significant byte first, so draws 192,
     * 168, 1, 12 give 0xC0A8010C. The int is negative whenever the first draw is 128 or more.
     */
    public static int randomIP(Random rand) {
        int ip = rand.nextInt(256);
        for (int i = 0; i < 3; i++) {
            ip = (ip << 8);
            ip += rand.nextInt(256);
        }

        return ip;
    }

    public static void generateV1(final DatagramPacket packet, final InetAddress addr) {

        // Seeding with the current millisecond means two calls within the same millisecond write
        // identical random fields.
        final Random rand = new Random(System.currentTimeMillis());

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            final DataOutputStream dos = new DataOutputStream(bos);

            /**
             * Main Header
             */
            final short version = 1; // netFlow v:1
            // nextInt(20) gives 0..19 records, so a zero-record packet holding just the 16-byte
            // header can occur.
            final short recordCount = (short) rand.nextInt(20);

            final int uptime = 0;
            final int seconds = 1000000;
            final int nanoseconds = 100000;

            dos.writeShort(version);
            dos.writeShort(recordCount);

            dos.writeInt(uptime);
            dos.writeInt(seconds);
            dos.writeInt(nanoseconds);

            /**
             * Flow records
             */
            for (int i = 0; i < recordCount; i++) {

                // Each address is one of 100 consecutive int values starting at a fixed negative
                // constant, so addresses vary only in their lowest bits.
                final int srcAddress = rand.nextInt(100) - 1347442176;
                final int dstAddress = rand.nextInt(100) - 1347769856;
                final int nextHop = 0;
                final short inIndex = 2;
                final short outIndex = (short) rand.nextInt(6);
                final int outPkts = 100;
                final int outBytes = rand.nextInt(10000);
                final int firstSwitched = 100000;
                final int lastSwitched = firstSwitched + 10;
                final short l4SrcPort = 5200;
                final short l4DstPort = 23;
                final short pad = 0;
                final byte tcpFlag = 1;
                final byte protocol = 6;
                final byte dstTos = 0;
                final short srcAs = 0;
                final short dstAs = 0;
                final byte srcMask = 0;
                final byte dstMask = 0;
                final byte nothing = 0;

                // Each v1 record is 48 bytes: three ints, two shorts, four ints, two port shorts,
                // a two-byte pad, three bytes, two AS shorts and three closing bytes. 19 records
                // give 16 + 912 = 928 bytes.
                dos.writeInt(srcAddress);
                dos.writeInt(dstAddress);
                dos.writeInt(nextHop);
                dos.writeShort(inIndex);
                dos.writeShort(outIndex);

                dos.writeInt(outPkts);
                dos.writeInt(outBytes);
                dos.writeInt(firstSwitched);
                dos.writeInt(lastSwitched);

                dos.writeShort(l4SrcPort);
                dos.writeShort(l4DstPort);

                dos.writeShort(pad);
                // Bytes go out as protocol, dstTos, tcpFlag, which is not the order the locals are
                // declared in, so reordering these writes changes which byte a reader takes for
                // each field.
                dos.writeByte(protocol);
                dos.writeByte(dstTos);
                dos.writeByte(tcpFlag);


                dos.writeShort(srcAs);
                dos.writeShort(dstAs);

                dos.writeByte(srcMask);
                dos.writeByte(dstMask);
                dos.writeByte(nothing);

            }
            // Record end
            dos.flush();
            // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray below
            // still returns everything written.
            dos.close();
            bos.close();

            final byte[] byteArray = bos.toByteArray();

            // setData replaces the packet's buffer and sets offset 0 and length to the array
            // length, so the packet carries exactly the generated bytes. Only the address is set
            // here; the port is left as it was.
            packet.setData(byteArray);
            packet.setAddress(addr);

        } catch (IOException ex) {
            // Writes go to an in-memory stream; if one did throw, setData is never reached and the
            // packet keeps its previous data.
            LogManager.getLogger().log(Level.FATAL, "", ex);
        }
    }


    /**
     * recordCount is an int but is written as a 16-bit count, so only its low 16 bits reach the
     * header, while the loop still writes recordCount records.
     */
    public static void generateV5(final DatagramPacket packet, final InetAddress inetAddress, int recordCount) {

        final Random rand = new Random(System.currentTimeMillis());

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            final DataOutputStream dos = new DataOutputStream(bos);

            /**
             * Main Header
             */
            final short version = 5; // netFlow v:5

            final int uptime = 0;
            final int seconds = 1000000;
            final int nanoseconds = 100000;
            final int flowSequence = 0;
            final byte flowEngine = 3;
            // The leading zeros make this an octal literal, whose value is 0.
            final byte engineId = 00000000;
            final short sampleInterval = 10;

            // The v5 header written here is 24 bytes: two shorts, four ints, two bytes and a
            // short.
            dos.writeShort(version);
            dos.writeShort(recordCount);

            dos.writeInt(uptime);
            dos.writeInt(seconds);
            dos.writeInt(nanoseconds);
            dos.writeInt(flowSequence);
            dos.writeByte(flowEngine);
            dos.writeByte(engineId);
            dos.writeShort(sampleInterval);

            /**
             * Flow records
             */
            for (int i = 0; i < recordCount; i++) {

                // Destination copies source, outIndex copies inIndex and outBytes copies outPkts,
                // so each record has matching pairs. outPkts spans the whole int range, negatives
                // included.
                final int srcAddress = randomIP(rand);
                final int dstAddress = srcAddress;
                final int nextHop = randomIP(rand);
                final short inIndex = (short) rand.nextInt(6);
                final short outIndex = inIndex;
                final int outPkts = rand.nextInt();
                final int outBytes = outPkts;
                final int firstSwitched = rand.nextInt(100000);
                final int lastSwitched = firstSwitched + rand.nextInt(1000);
                // Ports are the record index cast to short, so indexes above 32767 wrap to
                // negative values.
                final short l4SrcPort = (short) i;
                final short l4DstPort = (short) i;
                final byte pad = 0;
                // Narrowed values stay within their byte ranges: tcpFlag 0..59, protocol 0..5,
                // dstTos and masks 0..62.
                final byte tcpFlag = (byte) rand.nextInt(60);
                final byte protocol = (byte) rand.nextInt(6);
                final byte dstTos = (byte) rand.nextInt(63);
                final short srcAs = (short) rand.nextInt(10000);
                final short dstAs = (short) rand.nextInt(10000);
                final byte srcMask = (byte) rand.nextInt(63);
                final byte dstMask = (byte) rand.nextInt(63);
                final short nothing = (short) rand.nextInt(10000);

                // Each v5 record is 48 bytes, so 30 records make 24 + 1440 = 1464 bytes. Growth
                // past the 2048-byte initial capacity is handled by ByteArrayOutputStream itself.
                dos.writeInt(srcAddress);
                dos.writeInt(dstAddress);
                dos.writeInt(nextHop);
                dos.writeShort(inIndex);
                dos.writeShort(outIndex);

                dos.writeInt(outPkts);
                dos.writeInt(outBytes);
                dos.writeInt(firstSwitched);
                dos.writeInt(lastSwitched);

                dos.writeShort(l4SrcPort);
                dos.writeShort(l4DstPort);

                dos.writeByte(pad);
                dos.writeByte(tcpFlag);
                dos.writeByte(protocol);
                dos.writeByte(dstTos);

                dos.writeShort(srcAs);
                dos.writeShort(dstAs);

                dos.writeByte(srcMask);
                dos.writeByte(dstMask);

                // Trailing two-byte field that closes the 48-byte record; it holds 0..9999.
                dos.writeShort(nothing);
            }
            // Record end
            dos.flush();
            dos.close();
            bos.close();

            final byte[] byteArray = bos.toByteArray();

            packet.setData(byteArray);
            packet.setAddress(inetAddress);

        } catch (IOException ex) {
            LogManager.getLogger().log(Level.FATAL, "", ex);
        }
    }

    /**
     * Same 24-byte header as v5, but the count is fixed at 30 and each record carries an extra
     * trailing int.
     */
    public static void generateV7(final DatagramPacket packet, final InetAddress addr) {

        final Random rand = new Random(System.currentTimeMillis());

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            final DataOutputStream dos = new DataOutputStream(bos);

            /**
             * Main Header
             */
            final short version = 7; // netFlow v:7
            final short recordCount = 30;

            final int uptime = 0;
            final int seconds = 1000000;
            final int nanoseconds = 100000;
            final int flowSequence = 0;
            final byte flowEngine = 3;
            final byte engineId = 00000000;
            final short sampleInterval = 10;

            dos.writeShort(version);
            dos.writeShort(recordCount);

            dos.writeInt(uptime);
            dos.writeInt(seconds);
            dos.writeInt(nanoseconds);
            dos.writeInt(flowSequence);
            dos.writeByte(flowEngine);
            dos.writeByte(engineId);
            dos.writeShort(sampleInterval);

            /**
             * Flow records
             */
            for (int i = 0; i < recordCount; i++) {

                // Unlike v5, source, destination, indexes and ports are drawn independently, so
                // the pairs do not match.
                final int srcAddress = randomIP(rand);
                final int dstAddress = randomIP(rand);
                final int nextHop = randomIP(rand);
                final short inIndex = (short) rand.nextInt(6);
                final short outIndex = (short) rand.nextInt(6);
                final int outPkts = rand.nextInt();
                final int outBytes = rand.nextInt(10000);
                final int firstSwitched = rand.nextInt(100000);
                final int lastSwitched = firstSwitched + rand.nextInt(1000);
                final short l4SrcPort = (short) rand.nextInt(5200);
                final short l4DstPort = (short) rand.nextInt(5200);
                final byte pad = 0;
                final byte tcpFlag = (byte) rand.nextInt(60);
                final byte protocol = (byte) rand.nextInt(6);
                final byte dstTos = (byte) rand.nextInt(63);
                final short srcAs = (short) rand.nextInt(10000);
                final short dstAs = (short) rand.nextInt(10000);
                final byte srcMask = (byte) rand.nextInt(63);
                final byte dstMask = (byte) rand.nextInt(63);
                final short nothing = (short) rand.nextInt(10000);
                final int engine = randomIP(rand);
                

                dos.writeInt(srcAddress);
                dos.writeInt(dstAddress);
                dos.writeInt(nextHop);
                dos.writeShort(inIndex);
                dos.writeShort(outIndex);

                dos.writeInt(outPkts);
                dos.writeInt(outBytes);
                dos.writeInt(firstSwitched);
                dos.writeInt(lastSwitched);

                dos.writeShort(l4SrcPort);
                dos.writeShort(l4DstPort);

                dos.writeByte(pad);
                dos.writeByte(tcpFlag);
                dos.writeByte(protocol);
                dos.writeByte(dstTos);

                dos.writeShort(srcAs);
                dos.writeShort(dstAs);

                dos.writeByte(srcMask);
                dos.writeByte(dstMask);

                dos.writeShort(nothing);
                // This extra int makes each v7 record 52 bytes, and 30 records give 24 + 1560 =
                // 1584 bytes.
                dos.writeInt(engine);
            }
            // Record end
            dos.flush();
            dos.close();
            bos.close();

            final byte[] byteArray = bos.toByteArray();

            packet.setData(byteArray);
            packet.setAddress(addr);

        } catch (IOException ex) {
            LogManager.getLogger().log(Level.FATAL, "", ex);
        }
    }
    
        
         /**
          * The data flowset ID is fixed at 0x102 (258), so a collector decodes these records only
          * after receiving a template with that ID, such as generateV9Ipv6Template(addr, (short)
          * 0x102).
          */
         public static void generateV9Ipv6(final DatagramPacket packet, final InetAddress inetAddress,int recordCount) {

        final Random rand = new Random(System.currentTimeMillis());

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            final DataOutputStream dos = new DataOutputStream(bos);

            /**
             * Main Header
             */
            final short version = 9; // netFlow v:9

            final int uptime = 0;
            final int seconds = 1000000;
            final int flowSequence = 0;
            final byte engineId = 00000000;
            
            // The v9 header is 20 bytes: two shorts, then four ints, with engineId widened to a
            // four-byte int.
            dos.writeShort(version);
            dos.writeShort(1); // one flowset per packet

            dos.writeInt(uptime);
            dos.writeInt(seconds);
            dos.writeInt(flowSequence);
            dos.writeInt(engineId);
            
            dos.writeShort(0x102);
            // The flowset length counts its own 4-byte ID and length plus 58 bytes per record, so
            // 10 records give 584. Counts above 1129 overflow the 16-bit field.
            dos.writeShort((recordCount*58)+4);

            /**
             * Flow records (58 Bytes each)
             */
            for (int i = 0; i < recordCount; i++) {

                // A fresh array is made per record, and dstAddress refers to the same array, so
                // both address fields carry identical 16 bytes.
                final byte[] srcAddress = new byte[16];
                rand.nextBytes(srcAddress);

                final byte dstAddress[] = srcAddress;

                // Casting nextInt to short keeps only the low 16 bits, so indexes and ports take
                // any 16-bit value. firstSwitched and lastSwitched are drawn independently, so
                // last may be earlier than first.
                final short inIndex = (short) rand.nextInt();
                final short outIndex = inIndex;
                final int outBytes = rand.nextInt();
                final int outPackets = outBytes;
                final int firstSwitched = rand.nextInt();
                final int lastSwitched = rand.nextInt();

                final short l4SrcPort = (short) rand.nextInt();
                final short l4DstPort = l4SrcPort;

                final byte protocol = 6;
                final byte dstTos = (byte) rand.nextInt(63);


                // Field order and widths here must stay in step with generateV9Ipv6Template:
                // 16+16+2+2+4*4+2+2+1+1 = 58 bytes.
                dos.write(srcAddress);
                dos.write(dstAddress);
                dos.writeShort(inIndex);
                dos.writeShort(outIndex);

                dos.writeInt(outBytes);
                dos.writeInt(outPackets);
                dos.writeInt(firstSwitched);
                dos.writeInt(lastSwitched);

                dos.writeShort(l4SrcPort);
                dos.writeShort(l4DstPort);

                dos.writeByte(protocol);
                dos.writeByte(dstTos);
            }
            // Record end
            dos.flush();
            dos.close();
            bos.close();

            final byte[] byteArray = bos.toByteArray();

            packet.setData(byteArray);
            packet.setAddress(inetAddress);

        } catch (IOException ex) {
            LogManager.getLogger().log(Level.FATAL, "", ex);
        }
    }
         
     /**
      * Writes the same bytes as the three-argument overload, except the data flowset ID comes from
      * packetID, so it can pair with whatever template ID was sent.
      */
     public static void generateV9Ipv6(final DatagramPacket packet, final InetAddress inetAddress,int recordCount,short packetID ) {

        final Random rand = new Random(System.currentTimeMillis());

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            final DataOutputStream dos = new DataOutputStream(bos);

            /**
             * Main Header
             */
            final short version = 9; // netFlow v:9

            final int uptime = 0;
            final int seconds = 1000000;
            final int flowSequence = 0;
            final byte engineId = 00000000;
            
            dos.writeShort(version);
            dos.writeShort(1); // one flowset per packet

            dos.writeInt(uptime);
            dos.writeInt(seconds);
            dos.writeInt(flowSequence);
            dos.writeInt(engineId);
            
            // packetID must equal the template ID previously sent for this layout, or the
            // collector cannot map the 58-byte records.
            dos.writeShort(packetID);
            dos.writeShort((recordCount*58)+4);

            /**
             * Flow records (58 Bytes each)
             */
            for (int i = 0; i < recordCount; i++) {

                final byte[] srcAddress = new byte[16];
                rand.nextBytes(srcAddress);

                final byte dstAddress[] = srcAddress;

                final short inIndex = (short) rand.nextInt();
                final short outIndex = inIndex;
                final int outBytes = rand.nextInt();
                final int outPackets = outBytes;
                final int firstSwitched = rand.nextInt();
                final int lastSwitched = rand.nextInt();

                final short l4SrcPort = (short) rand.nextInt();
                final short l4DstPort = l4SrcPort;

                final byte protocol = 6;
                final byte dstTos = (byte) rand.nextInt(63);


                dos.write(srcAddress);
                dos.write(dstAddress);
                dos.writeShort(inIndex);
                dos.writeShort(outIndex);

                dos.writeInt(outBytes);
                dos.writeInt(outPackets);
                dos.writeInt(firstSwitched);
                dos.writeInt(lastSwitched);

                dos.writeShort(l4SrcPort);
                dos.writeShort(l4DstPort);

                dos.writeByte(protocol);
                dos.writeByte(dstTos);
            }
            // Record end
            dos.flush();
            dos.close();
            bos.close();

            final byte[] byteArray = bos.toByteArray();

            packet.setData(byteArray);
            packet.setAddress(inetAddress);

        } catch (IOException ex) {
            LogManager.getLogger().log(Level.FATAL, "", ex);
        }
    } 
         
     /**
      * Builds and returns a new packet instead of filling one passed in, with the same layout as
      * the packetID overload and a fixed destination address.
      */
     public static DatagramPacket getNextOtfDatagram(int recordCount,short packetID) throws UnknownHostException 
     {
        final DatagramPacket packet =new DatagramPacket(new byte[2048], 2048);
        // Four address bytes for InetAddress.getByAddress; masking with 0xFF before the byte cast
        // leaves these values unchanged.
        final byte[] temp = {(byte)(192 & 0xFF), (byte)(168 & 0xFF), (byte)(1 & 0xFF), (byte)(12 & 0xFF)}; 
    

        final Random rand = new Random(System.currentTimeMillis());

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            final DataOutputStream dos = new DataOutputStream(bos);

            /**
             * Main Header
             */
            final short version = 9; // netFlow v:9

            final int uptime = 0;
            final int seconds = 1000000;
            final int flowSequence = 0;
            final byte engineId = 00000000;
            
            dos.writeShort(version);
            dos.writeShort(1); // one flowset per packet

            dos.writeInt(uptime);
            dos.writeInt(seconds);
            dos.writeInt(flowSequence);
            dos.writeInt(engineId);
            
            dos.writeShort(packetID);
            dos.writeShort((recordCount*58)+4);

            /**
             * Flow records (58 Bytes each)
             */
            for (int i = 0; i < recordCount; i++) {

                final byte[] srcAddress = new byte[16];
                rand.nextBytes(srcAddress);

                final byte dstAddress[] = srcAddress;

                final short inIndex = (short) rand.nextInt();
                final short outIndex = inIndex;
                final int outBytes = rand.nextInt();
                final int outPackets = outBytes;
                final int firstSwitched = rand.nextInt();
                final int lastSwitched = rand.nextInt();

                final short l4SrcPort = (short) rand.nextInt();
                final short l4DstPort = l4SrcPort;

                final byte protocol = 6;
                final byte dstTos = (byte) rand.nextInt(63);


                dos.write(srcAddress);
                dos.write(dstAddress);
                dos.writeShort(inIndex);
                dos.writeShort(outIndex);

                dos.writeInt(outBytes);
                dos.writeInt(outPackets);
                dos.writeInt(firstSwitched);
                dos.writeInt(lastSwitched);

                dos.writeShort(l4SrcPort);
                dos.writeShort(l4DstPort);

                dos.writeByte(protocol);
                dos.writeByte(dstTos);
            }
            // Record end
            dos.flush();
            dos.close();
            bos.close();

            final byte[] byteArray = bos.toByteArray();

            packet.setData(byteArray);
             // getByAddress checks only the array length. An UnknownHostException here is an
             // IOException, so it is caught below and logged.
             packet.setAddress(InetAddress.getByAddress(temp));

        } catch (IOException ex) {
            LogManager.getLogger().log(Level.FATAL, "", ex);
        }
        
     // After a caught exception the packet still holds its original 2048-byte zero buffer and no
     // address.
     return packet;
    }
         
     
     /**
      * Announces the 58-byte IPv6 record layout that the v9 data methods write, under the caller's
      * template ID, and returns it in a new packet.
      */
     public static DatagramPacket generateV9Ipv6Template(final InetAddress inetAddress,final short templateId) {
         
        final DatagramPacket packet = new DatagramPacket(new byte[2048],2048);  
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            final DataOutputStream dos = new DataOutputStream(bos);

            /**
             * Main Header
             */
            final short version = 9; // netFlow v:9

            final int uptime = 0;
            final int seconds = 1000000;
            final int flowSequence = 0;
            final byte engineId = 00000000;
            
            dos.writeShort(version);
            dos.writeShort(1); // one flowset per packet

            dos.writeInt(uptime);
            dos.writeInt(seconds);
            dos.writeInt(flowSequence);
            dos.writeInt(engineId);
            
            dos.writeShort(0); // flowset ID 0: template flowset
            // 56 = 4 bytes of flowset ID and length + 4 bytes of template ID and field count + 12
            // fields of 4 bytes each (type and length).
            dos.writeShort(56);
            
                dos.writeShort(templateId);// template ID
                dos.writeShort(12); // Fields count



                // Each field is its type number, taken from the SnmpInfoElements id cast to
                // IpfixInfoElementId, followed by its byte length. The lengths sum to 58, matching
                // the data records.
                dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.IPV6_SRC_ADDR.getId()).getFieldId());
                dos.writeShort(16);
                
                dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.IPV6_DST_ADDR.getId()).getFieldId());
                dos.writeShort(16);
                
                 dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.INTERFACE_INDEX.getId()).getFieldId());
                dos.writeShort(2);
                
                 dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.OUTPUT_SNMP.getId()).getFieldId());
                dos.writeShort(2);
                
                 dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.IN_BYTES.getId()).getFieldId());
                dos.writeShort(4);
                
                 dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.IN_PKTS.getId()).getFieldId());
                dos.writeShort(4);
                
                 dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.FIRST_SWITCHED.getId()).getFieldId());
                dos.writeShort(4);
                 
                 dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.LAST_SWITCHED.getId()).getFieldId());
                dos.writeShort(4);
                 
                 dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.L4_SRC_PORT.getId()).getFieldId());
                dos.writeShort(2);
                 
                 dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.L4_DST_PORT.getId()).getFieldId());
                dos.writeShort(2);
                 
                 dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.PROTOCOL.getId()).getFieldId());
                dos.writeShort(1);
                 
                 dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.DST_TOS.getId()).getFieldId());
                dos.writeShort(1);
                
                // Record end
            dos.flush();
            dos.close();
            bos.close();

            final byte[] byteArray = bos.toByteArray();

            packet.setData(byteArray);
            packet.setAddress(inetAddress);

        } catch (IOException ex) {
            LogManager.getLogger().log(Level.FATAL, "", ex);
        }
 return packet;
    } 
     
     /**
      * Writes an options template and, in the same packet, a data flowset of options records that
      * uses that template's ID.
      */
     public static void generateV9Ipv6OptionTemplate(final DatagramPacket packet, final InetAddress inetAddress,short templateId, int numOfDataRecords) {

        final Random rand = new Random(System.currentTimeMillis());

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            final DataOutputStream dos = new DataOutputStream(bos);

            /**
             * Main Header
             */
            final short version = 9; // netFlow v:9

            final int uptime = 0;
            final int seconds = 1000000;
            final int flowSequence = 0;
            final byte engineId = 00000000;
            
            dos.writeShort(version);
            dos.writeShort(1); // one flowset per packet

            dos.writeInt(uptime);
            dos.writeInt(seconds);
            dos.writeInt(flowSequence);
            dos.writeInt(engineId);
            
            dos.writeShort(1); // flowset ID 1: options template flowset
                 // 26 = 4 bytes of flowset header + 6 bytes of template ID, scope length and
                 // options length + one 4-byte scope spec + three 4-byte option specs.
                 dos.writeShort(26);
            
                  dos.writeShort(templateId);// template ID
                dos.writeShort(4); // scope length (one 4 byte scope field)
                dos.writeShort(12); // options length (three option fields, 4 bytes each)

                /* scope field: type 1, 4 byte */
                dos.writeShort(1); 
                dos.writeShort(4); 
                 
                /*  4 byte for Application ID*/
                dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.APPLICATION_ID.getId()).getFieldId());
                dos.writeShort(4);
                
                /*  24 byte for Application Name*/
                 dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.APPLICATION_NAME.getId()).getFieldId());
                dos.writeShort(24);
                
                /*  55 byte for Application description*/
                dos.writeShort(((IpfixInfoElementId) SnmpInfoElements.APPLICATION_DESCRIPTION.getId()).getFieldId());
                // Option lengths 4, 24 and 55 plus the 4-byte scope give the 87-byte record
                // written below.
                dos.writeShort(55);
                
            /*Data Record*/    
                 dos.writeShort(templateId); // data flowset uses the template ID
                  
                 // The data flowset length is 4 header bytes plus 87 per record, so 3 records give
                 // 265.
                 dos.writeShort((numOfDataRecords*87)+4);
                 // Zero-filled fixed-width buffers; the text is copied into their start, and the
                 // rest stays zero padding.
                 byte[] appName = new byte[24];
                 byte[] appDesc = new byte[55];
                 
                 // getBytes uses the platform default charset; for these ASCII strings that is one
                 // byte per character, giving 4 and 16 bytes.
                 byte[] tempappName ="test".getBytes();
                 byte[] tempappDesc ="test description".getBytes();
                 
                 // The text is copied only when it is strictly shorter than the field; equal or
                 // longer text leaves the field all zeros instead of being cut.
                 if(tempappName.length < appName.length )
                 {
                     for(int i=0; i< tempappName.length; i++)
                             appName[i]= tempappName[i];
                 }
                 
                 if(tempappDesc.length < appDesc.length )
                 {
                     for(int i=0; i< tempappDesc.length; i++)
                             appDesc[i]= tempappDesc[i];
                 }
                 
                // Every record repeats the same scope value 1, application ID 2 and padded
                // strings, 87 bytes each.
                for (int i = 0; i < numOfDataRecords; i++) {
                    dos.writeInt(1); // scope value
                    dos.writeInt(2); // Application ID
                    dos.write(appName);; //appName
                    dos.write(appDesc);; //appDesc
                }

            // Record end
            dos.flush();
            dos.close();
            bos.close();

            final byte[] byteArray = bos.toByteArray();

            packet.setData(byteArray);
            packet.setAddress(inetAddress);

        } catch (IOException ex) {
            LogManager.getLogger().log(Level.FATAL, "", ex);
        }
    }
    
       
}
