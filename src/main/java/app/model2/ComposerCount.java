/*
 * Immutable record pairing a composer name with its number of songs.
 */
package app.model2;

public class ComposerCount {
  public final int songCount;
  public final String composerName;

  public ComposerCount(String composerName, int songCount) {
    this.songCount = songCount;
    this.composerName = composerName;
  }
}
