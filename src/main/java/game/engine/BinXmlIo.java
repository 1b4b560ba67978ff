/*
 * Saves a VarStore tree to a binary file and loads it back. writeFile opens an output and passes
 * it to writeStream. writeStream has writeNode walk the tree depth first into a 1024 byte buffer,
 * which flushBuffer writes to the stream and adds to a running CRC32; writeStream then appends the
 * trailer. readFile makes three passes over the input from openInput: it checks the trailer's
 * counters, then the CRC32 of the data, then decodes each record into the VarStore while tracking
 * the open nodes in hierarchy. The buffer, counters, hierarchy and CRC are static and shared by
 * reading and writing, so no two calls may run at once.
 */
package game.engine;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import game.mythdefense.GameManager;

public class BinXmlIo{
  //This class can take a VarStore and read or write it as a binary file
  //The file ends with an 18 byte trailer: a 2 byte checksum of the counters, six 2 byte counters
  //(ints, bytes, booleans, floats, strings, nodes and arrays) and the CRC32 of the data xored with that checksum
  //Record types: 1 int, 2 byte, 3 boolean, 4 float, 5 string, 6 node start, 7 node end,
  //8 float pair, 9 float quad, 10 int array, 11 byte array

  static public void log(String s){
    System.out.println(s);
  }
  static public int readInt(byte[] b,int offset){
    // Big-endian: the byte at offset is the most significant. Each byte is masked with 0xff so
    // that a negative byte such as 0x80 adds 128 instead of spreading its sign over the higher
    // bits; bytes 00 00 01 2C give 300.
    return (b[offset]&0xff)<<24|(b[offset+1]&0xff)<<16|(b[offset+2]&0xff)<<8|(b[offset+3]&0xff);
  }
  static public char readChar(byte[] b,int offset){
    // Joins two big-endian bytes into an unsigned 16 bit value, so FF FE gives 65534; readFile
    // uses it for the trailer checksum, the counters and node child counts.
    return (char)((b[offset]&0xff)<<8|(b[offset+1]&0xff));
  }
  static public int computeHash(byte[] b,int offset,int length){
    // The 16 bit register starts at 0xffff, so the result is always between 0 and 65535;
    // writeStream runs it over the 12 counter bytes and readFile repeats that to check them.
    char crc=0xffff;
    // The length is clipped to the bytes left after offset, so a length that is too large cannot
    // read past the array.
    int len=Math.min(length,b.length-offset);
    for(int i=offset;i<offset+len;i++){
      // Each byte is xored into the high byte of the register, and the mixed value q is shifted
      // back in; the char cast drops everything above 16 bits.
      int q=((crc>>8)^b[i])&0xff;
      q^=q>>4;
      crc=(char)((crc<<8)^(q<<12)^(q<<5)^q);
    }
    return crc&0xffff;
  }
  static public int writeInt(int i,byte[] b,int offset){
    // Most significant byte first, matching readInt; the long masks take the top byte of a
    // negative int correctly. Returns the 4 bytes used so callers can add it to their offset.
    b[offset+0]=(byte)((i&0xff000000L)>>24);
    b[offset+1]=(byte)((i&0x00ff0000L)>>16);
    b[offset+2]=(byte)((i&0x0000ff00L)>>8);
    b[offset+3]=(byte)(i&0x000000ffL);
    return 4;
  }
  static public int writeFloat(float f,byte[] b,int offset){
    // Stores the float's raw bits in the same big-endian layout as writeInt, so readFloat restores
    // the same value.
    int i=Float.floatToIntBits(f);
    b[offset+0]=(byte)((i&0xff000000L)>>24);
    b[offset+1]=(byte)((i&0x00ff0000L)>>16);
    b[offset+2]=(byte)((i&0x0000ff00L)>>8);
    b[offset+3]=(byte)(i&0x000000ffL);
    return 4;
  }
  static public float readFloat(byte[] b,int offset){
    return Float.intBitsToFloat(((b[offset]&0xff)<<24|(b[offset+1]&0xff)<<16|(b[offset+2]&0xff)<<8|(b[offset+3]&0xff))&0xffffffff);
  }
  public static int writeChar(char c,byte[] b,int offset){
    // High byte first, the order readChar expects; returns the 2 bytes used.
    b[offset+0]=(byte)((c&0xff00)>>8);
    b[offset+1]=(byte)(c&0x00ff);
    return 2;
  }

  //fileMode: 1 zip archive, 2 file path, 3 app local storage, 4 APK assets
  static public InputStream openInput(String file, int fileMode){
    // Stays null for an unknown mode or when the source cannot be opened; readFile treats null as
    // file not found (-2).
    InputStream inStream=null;
    if(fileMode==1){
      ZipFile zf=null;
      try{
        zf=new ZipFile(file);
      }catch(IOException ie){
        //File not found as a zip
        return null;
      }
      Enumeration e=zf.entries();
      // Only the first entry that is not a directory is returned; later entries are never read.
      while(e.hasMoreElements()){
        ZipEntry ze=(ZipEntry)e.nextElement();
        if(!ze.isDirectory()){
          // A final copy of the archive lets the anonymous stream below close it.
          final ZipFile archive=zf;
          try{
            //closing the entry's stream closes the archive too
            inStream=new FilterInputStream(zf.getInputStream(ze)){
              public void close() throws IOException{
                super.close();
                archive.close();
              }
            };
          }catch(IOException ioe){  
          }
          break;
        }
      }
    }else if(fileMode==4){
        // Asset and local storage modes go through GameManager.activity, so it must be set before
        // the call.
        AssetManager as = GameManager.activity.getResources().getAssets();
        if(as!=null){
            try{
                inStream = as.open(file);
            }catch(Exception e){
            }
        }
    }else if(fileMode==3){
      try{
        // App private storage, the same place writeFile mode 3 writes to.
        inStream=GameManager.activity.openFileInput(file);    
      }catch(java.io.FileNotFoundException fne){
      }
    }else if(fileMode==2){
      try{
        // A plain path, the same one writeFile mode 2 writes to.
        inStream=new FileInputStream(file);    
      }catch(java.io.FileNotFoundException fne){
      }
    }
    return inStream;
  }

  //a stream may return fewer bytes than asked (a compressed zip entry does), so reads go on until
  //length bytes are in or the stream ends; returns the number read
  static private int readFully(InputStream in,byte[] b,int offset,int length) throws IOException{
    int done=0;
    while(done<length){
      int n=in.read(b,offset+done,length-done);
      // A negative count means end of stream; the smaller total lets callers detect a truncated
      // file.
      if(n<0)break;
      done+=n;
    }
    return done;
  }

  //counters: 0 ints, 1 bytes, 2 booleans, 3 floats, 4 strings, 5 nodes and arrays
  static private char[] counters=new char[6];
  /**
   * Working buffer for both directions: records are decoded from it and built in it, and
   * writeStream also assembles the 18 byte trailer in it.
   */
  static private byte[] buffer=new byte[1024];
  /**
   * Holds the 2 byte trailer checksum and then the 4 byte stored hash while reading.
   */
  static private byte[] byteBuffer=new byte[4];
  /**
   * Indices of the open nodes while reading; entry 0 stays 0xffff and is the parent of values
   * outside any node, so up to 14 nodes can nest.
   */
  static private char[] hierarchy=new char[15];
  /**
   * CRC32 over the data bytes only, not the trailer; it is reset at the start of each read and
   * write.
   */
  static private CRC32 crcCheck=new CRC32();

  static{
    String[] typeNames={"*","TYPE_INT","TYPE_BYTE","TYPE_BOOL","TYPE_FLOAT","TYPE_STRING","TYPE_NODE",
        "TYPE_FLOAT_PAIR","TYPE_FLOAT_QUAD","TYPE_INT_ARRAY"};
  }

  /**
   * Returns the VarStore index of the first node read, or a negative code: -1 file too short, -2
   * not found or an exception, -4 nesting too deep, -5 short read, -6 bad record, -7 counters
   * checksum mismatch, -8 data CRC mismatch. A file with no node record returns 65535.
   */
  static public int readFile(String file,VarStore vstore,int fileMode){
    int ret=0;
    // 0xffff marks that no node has been read yet.
    char rootIndex='\uffff';
    InputStream inStream=null;
    try{
      inStream=openInput(file, fileMode);
      if(inStream==null){
        //file not found!
        return -2;
      }
      //the trailer alone takes 18 bytes
      int available=inStream.available();
      if(available<=18){
        inStream.close();
        return -1;
      }
      // The data length comes from available(): in a 100 byte file skipLength is 82 and the
      // trailer fills bytes 82 to 99.
      int skipLength=available-18;
      inStream.skip(skipLength);      
      readFully(inStream,byteBuffer,0,2);
      char crc=readChar(byteBuffer,0);

      readFully(inStream,buffer,0,12);
      if(computeHash(buffer,0,12)!=crc){
        // Setting ret before returning makes the finally block close the stream.
        ret=-7;
        return ret;
      }
      // Same order in which writeStream stored the counters.
      for(int i=0;i<6;i++)counters[i]=readChar(buffer,i*2);

      readFully(inStream,byteBuffer,0,4);
      // the stored hash is xored with the counters checksum
      int headerValue = crc^readInt(byteBuffer,0);
        //headerValue now has the hash value we need, compute the hash on the other
        // contents and see if the values match. If not, reject the file
      inStream.close();
      // The stream cannot rewind, so it is opened again to hash the data from its start.
      inStream=openInput(file, fileMode);
      crcCheck.reset();

      int dataLength=skipLength;
      while(dataLength>0){
        // At most 1024 bytes per step; 82 data bytes take one step.
        int requestSize=buffer.length>dataLength?dataLength:buffer.length;
        {
          //buffer loaded in segments
          int bytesRead=readFully(inStream,buffer,0,requestSize);
          if(bytesRead==requestSize){
            dataLength-=bytesRead;
            crcCheck.update(buffer,0,requestSize);
          }else{
            // The check below reports this short read as -8, the same as a CRC mismatch.
            ret=-5;
            break;
          }
        }
      }
      inStream.close();
      // The mask keeps the low 32 bits of the CRC so it compares equal to the int taken from the
      // trailer.
      int crcCalculation = (int)(crcCheck.getValue()&0xFFFFFFFFL);

      if(ret!=0 || headerValue!=crcCalculation){
        ret=-8;
        return ret;
      }

      // hasRoom gets the six counts from the trailer before any value is decoded.
      if(!vstore.hasRoom(counters)){
        //if not enough space, create more space for this
        vstore.store(counters[0],counters[1],counters[2],counters[3],counters[4],counters[5],true);
      }

      // A third opening, this time to decode the records.
      inStream=openInput(file, fileMode);

      if(inStream==null){
        return -2;
      }
      // Clears the open-node indices left by an earlier read.
      for(int h=0;h<hierarchy.length;h++)hierarchy[h]='\uffff';
      dataLength=skipLength;
      // offset counts the bytes of an incomplete record carried to the buffer start from the last
      // chunk; the next read lands after them.
      int offset=0;
      int level=0;
      //now build the variable store
      while(dataLength>0){
        // With 4 bytes carried over, at most 1020 new bytes are read.
        int byteLength=Math.min(buffer.length-offset,dataLength);
        if(readFully(inStream,buffer,offset,byteLength)!=byteLength){
          ret=-5;
          break;
        }
        dataLength-=byteLength;
        int end=offset+byteLength;
        int bytesUsed=0;
        offset=0;
        // Each record is a type byte, a flags byte passed to VarStore as alloc, then the payload.
        while(bytesUsed<end){
          byte type=buffer[bytesUsed];
          if(type<1||type>11){
            ret=-6;
            break;
          }
          int blockSize=0;
          switch(type){
            // Fixed sizes include the type and flags bytes: int and float 2+4, byte and boolean
            // 2+1, node start 2 plus a 2 byte child count, node end 2, float pair 2+8, float quad
            // 2+16.
            case 1:case 4:blockSize=6;break;
            case 2:case 3:blockSize=3;break;
            case 6:blockSize=4;break;
            case 7:blockSize=2;break;
            case 8:blockSize=10;break;
            case 9:blockSize=18;break;
          }
          //strings and arrays keep their length in the third byte
          if(blockSize==0&&end-bytesUsed>=3){
            // The length byte is signed, so a length above 127 reads as negative and is rejected
            // with -6.
            if(buffer[bytesUsed+2]<0){
              ret=-6;
              break;
            }
            if(type==5||type==11){
              blockSize=3+buffer[bytesUsed+2];
            }else if(type==10){
              // An int array of 5 takes 3+20 = 23 bytes.
              blockSize=3+(buffer[bytesUsed+2]*4);
            }
          }
          // A blockSize still 0 means the length byte has not arrived yet. If a quad starts 4
          // bytes before end, those 4 bytes move to the front and offset becomes 4.
          if(blockSize==0||(blockSize>0&&blockSize>end-bytesUsed)){
            //incomplete record, keep it for the next read
            offset=end-bytesUsed;
            System.arraycopy(buffer,bytesUsed,buffer,0,offset);
            break;
          }
          bytesUsed++;
          byte alloc=buffer[bytesUsed++];
          if(type==6){
            // At level 14 every hierarchy slot is in use, so one more node start is refused with
            // -4.
            if(level==hierarchy.length-1){
              log("Maximum hierarchy inlay ("+hierarchy.length+") exceeded");
              ret=-4;
              break;
            }
            char bLength=readChar(buffer,bytesUsed);
            bytesUsed+=2;
            // A top level node gets its index from allocIndex, a nested one from allocSlotAt under
            // its parent; both are passed the stored child count.
            if(level==0){
              level++;
              hierarchy[level]=(char)vstore.allocIndex(alloc,bLength);
            }else{
              level++;
              hierarchy[level]=(char)vstore.allocSlotAt(alloc,hierarchy[level-1],bLength);
            }
            // Only the first node read becomes the return value.
            if(rootIndex=='\uffff')rootIndex=hierarchy[level]; // root index established
          }else if(type==7){
            //end of node, one level up
            if(level==0){
              // An end record with no open node means the file is malformed.
              ret=-6;
              break;
            }
            hierarchy[level]='\uffff';
            level--;
          }else if(type==1){
            // Values go under the innermost open node, or under 0xffff at top level.
            vstore.setInt(alloc,readInt(buffer,bytesUsed),hierarchy[level]);
            bytesUsed+=4;
          }else if(type==4){
            float fl=readFloat(buffer,bytesUsed);
            vstore.setFloat(alloc,fl,hierarchy[level]);
            bytesUsed+=4;
          }else if(type==8){
            // A pair gets a 2 slot entry under the current node, and both floats are set with the
            // index it returns; the quad below does the same with 4.
            int initIndex=vstore.allocSlotAt(alloc,hierarchy[level],2);
            vstore.setFloat(alloc,readFloat(buffer,bytesUsed),initIndex);
            bytesUsed+=4;
            vstore.setFloat(alloc,readFloat(buffer,bytesUsed),initIndex);
            bytesUsed+=4;
          }else if(type==9){
            int initIndex=vstore.allocSlotAt(alloc,hierarchy[level],4);
            vstore.setFloat(alloc,readFloat(buffer,bytesUsed),initIndex);
            bytesUsed+=4;
            vstore.setFloat(alloc,readFloat(buffer,bytesUsed),initIndex);
            bytesUsed+=4;
            vstore.setFloat(alloc,readFloat(buffer,bytesUsed),initIndex);
            bytesUsed+=4;
            vstore.setFloat(alloc,readFloat(buffer,bytesUsed),initIndex);
            bytesUsed+=4;
          }else if(type==10){
            //new collection
            int initIndex=vstore.allocSlotAt(alloc,hierarchy[level],buffer[bytesUsed]);
            for(int j=0;j<buffer[bytesUsed];j++){
              vstore.setInt(alloc,readInt(buffer,bytesUsed+1+j*4),initIndex);
            }
            // Skips the count byte and the values: 5 ints move bytesUsed on by 21.
            bytesUsed+=4*buffer[bytesUsed]+1;
          }else if(type==11){
            int initIndex=vstore.allocSlotAt(alloc,hierarchy[level],buffer[bytesUsed]);
            for(int j=0;j<buffer[bytesUsed];j++){
              vstore.setByte(alloc,buffer[bytesUsed+1+j],initIndex);
            }
            bytesUsed+=buffer[bytesUsed]+1;
          }else if(type==5){
            bytesUsed++;
            // bytesUsed now points past the length byte, which sits at bytesUsed-1.
            vstore.setBytes(alloc,buffer,bytesUsed,buffer[bytesUsed-1],hierarchy[level]);
            bytesUsed+=buffer[bytesUsed-1];
          }else if(type==3){
            // Only 0x01 reads as true; any other byte is false.
            vstore.setBoolean(alloc,buffer[bytesUsed++]==0x01,hierarchy[level]);
          }else if(type==2){
            vstore.setByte(alloc,buffer[bytesUsed++],hierarchy[level]);
          }
        }
        if(ret!=0){
          break;
        }
      }
      inStream.close();
      if(ret!=0){
        return ret;
      }
      // ret is 0 here, so the finally block does not close the stream again.
      return rootIndex;
    }catch (Exception d){
      // Any exception, whether from a stream or a VarStore call, gives -2, and the finally block
      // closes the stream.
      d.printStackTrace();
      ret=-2;
    }finally{
      if(ret!=0){
        if(inStream!=null)try{
          inStream.close();
        }catch(IOException ex){
          ex.printStackTrace();
        }
      }
    }
    return ret;
  }


  static private int flushBuffer(int offset,int spaceNeeded,FileOutputStream outStream) throws IOException{
    // The >= test leaves room for the next record: at offset 1020 an 18 byte quad first sends the
    // 1020 bytes out. Each byte written also goes into crcCheck, so the trailer CRC covers exactly
    // the data.
    if(offset+spaceNeeded>=buffer.length){
      //a failed write ends the save, which writeStream reports
      crcCheck.update(buffer,0,offset);
      outStream.write(buffer,0,offset);
      offset=0;
    }
    return offset;
  }

  /**
   * Appends the records for the entry at index to buffer from offset, sends full buffers out
   * through flushBuffer and returns the new offset; it also raises the counters and recurses into
   * child nodes.
   */
  static private int writeNode(int index, VarStore vstore, FileOutputStream outStream, int offset) throws IOException{
    int l=0;
    int spaceNeeded=0;
    byte sTypeFound=0;
    boolean similarValues=true;
    if(vstore.types[index]==6){
      //children of one simple type sharing the node's flags are written as a packed array
      for(int j=vstore.firstEntry(index);j!=65535 && similarValues;j=vstore.lookupInt(index,j)){
        int vIndex=vstore.lookupChar(index,j);  //linkedlist reference index
        if(sTypeFound==0){
          sTypeFound=vstore.types[vIndex];
        }else{
          //check to make sure all types are the same
          if(sTypeFound!=vstore.types[vIndex] || vstore.types[vIndex]==0)similarValues=false;
        }
        // Because the flags must match the node's, the packed record's single flags byte stands
        // for every child.
        if(vstore.flags[vIndex]!=vstore.flags[index])similarValues=false;
        if(similarValues)l++;
      }
      if(l<1)similarValues=false;
      if(similarValues){
        // Exactly 2 or 4 floats pack into a pair or a quad, and ints and bytes pack at any count;
        // booleans, strings, child nodes or 3 floats fall back to a plain node.
        if(l==2 && sTypeFound == 4){
          sTypeFound=8;
        }else if(l==4 && sTypeFound == 4){
          sTypeFound=9;
        }else{
          if(sTypeFound ==1){
            sTypeFound=10;
          }else if(sTypeFound ==2){
            sTypeFound=11;              
          }else{
            similarValues=false;
          }
        }
      }
      if(similarValues){
        switch(sTypeFound){
          case 8:{
            spaceNeeded=10;
            break;
          }
          case 9:{
            spaceNeeded=18;
            break;
          }
          case 10:{
            // No break: ints fall into the byte case, so 5 ints give l = 20 and need 3+20 = 23
            // bytes.
            l=l*4;  // make the length correct for the binary stream
          }
          case 11:{
            spaceNeeded=3+l;  // type, flags and length bytes
            break;
          }
        }
        // Flushing first keeps the whole record inside one fill of the buffer.
        offset=flushBuffer(offset,spaceNeeded,outStream);
        switch(sTypeFound){
          case 9:
          case 8:{
            buffer[offset++]=sTypeFound;
            buffer[offset++]=vstore.flags[index];
            for(int j=vstore.firstEntry(index);j!=65535;j=vstore.lookupInt(index,j)){
              int vi=vstore.lookupChar(index,j);  //linkedlist reference index
              offset+=writeFloat(vstore.source.floatValues[vstore.chars[vi]],buffer,offset);
            }
            if(sTypeFound==8){
              // A pair counts 2 floats and a quad 4, plus one entry in counters[5], so the trailer
              // counts match what readFile will read.
              counters[3]+=2;
            }else{
              counters[3]+=4;
            }
            counters[5]++;
            break;
          }
          case 10:{
            buffer[offset++]=sTypeFound;
            buffer[offset++]=vstore.flags[index];
            // The count byte is the child count cast to a byte; readFile reads back that many
            // values.
            byte slot=(byte)vstore.getChildCount(index);
            buffer[offset++]=slot;
            for(int j=vstore.firstEntry(index);j!=65535;j=vstore.lookupInt(index,j)){
              int vi=vstore.lookupChar(index,j);  //linkedlist reference index
              writeInt(vstore.source.intValues[vstore.chars[vi]],buffer,offset);
              offset+=4;
            }
            counters[0]+=slot;
            counters[5]++;    
            break;
          }
          case 11:{
            buffer[offset++]=sTypeFound;
            buffer[offset++]=vstore.flags[index];
            byte slot=(byte)vstore.getChildCount(index);
            buffer[offset++]=slot;
            for(int j=vstore.firstEntry(index);j!=65535;j=vstore.lookupInt(index,j)){
              int vi=vstore.lookupChar(index,j);  //linkedlist reference index
              buffer[offset++]=vstore.source.byteValues[vstore.chars[vi]];
            }
            counters[1]+=slot;
            counters[5]++;    
            break;          
          }
        }
      }else{    
        // Node start is type 6, the node's flags and a 2 byte child count, which readFile passes
        // on when it allocates the node.
        spaceNeeded=4;
        offset=flushBuffer(offset,spaceNeeded,outStream);
        buffer[offset++]=6;
        buffer[offset++]=vstore.flags[index];
        offset+=writeChar((char)vstore.getChildCount(index),buffer,offset);
        counters[5]++;  
        for(int j=vstore.firstEntry(index);j!=65535;j=vstore.lookupInt(index,j)){
          int vIndex=vstore.lookupChar(index,j);  //linkedlist reference index
          // Children are written depth first, each call returning the offset for the next.
          offset=writeNode(vIndex,vstore,outStream,offset);
        }
        spaceNeeded=2;  
        offset=flushBuffer(offset,spaceNeeded,outStream);
        // The end record also carries the flags byte; readFile reads it but does not use it.
        buffer[offset++]=7;
        buffer[offset++]=vstore.flags[index];
      }
    }else{
      // A leaf needs type, flags and payload bytes, and a string adds a length byte plus its
      // stored length. Any other type leaves spaceNeeded at 0 and writes nothing.
      spaceNeeded = 0;  
      switch(vstore.types[index]){
        case 1:case 4:spaceNeeded=6;break;
        case 5:spaceNeeded=3+vstore.source.stringLengths[vstore.chars[index]];break;
        case 3:case 2:spaceNeeded=3;break;
      }
      offset=flushBuffer(offset,spaceNeeded,outStream);
      switch(vstore.types[index]){
        case 1:{
          buffer[offset++]=vstore.types[index];
          buffer[offset++]=vstore.flags[index];
          // chars[index] is this value's position in the source arrays; every leaf type uses the
          // same lookup.
          offset+=writeInt(vstore.source.intValues[vstore.chars[index]],buffer,offset);
          counters[0]++;
          break;
        }
        case 4:{
          buffer[offset++]=vstore.types[index];
          buffer[offset++]=vstore.flags[index];
          offset+=writeFloat(vstore.source.floatValues[vstore.chars[index]],buffer,offset);
          counters[3]++;
          break;
        }
        case 5:{
          buffer[offset++]=vstore.types[index];
          buffer[offset++]=vstore.flags[index];
          // The length byte comes from stringLengths, and readString returns the number of bytes
          // it copied, which moves offset on.
          buffer[offset++]=vstore.source.stringLengths[vstore.chars[index]];
          offset+=vstore.source.readString(vstore.chars[index],buffer,offset);
          counters[4]++;
          break;
        }
        case 3:{
          buffer[offset++]=vstore.types[index];
          buffer[offset++]=vstore.flags[index];
          // Booleans are stored as 0x01 or 0x00, the values readFile tests for.
          buffer[offset++]=vstore.source.boolValues[vstore.chars[index]]?(byte)0x01:(byte)0x00;
          counters[2]++;
          break;
        }
        case 2:{
          buffer[offset++]=vstore.types[index];
          buffer[offset++]=vstore.flags[index];
          buffer[offset++]=vstore.source.byteValues[vstore.chars[index]];
          counters[1]++;
          break;
        }
      }      
    }
    return offset;
  }
  
  static public int writeFile(String fileName,int fileMode,VarStore vstore,int index){
    // Only a file path (2) or app private storage (3) can be written; the zip and asset modes
    // return -3.
    if(fileMode!=2&&fileMode!=3){
      return -3;
    }
    int ret=0;
    FileOutputStream f=null;
    try {
      if(fileMode==2){
        f=new FileOutputStream(fileName);
      }else{
        // MODE_PRIVATE creates or replaces the file in the app's own storage, where readFile mode
        // 3 looks.
        f=GameManager.activity.openFileOutput(fileName,Context.MODE_PRIVATE);
      }
    }catch(IOException e){
      e.printStackTrace();
      ret=-1;
    }catch(Exception d){
      d.printStackTrace();
      ret=-2;
    }finally{
      // When opening throws, f stays null, so this also turns the -1 from an IOException into -2;
      // any failed open returns -2.
      if(f==null)ret=-2;
    }
    if(ret==0){
      // The stream is closed whatever writeStream returns, and a failing close is ignored.
      ret=writeStream(f,vstore,index);
      try{
        f.close();
      }catch(IOException e){}
    }
    return ret;
  }
  /**
   * Returns 0 on success, -1 on an IOException and -2 on any other exception.
   */
  static public int writeStream(FileOutputStream outStream,VarStore vstore,int index){
    int ret=0;
    // writeNode only adds to the counters and the CRC, so both must start from zero.
    for(byte i=0;i<counters.length;i++)counters[i]=0;
    crcCheck.reset();
    try{
        int offset=writeNode(index,vstore,outStream,0);
        // Sends the last, partly filled buffer, adding it to the CRC first so the CRC covers every
        // data byte.
        if(offset>0){
            crcCheck.update(buffer,0,offset);
            outStream.write(buffer,0,offset);
        }
        int crcValue = (int)(crcCheck.getValue()&0xFFFFFFFFL);
        
        // The trailer is built in the now free buffer: the counters at bytes 2 to 13, their
        // checksum at 0 and 1, and the xored CRC at 14 to 17, the layout readFile expects after
        // the data.
        for(int k=0;k<counters.length;k++){
          writeChar(counters[k],buffer,k*2+2);
        }
        int crcCalculation = computeHash(buffer,2,12);
        writeChar((char)crcCalculation,buffer,0);
        // & binds tighter than ^, so the mask applies only to the 16 bit checksum; the result is
        // crcValue xor the checksum, which readFile undoes by xoring with the same checksum.
        writeInt((int)( crcValue^crcCalculation&0xFFFFFFFFL),buffer,14);
        outStream.write(buffer,0,18);
      }catch(IOException e){
        e.printStackTrace();
        ret=-1;
      }catch(Exception d){
        d.printStackTrace();
        ret=-2;
      }
    return ret;
  }
}
