/*
 * Provides an abstract full-screen game canvas that loads a packed resource index, rebuilds
 * paletted PNG images in memory, keeps persistent score tables and integer values in one record
 * store record, and turns key and pointer events into boolean flags. loadResources must run first:
 * it sets the frame interval, the screen clip size, the save layout and the MIDlet that run() uses
 * to exit. run() then paces frames, calling the subclass's update() and then repainting, which
 * calls render(). Key handlers, the frame loop and paint share the public key and pointer flags.
 * hideNotify and the next paint call pauseGame and resumeGame around a pause.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply onLoaded, update, render, pauseGame and resumeGame. The frame loop keeps
 * running while gameThread is non-null, and stopGame clears it.
 */
public abstract class GameBase extends Canvas implements Runnable {  
    /**
     * Set by hideNotify, which stops update() from running. The next paint clears it and resumes
     * music and the game.
     */
    protected boolean  paused;
    protected boolean  exitRequested = false;  
    public int screenWidth = 120;
    public int screenHeight = 160;
	/**
	 * pointerDown stays true after a release until run() clears it following an update. A tap
	 * shorter than one frame is therefore still seen by one update.
	 */
	public boolean pointerDown;
	private boolean pointerUp;
	public int pointerX,pointerY;  
	/**
	 * Persisted integers, valueCount of them, saved after the score tables in the same record.
	 */
	int[] values;
    /**
     * Set on a soft-key press and turned by run() into a one-update upKey or downKey.
     */
    private boolean softLeftLatch = false;
    private boolean softRightLatch = false;
    

    public Thread gameThread = null;
    /**
     * Gates both update() in run() and render() in paint().
     */
    public boolean running = true;
	private long lastFrameTime;
	/**
	 * Milliseconds per frame, derived in loadResources from the frames-per-second byte.
	 */
	private int frameInterval;
	private int width, height;
    /**
     * Used by run() to call notifyDestroyed once an exit is requested.
     */
    private start midlet;
    
    protected GameBase() {
        paused      = false;
        randomSeed = (int)System.currentTimeMillis();
        
        // With repeat allowed, the early return in keyPressed never fires.
        allowKeyRepeat = true;
        
        running = true;
        
        // CRC-32 lookup table used for the PNG chunk checksums
        crcTable = new int[256];
        for (int n=0;n<256;n++) {
            int c=n;
            
            // Each of the eight steps shifts the value right one bit and XORs in the reflected
            // polynomial when the bit shifted out was 1.
            for (int bit=0;bit<8;bit++)
                if ((c&1)==1)  c=0xEDB88320 ^ (c>>>1);
                else            c>>>=1;
            
            crcTable[n]=c;
        }
        setFullScreenMode(true);
		resetKeys();
        currentMusic = null;
    }
    
    /**
     * Reads a little-endian 16-bit value, so the bytes 0x34 and 0x12 give 0x1234. Values above
     * 0x7FFF come back negative, which is why palette offsets are masked with 0xFFFF later. At end
     * of stream each read() gives -1, which masks to 255.
     */
    private static short readShort(InputStream stream) throws IOException {
        int result = stream.read()&255;
        result |= (stream.read()&255)<<8;
        return (short)result;
    }
    /**
     * Reads a little-endian unsigned 24-bit value in the range 0 to 16777215.
     */
    private static int readInt24(InputStream stream)throws IOException {
        int result = stream.read()&255;
        result |= (stream.read()&255)<<8;
        result |= (stream.read()&255)<<16;
        return result;
    }
    
    /**
     * Strings are zero-terminated, and each stored byte b holds the character 255-b, so a stored
     * 190 becomes 65. The terminator is tested on the raw byte before inversion. At end of stream,
     * read() gives -1, which inverts to a NUL char that is appended before the loop ends.
     */
    private static String readString(InputStream stream) throws IOException {
        char ch;
        String str="";
        do {
            ch = (char)stream.read();
            if (ch != 0) {
                ch = (char)((255-(ch&255)));
                str += ch;
            }
        } while(ch!=0);
        return str;
    }

	/**
	 * A linear congruential step: the seed is multiplied by 12345 and 1103515245 is added, both
	 * wrapping at 32 bits. Masking to 28 bits keeps the result non-negative before the modulo. A
	 * mod of 0 returns 0 instead of dividing by zero.
	 */
	public final int nextRandom(int mod) {
        if (mod==0) return 0;
		randomSeed *= 12345;
		randomSeed += 1103515245;
		
		return (randomSeed & 0x0FFFFFFF) % mod;
	}

	/**
	 * Checked by run() after each update, and then the MIDlet is destroyed.
	 */
	public final void requestExit() { exitRequested=true; }

	/**
	 * Reads b.vth in a fixed order: palettes, images, data chunks and files. Each entry carries a
	 * name and an offset, and images and files also carry a byte that selects a numbered pack
	 * file. After those come the device type, the save layout, the screen size, the frame rate and
	 * three strings. Any exception is swallowed and onLoaded still runs, so fields that were not
	 * reached keep their defaults.
	 */
	protected final void loadResources(start mid) {
        midlet = mid;
		try {
			
			InputStream stream=getClass().getResourceAsStream("/b.vth");
			int count;

			count = readShort(stream);
			
			paletteCount   = count;
			paletteOffsets = new short [count];
            paletteNames   = new String[count];

			for (int i=0; i<count; i++) {
				paletteNames[i]   = readString(stream);
				paletteOffsets[i] = readShort(stream);
			}

			count       = readShort(stream);
			imageCount = count;
			imageOffsets = new int[count];
            imageNames   = new String[count];
			imageFiles   = new byte[count];
			for (int i=0; i<count; i++) {
				imageNames[i]   = readString(stream);
				imageOffsets[i] = readInt24(stream);
				imageFiles[i]   = (byte)stream.read();
			}

			
			count     = readShort(stream);
			dataCount = count;
			dataOffsets = new int[count];
			dataNames = new String[count];
			for (int i=0; i<count; i++) {
				dataNames[i]   = readString(stream);
				dataOffsets[i] = readInt24(stream);
			}

			
			count = readShort(stream);
			fileCount = count;
			fileOffsets = new int[count];
            fileNames   = new String[count];
			fileIndexes = new byte[count];
			for (int i=0; i<count; i++) {
				fileNames[i]   = readString(stream);
				fileOffsets[i] = readInt24(stream);
				fileIndexes[i] = (byte)stream.read();
			}

			// Type bytes 0, 1 and 2 choose fixed sizes. Any other value leaves width and height at
			// 0.
			int type = stream.read()&255;

			
			switch(type) {
			case 0:  { width = 96;  height = 65; } break;
			case 1:  { width = 128; height = 128;  } break;
			case 2:  { width = 176; height = 208;  } break;
			}

			// These two values fix the save record layout: each entry takes 4 score bytes plus
			// slotNameLength name bytes.
			entriesPerTable = stream.read()&255;
			slotNameLength = stream.read()&255;

			// Names the record store used by both this method and saveRecords.
			slotDataName = readString(stream);
			tableCount = (byte)stream.read();

            valueCount = readShort(stream);
            values = new int[valueCount];

			// Replaces the 120x160 defaults and sets the clip rectangle used in paint.
			screenWidth = readShort(stream);
			screenHeight = readShort(stream);

			// For example, a rate of 20 gives 50 ms per frame. A rate byte of 0 throws
			// ArithmeticException, which is caught below and skips the rest of loading.
			frameInterval = 1000 / (stream.read()&255);
			// three trailing strings that are read but not used
			readString(stream);
            readString(stream);
            readString(stream);
			stream.close();
			
			// Data chunks are walked one after another from the first offset, each with a 24-bit
			// length prefix. The total span is summed as length+3 per chunk, and each offset is
			// rebased to the first chunk. For chunks of 10 and 20 bytes starting at 100, length is
			// 36 and the rebased offsets are 0 and 13. One shared reader is built over the span,
			// and openData derives readers from it.
			if (dataCount>0) { 
				int offset = dataOffsets[0];
				stream = getClass().getResourceAsStream("/a.vth");
				stream.skip(offset);

				int  length = 0;
				for (int i=0; i<dataCount; i++) {
					int chunkLength = readInt24(stream);
					length += chunkLength + 3;
					dataOffsets[i] -= offset;
					stream.skip(chunkLength);
				}

				stream.close();
				dataReader = new DataReader("a", offset+3 , length);
			}

			// The score arrays are static, so every instance shares them.
			scoreEntries = new int[tableCount*entriesPerTable];
			scoreNames = new String[tableCount*entriesPerTable];
			RecordStore rs = RecordStore.openRecordStore(slotDataName,true);
			// A new store gets one zero-filled record so that saveRecords can always overwrite
			// record 1. For example, 2 tables of 5 entries with 8-byte names and 3 values gives
			// 2*5*(4+8)+3*4 = 132 bytes.
			if (rs.getNumRecords()==0) {
				
				byte[] record = new byte[entriesPerTable*tableCount*(4+slotNameLength)+valueCount*4];
				for(int i=0;i<record.length;i++) record[i]=0;
				rs.addRecord(record,0,record.length);

				
				for (int i=0; i<entriesPerTable*tableCount; i++) {
					scoreEntries[i] = 0;
					scoreNames[i] = "";
				}
                for(int i=0;i<values.length;i++) {
                    values[i] = 0;
                }
			} else {
				
				
				int pos;
		    	byte [] record;
		    	pos=0;
			    // Scores and values are little-endian 32-bit integers. Zero bytes in a name are
			    // skipped wherever they occur, so padding vanishes and later bytes are still
			    // appended.
			    record = rs.getRecord(1);
                for(int i=0;i<entriesPerTable*tableCount;i++) {
                    int c1 = record[pos++]&255;
                    int c2 = record[pos++]&255;
                    int c3 = record[pos++]&255;
                    int c4 = record[pos++]&255;
                    scoreEntries[i] = (c4<<24) | (c3<<16) | (c2<<8) | c1;
                    String ss = "";
                    for(int j=0;j<slotNameLength;j++) {
                        byte cc = record[pos++];
                        if (cc!=0)
                        ss += (char)(cc&255);
                    }
                    scoreNames[i]=ss;
                }
                for(int i=0;i<values.length;i++) {
                    int c1 = record[pos++]&255;
                    int c2 = record[pos++]&255;
                    int c3 = record[pos++]&255;
                    int c4 = record[pos++]&255;
                    values[i] = (c4<<24) | (c3<<16) | (c2<<8) | c1;
                }
			}
		    rs.closeRecordStore();
		} catch(Exception e) { }
		onLoaded();
        // Reset so that the time spent loading does not count against the first frame.
        lastFrameTime = System.currentTimeMillis();
	}

	public abstract void onLoaded();  

	/**
	 * Clears every held flag and lastKey. The soft-key latches are left as they are.
	 */
	public final void resetKeys() {
        lastKey = false;
		softRight  =
		softLeft   =
		leftKey    =
		rightKey   =
		upKey      =
		downKey    =
		selectKey    =
	  	pressStar    =
		backKey       =
		press1       =
		press2       =
		press3       =
		press4       =
		press5    = 
        press6       =
		press7       =
		press8       =
		press9       =
        pointerDown  =
        pointerUp    = false;
	}

    /**
     * Takes degrees and returns sine scaled by 256. The angle is folded into 0-90 and then
     * multiplied by 71, which is about pi/180*4096, to get radians with 12 fraction bits. A Taylor
     * series to the seventh power follows, and a shift right by 4 leaves 8 fraction bits. For
     * example, sin(90) gives 255, sin(30) gives 127 and sin(270) gives -255.
     */
    public static int sin(int x) {
        int M = 0;
        int u = x % 360;
        int v = u;
        if (u >= 90) {
            if (u < 180) {
                M = 180;
                v = -u;
            } else if (u < 270) {
                M = -180;
            } else {
                M = 360;
                v = -u;
            }
        }
        int y = M + v;
        y *= 71;
        int y2 = (y*y) >> 12;
        int y3 = (y2*y) >> 12;
        int y5 = (y3*y2) >> 12;
        int y7 = (y5*y2) >> 12;
        int yF = y - (y3/6) + (y5/121) - (y7/5040);
        yF >>= 4;
        if (u < 180) return yF;
        return -(yF);
    }
    /**
     * Computes a bitwise digit-by-digit square root, leaving the floor root in res and the
     * remainder in op. The final test rounds to nearest: sqrt(10) gives 3 (remainder 1), while
     * sqrt(13) gives 4 (remainder 4 exceeds 3). Starting at bit 16, the result has at most 9 bits,
     * so exact results need op below 262144.
     */
    public static int sqrt(int op) {
        int res = 0;
        int one = 1 << 16;
        while (one != 0) {
            int num = res+one;
            res >>= 1;
            if (num <= op) {
                op -= num;
                res += one;
            }
            one >>= 2;
        }
        if (res < op) return res+1;
        return (res);
    }

	/**
	 * Returns null when the pack holds no file of that name.
	 */
	public final MidiPlayer loadMusic(String inName) {
        MidiPlayer result = new MidiPlayer(this,inName);
        if (result.track == null) return null;
        return result;
    }

	/**
	 * Looks up the name by exact match. A file index byte of 2, for example, selects the source
	 * "e2". Returns null when the name is absent.
	 */
	public final DataReader findResource(String resource) {
		int typeIndex;
		for(typeIndex=0; typeIndex<fileCount; typeIndex++)
			if(resource.compareTo(fileNames[typeIndex])==0) break;
			
		if(typeIndex == fileCount) return null;

		return new DataReader("e"+fileIndexes[typeIndex], fileOffsets[typeIndex], 0);
	}

	/**
	 * Returns a reader at the start of the named data chunk, or null when the name is absent.
	 */
	public final DataReader openData(String name) {
		// Offsets here were rebased in loadResources relative to the shared reader. If no chunks
		// were loaded, dataCount is 0 and the method returns null.
		for (int i=0; i<dataCount; i++)
			if (name.compareTo(dataNames[i])==0) return new DataReader(dataReader, dataOffsets[i]);
		return null;
	}

	/**
	 * A missing name makes findResource return null, and the resulting exception is swallowed, so
	 * the method returns null.
	 */
	public final Image getImage(String inFileName) {
        Image result = null;
        try {
            DataReader rdr = findResource(inFileName);
            result = Image.createImage(rdr.data, 0, rdr.length);
        } catch(Exception e) {
        }
		return result;
	}

    /**
     * Uses the palette that has the same name as the image.
     */
    public final Image loadImage(String inFileName) {
        return buildImage(inFileName,inFileName,0,null);
    }
    
	/**
	 * Lets the same pixel data be drawn with a different named palette.
	 */
	public final Image loadImageWithPalette(String inFileName, String pName) {
		return buildImage(inFileName,pName,0,null);
	}
	
	// Rebuilds a PNG in memory from the packed image data and the chosen palette
	private Image buildImage(String imageName,String paletteName,int depth, byte[] data) {
        Image result = null;
		int typeIndex;
		int pIndex;

		int j, n;

		// Returns null if either the image name or the palette name is not in the index.
		for(typeIndex=0; typeIndex<imageCount; typeIndex++)
			if(imageName.compareTo(imageNames[typeIndex])==0) break;
		if(typeIndex==imageCount) return null;

		for(pIndex=0; pIndex<paletteCount; pIndex++)
			if(paletteName.compareTo(paletteNames[pIndex])==0) break;
		if(pIndex==paletteCount) return null;

        try {
			// The image header holds width and height as 16-bit values, then bit depth, the colour
			// count minus one, a transparency flag and a 24-bit data length. That is 10 bytes,
			// which the later skip of +2+8 steps over.
			InputStream stream = getClass().getResourceAsStream("/d"+imageFiles[typeIndex]+".vth");
			stream.skip(imageOffsets[typeIndex]);

            int  width       = readShort(stream);
            int  height      = readShort(stream);
			int  bitDepth    = stream.read();
			int  colorCount  = stream.read();
			int  transparent = stream.read();
			int  dataLength  = readInt24(stream);
                 // The stored count is one less than the real count, so a stored 255 means 256
                 // colours.
                 colorCount++;
            stream.close();
            
            // Each colour is a 15-bit little-endian value expanded by shifting left 3 bits, so
            // 0x1F becomes 248. Bits 0-4 go into the first PLTE byte (red), bits 5-9 into green,
            // and bits 10-14 into blue.
            byte[] palette = new byte[colorCount*3];
			stream = getClass().getResourceAsStream("/c.vth");
			// The mask undoes the sign extension of offsets above 32767 stored in a short.
			stream.skip(paletteOffsets[pIndex]&0xFFFF);
            for (n=0;n<(colorCount*3);) {
                int col = readShort(stream);
                byte rr = (byte)((col>>10)&0x1f);
                byte gg = (byte)((col>> 5)&0x1f);
                byte bb = (byte)((col    )&0x1f);
                     rr = (byte)(rr<<3);
                     gg = (byte)(gg<<3);
                     bb = (byte)(bb<<3);
                palette[n++] = bb;
                palette[n++] = gg;
                palette[n++] = rr;
            }
            stream.close();
            
			// The 65 bytes cover the 8-byte signature, the 25-byte IHDR chunk, 12 bytes of PLTE
			// overhead, 8 bytes of IDAT length and type, and the 12-byte IEND chunk. tRNS adds 13.
			// For example, 16 colours, 500 data bytes and transparency give 65+48+500+13 = 626.
			int bufferSize = 65 + colorCount*3 + dataLength;
			if (transparent!=0) bufferSize += 13;
    
			stream = getClass().getResourceAsStream("/d"+imageFiles[typeIndex]+".vth");
			stream.skip(imageOffsets[typeIndex]+2+8);
			byte[] image = new byte[bufferSize];
			n = 0;
            image[n++] = (byte)(137    ); //PNG Signature
            image[n++] = (byte)(80     ); //PNG Signature
            image[n++] = (byte)(78     ); //PNG Signature
            image[n++] = (byte)(71     ); //PNG Signature
            image[n++] = (byte)(13     ); //PNG Signature
            image[n++] = (byte)(10     ); //PNG Signature
            image[n++] = (byte)(26     ); //PNG Signature
            image[n++] = (byte)(10     ); //PNG Signature

            image[n++] = (byte)(0      ); // IHDR length (4)
            image[n++] = (byte)(0      ); // IHDR length (4)
            image[n++] = (byte)(0      ); // IHDR length (4)
            image[n++] = (byte)(13     ); // IHDR length (4)
            image[n++] = (byte)(73     ); //'IHDR' Header
            image[n++] = (byte)(72     ); //'IHDR' Header
            image[n++] = (byte)(68     ); //'IHDR' Header
            image[n++] = (byte)(82     ); //'IHDR' Header
            
            image[n++] = (byte)(width>>>24); // Width (4)
            image[n++] = (byte)(width>>16); // Width (4)
            image[n++] = (byte)(width>>8); // Width (4)
            image[n++] = (byte)(width); // Width (4)

            image[n++] = (byte)(height>>>24); // Height (4)
            image[n++] = (byte)(height>>16); // Height (4)
            image[n++] = (byte)(height>>8); // Height (4)
            image[n++] = (byte)(height); // Height (4)

            image[n++] = (byte)bitDepth; // Bit depth (1)
            image[n++] = (byte)(3    ); // ColorType (1)
            image[n++] = (byte)(0    ); // Compression (1)
            image[n++] = (byte)(0    ); // Filter (1)
            image[n++] = (byte)(0    ); // Interlace (1)
			// Offset 12 skips the signature and the length field. The 17 bytes cover 'IHDR' plus
			// its 13 data bytes.
			int crc = crc32(image,12,17);
            image[n++] = (byte)(crc>>>24); // CRC (4)
            image[n++] = (byte)(crc>>16); // CRC (4)
            image[n++] = (byte)(crc>>8); // CRC (4)
            image[n++] = (byte)(crc); // CRC (4)

            image[n++] = (byte)((colorCount*3)>>>24);	// Palette Colors x 3 (Palette Length)
            image[n++] = (byte)((colorCount*3)>>16);	// Palette Colors x 3 (Palette Length)
            image[n++] = (byte)((colorCount*3)>>8);	// Palette Colors x 3 (Palette Length)
            image[n++] = (byte)((colorCount*3));	// Palette Colors x 3 (Palette Length)

            image[n++] = (byte)(80     ); //80 'PLTE' Palette
            image[n++] = (byte)(76     ); //76 'PLTE' Palette
            image[n++] = (byte)(84     ); //84 'PLTE' Palette
            image[n++] = (byte)(69     ); //69 'PLTE' Palette
            for (j=0; j<colorCount*3; j++) image[n++] = palette[j];
			// Offset 37 is the 33-byte end of IHDR plus the 4-byte PLTE length. The CRC covers
			// 'PLTE' and the palette.
			crc = crc32(image,37,4+(colorCount*3));
            image[n++] = (byte)(crc>>>24); // CRC (4)
            image[n++] = (byte)(crc>>16); // CRC (4)
            image[n++] = (byte)(crc>>8); // CRC (4)
            image[n++] = (byte)(crc); // CRC (4)

			// The tRNS content never varies (one alpha byte of 0 for entry 0), so its CRC is a
			// fixed constant.
			if (transparent==1) {
                image[n++] = (byte)(00     ); // Transparency Data Length (4)
                image[n++] = (byte)(00     ); // Transparency Data Length (4)
                image[n++] = (byte)(00     ); // Transparency Data Length (4)
                image[n++] = (byte)(1      ); // Transparency Data Length (4)

                image[n++] = (byte)(116     ); //'tRNS' Transparency Data
                image[n++] = (byte)(82     ); //'tRNS' Transparency Data
                image[n++] = (byte)(78     ); //'tRNS' Transparency Data
                image[n++] = (byte)(83    ); //'tRNS' Transparency Data
                
                image[n++] = (byte)(0); // Palette entry 0 fully transparent
                image[n++] = (byte)(64     ); // CRC (4)
                image[n++] = (byte)(230    ); // CRC (4)
                image[n++] = (byte)(216    ); // CRC (4)
                image[n++] = (byte)(102    ); // CRC (4)
			}

            // The last 4 of the dataLength bytes copied below are the IDAT CRC already stored in
            // the pack, so the chunk length excludes them.
            image[n++] = (byte)((dataLength-4)>>>24);	// IDAT length (4)
            image[n++] = (byte)((dataLength-4)>>16);	// IDAT length (4)
            image[n++] = (byte)((dataLength-4)>>8);	// IDAT length (4)
            image[n++] = (byte)((dataLength-4));	// IDAT length (4)

            image[n++] = (byte)(73     ); //'IDAT' Data
            image[n++] = (byte)(68     ); //'IDAT' Data
            image[n++] = (byte)(65     ); //'IDAT' Data
            image[n++] = (byte)(84    ); //'IDAT' Data
            
            for (j=0; j<dataLength; j++) image[n++] = (byte)stream.read();

			stream.close();
            
	        // IEND is empty, so its length and CRC are fixed.
	        image[n++] = (byte)(0     ); //'IEND' End
            image[n++] = (byte)(0     ); //'IEND' End
            image[n++] = (byte)(0     ); //'IEND' End
            image[n++] = (byte)(0     ); //'IEND' End
            image[n++] = (byte)(73    ); //'IEND' End
            image[n++] = (byte)(69     ); //'IEND' End
            image[n++] = (byte)(78     ); //'IEND' End
            image[n++] = (byte)(68     ); //'IEND' End
            image[n++] = (byte)(174     ); //'IEND' End
            image[n++] = (byte)(66     ); //'IEND' End
            image[n++] = (byte)(96     ); //'IEND' End
            image[n++] = (byte)(130    ); //'IEND' End

			// Uses n rather than bufferSize, so any unused tail of the buffer is ignored.
			result = Image.createImage(image, 0, n);
		} catch (Exception e) {
		}
        return result;
	}

	public abstract void resumeGame();
	public abstract void pauseGame();

	public abstract void update();
	public abstract void render(Graphics g);

	private boolean allowKeyRepeat;

	public void onStop() {
	}

	public void onStart(MIDlet mid) {
	}

	/**
	 * Touch coordinates share pointerX and pointerY with drags and releases.
	 */
	protected void pointerPressed(int x, int y)  {
        pointerDown = true;
        pointerX = x;
        pointerY = y;
    }
    
	protected void pointerDragged(int x, int y)  { 
        pointerX = x;
        pointerY = y;
    }
    
	/**
	 * pointerDown is left set here and cleared by run() after the next update.
	 */
	protected void pointerReleased(int x, int y) {
        pointerUp = true;
        pointerX = x;
        pointerY = y;
    }

    private boolean lastKey= false;
	/**
	 * Synchronized with paint, so key state does not change during a render.
	 */
	protected synchronized void keyPressed(int keyCode) {
		if (lastKey && !allowKeyRepeat) return;
		setKeyState(keyCode,true);
	}
    
    protected synchronized void keyReleased(int keyCode) {
		setKeyState(keyCode,false);
	}

    /**
     * getGameAction may throw for unknown codes, which leaves gameCode at 0 and matches no game
     * action. One event can set several flags: keys 4, 6 and 8 also drive left, right and down,
     * and key 5 drives select without setting press5. The extra literal codes map to the same
     * flags as the digits.
     */
    private void setKeyState(int keyCode, boolean state) {
        int gameCode = 0;
		try { gameCode = getGameAction(keyCode); } catch(Exception e) { }
        lastKey = state;
        // Soft keys latch only on press. run() turns each latch into a one-frame upKey or
        // downKey.
        if (keyCode==KEY_SOFT_LEFT  && state) softLeftLatch = true;
        if (keyCode==KEY_SOFT_RIGHT && state) softRightLatch = true;
		if (gameCode == UP)                         upKey    = state;
		if (gameCode == DOWN)                       downKey  = state;
		if (gameCode == LEFT)                       leftKey  = state;
		if (gameCode == RIGHT)                      rightKey = state;
		if (gameCode == FIRE)                       selectKey  = state;
		if (keyCode == 46  || keyCode == 113)      softRight = state;
		if (keyCode == 108 || keyCode == 112)    softLeft = state;

		if (keyCode == KEY_NUM0 || keyCode == 32)                     backKey=state;
		if (keyCode == KEY_NUM1 || keyCode == 101 || keyCode == 114)  press1=state;
		if (keyCode == KEY_NUM2 || keyCode == 116 || keyCode == 121)  press2=state;
		if (keyCode == KEY_NUM3 || keyCode == 105 || keyCode == 117)  press3=state;
		if (keyCode == KEY_NUM4 || keyCode == 100 || keyCode == 102)  { press4=state; leftKey=state; }
		if (keyCode == KEY_NUM5 || keyCode == 103 || keyCode == 104)  selectKey=state;
		if (keyCode == KEY_NUM6 || keyCode == 106 || keyCode == 107)  { press6=state; rightKey=state; }
		if (keyCode == KEY_NUM7 || keyCode == 99 || keyCode == 120)   press7=state;
		if (keyCode == KEY_NUM8 || keyCode == 98 || keyCode == 118)   { press8=state; downKey=state; }
		if (keyCode == KEY_NUM9 || keyCode == 109 || keyCode == 110)  press9=state;
		if (keyCode == KEY_STAR || keyCode == -3)                     pressStar=state;
	}

	/**
	 * Music is released first. Clearing gameThread ends the run loop at its next check.
	 */
	protected final void stopGame() {
		if (currentMusic!=null)
            currentMusic.release();
        gameThread = null;
		onStop();
	}

	/**
	 * While paused is set, update() is skipped, and the next paint undoes the pause.
	 */
	protected void hideNotify() {
		pauseGame();
		if (currentMusic!=null)
            currentMusic.stop();
		paused=true;
	}

	/**
	 * When a frame finishes early the loop sleeps the remaining time, but never less than 5 ms.
	 * For example, with a 50 ms interval and 48 ms elapsed it sleeps 5 ms. A late frame does not
	 * sleep. lastFrameTime is taken after the sleep.
	 */
	public void run() {
        while (gameThread != null) {
            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime-lastFrameTime;
            if (elapsed < frameInterval) {
                long sleep = frameInterval-elapsed;
                if (sleep < 5) sleep = 5;
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) { }
            }
            Thread.yield();
            lastFrameTime = System.currentTimeMillis();
            
            // A soft-key press shows up as upKey or downKey for exactly one update and is cleared
            // just after it.
            if (softLeftLatch) { upKey   = true; }
            if (softRightLatch) { downKey = true; }
            
            if (running && !paused) update();
            
            if (pointerUp) {
                 pointerUp = false;
                 pointerDown = false;
            }

            if (softLeftLatch) { upKey   = false; softLeftLatch = false; }
            if (softRightLatch) { downKey = false; softRightLatch = false; }
            
            // Exit is checked after update and before painting, so the last update is never
            // rendered.
            if (exitRequested) {
                midlet.notifyDestroyed();
                return;
            }
            
            repaint();
            // serviceRepaints waits for paint to finish, so render never overlaps the next update.
            serviceRepaints();
        }
    }

	/**
	 * The first paint after hideNotify renders and then resumes music and calls resumeGame.
	 */
	protected synchronized void paint(Graphics g) {
        if (running) {
            g.setClip(0, 0, screenWidth, screenHeight);
            render(g);
        }
		if (paused) {
			paused = false;
			if (currentMusic!=null) currentMusic.play();
			resumeGame();
		}
	}


    /**
     * Each table of entriesPerTable scores is kept in descending order; table picks which one.
     * Returns the slot taken, or -1 when the score is below every entry. Changes persist only
     * through saveRecords().
     */
    public final int insertEntry(int score, String name, int table) {
        int tableStart=table*entriesPerTable;
		int index;
	    for(index=0; index<entriesPerTable; index++)
			if(scoreEntries[tableStart+index] <= score) break;
        if (index == entriesPerTable) return -1;
        
        for(int pos=entriesPerTable-1; pos>index; pos--) {
			scoreEntries[tableStart+pos]   = scoreEntries[tableStart+pos-1];
			scoreNames[tableStart+pos] = scoreNames[tableStart+pos-1];
        }
        scoreEntries[tableStart+index] = score;
        if (name.length() > slotNameLength)  scoreNames[tableStart+index] = name.substring(0, slotNameLength);
        else                              scoreNames[tableStart+index] = name;
        return index;
    }
    /**
     * Values persist only through saveRecords.
     */
    public final int getValue(int idx) { return values[idx]; }
    public final void setValue(int idx, int val) { values[idx] = val; }

    /**
     * Writes the same layout that loadResources reads: little-endian 32-bit scores and values, and
     * names as the low byte of each char padded with zeros. Record 1 is overwritten, and
     * loadResources creates it if the store is empty. Exceptions are swallowed.
     */
    public final void saveRecords() {
        try {
        
        byte[] record = new byte[entriesPerTable*tableCount*(4+slotNameLength)+valueCount*4];
        int pos = 0;
        for (int i=0; i<entriesPerTable*tableCount; i++) {
            record[pos++] = (byte) (   scoreEntries[i]       & 0xff);
            record[pos++] = (byte) ( ((scoreEntries[i]>>8)   & 0xff) );
            record[pos++] = (byte) ( ((scoreEntries[i]>>16)  & 0xff) );
            record[pos++] = (byte) ( ((scoreEntries[i]>>>24)     ) );
            
            for (int j=0; j<slotNameLength; j++) {
                if (j<scoreNames[i].length()) {
                    char chr = scoreNames[i].charAt(j);
                    record[pos++] = (byte)chr;
                } else { record[pos++] = 0; }
            }
        }
        for (int i=0; i<valueCount; i++) {
            record[pos++] = (byte) (  values[i]       & 0xff);
            record[pos++] = (byte) ( ((values[i]>>8)  & 0xff) );
            record[pos++] = (byte) ( ((values[i]>>16) & 0xff) );
            record[pos++] = (byte) ( ((values[i]>>>24)    ) );
        }
        RecordStore rs = RecordStore.openRecordStore(slotDataName,true);
        rs.setRecord(1, record, 0, record.length);
        rs.closeRecordStore();
        } catch(Exception e) { }
    }
    
	/**
	 * Computes the PNG-style CRC-32: the register starts with all bits set, takes one table lookup
	 * per byte, and the result is inverted.
	 */
	private int crc32(byte [] buf,int off,int len) {
		int t=-1;
		for (int pos=off,end=off+len; pos<end; pos++) t=crcTable[(t^buf[pos])&255]^(t>>>8);
		return ~t;
	}

    private int randomSeed;

	private int[] crcTable;

    /**
     * Set by key events and read by subclasses in update.
     */
    public boolean softLeft,softRight,leftKey,rightKey,upKey,downKey,selectKey;
    public boolean pressStar,backKey,press1,press2,press3,press4,press5,press6,press7,press8,press9;

	private int paletteCount;
	private short[] paletteOffsets;
	private String[] paletteNames;

	private int   dataCount;
	private int[] dataOffsets;
	private String[] dataNames;
	private DataReader dataReader;

	private int   imageCount;
	private int[] imageOffsets;
	private String[] imageNames;
	private byte[]    imageFiles;
	
	private int   fileCount;
	private int[] fileOffsets;
	private String[] fileNames;
	private byte[]    fileIndexes;

	/**
	 * Static, so the score tables are shared across instances.
	 */
	private static int[] scoreEntries;
	private static String[] scoreNames;

	private int entriesPerTable;
	private int slotNameLength;
	private String slotDataName;
	private int tableCount;
	private int valueCount;

    /**
     * Codes that setKeyState turns into the one-update soft-key latches.
     */
    static final private int KEY_SOFT_LEFT  = -1;
    static final private int KEY_SOFT_RIGHT = -2;
    /**
     * Stopped by hideNotify, played again by paint after a pause, and released by stopGame.
     */
    public MidiPlayer currentMusic;
}
