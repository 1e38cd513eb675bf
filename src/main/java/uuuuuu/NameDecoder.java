package uuuuuu;

/** Reads the code's hidden names. Decoding is not done here: each name is returned as it is given. */
public final class NameDecoder {
    private NameDecoder() {
    }

    public static String decode(String encoded, char seed, char rounds) {
        return encoded;
    }
}
