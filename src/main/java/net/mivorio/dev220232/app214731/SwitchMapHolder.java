/*
 * Holds two lookup tables, indexed by enum ordinal, that translate constants of PlaylistStatus and
 * RepeatMode into the case numbers 1 to 3; every other slot stays 0. Each assignment sits in its
 * own try block, so a NoSuchFieldError for an absent constant leaves that slot at 0 while the rest
 * are still filled.
 */
package net.mivorio.dev220232.app214731;

final class SwitchMapHolder {
    /**
     * Sized from values() when the class loads. For example, if ERROR_LOADING had ordinal 4, index
     * 4 would hold 2.
     */
    static final int[] $SwitchMap$net$mivorio$dev220232$app214731$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$net$mivorio$dev220232$app214731$RepeatMode;

    static {
        try {
            $SwitchMap$net$mivorio$dev220232$app214731$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev220232$app214731$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev220232$app214731$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Built after the PlaylistStatus table in the same static initializer, so both are filled
        // before either is read.
        $SwitchMap$net$mivorio$dev220232$app214731$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$net$mivorio$dev220232$app214731$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev220232$app214731$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$mivorio$dev220232$app214731$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
