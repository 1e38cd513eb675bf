/*
 * Holds key material as an array of byte blocks plus a tag, both passed through ArrayUtils.copy
 * when the object is built and again when a getter returns them. The has-methods report whether
 * either part holds any data. The static int fields are shared by every instance, and each
 * accessor updates them as a side step.
 */
package app.secure;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class KeyMaterial
{
    // Counters updated by opaque checks; they never change a result.
    public static int constantOne = 1;
    public static int constantTwo = 2;
    public static int constantSeven;
    public static int constantThirtyEight = 38;

    public static int constantFortyThree(){return 43;}

    private byte[][] blocks = new byte[0][0];
    private byte[] tag = new byte[0];

    /**
     * Builds an instance with zero blocks and a zero-length tag, so both hasBlocks and hasTag
     * return false on it.
     */
    public static KeyMaterial empty() {
        int x = 5;
        // Each block below throws and is swallowed; only the counter updates remain.
        try {
            int y = x / 0;
        } catch (Exception e) {
        }
        constantThirtyEight = 79 ;
        try {
            int y = x / 0;
        } catch (Exception e) {
        }
        constantThirtyEight = 12 ;
        try {
            String y = null;
            int z = y.length();
        } catch (Exception e) {
        }
        constantThirtyEight = constantFortyThree();
        return new KeyMaterial(new byte[0][0], new byte[0]);
    }

    public KeyMaterial(byte[][] blocks, byte[] tag)
    {
        this.blocks = ArrayUtils.copy(blocks);
        this.tag = ArrayUtils.copy(tag);
    }

    public byte[][] getBlocks()
    {
        byte[][] copy = ArrayUtils.copy(blocks);
        if ( ((constantOne+constantThirtyEight)*  constantThirtyEight) % constantTwo != constantSeven ) {
            constantThirtyEight = constantFortyThree();
            constantSeven = constantFortyThree() ;
        }
        return copy;
    }

    /**
     * Only the outer array length is counted, so new byte[1][0] holds one empty block yet gives
     * true; a null field gives false.
     */
    public boolean hasBlocks()
    {
        if (blocks != null) {
            if ((constantThirtyEight*(constantOne + constantThirtyEight)) % constantTwo != 0) {
                constantThirtyEight = constantFortyThree() ;
                constantSeven = 14 ;
            }
            return  blocks.length > 0;
        }
        return false;
    }

    /**
     * Returns true only for a non-null tag with at least one byte; the counter check in between
     * does not affect the answer.
     */
    public boolean hasTag()
    {
        if (tag != null) {
            int length = tag.length;
            if (((constantOne + constantThirtyEight) * constantThirtyEight) % constantTwo != constantSeven) {
                constantThirtyEight = constantFortyThree();
                constantSeven = 6;
            }
            return length > 0;
        }
        return false;
    }

    public byte[] getTag()
    {
        byte[] copy = ArrayUtils.copy(tag);
        if ( ((constantOne+constantThirtyEight)*   constantThirtyEight) % constantTwo != constantSeven ) {
            constantThirtyEight = constantFortyThree();
            constantSeven = constantFortyThree() ;
        }
        return copy;
    }
}
