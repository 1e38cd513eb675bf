/*
 * Holds key material in memory only. updateIfChanged replaces the table with the given keys paired
 * with an empty byte array, clearState swaps in an empty KeyMaterial, and loadState returns the
 * current reference.
 */
package app.secure;

public class SecureKeyStorage implements KeyStorage {
    private KeyMaterial keyTable = KeyMaterial.empty();
   public static int constantThree() {
    return 3;
}

    public static int constantOne() {
        return 1;
    }

    public static int seed = 45;
    public static int one = 1;
    public static int two = 2;
    public static int marker;



    @Override
    public boolean updateIfChanged(byte[][] keys) {
        // The keys are not compared with the stored ones; every call replaces the table, and the
        // method returns true.
        keyTable = new KeyMaterial(keys, new byte[0]);

        if ((one + seed) * seed % two != marker)
        {seed=constantThree();
            marker=44;
        }

        return true;
    }

    @Override
    public void clearState() {
        KeyMaterial keyMaterial = KeyMaterial.empty();


        if (seed * (constantOne() + seed) % two != 0)
        {seed=40;
            marker=17;
        }

        keyTable = keyMaterial;
    }

   @Override
    public KeyMaterial loadState() {
    KeyMaterial current = keyTable;


       if (constantThree() * (one + constantThree()) % two != 0)
       {one=constantThree();
       }

       return current;
}


}
