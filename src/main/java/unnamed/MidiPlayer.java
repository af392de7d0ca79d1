/*
 * Plays one MIDI track at a time, numbered 1 to 7 and loaded from the resource "/N.mid", and fades
 * its volume toward a target level. play() and setVolume() only record a target in newlevel and a
 * mode in fadeworking. The caller must keep calling fadeStep(), which moves the applied level
 * oldlevel toward the target by 8 units per call. A fade-out requested through stopPlayer()
 * finishes inside fadeStep(), which then closes the player. playerUpdate() clears the track record
 * when playback ends, so the same track can be played again.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
    public boolean disabled;
    public Player player = null;
    private VolumeControl volumeControl = null;
    private int volumeLevel = 0;
    /**
     * oldlevel is the level last applied to the volume control and newlevel is the fade target.
     * currentTrack is -1 when no track is recorded.
     */
    private int oldlevel = 0, newlevel = 0, currentTrack = 0, loopCount = 0;
    /**
     * Fade mode: 0 means idle, 1 means rising toward newlevel and 2 means falling toward newlevel.
     */
    private int fadeworking = 0;
    /**
     * Bit flags: 1 fades in on play and 2 fades out on stop. It is set to -1 once playback is
     * stopped or ends.
     */
    private int fadeDir = 0;
    private boolean waitfinishfade = false;
    public static final byte[] volumeSteps = {0, 2, 2, 2, 4, 4, 4, 4};

    public final void stopPlayer(boolean forceStop) {
        try {
	    if (player != null) {	
		// bit 2 of fadeDir: fade out first, fadeStep() stops the player when done
		if (!forceStop && (fadeDir & 2) != 0) {
		    // The player keeps running and is closed only when fadeStep() brings the level down to
		    // 0.
		    waitfinishfade = true;
		    newlevel = 0;
		    fadeworking = 2;
		    return;
		}

		this.currentTrack = -1;
		this.loopCount = 0;
		fadeDir = -1;
		this.waitfinishfade = false;

		try {
		    // The player is deallocated only when it is started or prefetched. A failure here
		    // still lets close() run.
		    if (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED) {
			player.deallocate();
		    }
		} catch (Exception e) {}

		player.close();
		this.volumeControl = null;
		player = null;
	    }
	} catch (Exception ex) { }
    }

    public final void fadeStep() {
        try {
	    switch (this.fadeworking ) {
		case 1: {
	    	    // Example: with oldlevel 0 and newlevel 30, successive calls give 8, 16 and 24.
	    	    // The fourth call reaches 32, which is clamped to 30, and the fade ends.
	    	    if (oldlevel < newlevel)
	    		oldlevel += 8;
		    if (oldlevel >= newlevel) {
			oldlevel = newlevel;
			this.fadeworking = 0;
		    }
		    
		    if (this.volumeControl != null) this.volumeControl.setLevel(oldlevel);
		    break;
		}
		case 2: {
	    	    if (oldlevel > newlevel)
	    		oldlevel -= 8;
		    if (oldlevel <= newlevel) {
			oldlevel = newlevel;
			this.fadeworking = 0;
			if (this.waitfinishfade) {
			    this.fadeDir = 0;
			    // forceStop is true, so this call closes the player instead of starting another
			    // fade-out.
			    stopPlayer(true);
			}
		    }
		    if (this.volumeControl != null) this.volumeControl.setLevel(oldlevel);
		    break;
		}
	    }
	} catch (Exception ex) { }
    }

    public final void clearTrack() {
        this.currentTrack = -1;
    }

    public final boolean isPlaying() {
	try {
	    if (this.player == null) return false;
	    if (this.player.getState() == Player.STARTED) return true;
	    return false;
	} catch (RuntimeException ex) {
	    return false;
	}
    }

    public final void setVolume(int level, boolean nofade) {
	// Levels 1 to 5 map to 30, 50, 70, 88 and 100. Any other value, including 0, mutes.
	switch (level) {
	    case 1: this.volumeLevel = 30; break;
	    case 2: this.volumeLevel = 50; break;
	    case 3: this.volumeLevel = 70; break;
	    case 4: this.volumeLevel = 88; break;
	    case 5: this.volumeLevel = 100; break;
	    default: this.volumeLevel = 0; break;
	}
	try {
	// The level is set at once, and any running fade is cancelled because oldlevel now matches the
	// target.
	if (nofade) {
	    if (this.volumeControl != null) this.volumeControl.setLevel(this.volumeLevel);
	    this.oldlevel = this.volumeLevel;
	    this.fadeworking = 0;
	} else {
	    fadeTo(this.volumeLevel);
	}
	} catch (Exception ex) { }
    }

    private void fadeTo(int newvolume) {
	if (volumeControl != null) {
	    volumeLevel = newvolume;
	    newlevel = volumeLevel;
	    // When the target equals oldlevel, fadeworking keeps its previous mode.
	    if (volumeLevel > oldlevel) {
		fadeworking = 1;
	    } else {
		if (volumeLevel < oldlevel) fadeworking = 2;
	    }
	} else return;
    }

    public final int play(int index, int fadeDir, int loopCount) {
        try {
        	if (disabled) {
        		return 0;
        	}
	    
        	// The method returns 0 on every path, including failures.
        	if (index < 1 || index > 7) {
        		return 0;
        	}
	    // same track already looping endlessly with the same fade mode
	    if (this.currentTrack == index
		&& loopCount
		== this.loopCount
		&& this.loopCount == -1
		&& fadeDir == this.fadeDir) {
		return 0;
	    }	    

	    // forceStop skips any fade-out, so the old track is cut off at once.
	    stopPlayer(true);

	    player = Manager.createPlayer(
		getClass().getResourceAsStream("/" + (index) + ".mid"), "audio/midi");

	    // Each check advances the player only from the state it expects.
	    if (player.getState() == Player.UNREALIZED) player.realize();
	    if (player.getState() == Player.REALIZED) player.prefetch();
	    player.addPlayerListener(this);
	    // The loop count is set before start(); a value of -1 loops endlessly.
	    player.setLoopCount(loopCount);
	    volumeControl = (VolumeControl) ((javax.microedition.media.Controllable) player).getControl("VolumeControl");
		this.fadeDir = fadeDir;
		// bit 1 of fadeDir: fade in from silence
		if ((fadeDir & 1) != 0) {
		    oldlevel = 0;
		    newlevel = volumeLevel;
		    fadeworking = 1;
		} else {
		    oldlevel = volumeLevel;
		    newlevel = volumeLevel;
		    fadeworking = 0;
		}
		if (volumeControl != null) volumeControl.setLevel(oldlevel);
		player.start();
		// The track is recorded only after start() returns. The repeat check above compares these
		// two fields.
		currentTrack = index;
		this.loopCount = loopCount;
	} catch (Exception ex) { }

	return 0;
    }

    public final void playerUpdate(Player agent, String event, Object eventData) {
	try {
	    // Clears the track record when the current player's playback ends or stops, so the same
	    // track can be requested again. Events of a player already replaced are ignored.
	    if (agent == this.player && (event == javax.microedition.media.PlayerListener.CLOSED || event == javax.microedition.media.PlayerListener.END_OF_MEDIA || event == javax.microedition.media.PlayerListener.STOPPED)) {
		this.currentTrack = -1;
		this.loopCount = 0;
		this.fadeDir = -1;
	    }
	} catch (Exception ex) { }
    }
}
