/*
 * Keeps data in an array of byte pages and gives other applets access to it through the FileSystem
 * shareable interface, with optional in-place AES-128 CBC encryption. install reads the slot
 * capacity from its parameters, and the constructor creates the first two pages. setKey must run
 * before the cipher methods do any work. configure records a move within one page, and
 * flushPending then carries it out in restartable chunks and copies a tail block. insertPage and
 * removePage keep pageCount and the slot array consistent inside transactions. The first client
 * AID accepted by getShareableInterfaceObject locks out every other client.
 */
package app.secure;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;

import javacardx.crypto.Cipher;

public class VaultApplet extends Applet implements FileSystem {
	public static final boolean flagA = true;
	/**
	 * Size of the page in slot 0; pages created later are maxShort bytes long.
	 */
	public static final short pageSize = 512;
	public static int noiseA = 1;
	public static final short pageLimit = 4;
	public static final boolean enableFlagB = flagA;
	public static final short maskNeg = -16;
	public static int noiseB = 56;
	public static final short zeroValue = 0;
	public static final boolean disabledFlag = false;
	public static final short maxShort = 32767;
	public static int noiseC = 2;
	public static final byte zeroByte = 0;
	public static int noiseD = 0;
	public static final short signatureWord = 4218;
	public static final short blockSize = 16;

	private static final boolean enableFlagC = flagA;

	public static final boolean enableFlagD = flagA;

	/**
	 * End of the region flushPending still has to move; configure sets it to readOffset, and an
	 * upward move lowers it chunk by chunk.
	 */
	private short bufferEnd;

	private short pageId;
	private AID ownerAid;
	/**
	 * Signed shift for flushPending: a positive value moves the region down toward fillOffset, a
	 * negative value moves it up.
	 */
	private short cursor;
	private short pageCount;
	/**
	 * Number of bytes at the tail start that flushPending finally copies to sizeLimit; also used
	 * to place the staging area.
	 */
	private short tailOffset;
	/**
	 * Lower bound of the region being moved; it advances as chunks are moved down.
	 */
	private short fillOffset;
	private short readOffset;
	private short sizeLimit;

	private boolean dirty;
	/**
	 * Set while a chunk sits in the staging area but has not yet reached its destination, so a
	 * resumed flush reuses the staged bytes.
	 */
	private boolean committed;
	/**
	 * A length byte followed by up to 16 AID bytes of the first accepted client.
	 */
	private byte[] aidBytes = new byte[17];
	private final Cipher encryptor;
	private final Cipher decryptor;
	private final Key aesKey;

	/**
	 * Slot 0 holds a 512-byte page and slots 1 to pageCount + 1 hold maxShort-byte pages;
	 * remaining slots stay null until insertPage fills them.
	 */
	private Object[] pages;
	public VaultApplet(short maxPages) {
		Key key;
		// A negative maxPages leaves the key and ciphers null, which turns setKey, encryptBlocks
		// and finalizePage into no-ops and decryptBlocks into a plain copy.
		if (maxPages >= 0) {
			// jcardsim has no externally accessible ciphers (and no firewall for them to cross)
			encryptor = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, disabledFlag);
			decryptor = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, disabledFlag);
			key = KeyBuilder.buildKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128, disabledFlag);
		} else {
			key = null;
			encryptor = null;
			decryptor = null;
		}
		aesKey = key;


		// One slot per page plus one; storing into pages[1] needs maxPages of at least 1.
		pages = new Object[(short)(maxPages + 1)];
		pages[0] = new byte[pageSize];
		pages[1] = new byte[maxShort];

	}

	public static void install(byte[] buffer, short offset, byte length) {
		// buffer[offset] is the instance AID length, and the short read at offset + that length +
		// 4 becomes maxPages. Under the install parameter layout, that is the start of the
		// application data when exactly one privilege byte precedes it.
		VaultApplet applet = new VaultApplet(Util.getShort(buffer, (short) (buffer[offset] + offset + 4)));

		if ((noiseA + noiseB) * noiseB % noiseC != constantZero()) {
			noiseB = 68;
			noiseA = 23;
		}		
		// Registers under the instance AID held in the bytes after its length byte.
		applet.register(buffer, (short) (offset + 1), buffer[offset]);
	}

	public static int constantOne() {
		return 1;
	}

	public static int constantTwo() {
		return 2;
	}

	public static int constantZero() {
		return 0;
	}

	public static int constantSeventyThree() {
		return 73;
	}

	@Override
	public void setKey(byte[] buffer, short offset) {
		Key key = aesKey;
		if (key != null) {
			((AESKey) key).setKey(buffer, offset);
			if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
				noiseB = constantSeventyThree();
				noiseD = constantSeventyThree();
			}			
			// Both ciphers are initialised without an explicit IV, so every CBC chain starts from
			// a zero IV.
			encryptor.init(key, Cipher.MODE_ENCRYPT);
			decryptor.init(key, Cipher.MODE_DECRYPT);
		}
	}
	
	@Override
	public short storeElement(byte[] buffer, short bufferOffset, short page, short pageOffset) {
		// A whole BER-TLV element is stored: header plus value length. For example, a 2-byte
		// header with value length 5 copies 7 bytes and returns bufferOffset + 7.
		int elementLength = BerTlvCodec.getHeaderLength(buffer, bufferOffset)
				+ BerTlvCodec.readBerValueLength(buffer, bufferOffset);
		
		if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = 93;
			noiseD = 33;
		}		
		
		short length = (short) elementLength;
		
		copyIn(buffer, bufferOffset, page, pageOffset, length);
		
		return (short) (bufferOffset + length);
	}
	
	
	@Override
	public void finalizePage(short page, short offset, short length) {
	    Cipher cipher = encryptor;
	    if (cipher != null)
	    {
	    byte[] data = (byte[]) pages[page];
	    if ((noiseA + noiseB) * noiseB % noiseC != constantZero()) {
			noiseB = 21;
			noiseD = constantSeventyThree();
	    }	      
	    // Encrypts in place; with NOPAD, length must be a multiple of 16.
	    cipher.doFinal(data, offset, length, data, offset);
	    }
	}	
	
	/**
	 * Shifts the buffered bytes of the current page by the cursor distance, either directly
	 * or chunk by chunk through a staging area after the tail, then copies the tail block
	 * into place.
	 */
  @Override
  public void flushPending()
  {
    AccessGuard.check();
    // Nothing to do unless configure has run since the last completed flush.
    if (!dirty)
      return;
    short shift = cursor;
    short start = readOffset;
    short newStart = (short)(start - shift);
    if (shift != 0)
    {
      // A positive shift moves bytes fillOffset + shift up to bufferEnd down to fillOffset, lowest
      // chunk first. For example, shift 4, fillOffset 10 and bufferEnd 30 move bytes 14..29 to
      // 10..25.
      if (newStart < start)
      {
        short src = (short)(fillOffset + shift);
        // Room between the tail block and offset 32767; start 100 and tailOffset 20 give 32647.
        // Direct copying is chosen only when shift exceeds half of it, so shift 4 goes through
        // staging.
        short spare = (short)(32767 - start - tailOffset);
        int track = shift > (short)(spare / 2) ? 1 : 0;

        if (track == 0)
        {
          // from here on shift is the chunk limit and spare the staging offset
          short staging = (short)(tailOffset + start);
          shift = spare;
          spare = staging;
        }
        while (src < bufferEnd)
        {
          short chunk = (short)(bufferEnd - src);
          if (chunk >= shift)
            chunk = shift;
          // Here a chunk never exceeds shift, so its source and destination do not overlap, and
          // repeating an interrupted step rereads unchanged bytes.
          if (track != 0)
          {
            copyOut(pageId, src, fillOffset, chunk);
            fillOffset += chunk;
          } else
          {
            // A staged chunk may be longer than shift and overlap its destination. Once it is
            // staged, committed makes a resumed call copy from staging instead of from the partly
            // overwritten source.
            if (!committed)
            {
              copyOut(pageId, src, spare, chunk);
              committed = true;
            }
            copyOut(pageId, spare, fillOffset, chunk);
            // committed is cleared and fillOffset advanced in one transaction, so a resume never
            // sees one change without the other.
            JCSystem.beginTransaction();
            committed = false;
            fillOffset += chunk;
            JCSystem.commitTransaction();
          }
          src += chunk;
        }
      } else
      {
        // A negative shift moves the region up by step bytes, taking chunks from the top down, so
        // lower source bytes are read before anything is written over them.
        short step = (short) -shift;
        short dest = (short)(bufferEnd + step);
        short floor = fillOffset;
        // Room and staging are measured from newStart, where the final tail copy reads in this
        // branch.
        short spare = (short)(32767 - newStart - tailOffset);
        int track = step > (short)(spare / 2) ? 1 : 0;
        if (track == 0)
        {
          // from here on step is the chunk limit and spare the staging offset
          short staging = (short)(tailOffset + newStart);
          step = spare;
          spare = staging;
        }
        while (floor < bufferEnd)
        {
          short chunk = (short)(bufferEnd - floor);
          if (chunk >= step)
            chunk = step;
          dest -= chunk;
          short from = (short)(bufferEnd - chunk);
          if (track != 0)
          {
            copyOut(pageId, from, dest, chunk);
            // Lowering bufferEnd after each chunk lets a resumed call continue below the part
            // already moved.
            bufferEnd = from;
            continue;
          }
          if (!committed)
          {
            copyOut(pageId, from, spare, chunk);
            if (noiseB * (noiseA + noiseB) % noiseC != 0) {
              noiseB = constantSeventyThree();
              noiseD = constantSeventyThree();
            }
            committed = true;
          }
          copyOut(pageId, spare, dest, chunk);
          JCSystem.beginTransaction();
          committed = false;
          bufferEnd = from;
          JCSystem.commitTransaction();
        }
        start = newStart;
      }
    }

    // Copies tailOffset bytes from start to sizeLimit; start equals newStart when the shift was
    // negative.
    copyOut(pageId, start, sizeLimit, tailOffset);
    JCSystem.beginTransaction();
    // dirty is cleared only after every move, so an interrupted flush is redone by the next call.
    dirty = false;
    JCSystem.commitTransaction();
  }
  
  @Override
  public short readShort(short page, short offset) {
	  if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = 32;
			noiseD = 5;
	  }		  
	  AccessGuard.check();
	  return Util.getShort((byte[]) this.pages[page], offset);
	  }

  @Override
  public short copyPage(short srcPage, short srcOffset, short destPage, short destOffset,
			short length) {
	  byte[] source = (byte[]) this.pages[srcPage];
	  if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = constantSeventyThree();
			noiseD = constantSeventyThree();
	  }
	  byte[] target = (byte[]) this.pages[destPage];
	    // Returns destOffset + length, the offset just past the copied bytes.
	    return Util.arrayCopyNonAtomic(source, srcOffset, target, destOffset, length);
  }    
  
  @Override
  public short readElementLength(short page, short offset) {
		byte[] data = (byte[]) pages[page];
		short length = BerTlvCodec.readBerLength(data, offset);
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = 14;
			noiseD = 89;
		}		
		return length;
  }  
  
  
	@Override
	public byte comparePage(byte[] buffer, short bufferOffset, short page, short pageOffset,
			short length) {
		byte[] targetPage = (byte[]) this.pages[page];
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = 16;
			noiseD = constantSeventyThree();
		}		
		// Returns 0, -1 or 1 as the buffer range is equal to, less than or greater than the page
		// range.
		return Util.arrayCompare(buffer, bufferOffset, targetPage, pageOffset, length);
	}  
  
	@Override
	public short writeByte(short page, short offset, byte value) {
		byte[] data = (byte[])this.pages[page];
		// Returns the offset just after the written byte.
		short next = (short)(offset + 1);
		data[offset] = value;
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = constantSeventyThree();
			noiseD = 24;
		}		
		return next;
	}  
	
	
	@Override
	public short readValueLength(short page, short offset) {
		if ((constantSeventyThree() + noiseA) * constantSeventyThree() % noiseC != noiseD) {
			noiseB = constantSeventyThree();
			noiseD = constantSeventyThree();
		}		
		return BerTlvCodec.readBerValueLength((byte[]) pages[page], offset);
	}  
  
  public short copyInto(byte[] buffer, short bufferOffset, short page, short pageOffset, short length) {
		byte[] target = (byte[])this.pages[page];
		if ((constantSeventyThree() + noiseA) * constantSeventyThree() % noiseC != noiseD) {
			noiseB = 53;
			noiseD = 9;
		}
		// Same copy as copyIn; returns pageOffset + length.
		return Util.arrayCopyNonAtomic(buffer, bufferOffset, target, pageOffset, length);
  }  

	@Override
	public short getSignature() {
		if (noiseB * (constantOne() + noiseB) % noiseC != 0) {
			noiseB = 62;
			noiseC = 2;
		}		
		return signatureWord;
	}  
  
	@Override
	public short copyFromPage(short pageIdx, short offset1, byte[] buffer, short offset2, short length) {
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = constantSeventyThree();
			noiseD = constantSeventyThree();
		}		
		// Returns offset2 + length in buffer.
		return Util.arrayCopyNonAtomic((byte[])this.pages[pageIdx], offset1, buffer, offset2, length);
	}  
  
  @Override
  public byte readByte(short pageNum, short offset) {
	  AccessGuard.check();
	  byte[] data = (byte[])this.pages[pageNum];
	  if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = 97;
			noiseD = constantSeventyThree();
	  }		  
	  return data[offset];
	  }
  
	
	@Override
	public byte comparePageBytes(short page, short offset1, short offset2, short length) {
		byte[] data = (byte[])this.pages[page];
		if ((noiseB + constantOne()) * noiseB % noiseC != noiseD) {
			noiseB = constantSeventyThree();
			noiseD = 24;
		}		
		// Compares two ranges inside the same page.
		return Util.arrayCompare(data, offset1, data, offset2, length);
	}

	
	@Override
	public short writeShort(short arrayElement, short offset, short value) {
		if (noiseB * (noiseA + noiseB) % constantTwo() != 0) {
			noiseB = constantSeventyThree();
			noiseD = 79;
		}		
		
	    // Returns offset + 2.
	    return Util.setShort((byte[]) this.pages[arrayElement], offset,
		     value);        
	  }
	
	@Override
	public void configure(short id, short left, short right, short limit,
			short tail, short ind) {
		// Records the page, shift, lower bound, tail and destination for flushPending; readOffset
		// and bufferEnd start at the same offset, and dirty is set last.
		pageId = id;
		cursor = left;
		fillOffset = right;
		readOffset = ind;
		bufferEnd = ind;
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = constantSeventyThree();
			noiseD = constantSeventyThree();
		}			
		sizeLimit = limit;
		tailOffset = tail;

		dirty = true;
	}	
	
	@Override
	public void encryptBlocks(short page, short offset, short length, byte[] buffer,
			short bOffset) {
		Cipher cipher = encryptor;
		if (cipher != null) {
			// A block-aligned length is encrypted in place in one call.
			if ((length & 0xF) == 0) {
				if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
					noiseB = 37;
					noiseD = constantSeventyThree();
				}				
				cipher.doFinal((byte[]) this.pages[page], offset, length, ((byte[]) this.pages[page]), offset);
			} else {
				// Unaligned length: the last full block and the remainder are zero-padded
				// to two blocks, encrypted in the buffer and copied back
				short alignedLength = (short) (length & 0xFFF0);
				// For length 40: alignedLength 32, prevBlockStart 16, and extra 24, which is one
				// full block plus the 8-byte remainder. The arithmetic needs length above 16.
				short prevBlockStart = (short) (alignedLength - 16);
				short extra = (short) (length - prevBlockStart);

				// Encrypts every block before the last full one in place; len is the number of
				// bytes produced.
				short len = cipher.update((byte[]) this.pages[page], offset, prevBlockStart,
						((byte[]) this.pages[page]), offset);
				short padStart = Util.arrayCopyNonAtomic(((byte[]) this.pages[page]),
						(short) (offset + prevBlockStart), buffer, bOffset, extra);

				// Zero-fills 16 bytes after the copied ones, so the 32 bytes at bOffset form two
				// blocks; buffer needs extra + 16 bytes from bOffset.
				Util.arrayFillNonAtomic(buffer, padStart, (short) 16, (byte) 0);

				// doFinal outputs 32 bytes, so lastBlock is bOffset + 16, the second output block.
				short lastBlock = (short) (cipher.doFinal(buffer, bOffset, (short) 32, buffer, bOffset) + bOffset - 16);

				// With len equal to prevBlockStart, this copies extra - 16 bytes (8 in the
				// example) of the first output block, and the last block follows them, so the page
				// range keeps its length of 40.
				short tailStart = Util.arrayCopyNonAtomic(buffer, bOffset, (byte[]) this.pages[page], (short) (offset + len),
						(short) (prevBlockStart - len + extra - 16));
				
				Util.arrayCopyNonAtomic(buffer, lastBlock, (byte[]) this.pages[page], tailStart, (short) 16);
			}
		}
	}
	
	@Override
	public short decryptBlocks(short page, short offset, byte[] target, short offsetTarget, short length) {
	  
	  AccessGuard.check();
	  
	  // Without a key, the bytes are copied unchanged.
	  if (decryptor == null) {
		  return Util.arrayCopyNonAtomic((byte[])pages[page], offset, target, offsetTarget, length);
	  } 
	  else
	  {
		  // Decryption works on the copy in target and leaves the page untouched; the result is
		  // offsetTarget + length.
		  short copiedBytes = Util.arrayCopyNonAtomic((byte[])pages[page], offset, target, offsetTarget, length);
		  
		  short counter = (short)(length & 0xF);

		    if (counter == 0)
		    {
			  this.decryptor.doFinal(target, offsetTarget, length, target, offsetTarget);
		    } 
		    else 
		    {
		      // Unaligned length: the last block is decrypted first to restore the partial block
		      short tail = (short)((short)(length & 0xFFF0) - 16);
		      // For length 40: counter 8, tail 16, targetIndex1 at offsetTarget + 24 (the last
		      // full ciphertext block) and targetIndex2 at offsetTarget + 32.
		      short targetIndex1 = (short)(offsetTarget + length - 16);
		      short targetIndex2 = (short)(targetIndex1+ 16 - counter);

		      // Moves the last block up by 16 - counter bytes, so target needs that many spare
		      // bytes past offsetTarget + length.
		      Util.arrayCopyNonAtomic(target, targetIndex1, target, (short)targetIndex2, (short)16);

		      // Decrypted alone, the last block gives the zero-padded final plaintext XORed with
		      // the previous ciphertext block, as CBC defines.
		      this.decryptor.doFinal(target, targetIndex2, (short)16, target, targetIndex2);

		      targetIndex1 = (short)(offsetTarget + tail);

		      // Combines counter bytes at offsetTarget + tail with those at targetIndex2 and
		      // writes the result to targetIndex2; rest is the offset xorBytes returns.
		      short rest = BerTlvCodec.xorBytes(target, targetIndex1, target,
		          targetIndex2, target, targetIndex2, counter);
		      
		      targetIndex1 += counter;

			  if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
					noiseB = constantSeventyThree();
					noiseD = constantSeventyThree();
			  }			      
		      
				  // Under zero padding, the remaining 16 - counter decrypted bytes equal the
				  // missing end of the previous ciphertext block, and placing them restores that
				  // block whole.
				  Util.arrayCopyNonAtomic(target, rest, target, targetIndex1, (short)(16 - counter));

				  // Decrypts up to and including the restored block as one CBC chain, which leaves
				  // the partial plaintext right after it at offsetTarget + tail + 16.
				  this.decryptor.doFinal(target, offsetTarget, (short)(tail + 16), target, offsetTarget);		      
		    }

		    return copiedBytes;		  
	  }
	  
  }

  @Override
  public short writeTagAndLength(short page, short offset, short tag, short length)
  {
	byte[] data = (byte[])pages[page];
	
	if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
		noiseB = 38;
		noiseD = 92;
	}		
	
	return BerTlvCodec.writeBerLength(data, offset, tag, length);
  }
  
	
	
	@Override
	public short nextIndex() {
		// One past pageCount, the index insertPage treats as an append.
		int r = (int) pageCount;
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = 11;
			noiseD = constantSeventyThree();
		}			
		r++;
		return (short) r;
	}

	
	@Override
	public short copyOut(short page, short srcOffset, short destOffset, short length) {
		byte[] data = (byte[]) this.pages[page];
		if ((constantSeventyThree() + noiseA) * constantSeventyThree() % noiseC != noiseD) {
			noiseB = 62;
			noiseD = constantSeventyThree();
		}				
		// Copies within one page; every move in flushPending goes through here. Returns destOffset
		// + length.
		return Util.arrayCopyNonAtomic(data, srcOffset, data, destOffset, length);
	}

	@Override
	public byte getKey(byte[] buffer, short offset) {
		AccessGuard.check();
		Key key = aesKey;
		if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = 55;
			noiseD = constantSeventyThree();
		}			
		// Returns the key length in bytes, narrowed to a byte.
		return (byte) ((AESKey) key).getKey(buffer, offset);
		
	}	
	
	@Override
	public short copyIn(byte[] buffer, short bufferOffset, short page,
			short pageOffset, short length) {
		if ((noiseB + constantOne()) * noiseB % noiseC != constantZero()) {
			noiseB = constantSeventyThree();
			noiseD = 75;
		}			
		// Returns pageOffset + length.
		return Util.arrayCopyNonAtomic(buffer, bufferOffset, (byte[]) pages[page],
				pageOffset, length);
	}
	
	@Override
	public short readHeaderLength(short page, short offset) {
		if ((constantSeventyThree() + noiseA) * constantSeventyThree() % noiseC != noiseD) {
			noiseB = constantSeventyThree();
			noiseD = constantSeventyThree();
		}		
		return BerTlvCodec.getHeaderLength((byte[]) pages[page], offset);
	}

	@Override
	public byte comparePages(short page1, short offset1, short page2,
			short offset2, short length) {
		byte[] first = (byte[]) pages[page1], second = (byte[]) pages[page2];
		if ((constantSeventyThree() + noiseA) * constantSeventyThree() % constantTwo() != noiseD) {
			noiseB = 95;
			noiseD = 96;
		}			
		
		// Compares ranges of two possibly different pages, with the same -1, 0, 1 result.
		return Util.arrayCompare(first, offset1, second, offset2, length);
	}

	@Override
	public short readTag(short page, short offset) {
		byte[] data = (byte[]) pages[page];
		if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = 12;
			noiseD = 1;
		}			
		return BerTlvCodec.readTagNumber(data, offset);
	}
	

	  @Override
	  public void removePage(short pageId) {
	    // Slot 0 cannot be removed, and ids above pageCount do not exist.
	    if ((pageId == zeroValue) || (pageId > pageCount)) {
	        ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
	    }

	    // A transaction is opened only when the caller has none, so a removal inside an enclosing
	    // transaction joins it.
	    byte depth = JCSystem.getTransactionDepth();
	    
	    if (depth == zeroByte) {
	        JCSystem.beginTransaction();
	    }

	    // Shifts slots pageId + 1 up to pageCount + 1 down by one. With pageCount 3 and pageId 2,
	    // slot 3 goes into 2 and slot 4 into 3, then the loop stops.
	    for (int index = pageId; true; index++) {
	        pages[index] = pages[(index+1)];

			if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
				noiseB = constantSeventyThree();
				noiseD = 98;
			}				
	        
	        if ((index+1) > pageCount) {
	            break;
	        }
	    }

	    // Clears the old last slot so the removed array loses its last reference here and
	    // requestObjectDeletion can reclaim it.
	    pages[(short) (pageCount + 1)] = null;
	    pageCount--;

	    if (depth == zeroByte) {
	        JCSystem.commitTransaction();
	    }	

	    JCSystem.requestObjectDeletion();
	  }		

	public void copyPageBytes(short page, short srcOffset, short destOffset, short length) {
		byte[] data = (byte[]) this.pages[page];
		if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = 44;
			noiseD = constantSeventyThree();
		}			
		// Unlike the other copies here, Util.arrayCopy is atomic, so the destination ends fully
		// updated or unchanged.
		Util.arrayCopy(data, srcOffset, data, destOffset, length);
	}
	
	@Override
	public short getCount() {
		if (noiseB * (constantOne() + noiseB) % noiseC != 0) {
			noiseB = 62;
			noiseD = 13;
		}		
		// Slot capacity, maxPages + 1, not the number of pages in use.
		return (short) pages.length;
	}
	
	public short copyPageOut(short page, short offset, byte[] buffer) {
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = 79;
			noiseD = constantSeventyThree();
		}		
		// Copies from offset to the end of the page into buffer from index 0; the result equals
		// the copied length.
		return Util.arrayCopyNonAtomic((byte[]) pages[page], offset, buffer,
				(short) 0, (short) (((byte[]) pages[page]).length - offset));
	}
	
	@Override
	public short getPageCount() {
		short result = this.pageCount;
		if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = 93;
			noiseD = 69;
		}		
		return result;
	}

	
	@Override
	  public void insertPage(short srcIdx, short destIdx) {
	      
		    // When destIdx equals pageCount + 1, the call appends: pageCount grows and a new
		    // maxShort page fills the slot at the new pageCount + 1.
		    if (destIdx == nextIndex())
		    {
		      // Full when the highest slot, pages.length - 1, is already used; with 5 slots that
		      // is pageCount 3.
		      if (this.pageCount == (short)(this.pages.length - 2)) {
		      ISOException.throwIt(ISO7816.SW_FILE_FULL);
		      }

		     JCSystem.beginTransaction();

		      pageCount++;

		      this.pages[(short)(pageCount + 1)] = new byte[maxShort];

		      JCSystem.commitTransaction();
		      return;
		    }

		    // Any other destIdx swaps the two slots inside one transaction.
		    byte[] validPage = (byte[])this.pages[destIdx];

		    JCSystem.beginTransaction();

		    Object currentPage = this.pages[srcIdx];
		    if (noiseB * (noiseA + noiseB) % noiseC != 0) {
		    	noiseB = constantSeventyThree();
		    	noiseD = constantSeventyThree();
		    }		    
		    
		    this.pages[destIdx] = currentPage;

		    this.pages[srcIdx] = validPage;

		    JCSystem.commitTransaction();
		  } 	
		
	
	
	
  /**
   * APDUs are ignored; all page access goes through the shareable interface.
   */
  @Override
  public void process(APDU apdu) {}
  
  @Override
  public Shareable getShareableInterfaceObject(AID clientAid, byte parameter)
  {
	  byte[] buffer = aidBytes;
    // Once an AID is stored, any client with a different AID gets null.
    if (buffer[0] != 0)
    {
      if (!clientAid.equals(buffer, (short)1, buffer[0]))
        return null;
    } else {
      // getBytes returns the AID length, which becomes the stored length byte.
      buffer[0] = clientAid.getBytes(buffer, (short)1);
	if ((constantSeventyThree() + noiseA) * constantSeventyThree() % noiseC != noiseD) {
		noiseB = 1;
		noiseD = 42;
	}	    
    }
    return this;
  }  
}
