public final class Edition {
    // This build is the full edition: fonts and texts are loaded
    public static boolean isFreeVersion() {
        return false;
    }
}
