/*
 * Plays a MIDI track from the owner's resources and keeps the owner's shared currentMusic slot
 * pointed at the track last started. playLooped stores the loop count and releases whatever track
 * currentMusic names before it builds a new player. play builds a player with the stored count and
 * releases nothing. stop closes the player but leaves currentMusic set, while release also clears
 * it. Every exception is caught and dropped, so failures are silent.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {

	// 클래스 맴버 변수.
	private Player player;		
	private GameBase owner;	
    DataReader track; 
	/**
	 * Set only by playLooped; play reuses the last value stored here.
	 */
	private int loopCount;	
	
	protected MidiPlayer(GameBase main, String name) {
		owner = main;
		track = owner.findResource(name);
	}
	
	public final void playLooped(int loops) {
		try {			
			loopCount = loops;
			
			if (owner.currentMusic != null) {
				owner.currentMusic.release();
			}
			player = Manager.createPlayer(new ByteArrayInputStream(track.data, 0, track.length), "audio/midi");
			player.realize(); 
			player.setLoopCount(loopCount);
			player.prefetch();
			player.start();
            owner.currentMusic = this;			
		}
        catch (Exception exception) {
		}
	}
		
	public final void play() {
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(track.data, 0, track.length), "audio/midi");
			player.realize();
			player.setLoopCount(loopCount);
			player.prefetch();
			player.start();
			owner.currentMusic = this;		
		}
		catch (Exception exception) {
		}
	}
	
	/**
	 * Unlike release, this leaves owner.currentMusic pointing at this object; when the track could
	 * not be played there is no player, and nothing is stopped.
	 */
	public final void stop() {
		try {
			player.stop();
			player.close();
			player = null;
		}
		catch (Exception exception) {
		}
	}	
	
	public final void release() {	
		try {
			player.stop();
			player.close();
			owner.currentMusic = null;
			player = null;
		}
		catch (Exception exception) {
		}
	}
}
