/*
 * Lists the audio file extensions treated as supported. Each constant carries its lower-case
 * suffix, which getFilesuffix returns.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.sakalam.sakalam_mu_fo;

/**
 * Adding a format means adding a constant named exactly the upper-cased extension;
 * checkFileExtension matches by name only.
 */
public enum SupportedFileFormat {

    AAC("aac"), M4A("m4a"), MP3("mp3"), MID("mid"), WAV("wav"), FLAC("flac"), MIDI("midi");

    /**
     * Lower-case and without the dot.
     */
    private final String fileSuffix;

    SupportedFileFormat(final String pFileSuffix) {
        this.fileSuffix = pFileSuffix;
    }

    public final String getFilesuffix() {
        return fileSuffix;
    }

}
