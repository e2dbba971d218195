/*
 * Keeps a registry of maps for diagnostics, each keyed by a CollectionTrackingInfo, in a
 * concurrent map built with an identity-comparison option. getSummaryForMaps walks the registry
 * into a numbered text report with each map's size and, for printable entries, every key and
 * value. clearCaches empties only the maps whose info is marked stateless. Progress and debug
 * lines go straight to standard output.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.collections;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.CollectionTrackingInfo;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OldCollectionTracker {
  public static final String NEW_LINE = "\n";
  public static final String TAB = "\t";

  /**
   * Registering the same info object again replaces the map tracked under it.
   */
  private Map<CollectionTrackingInfo,Map> agentConcurrentMaps = new AdaptableConcurrentHashMap(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);

  public OldCollectionTracker() {
  }

  public void addMapToTrack(CollectionTrackingInfo trackingInfo, Map map) {
    agentConcurrentMaps.put(trackingInfo, map);
    // The output is the map's identity hash code followed directly by the info's string form.
    System.out.println("added to agent conc maps -" + System.identityHashCode(map) + trackingInfo);
  }

  public String getSummaryForMaps() {
    StringBuilder sb = null;
    try {
      System.out.println("Maps Total Size " + agentConcurrentMaps.size());
      System.out.println("Maps Total Size " + agentConcurrentMaps);
      // The catch only prints the stack trace, so a failure inside the loop still returns the
      // report built so far.
      sb = new StringBuilder();
      // Numbers entries from 1; with two tracked maps the headings read "1." and "2.".
      int i = 1;
      sb.append(NEW_LINE).append("---------------------------------------------").append(NEW_LINE);
      sb.append("Agent Concurrent Map Summary").append(NEW_LINE);
      sb.append("---------------------------------------------").append(NEW_LINE).append(NEW_LINE).append(NEW_LINE).append(NEW_LINE);
      System.out.println("Before LOOP...");
      for (CollectionTrackingInfo mapInfo : agentConcurrentMaps.keySet()) {
        System.out.println("BEFORE MAP...");
        Map map = agentConcurrentMaps.get(mapInfo);
        System.out.println("GOT MAP -" + map);
        sb.append(i++).append(".").append(TAB).append(mapInfo.getDescription()).append(NEW_LINE);
        sb.append("------------------------------------------------------------").append(NEW_LINE);
        sb.append("Total Size").append(TAB).append(map.size()).append(NEW_LINE);
        // Non-printable entries show only their size, which keeps large maps out of the report.
        if (mapInfo.isPrintable()) {
          sb.append("Map Contents").append(NEW_LINE).append(NEW_LINE);
          for (Object key : map.keySet()) {
            sb.append("Key[").append(key).append("]").append(" ");
            sb.append("Value [").append(map.get(key)).append("]").append(NEW_LINE);
          }
        }
        sb.append("---------------------------------------------").append(NEW_LINE).append(NEW_LINE).append(NEW_LINE).append(NEW_LINE);
      }
      sb.append(NEW_LINE).append(NEW_LINE).append(NEW_LINE);
      sb.append("---------------------------------------------").append(NEW_LINE);
      sb.append("End Agent Concurrent Map Summary").append(NEW_LINE);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return sb.toString();
  }

  public String clearCaches() {
    StringBuilder sb = new StringBuilder();
    sb.append("Cleaning out stateless agent memory caches...").append(NEW_LINE);
    for (CollectionTrackingInfo mapInfo : agentConcurrentMaps.keySet()) {
      if (mapInfo.isStateless()) {
        // The clearing and cleared messages have no newline between them and run together on one
        // line.
        sb.append("Clearing map [").append(mapInfo.getDescription()).append("]");
        // This clears the registered map object itself, so every holder of that reference sees it
        // emptied.
        this.agentConcurrentMaps.get(mapInfo).clear();
        sb.append("Cleared map [").append(mapInfo.getDescription()).append("]");
      }
    }
    sb.append("Done Cleaning agent memory caches...").append(NEW_LINE);
    return sb.toString();
  }

  /**
   * Registers two maps of three entries each and prints their summary.
   */
  public static void main(String[] args) {

    Map map = new ConcurrentHashMap();
    map.put("Key1", "Value1");
    map.put("Key2", "Value2");
    map.put("Key3", "Value3");

    Map map1 = new ConcurrentHashMap();
    map1.put("Key11", "Value1");
    map1.put("Key21", "Value2");
    map1.put("Key31", "Value3");

    OldCollectionTracker tracker = new OldCollectionTracker();
    tracker.addMapToTrack(new CollectionTrackingInfo("My Map", false), map);
    tracker.addMapToTrack(new CollectionTrackingInfo("My Map1", false), map1);
    System.out.println(tracker.getSummaryForMaps());

  }

}
