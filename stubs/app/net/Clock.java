// Stand-in for Play services' Clock under the name app.net's clocks implement.
package app.net;

public interface Clock {
    /** The time in milliseconds. */
    long now();
}
