package org.ixvivik.exehda.services.tips;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.Collector;
import org.ixvivik.exehda.services.Logger;

/**
 * Consumes collector readings and feeds only CPU_OCCUP_IDLE values into the data manager, learner
 * and Bayes network. The constructor registers with the collector before the sensor is enabled,
 * because enabling needs the consumer id returned by addConsumer.
 */
public class TipsHeuristic implements Collector.MonitoringConsumer {
  private Collector collector;
  private Collector.ConsumerId id;
  private Collector.Sensor[] sensors;
  private DataManager dataM;
  private UtilityGen ug;
  private BayesNetwork bn;
  private Learner l;
  private TipsCellProxy tcproxy;

  private static final String SENSOR_NAME = "CPU_OCCUP_IDLE";

  public TipsHeuristic(DataManager dataM, UtilityGen ug, BayesNetwork bn, Learner l) {
    this.log(4000, "<init>", "Starting tips heuristic (CVS $Revision: 1.13 $)");
    
    // Get references to other services:
    this.collector = (Collector) Exehda.getService("collector");
    // register as consumer so that the collector calls our update() method
    this.id = collector.addConsumer(this);
    
    this.dataM = dataM;
    this.ug = ug;
    this.bn = bn;
    this.l = l;

    // start remote proxy for collectUtility@cell
    startCellProxy();
    // query collector for sensors
    initSensors();
  }

  /* Collector.MonitoringConsumer update method implementation
   * Each time new data is available, the collector calls the update method
   * and passes by as argument an array with structed and formated collected data.
   */
  public void update(long timeStamp, Collector.MonitoringData[] data) {
    // Update bayes only for CPU_OCCUP_IDLE measures; stop at the first empty slot
    for (int i=0; i< data.length && data[i] != null; i++) {
      String sensorName = data[i].getSensor().getSimpleName();
      if (SENSOR_NAME.equals(sensorName)) {
        Double sensorValue = new Double(data[i].getDouble());
        
        // The value is stored before the learner and the network are told about this sensor, so
        // both see the new reading.
        dataM.setSensorValue(sensorName, sensorValue);
        l.setInfo(sensorName);
        bn.eval(sensorName);
      }
    }
  }

  // Set interest attributes, so that the collector will pass us sensorvalues
  private final void initSensors() {
    // Query the collector for sensors
    // We are only interested in few measures...
    Collector.Sensor targetSensor = collector.getSensor(SENSOR_NAME);
    // Enable specified sensors for this consumer
    collector.setSensorEnabled(id, targetSensor, true);

  }

  // Just a method for printing data-debugging func
  private final void dumpData(Collector.MonitoringData[] data) {
    // Unlike update, this skips null slots and keeps going instead of stopping at the first one.
    for (int i=0; i< data.length; i++){
      if (data[i]!=null) {
        System.out.print(data[i].getSensor().getSimpleName());
        System.out.print(" \t= ");
        System.out.println(data[i].getString());
      }
    }

  }

  /* Just logging msgs.
   */
  private final void log(int sev, String mtd, String msg) {
    // Get a reference to logger service and use it to log messages:
    Logger logger = (Logger) Exehda.getService("logger");
    // The runtime class name is logged as the source.
    logger.log(sev, this.getClass().getName(),mtd, msg, null);
  }

   // Start proxy to collectUtility@thisCell
  private final void startCellProxy() {
    CellInformationBase cib = (CellInformationBase) Exehda.getService("cib");
    // The CollectUtility service is looked up in the local host's cell namespace.
    ResourceName rnCollectUtility = new ResourceName("service", "tips.CollectUtility", HostId.getLocalHost().getCell().toNameSpace());
    String caCollectUtility = cib.getAttribute(rnCollectUtility, "contactAddress");
    this.tcproxy = new TipsCellProxy(caCollectUtility);
  }

}
