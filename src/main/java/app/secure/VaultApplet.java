package app.secure;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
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

	private short bufferEnd;

	private short pageId;
	private AID ownerAid;
	private short cursor;
	private short pageCount;
	private short tailOffset;
	private short fillOffset;
	private short readOffset;
	private short sizeLimit;

	private boolean dirty;
	private boolean committed;
	private byte[] aidBytes = new byte[17];
	private final Cipher encryptor;
	private final Cipher decryptor;
	private final Key aesKey;

	private Object[] pages;
	public VaultApplet(short maxPages) {
		Key key;
		if (maxPages >= 0) {
			// jcardsim has no externally accessible ciphers (and no firewall for them to cross)
			encryptor = Cipher.getInstance((byte) 13, disabledFlag);
			decryptor = Cipher.getInstance((byte) 13, disabledFlag);
			key = KeyBuilder.buildKey((byte) 15, (short) 128, disabledFlag);
		} else {
			key = null;
			encryptor = null;
			decryptor = null;
		}
		aesKey = key;


		pages = new Object[(short)(maxPages + 1)];
		pages[0] = new byte[pageSize];
		pages[1] = new byte[maxShort];

	}

	public static void install(byte[] buffer, short offset, byte length) {
		VaultApplet applet = new VaultApplet(Util.getShort(buffer, (short) (buffer[offset] + offset + 4)));

		if ((noiseA + noiseB) * noiseB % noiseC != constantZero()) {
			noiseB = 68;
			noiseA = 23;
		}		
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
	public void setKey2(byte[] buffer, short offset) {
		Key key = aesKey;
		if (key != null) {
			((AESKey) key).setKey(buffer, offset);
			Cipher encryptor2 = encryptor;
			if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
				noiseB = constantSeventyThree();
				noiseD = constantSeventyThree();
			}			
			encryptor2.init(key, (byte) 2);
			decryptor.init(key, (byte) 1);
		}
	}
	
	@Override
	public short processData(byte[] key, short key_offset, short key_length, short offset) {
		int length1 = BerTlvCodec.getHeaderLength(key, key_offset)
				+ BerTlvCodec.readBerValueLength(key, key_offset);
		
		if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = 93;
			noiseD = 33;
		}		
		
		short s1;
		s1 = (short) length1;
		
		copyIn(key, key_offset, key_length, offset, s1);
		
		return (short) (key_offset + s1);
	}
	
	
	@Override
	public void finalizePage(short pageId, short size, short offset) {
	    Cipher cipher = encryptor;
	    if (cipher != null)
	    {
	    byte[] key = (byte[]) pages[pageId];
	    if ((noiseA + noiseB) * noiseB % noiseC != constantZero()) {
			noiseB = 21;
			noiseD = constantSeventyThree();
	    }	      
	    cipher.doFinal(key, size, offset, (byte[]) pages[pageId], size);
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
    if (!dirty)
      return;
    short shift = cursor;
    short start = readOffset;
    short newStart = (short)(start - shift);
    if (shift != 0)
    {
      if (newStart < start)
      {
        short src = (short)(fillOffset + shift);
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
          if (track != 0)
          {
            copyOut(pageId, src, fillOffset, chunk);
            fillOffset += chunk;
          } else
          {
            if (!committed)
            {
              copyOut(pageId, src, spare, chunk);
              committed = true;
            }
            copyOut(pageId, spare, fillOffset, chunk);
            JCSystem.beginTransaction();
            committed = false;
            fillOffset += chunk;
            JCSystem.commitTransaction();
          }
          src += chunk;
        }
      } else
      {
        short step = (short) -shift;
        short dest = (short)(bufferEnd + step);
        short floor = fillOffset;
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

    copyOut(pageId, start, sizeLimit, tailOffset);
    JCSystem.beginTransaction();
    dirty = false;
    JCSystem.commitTransaction();
  }
  
  @Override
  public short readShort(short arrayElement, short offset) {
	  if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = 32;
			noiseD = 5;
	  }		  
	  AccessGuard.check();
	  return Util.getShort((byte[]) this.pages[arrayElement], (short) (offset));
	  }

  @Override
  public short copyPage(short srcIdx, short sourceOffset, short destOffset, short destAddr,
			short length) {
	  byte[] byteArray1 = (byte[]) this.pages[srcIdx];
	  if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = constantSeventyThree();
			noiseD = constantSeventyThree();
	  }
	  byte[] byteArray2 = (byte[]) this.pages[destOffset];
	    short transferred = Util.arrayCopyNonAtomic(byteArray1, sourceOffset, byteArray2, destAddr, length);  
	    return transferred;
  }    
  
  @Override
  public short getPageChecksum(short param1, short param2) {
		byte[] b1 = (byte[]) pages[param1];
		short r = BerTlvCodec.readBerLength(b1, param2);
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = 14;
			noiseD = 89;
		}		
		return r;
  }  
  
  
	@Override
	public byte comparePage(byte[] buffer, short bufferOffset, short page, short pageOffset,
			short length) {
		byte[] targetPage = (byte[]) this.pages[page];
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = 16;
			noiseD = constantSeventyThree();
		}		
		byte comparisonResult = Util.arrayCompare(buffer, bufferOffset, targetPage, pageOffset, length);		
		return comparisonResult;
	}  
  
	@Override
	public short writeByte(short param1, short param2, byte param3) {
		byte[] arrayOfByte = (byte[])this.pages[param1];
		short next = (short)(param2 + 1);
		arrayOfByte[param2] = param3;
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = constantSeventyThree();
			noiseD = 24;
		}		
		return next;
	}  
	
	
	@Override
	public short hashPage(short param1, short param2) {
		Object[] pages2 = pages;
		if ((constantSeventyThree() + noiseA) * constantSeventyThree() % noiseC != noiseD) {
			noiseB = constantSeventyThree();
			noiseD = constantSeventyThree();
		}		
		return BerTlvCodec.readBerValueLength((byte[]) pages2[param1], param2);
	}  
  
  public short copyInto(byte[] param1, short param2, short pageIdx, short offset2, short length) {
		byte[] byteArray2 = (byte[])this.pages[pageIdx];
		if ((constantSeventyThree() + noiseA) * constantSeventyThree() % noiseC != noiseD) {
			noiseB = 53;
			noiseD = 9;
		}
		return Util.arrayCopyNonAtomic(param1, param2, byteArray2, offset2, length);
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
		return Util.arrayCopyNonAtomic((byte[])this.pages[pageIdx], offset1, buffer, offset2, length);
	}  
  
  @Override
  public byte readByte(short pageNum, short offset) {
	  AccessGuard.check();
	  byte[] arrayOfByte = (byte[])this.pages[pageNum];
	  if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = 97;
			noiseD = constantSeventyThree();
	  }		  
	  return arrayOfByte[offset];
	  }
  
	
	@Override
	public byte comparePageBytes(short param1, short param2, short param3, short param4) {
		byte[] byteArray1 = (byte[])this.pages[param1];
		byte[] byteArray2 = (byte[])this.pages[param1];
		if ((noiseB + constantOne()) * noiseB % noiseC != noiseD) {
			noiseB = constantSeventyThree();
			noiseD = 24;
		}		
		return Util.arrayCompare(byteArray1, param2, byteArray2, param3, param4);
	}

	
	@Override
	public short writeShort(short arrayElement, short offset, short value) {
		if (noiseB * (noiseA + noiseB) % constantTwo() != 0) {
			noiseB = constantSeventyThree();
			noiseD = 79;
		}		
		
	    return Util.setShort((byte[]) this.pages[arrayElement], offset,
		     value);        
	  }
	
	@Override
	public void configure(short id, short left, short right, short limit,
			short tail, short ind) {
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
	public void encryptBlocks(short page, short offset, short pageOffset, byte[] buffer,
			short bOffset) {
		Cipher encryptor2 = encryptor;
		if (encryptor2 != null) {
			if ((pageOffset & 0xF) == 0) {
				if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
					noiseB = 37;
					noiseD = constantSeventyThree();
				}				
				encryptor2.doFinal((byte[]) this.pages[page], offset, pageOffset, ((byte[]) this.pages[page]), offset);
			} else {
				// Unaligned length: the last full block and the remainder are zero-padded
				// to two blocks, encrypted in the buffer and copied back
				short colStart = (short) (pageOffset & 0xFFF0);
				short prevBlockStart = (short) (colStart - 16);
				short extra = (short) (pageOffset - prevBlockStart);

				short len = encryptor2.update((byte[]) this.pages[page], offset, prevBlockStart,
						((byte[]) this.pages[page]), offset);
				short padStart = Util.arrayCopyNonAtomic(((byte[]) this.pages[page]),
						(short) (offset + prevBlockStart), buffer, bOffset, extra);

				Util.arrayFillNonAtomic(buffer, padStart, (short) 16, (byte) 0);

				short lastBlock = (short) (encryptor2.doFinal(buffer, bOffset, (short) 32, buffer, bOffset) + bOffset - 16);

				short tailStart = Util.arrayCopyNonAtomic(buffer, bOffset, (byte[]) this.pages[page], (short) (offset + len),
						(short) (prevBlockStart - len + extra - 16));
				
				Util.arrayCopyNonAtomic(buffer, lastBlock, (byte[]) this.pages[page], tailStart, (short) 16);
			}
		}
	}
	
	@Override
	public short decryptBlocks(short secondIndex, short offsetPlaintext, byte[] target, short offsetTarget, short length) {
	  
	  AccessGuard.check();
	  
	  if (decryptor == null) {
		  return Util.arrayCopyNonAtomic((byte[])pages[secondIndex], (short)offsetPlaintext, target, (short)offsetTarget, length);
	  } 
	  else
	  {
		  short copiedBytes = Util.arrayCopyNonAtomic((byte[])pages[secondIndex], (short)offsetPlaintext, target, (short)offsetTarget, length);
		  
		  short counter = (short)(length & 0xF);

		    if (counter == 0)
		    {
			  this.decryptor.doFinal(target, offsetTarget, length, target, offsetTarget);
		    } 
		    else 
		    {
		      // Unaligned length: the last block is decrypted first to restore the partial block
		      short tail = (short)((short)(length & 0xFFF0) - 16);
		      short targetIndex1 = (short)(offsetTarget + length - 16);
		      short targetIndex2 = (short)(targetIndex1+ 16 - counter);

		      Util.arrayCopyNonAtomic(target, targetIndex1, target, (short)targetIndex2, (short)16);

		      this.decryptor.doFinal(target, targetIndex2, (short)16, target, targetIndex2);

		      targetIndex1 = (short)(offsetTarget + tail);

		      short tmp = BerTlvCodec.xorBytes(target, targetIndex1, target,
		          targetIndex2, target, targetIndex2, counter);
		      
		      targetIndex1 += counter;

			  if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
					noiseB = constantSeventyThree();
					noiseD = constantSeventyThree();
			  }			      
		      
				  Util.arrayCopyNonAtomic(target, tmp, target, (short)targetIndex1, (short)(16 - counter));

				  this.decryptor.doFinal(target, offsetTarget, (short)(tail + 16), target, offsetTarget);		      
		    }

		    return copiedBytes;		  
	  }
	  
  }

  @Override
  public short unwrapPage(short pageId, short sizeField, short offset, short subOffset)
  {
	byte[] b = (byte[])pages[pageId];
	
	if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
		noiseB = 38;
		noiseD = 92;
	}		
	
	int result = BerTlvCodec.writeBerLength(b, sizeField, offset, subOffset);
	return (short)result;
  }
  
	
	
	@Override
	public short nextIndex() {
		int r = (int) pageCount;
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = 11;
			noiseD = constantSeventyThree();
		}			
		r++;
		return (short) r;
	}

	
	@Override
	public short copyOut(short pageNum, short origin, short length, short target) {
		byte[] SrcPage = ((byte[]) this.pages[pageNum]);
		byte[] TargetPage = ((byte[]) this.pages[pageNum]);
		if ((constantSeventyThree() + noiseA) * constantSeventyThree() % noiseC != noiseD) {
			noiseB = 62;
			noiseD = constantSeventyThree();
		}				
		short copiedBytes = Util.arrayCopyNonAtomic(SrcPage, origin, TargetPage, length, target);
		return copiedBytes;
	}

	@Override
	public byte getKeyByte(byte[] buffer, short offset) {
		AccessGuard.check();
		Key key = aesKey;
		if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = 55;
			noiseD = constantSeventyThree();
		}			
		return (byte) ((AESKey) key).getKey(buffer, offset);
		
	}	
	
	@Override
	public short copyIn(byte[] buffer, short offset, short index,
			short size, short bytesCopied) {
		Object[] pages2 = pages;

		if ((noiseB + constantOne()) * noiseB % noiseC != constantZero()) {
			noiseB = constantSeventyThree();
			noiseD = 75;
		}			
		return Util.arrayCopyNonAtomic(buffer, offset, (byte[]) pages2[index],
				size, bytesCopied);
	}
	
	@Override
	public short getPageLength(short index, short offset) {
		Object[] pages2 = pages;

		if ((constantSeventyThree() + noiseA) * constantSeventyThree() % noiseC != noiseD) {
			noiseB = constantSeventyThree();
			noiseD = constantSeventyThree();
		}		
		return BerTlvCodec.getHeaderLength((byte[]) pages2[index], offset);
	}

	@Override
	public byte comparePages(short index, short offset, short limit,
			short size, short sizeLimit) {
		Object[] pages2 = pages;
		byte[] Page1 = (byte[]) pages2[index], Page2 = (byte[]) pages2[limit];
		if ((constantSeventyThree() + noiseA) * constantSeventyThree() % constantTwo() != noiseD) {
			noiseB = 95;
			noiseD = 96;
		}			
		
		return Util.arrayCompare(Page1, offset, Page2, size, sizeLimit);
	}

	@Override
	public short getChecksum(short param1, short param2) {
		byte[] arrayOfByte = (byte[]) pages[param1];
		if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = 12;
			noiseD = 1;
		}			
		return BerTlvCodec.readTagNumber(arrayOfByte, param2);
	}
	

	  @Override
	  public void removePage(short pageId) {
	    if ((pageId == zeroValue) || (pageId > pageCount)) {
	        ISOException.throwIt((short) 27266);
	    }

	    byte depth = JCSystem.getTransactionDepth();
	    
	    if (depth == zeroByte) {
	        JCSystem.beginTransaction();
	    }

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

	    pages[(short) (pageCount + 1)] = null;
	    pageCount--;

	    if (depth == zeroByte) {
	        JCSystem.commitTransaction();
	    }	

	    JCSystem.requestObjectDeletion();
	  }		

	public void copyPageBytes(short p1, short s1, short p2, short s2) {
		Object[] pages2 = this.pages;
		Object[] pages3 = this.pages;
		if (noiseB * (noiseA + noiseB) % noiseC != 0) {
			noiseB = 44;
			noiseD = constantSeventyThree();
		}			
		Util.arrayCopy((byte[]) pages2[p1], s1, (byte[]) pages3[p1], p2, s2);
	}
	
	@Override
	public short getCount() {
		if (noiseB * (constantOne() + noiseB) % noiseC != 0) {
			noiseB = 62;
			noiseD = 13;
		}		
		return (short) pages.length;
	}
	
	public short copyPageOut(short p1, short s1, byte[] arrayOfByte) {
		Object[] pages2 = this.pages;
		
		if ((noiseA + noiseB) * noiseB % noiseC != noiseD) {
			noiseB = 79;
			noiseD = constantSeventyThree();
		}		
		return Util.arrayCopyNonAtomic((byte[]) pages2[p1], s1, arrayOfByte,
				(short) 0, (short) (((byte[]) pages[p1]).length - s1));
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
	      
		    if (destIdx == nextIndex())
		    {
		      if (this.pageCount == (short)(this.pages.length - 2)) {
		      ISOException.throwIt((short) 27268);
		      }

		     JCSystem.beginTransaction();

		      pageCount++;

		      this.pages[(short)(pageCount + 1)] = new byte[32767];

		      JCSystem.commitTransaction();
		      return;
		    }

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
		
	
	
	
  @Override
  public void process(APDU apdu) {}
  
  @Override
  public Shareable getShareableInterfaceObject(AID clientAid, byte parameter)
  {
	  byte[] buffer = aidBytes;
    if (buffer[0] != 0)
    {
      if (!clientAid.equals(buffer, (short)1, buffer[0]))
        return null;
    } else {
      buffer[0] = clientAid.getBytes(buffer, (short)1);
	if ((constantSeventyThree() + noiseA) * constantSeventyThree() % noiseC != noiseD) {
		noiseB = 1;
		noiseD = 42;
	}	    
    }
    return this;
  }  
}
