/*
 * Forwards this host's "utility" sensor values to the cell. The constructor looks up the cell's
 * CollectUtility through the worb, registers with the collector and enables that sensor, after
 * which the collector hands each batch to update. When the contact address is null or the lookup
 * fails, it only logs and stays unregistered.
 */
package org.ixvivik.exehda.services.tips;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.services.Collector;
import org.ixvivik.exehda.services.Logger;
import org.ixvivik.exehda.services.Worb;

/**
 * Reports this host's utility to the cell: a collector consumer of sensor "utility" that
 * forwards each new value to the cell's tips.CollectUtility service.
 */
public class TipsCellProxy implements Collector.MonitoringConsumer {
  private static final String SENSOR_NAME = "utility";

  private CollectUtility collectUtility;
  private HostId localHost;

  public TipsCellProxy(String contactAddress) {
    if (contactAddress == null) {
      log(3000, "<init>", "The cell has no tips.CollectUtility: the utility of this host is not reported");
      return;
    }
    Worb worb = (Worb) Exehda.getService("worb");
    this.collectUtility = (CollectUtility) worb.lookupService(contactAddress, CollectUtility.class);
    if (collectUtility == null) {
      log(3000, "<init>", "Cannot reach " + contactAddress + ": the utility of this host is not reported");
      return;
    }
    this.localHost = HostId.getLocalHost();

    Collector collector = (Collector) Exehda.getService("collector");
    Collector.ConsumerId id = collector.addConsumer(this);
    collector.setSensorEnabled(id, collector.getSensor(SENSOR_NAME), true);
  }

  public void update(long timeStamp, Collector.MonitoringData[] data) {
    // The data array is null-terminated, so the loop stops at the first null entry or at the
    // array's end.
    for (int i=0; i< data.length && data[i] != null; i++) {
      if (SENSOR_NAME.equals(data[i].getSensor().getSimpleName())) {
        // The worb proxy turns transport failures into RuntimeExceptions; each one is logged, and
        // the remaining entries are still sent.
        try {
          collectUtility.collectUtility(localHost, data[i].getDouble());
        } catch (RuntimeException e) {
          log(3000, "update", "Failed to report the utility to the cell: " + e);
        }
      }
    }
  }

  private final void log(int sev, String mtd, String msg) {
    Logger logger = (Logger) Exehda.getService("logger");
    logger.log(sev, this.getClass().getName(), mtd, msg, null);
  }
}
