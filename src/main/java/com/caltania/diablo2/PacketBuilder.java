/*
 * Collects small binary records (text, stats, item definitions, rectangles and string-table
 * entries) in call order, then packs them into frames that each start with a 22-byte header.
 * Multi-byte fields are written low byte first through lo and hi. Each add method returns this for
 * chaining and silently drops input that fails its checks. Only visible records raise count, while
 * string-table records are stored without counting, so the limits in build treat the two kinds
 * differently.
 */
package com.caltania.diablo2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PacketBuilder {
    /**
     * Records in insertion order; build packs them in this order and sameAs compares them in this
     * order.
     */
    private final List<byte[]> packets=new ArrayList<>();
    /**
     * Counts only records added with c true, so string-table entries never count toward the 400
     * limit in build.
     */
    private int count;
    /**
     * The name already emitted for each index 0..255; the first name stored for an index is kept.
     */
    private final String[] strings=new String[256];
    private int version=2;
    private void addPacket(byte[] data,boolean c){packets.add(data);if(c)count++;}

    /**
     * Takes bits 8..15 only, so values above 65535 are truncated: 70000 is 0x11170, giving hi 0x11
     * and lo 0x70.
     */
    private static byte hi(int v){return(byte)(v>>8);}
    private static byte lo(int v){return(byte)v;}

    int getCount(){return count;}
    boolean isEmpty(){return count==0;}

    PacketBuilder addText(int x,int y,int color,int font,int sort,String text) {
        if(text!=null && !text.isEmpty()) {
            // Capping at 63 characters keeps the length in one byte and the record at most
            // 9+126=135 bytes, under the 226-byte payload a frame allows.
            if(text.length() > 63) text = text.substring(0, 63);
            byte[] p = new byte[9+text.length()*2];
            p[0]=2;p[1]=lo(x);p[2]=hi(x);p[3]=lo(y);p[4]=hi(y);
            p[5]=(byte)color;p[6]=(byte)font;p[7]=(byte)sort;p[8]=(byte)text.length();
            // Each character becomes two little-endian bytes, and characters below 32 are sent as
            // a space; 'A' gives 0x41, 0x00.
            for(int i=0;i<text.length();i++){char c=text.charAt(i);int v=c>=32?text.charAt(i):' ';p[9+i*2]=lo(v);p[10+i*2]=hi(v);}
            addPacket(p,true);
        }
        return this;
    }

    PacketBuilder addStats(int value,int expValue,int x,int y,int sort) {
        // Both coordinates must be positive, so a record at x=0 or y=0 is dropped.
        if(x>0&&y>0)addPacket(new byte[]{4,lo(value),hi(value),lo(expValue),hi(expValue),lo(x),hi(x),lo(y),hi(y),(byte)sort},true);
        return this;
    }

    private void addString(int index,String s) {
        // On a repeated index this returns at once, so a later, different name for that index is
        // ignored and no record is emitted.
        if(strings[index]!=null)return;
        strings[index]=s;
        // The length byte wraps above 255, and a name longer than 223 bytes makes build return
        // null because 22+3+224 exceeds 248.
        byte[]d=s.getBytes(StandardCharsets.US_ASCII);
        byte[]p=new byte[3+d.length];
        p[0]=7;p[1]=(byte)index;p[2]=(byte)d.length;
        System.arraycopy(d,0,p,3,d.length);
        addPacket(p,false);
    }

    PacketBuilder addItemDef(int index,String name,int subtype,int invWidth,int invHeight,int invLeft,int invTop,int cellSize,int baseSort,int cols,int rows) {
        // The index range guards the strings array; the string record is added before the
        // definition, so it precedes the definition in the output.
        if(index>=0&&index<256&&name!=null&&cols>0&&rows>0) {
            addString(index,name);
            addPacket(new byte[]{3,(byte)index,(byte)subtype,lo(invWidth),hi(invWidth),lo(invHeight),hi(invHeight),lo(invLeft),hi(invLeft),lo(invTop),hi(invTop),lo(cellSize),hi(cellSize),lo(baseSort),hi(baseSort),lo(cols),hi(cols),lo(rows),hi(rows),3},true);
        }
        return this;
    }

    PacketBuilder addPair(int x,int y,int w,int h,int type,int mode) {
        // Width and height must be positive or nothing is added.
        if(w>0&&h>0)addPacket(new byte[]{1,lo(x),hi(x),lo(y),hi(y),lo(w),hi(w),lo(h),hi(h),(byte)type,(byte)mode},true);
        return this;
    }

    /**
     * Compares stored records byte by byte and in order; count and version take no part.
     */
    boolean sameAs(PacketBuilder other) {
        if(other==null||other.packets.size()!=packets.size())return false;
        for(int i=0;i<packets.size();i++)if(!Arrays.equals(packets.get(i),other.packets.get(i)))return false;
        return true;
    }

    PacketBuilder setVersion(int v){version=v;return this;}

    // Splits the packets into frames of at most 248 bytes, each with a 22-byte "D2AC" header.
    byte[][] build(int frameType,int frameIndex,int clientW,int clientH,int lifetimeMs) {
        // Returns null here for too many counted records, and below when a single record cannot
        // fit a frame or more than 32 frames are needed.
        if(count>400)return null;
        List<ByteArrayOutputStream> splits=new ArrayList<>();
        ByteArrayOutputStream cur=new ByteArrayOutputStream();
        int sz=0;
        for(byte[] p:packets) {
            if(22+p.length>248)return null;
            // Greedy packing: a new frame starts when the next record would overflow. With 200
            // payload bytes, a 30-byte record gives 22+200+30=252>248, so it opens the next frame.
            if(sz>0&&22+sz+p.length>248){splits.add(cur);cur=new ByteArrayOutputStream();sz=0;}
            cur.write(p,0,p.length);
            sz+=p.length;
        }
        if(sz>0)splits.add(cur);
        if(splits.size()>32)return null;
        // With no records, one header-only frame is still produced, and its frame-count byte is 0.
        int total=splits.isEmpty()?1:splits.size();
        byte[][] out=new byte[total][];
        for(int i=0;i<total;i++) {
            byte[] data=splits.isEmpty()?new byte[0]:splits.get(i).toByteArray();
            byte[] f=new byte[22+data.length];
            f[0]='D';f[1]='2';f[2]='A';f[3]='C';
            f[4]=1;f[5]=33;
            f[8]=(byte)frameType;
            f[9]=(byte)version;
            f[10]=(byte)i;f[11]=(byte)splits.size();
            // The frame index is stored as four little-endian bytes; bytes 6 and 7 stay zero.
            f[12]=(byte)frameIndex;f[13]=(byte)(frameIndex>>8);f[14]=(byte)(frameIndex>>16);f[15]=(byte)(frameIndex>>24);
            f[16]=lo(lifetimeMs);f[17]=hi(lifetimeMs);
            f[18]=lo(clientW);f[19]=hi(clientW);
            f[20]=lo(clientH);f[21]=hi(clientH);
            System.arraycopy(data,0,f,22,data.length);
            out[i]=f;
        }
        return out;
    }
}
