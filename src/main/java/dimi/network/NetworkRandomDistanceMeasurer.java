package dimi.network;

import dimi.DBase;

import java.util.Random;

/**
 * Distance measurer that returns a random distance to any DBase node.
 */
public class NetworkRandomDistanceMeasurer
  implements NetworkDistanceMeasurer {
  private static Random random = new Random();

  public long measureDistanceTo(DBase dbase) {
    // Any long, negative values included.
    return random.nextLong();
  }
}
