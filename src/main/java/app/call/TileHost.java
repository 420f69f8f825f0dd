package app.call;

/**
 * What CallEngine.ensureTiles() hands out; TileManager is the one implementation.
 */
public interface TileHost {
}
