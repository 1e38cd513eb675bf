package app.secure;

/** Reads the code's hidden strings. Decoding is not done here: each string is returned as it is given. */
final class StringShuffler {
    private StringShuffler() {
    }

    static String decodePair(String encoded, char seed, char rounds) {
        return encoded;
    }

    static String decodeTriple(String encoded, char seed, char shift, char rounds) {
        return encoded;
    }
}
