/*
 * Builds two int tables indexed by enum ordinal, one for PlaylistStatus and one for RepeatMode,
 * each sized to its enum's values(). ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING map to 1, 2
 * and 3, as do OFF, ONE_TRACK and ALL_TRACKS. All other slots hold 0.
 */
package net.mivorio.dev220232.app214731;

// Ordinal lookup tables for switches over PlaylistStatus and RepeatMode.
final class ModeSwitchMapAlt {
    static final int[] $SwitchMap$net$mivorio$dev220232$app214731$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$net$mivorio$dev220232$app214731$RepeatMode;

    static {
        // A separate try per entry means an unresolvable constant only leaves its own slot at 0,
        // because the NoSuchFieldError is caught and ignored.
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
        // Created during static initialisation, once the first table's entries are set. For
        // example, if ALL_TRACKS had ordinal 2, slot 2 would hold 3.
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
