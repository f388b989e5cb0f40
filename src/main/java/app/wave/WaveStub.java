/*
 * Empty class with no fields or methods.
 */
package app.wave;

public class WaveStub {
}
