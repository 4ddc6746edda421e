package ss.tracks;

/**
 * The state flags of a track, kept as bits by ordinal. The displayable flags come first and are
 * counted per source by TrackManager; from kAccountedFor on they are bookkeeping only (TrackManager
 * clears a removed track's flags in ordinal order and stops counting once kAccountedFor is gone).
 */
public enum TrackFlag {
    kSynchronized, kNotFound, kOnCloud, kIncompleteAlbum, kFileDuplicate, kMetaDataMismatch, kHighDef, kFormatDuplicate,
    kPossibleDuplicateSameSource, kPossibleDuplicateDifferentSource, kMissingTags, kInIgnoreList, kCopyInProgress,
    kCopySkipped, kCopySuccess, kCopyError, kUnableToSync, kInTrash, kNewUpload, kCorruptFile, kOutsideLibrary,
    kIncompatibleFilePath, kNotInITunes, kMatched, kMarked,
    kAccountedFor, kMarkForRemoval, kRemoveFromITunes, kModifiedFlags, kModifiedTags, kAdded, kRemoved;

    public static int numFlags() {
        return values().length;
    }

    /** e.g. "file duplicate" for kFileDuplicate */
    public static String flagName(TrackFlag f) {
        return f.name().substring(1).replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
    }

    public static boolean isDisplayable(TrackFlag f) {
        return f.ordinal() < kAccountedFor.ordinal();
    }

    /** no flag of this version is retired */
    public boolean isDepreciated() {
        return false;
    }
}
