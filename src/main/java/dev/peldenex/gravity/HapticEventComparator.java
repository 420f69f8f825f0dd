/*
 * Lets HapticEvent lists be ordered with standard APIs such as List.sort or a PriorityQueue by
 * delegating each comparison.
 */
package dev.peldenex.gravity;

import java.util.Comparator;

public final class HapticEventComparator implements Comparator<HapticsEnginePlugin.HapticEvent> {

  @Override
  public final int compare(HapticsEnginePlugin.HapticEvent a, HapticsEnginePlugin.HapticEvent b) {
    // The ordering is whatever HapticsEnginePlugin.compareByTime defines. This class only adapts
    // it to Comparator.
    return HapticsEnginePlugin.compareByTime(a, b);
  }
}
