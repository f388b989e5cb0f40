/*
 * Defines the calls a client makes on the playback service: queue editing, transport, track
 * details for the now-playing screen, and the equalizer and effects controls. PlaybackStub is the
 * binder the service hands out. It registers itself under DESCRIPTOR when constructed, and
 * asInterface gets it back through queryLocalInterface. A client therefore receives the service
 * object itself rather than a proxy, and its calls run directly on that object in the same
 * process.
 */
package remote.playback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The playback service as its callers see it. The service runs in the app's own process, so the
 * binder is a local one.
 */
public interface PlaybackServiceInterface extends IInterface {

    /* The play queue (audio ids) */
    long[] getQueue() throws RemoteException;

    /** Removes queue items first..last (inclusive), returns how many were removed. */
    int removeTracks(int first, int last) throws RemoteException;

    /** Removes every occurrence of the id, returns how many were removed. */
    int removeTrack(long id) throws RemoteException;

    void moveQueueItem(int from, int to) throws RemoteException;

    /** The current queue position. */
    int getQueuePosition() throws RemoteException;

    /** The current audio id, or -1 with no queue position. */
    long getAudioId() throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    /** Opens the list at the position; -1 starts at a random item. */
    void openQueue(long[] list, int position) throws RemoteException;

    void setShuffleMode(int mode) throws RemoteException;

    /** action 2 = play next, 3 = add to the end. */
    void enqueueAt(long[] list, int action) throws RemoteException;

    /** Removes the given ids from the queue. */
    void removeTracks(long[] list) throws RemoteException;

    float getPitch() throws RemoteException;

    void setPitch(float pitch) throws RemoteException;

    float getSpeed() throws RemoteException;

    void setSpeed(float speed) throws RemoteException;

    /** How many times storage was mounted since the service started. */
    int getMountCount() throws RemoteException;

    /** Sends the current track to the attached cast session again. */
    void resendToCast() throws RemoteException;

    /* For the now-playing screen */
    void next() throws RemoteException;

    void prev() throws RemoteException;

    /** Real length of the current track, ms. */
    long duration() throws RemoteException;

    long position() throws RemoteException;

    long seek(long pos) throws RemoteException;

    String getTrackName() throws RemoteException;

    String getArtistName() throws RemoteException;

    String getAlbumName() throws RemoteException;

    long getAlbumId() throws RemoteException;

    /* The equalizer screen's calls */

    /** Creates the audio effects on the player's session. */
    void initEffects() throws RemoteException;

    /** Enables or disables all effects. */
    void setEffectsEnabled(boolean enabled) throws RemoteException;

    /** Releases the audio effects. */
    void releaseEffects() throws RemoteException;

    /** Number of built-in presets. */
    int getPresetCount() throws RemoteException;

    /** Name of a built-in preset. */
    String getPresetName(short preset) throws RemoteException;

    /** Applies a built-in preset. */
    void usePreset(int preset) throws RemoteException;

    /** Bass boost strength, 0..1000. */
    void setBassBoostStrength(short strength) throws RemoteException;

    /** Virtualizer strength, 0..1000. */
    void setVirtualizerStrength(short strength) throws RemoteException;

    /** Left and right volume (balance). */
    float[] getChannelVolumes() throws RemoteException;

    /** Sets left and right volume (balance). */
    void setChannelVolumes(float left, float right) throws RemoteException;

    /** Whether there is no equalizer. */
    boolean isEqualizerMissing() throws RemoteException;

    /** Sets a band's level. */
    void setBandLevel(short band, short level) throws RemoteException;

    /** Number of bands. */
    int getBandCount() throws RemoteException;

    /** A band's level. */
    int getBandLevel(int band) throws RemoteException;

    /** Band level range {min, max}. */
    int[] getBandLevelRange() throws RemoteException;

    /** A band's centre frequency, milliHertz. */
    int getCenterFreq(short band) throws RemoteException;

    /** Preset reverb, 0..6. */
    void setReverbPreset(short preset) throws RemoteException;

    /** The service's binder: a local Binder that hands out the implementation. */
    abstract class PlaybackStub extends Binder implements PlaybackServiceInterface {
        /**
         * Key used both by attachInterface in the constructor and by queryLocalInterface in
         * asInterface; the two must agree or asInterface returns null.
         */
        public static final String DESCRIPTOR = "remote.playback.PlaybackServiceInterface";

        public PlaybackStub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface return it
            // later. Without this call, asInterface would return null even for a local binder.
            attachInterface(this, DESCRIPTOR);
        }

        /** Null stays null; a binder from another process is not served. */
        public static PlaybackServiceInterface asInterface(IBinder obj) {
            // A null binder gives null instead of throwing.
            if (obj == null) return null;
            // queryLocalInterface finds an object only when the binder was created in this
            // process. For a proxy to another process it yields null, so the caller must handle a
            // null result.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check rejects an object that another class registered under the same
            // descriptor.
            if (iin instanceof PlaybackServiceInterface) return (PlaybackServiceInterface) iin;
            return null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }
    }
}
