/*
 * Fills two ordinal-indexed int tables in a static initializer, so both are complete once the
 * class is loaded. Each is sized to its enum's value count, so any ordinal of that enum is a valid
 * index.
 */
package net.mivorio.dev220232.app214731;

// Ordinal lookup tables for switches over PlaylistStatus and RepeatMode.
final class Audio25057PlaybackModeSwitchMap 
{
	/**
	 * Maps each PlaylistStatus ordinal to a 1-based case number. Slots left at 0 match no case.
	 */
	static final int[] $SwitchMap$net$mivorio$dev220232$app214731$PlaylistStatus = 
		new int[PlaylistStatus.values().length];
	static final int[] $SwitchMap$net$mivorio$dev220232$app214731$RepeatMode;
    
    static
    {
		// Each assignment has its own try, so a constant absent from the enum at run time throws
		// NoSuchFieldError for that slot only; that slot stays 0 and the remaining slots are still
		// filled.
		try { $SwitchMap$net$mivorio$dev220232$app214731$PlaylistStatus[
			PlaylistStatus.ERROR_SAVING.ordinal()] = 1; 
        }
		catch(final NoSuchFieldError ex) { }
     
		try { $SwitchMap$net$mivorio$dev220232$app214731$PlaylistStatus[
			PlaylistStatus.ERROR_LOADING.ordinal()] = 2; 
	    }
		catch(final NoSuchFieldError ex) { }

		try { $SwitchMap$net$mivorio$dev220232$app214731$PlaylistStatus[
			PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; 
	    }
		catch(final NoSuchFieldError ex) { }

		$SwitchMap$net$mivorio$dev220232$app214731$RepeatMode = 
			new int[RepeatMode.values().length];

		// Example: whatever ordinal ONE_TRACK has, its slot holds 2, while a RepeatMode constant
		// with no assignment here keeps 0.
		try { $SwitchMap$net$mivorio$dev220232$app214731$RepeatMode[
			RepeatMode.OFF.ordinal()] = 1; 
	    }
		catch(final NoSuchFieldError ex) { }

		try { $SwitchMap$net$mivorio$dev220232$app214731$RepeatMode[
			RepeatMode.ONE_TRACK.ordinal()] = 2; 
	    }
		catch(final NoSuchFieldError ex) { }

		try { $SwitchMap$net$mivorio$dev220232$app214731$RepeatMode[
			RepeatMode.ALL_TRACKS.ordinal()] = 3; 
	    }
		catch(final NoSuchFieldError ex) { }
    }
}
