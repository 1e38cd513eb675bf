package app.secure;

/** Reads the code's hidden strings. Decoding is not done here: each string is returned as it is given. */
final class StringDecoder {
    private StringDecoder() {
    }

    static String decode(String encoded, char seed, char rounds) {
        return encoded;
    }

    static String decodeExtended(String encoded, char seed, char shift, char rounds) {
        return encoded;
    }

    static String decodeWithSeed(String encoded, char seed, char shift, char rounds) {
        return encoded;
    }
}
