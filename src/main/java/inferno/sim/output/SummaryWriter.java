/*
 * Builds the end-of-run occupant summary and writes it as aligned text (to a file or the log) or
 * as a JSON object. Both printSummary and getSummaryAsJson read the same KB data in the same
 * order: run header, completion-time and travel-distance statistics, optional trigger and
 * occupant-target usage tables, then per-door flow rates and per-room usage. Grouped tables go
 * through a GroupStatInfo, which bundles the agents, a grouping function, a label formatter, a
 * comparator and value functions. getReportingGroups turns that bundle into sorted buckets, and
 * printTsvReport or addGroupStatsReportJson then reduce each bucket with QuantityStats and add an
 * "all" row at the end.
 */
package inferno.sim.output;

import inferno.InfernoPrefs;
import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Tag;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccStats;
import inferno.sim.OccStats.QuantityStats;
import inferno.sim.OccStats.ValueFunction;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import merlin.Intl;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.SystemProps;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

public class SummaryWriter {

	  /**
	   * Class logger; logSummary also writes its text through it.
	   */
	  private static final Logger LOGGER = Logger.getLogger(SummaryWriter.class.getName());

	  /**
	   * Row label for a behavior group in the grouped tables, and the first key after the null
	   * check in getCmpBehaviorSim.
	   */
	  private static final Function<BehaviorSim, String> FMT_BEHAVIORSIM = obj -> obj.name;
	  /**
	   * Row label for a profile group, and the first key after the null check in
	   * getCmpOccProfileSim.
	   */
	  private static final Function<OccProfileSim, String> FMT_OCCPROFILESIM = obj -> obj.getName();

	  /**
	   * Prints all summary info
	   *
	   * @param kb
	   * @throws FileNotFoundException
	   */
	  public static void printSummary(final KB kb, final TimeAccum timeAccum) throws FileNotFoundException
	  {
	    // Opens the path from the out_summary parameter; try-with-resources closes the stream even
	    // if printing throws. The long form is requested, so component, door and room tables are
	    // included.
	    try (PrintStream stream = Output.openTxtStream(kb.getParams().out_summary)) {
	      printSummary(stream, kb, true, timeAccum);
	    }
	  }

	  /**
	   * Renders the short form (longform false, so it stops after the distance tables) into memory
	   * and emits it as one INFO record through this class's LOGGER.
	   */
	  public static void logSummary(final Logger logger, final KB kb, final TimeAccum timeAccum) throws FileNotFoundException, UnsupportedEncodingException, IOException
	  {
	    // Bytes are written and decoded with the same UTF-8 charset so non-ASCII names in
	    // translated headers survive the round trip.
	    try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
	      final String charset = "UTF-8";
	      final PrintStream pstream = new PrintStream(stream, false, charset);
	      printSummary(pstream, kb, false, timeAccum);
	      // The PrintStream is created without autoflush, so it must be flushed before toByteArray
	      // reads the buffer.
	      pstream.flush();
	      LOGGER.info(new String(stream.toByteArray(), charset));
	    }
	  }

	  /**
	   * Prints the summary to the given output stream.
	   * @param strm
	   * @param kb
	   */
	  public static void printSummary(final PrintStream strm, final KB kb, final boolean longform, final TimeAccum timeAccum)
	  {
	    // Used only for the travel-distance statistics; completion times are computed here from
	    // completion tag times.
	    final OccStats stats = kb.getOccStats();

	    // Wraps agent names in double quotes for the Min/Max columns; a null element prints as an
	    // empty string.
	    final Function<OccAgent, String> printAgent = a ->
	          ((a != null) ? ("\"" + a.getName() + "\"") : "");

	    strm.println();
	    strm.println(Headers.SUMMARY);
	    strm.println();

	    strm.printf(Intl.intl("Simulation:         %s%n"), getBaseName(kb));
	    strm.printf(Intl.intl("Scenario:           %s%n"), getScenarioName(kb));
	    strm.printf(Intl.intl("Version:            %s%n"), "2025.1.0728");
	    strm.printf(Intl.intl("Mode:               %s%n"), getModeDesc(kb));
	    strm.printf(Intl.intl("Total Occupants:    %d%n"), kb.getOccs().size());
	    strm.println();

	    // Each completed entry is a pair whose v1 is the agent; only those agents feed the
	    // completion and distance group tables.
	    final Collection<Tag> completionTags = kb.getCompletionTags();
	    final Collection<OccAgent> completedAgents = theUtil.map(kb.getCompletedOccs(), p -> p.v1);

	    // The completed/not-completed split is printed only when some agents never completed. For
	    // example, 50 agents ever and 47 completed prints 47 and 3; when all 50 completed, neither
	    // line appears.
	    if (completedAgents.size() < kb.getAllAgentsEver().size()) {
	      final int completed = completedAgents.size();
	      final int didNotComplete = kb.getAllAgentsEver().size() - completed;
	      strm.printf(Intl.intl("  Completed:          %d%n"), completed);
	      strm.printf(Intl.intl("  Did not Complete:   %d (excluded from summary tables)%n"), didNotComplete);
	    }
	    strm.println();

	    // Completion time of an agent is the time the KB records for it against the run's
	    // completion tags.
	    final ValueFunction<OccAgent> compTime = oa -> kb.getTagTime(oa, completionTags);


	    // Whole-population min, max, average and standard deviation over completed agents, with
	    // the agents that hit the min and max.
	    final QuantityStats<OccAgent> compTimes = QuantityStats.getStats(completedAgents, compTime);
	    strm.printf("%s%n", Headers.COMPLETION_TIMES_ALL_OCCS);
	    strm.printf(Intl.intl("  Min:              %5.1f %s%n"), compTimes.min, printAgent.apply(compTimes.minElement));
	    strm.printf(Intl.intl("  Max:              %5.1f %s%n"), compTimes.max, printAgent.apply(compTimes.maxElement));
	    strm.printf(Intl.intl("  Average:          %5.1f%n"), compTimes.avg);
	    strm.printf(Intl.intl("  StdDev:           %5.1f%n"), compTimes.stddev);
	    strm.println();

	    // Each agent belongs to exactly one group here, its occupant's behavior, so the per-group
	    // counts add up to the "all" count.
	    final Function<OccAgent, Collection<BehaviorSim>> groupByBehavior = oa -> Collections.singleton(oa.getOcc().behavior);
	    final Function<OccAgent, Collection<OccProfileSim>> groupByProfile = oa -> Collections.singleton(oa.getOcc().parentProfile);

	    strm.println(Headers.COMPLETION_TIMES_BY_BEHAVIOR);
	    // Both value functions ignore the group and return the agent's completion time, so each
	    // group row and the "all" row measure the same quantity over different populations.
	    printTsvReport(strm, new GroupStatInfo<>(
	    	Intl.intl("*all behaviors*"),
	        completedAgents, groupByBehavior,
	        FMT_BEHAVIORSIM, getCmpBehaviorSim(FMT_BEHAVIORSIM, kb),
	        (oa, behavior) -> compTime.getValue(oa), compTime
	      ), Intl.intl("Behavior")
	    );

	    strm.println(Headers.COMPLETION_TIMES_BY_PROFILE);
	    printTsvReport(strm, new GroupStatInfo<>(
	    	Intl.intl("*all profiles*"),
	        completedAgents, groupByProfile,
	        FMT_OCCPROFILESIM, getCmpOccProfileSim(FMT_OCCPROFILESIM, kb),
	        (oa, behavior) -> compTime.getValue(oa), compTime
	      ), Intl.intl("Profile")
	    );

	    // These whole-population distance figures come from OccStats, while the two grouped
	    // distance tables below use totalDistanceMeters of completed agents.
	    final QuantityStats<OccAgent> travelDistances = stats.getTravelDistanceStats(kb);
	    strm.printf("%s%n", Headers.TRAVEL_DISTANCE_ALL_OCCS);
	    strm.printf(Intl.intl("  Min:              %5.1f %s%n"), travelDistances.min, printAgent.apply(travelDistances.minElement));
	    strm.printf(Intl.intl("  Max:              %5.1f %s%n"), travelDistances.max, printAgent.apply(travelDistances.maxElement));
	    strm.printf(Intl.intl("  Average:          %5.1f%n"), travelDistances.avg);
	    strm.printf(Intl.intl("  StdDev:           %5.1f%n"), travelDistances.stddev);
	    strm.println();

	    final ValueFunction<OccAgent> travelDist = oa -> oa.getOcc().totalDistanceMeters;

	    strm.printf("%s%n", Headers.MOVEMENT_DISTANCE_BY_BEHAVIOR);
	    printTsvReport(strm, new GroupStatInfo<>(
	    	Intl.intl("*all behaviors*"),
	        completedAgents, groupByBehavior,
	        FMT_BEHAVIORSIM, getCmpBehaviorSim(FMT_BEHAVIORSIM, kb),
	        (oa, profile) -> travelDist.getValue(oa), travelDist
	      ), Intl.intl("Behavior")
	    );

	    strm.printf("%s%n", Headers.MOVEMENT_DISTANCE_BY_PROFILE);
	    printTsvReport(strm, new GroupStatInfo<>(
	    	Intl.intl("*all profiles*"),
	        completedAgents, groupByProfile,
	        FMT_OCCPROFILESIM, getCmpOccProfileSim(FMT_OCCPROFILESIM, kb),
	        (oa, profile) -> travelDist.getValue(oa), travelDist
	      ), Intl.intl("Profile")
	    );

	    // The short form used for logging ends here; everything below only appears in the long
	    // form.
	    if (!longform) return;

	    // Both timers are read even when INCLUDE_TOUT is off; they are printed only when that
	    // preference is set.
	    final double startup_time = timeAccum.getTime("STARTUP");
	    final double cpu_time = timeAccum.getTime("SIMULATION");

	    strm.printf(Intl.intl("[Components] All:   %d%n"), kb.getNodes().size());
	    strm.printf(Intl.intl("[Components] Doors: %d%n"), kb.getDoorNodes().size());
	    strm.printf(Intl.intl("Triangles:          %d%n"), kb.getMesh().getTris().length);

	    if (SystemProps.get(InfernoPrefs.INCLUDE_TOUT)) {
	      strm.printf(Intl.intl("Startup Time:       %1.1fs%n"), startup_time);
	      strm.printf(Intl.intl("CPU Time:           %1.1fs%n"), cpu_time);
	    }

	    strm.println();

	    // Trigger usage is reported only when the KB has root attractors.
	    if (!kb.getRootAttractors().isEmpty()) {
	      strm.println();
	      strm.println(Headers.ATTRACTOR_USAGE_TIME);
	      printTsvReport(strm, getAttrGroupStatInfo(kb), Intl.intl("Trigger"));
	      strm.println();
	    }

	    // A single check covers two tables: active-use times and reserved times for occupant
	    // targets.
	    if (!kb.getOccTargets().getAll().isEmpty()) {
	      strm.println();
	      strm.println(Headers.OCCUPANT_TARGET_ACTIVE_USAGE_TIMES);
	      printTsvReport(strm, getActiveOccTargetGroupStats(kb), Intl.intl("Occupant Target"));
	      strm.println();

	      strm.println(Headers.OCCUPANT_TARGET_RESERVED_TIMES);
	      printTsvReport(strm, getReservedOccTargetGroupStats(kb), Intl.intl("Occupant Target"));
	      strm.println();
	    }

	    strm.println(Headers.DOOR_FLOW_RATES);
	    final TsvOutput doorFlowRates = new TsvOutput();
	    doorFlowRates.addRow(new String[] {
	      Intl.intl("Door"), Intl.intl("First_In"), Intl.intl("Last_Out"), Intl.intl("Last_Out_Name"), Intl.intl("Total_Use"), Intl.intl("Flow_Avg")
	    });
	    // Second header row carries the units for each column.
	    doorFlowRates.addRow(new String[] {
	      "", "(s)", "(s)", "", "(pers)", "(pers/s)"
	    });
	    for (final ANode n : kb.getDoorNodes()) {
	      final double tFirst = n.getTimeFirstPersonEntered();
	      final double tLast = n.getTimeLastPersonExited();
	      final String nLast = n.getNameLastPersonExited();
	      final int usage = n.getTotalUsage();

	      // Nine spaces match the width of %9.2f, so the column stays aligned when no rate is
	      // computed.
	      String flow = "         ";
	      // A rate is computed only when the span between first entry and last exit exceeds one
	      // second. Example: 20 uses, first in at 10.0 s, last out at 30.0 s gives 20 / 20.0 = "
	      // 1.00"; a span of 0.8 s leaves the blank.
	      if (1.0 < (tLast - tFirst)) {
	        flow = String.format("%9.2f", usage / (tLast - tFirst));
	      }

	      doorFlowRates.addRow(new String[] {
	        n.annotatedName, String.format("%.1f", tFirst), String.format("%.1f", tLast), (nLast != null) ? nLast : "     ", Integer.toString(usage), flow
	      });
	    }
	    strm.println(doorFlowRates.toString());

	    strm.println(Headers.ROOM_USAGE);
	    final TsvOutput roomUsage = new TsvOutput();
	    roomUsage.addRow(new String[] {
	      Intl.intl("Room"), Intl.intl("First_In"), Intl.intl("Last_Out"), Intl.intl("Last_Out_Name"), Intl.intl("Total_Use")
	    });
	    roomUsage.addRow(new String[] {
	      "", "(s)", "(s)", "", "(pers)"
	    });
	    // Every node that is not a door counts as a room here, so this loop and the door loop
	    // above split the node list between them.
	    for (final ANode n : kb.getNodes()) {
	      if (n.isDoor()) continue;
	      final double tFirst = n.getTimeFirstPersonEntered();
	      final double tLast = n.getTimeLastPersonExited();
	      final int usage = n.getTotalUsage();
	      final String nLast = n.getNameLastPersonExited();
	      roomUsage.addRow(new String[] {
	        n.annotatedName, String.format("%.1f", tFirst), String.format("%.1f", tLast), (nLast != null) ? nLast : "     ", Integer.toString(usage)
	      });
	    }
	    strm.println(roomUsage.toString());
	  }

	  /**
	   * Orders null after non-null and returns 0 for any two distinct non-null values, so chained
	   * thenComparing keys decide between real objects. The class argument only fixes the type
	   * parameter.
	   */
	  public static <T> Comparator<T> getNullOrIdentComparator(final Class<T> clazz)
	  {
	    return (final T a, final T b) -> {
	      if (a == b) {
	        return 0;
	      }
	      if (a == null) {
	        return 1;
	      }
	      if (b == null) {
	        return -1;
	      }
	      return 0;
	    };
	  }

	  /**
	   * Orders profiles with null last, then by formatted name, then by the id of the first
	   * occupant the KB finds using that profile, which breaks ties between profiles with the same
	   * name.
	   */
	  public static Comparator<OccProfileSim> getCmpOccProfileSim(final Function<OccProfileSim, String> fmt, final KB kb)
	  {
	    return getNullOrIdentComparator(OccProfileSim.class)
	        .thenComparing(fmt)
	        .thenComparing(obj -> kb.idOfFirstOccUsing(obj));
	  }

	  /**
	   * Same ordering as for profiles: null last, then formatted name, then the first occupant id
	   * using the behavior.
	   */
	  public static Comparator<BehaviorSim> getCmpBehaviorSim(final Function<BehaviorSim, String> fmt, final KB kb)
	  {
	    return getNullOrIdentComparator(BehaviorSim.class)
	        .thenComparing(fmt)
	        .thenComparing(obj -> kb.idOfFirstOccUsing(obj));
	  }

	  /**
	   * Null last, then by name, then by the attractor's own id to separate same-named triggers.
	   */
	  public static Comparator<AttractorSim> getCmpAttractorSim(final Function<AttractorSim, String> fmt)
	  {
	    return getNullOrIdentComparator(AttractorSim.class)
	        .thenComparing(fmt)
	        .thenComparing(obj -> obj.getId());
	  }

	  /**
	   * Null last, then by name, then by the target's id field.
	   */
	  public static Comparator<OccTarget> getCmpOccTarget(final Function<OccTarget, String> fmt)
	  {
	    return getNullOrIdentComparator(OccTarget.class)
	        .thenComparing(fmt)
	        .thenComparing(obj -> obj.id);
	  }

	  /**
	   * Builds grouped stats from each agent's per-object time map (trigger or occupant-target
	   * times), taken over every agent that ever existed rather than only completed ones.
	   */
	  private static <T> GroupStatInfo<T> getGroupStatInfoFromTimeMap(
	      final KB kb,
	      final String allStr,
	      final String noneStr,
	      final Function<OccStats.PerAgentData, Map<T, Double>> getMap,
	      final Function<T, String> getName,
	      final Comparator<T> cmpFunc)
	  {

	    // An agent with an empty map goes into a single null group, shown with noneStr and valued
	    // at its existence time. Otherwise it joins one group per map key, so one agent can be
	    // counted in several rows. The "all" row value is the sum of the agent's map. Example:
	    // times {A: 3.0, B: 5.0} put the agent in row A at 3.0 and row B at 5.0, and give it 8.0
	    // in the "all" row; an empty map gives 0.0 there.
	    return new GroupStatInfo<>(
	        allStr,
	        kb.getAllAgentsEver(),
	        oa -> getMap.apply(oa.getStats()).isEmpty()
	            ? (Collection<T>)Collections.singleton((T) null)
	            : getMap.apply(oa.getStats()).keySet(),
	        attr -> (attr != null) ? getName.apply(attr) : noneStr,
	        cmpFunc,
	        (oa, attr) -> (attr != null)
	            ? getMap.apply(oa.getStats()).getOrDefault(attr, Double.valueOf(0.0)).doubleValue()
	            : kb.getOccStats().getExistanceTime(kb, oa),
	        oa -> getTotalTime(getMap.apply(oa.getStats()))
	    );
	  }

	  /**
	   * Sums every time in the map; an empty map yields 0.0.
	   */
	  private static double getTotalTime(Map<?, Double> timeMap)
	  {
	    return timeMap.values().stream().mapToDouble(d -> d).sum();
	  }

	  private static GroupStatInfo<AttractorSim> getAttrGroupStatInfo(final KB kb)
	  {
	    final Function<AttractorSim, String> fmt = obj -> obj.name;
	    // Labels groups with the attractor's name and passes the same formatter to the comparator
	    // so sort order follows the printed label.
	    return getGroupStatInfoFromTimeMap(kb, Intl.intl("*all used triggers*"), Intl.intl("*no triggers*"), stats -> stats.attractorTime, fmt, getCmpAttractorSim(fmt));
	  }

	  private static GroupStatInfo<OccTarget> getActiveOccTargetGroupStats(final KB kb)
	  {
	    // Reads the per-agent map of time spent actively using each occupant target.
	    return getOccTargetGroupStats(kb, stats -> stats.occTargetTimeActive);
	  }

	  private static GroupStatInfo<OccTarget> getReservedOccTargetGroupStats(final KB kb)
	  {
	    // Reads the per-agent map of time each occupant target was held reserved.
	    return getOccTargetGroupStats(kb, stats -> stats.occTargetTimeReserved);
	  }

	  /**
	   * Shared builder for both occupant-target tables; only the map selector differs.
	   */
	  private static GroupStatInfo<OccTarget> getOccTargetGroupStats(final KB kb, final Function<OccStats.PerAgentData, Map<OccTarget, Double>> getMap)
	  {
	    final Function<OccTarget, String> fmt = obj -> obj.name;
	    return getGroupStatInfoFromTimeMap(kb,
	      Intl.intl("*all used occupant targets*"),
	      Intl.intl("*no occupant targets*"),
	      getMap,
	      fmt,
	      getCmpOccTarget(fmt));
	  }


	  /**
	   * Renders one grouped table: a header row, one row per group in comparator order, then a
	   * final row over all agents, which uses getAllStats instead of the per-group valueFunc.
	   */
	  private static <GroupT> void printTsvReport(
	      final PrintStream strm,
	      final GroupStatInfo<GroupT> gi,
	      final String typeName)
	  {
	    final Function<OccAgent, String> quoteAgent = a ->
	        ((a != null) ? ("\"" + a.getName() + "\"") : "");

	    final String[] statCols = new String[] {
	      typeName, Intl.intl("Count"), Intl.intl("Min"), Intl.intl("Min_Name"), Intl.intl("Max"), Intl.intl("Max_Name"), Intl.intl("Avg"), Intl.intl("StdDev")
	    };

	    // Groups are keyed by object identity and returned in sorted order, so iterating the map
	    // below yields rows in display order.
	    final Map<GroupT, Collection<OccAgent>> groups = getReportingGroups(gi.agents, gi.groupFunc, gi.groupFormatter, gi.groupComparator);

	    final TsvOutput tsv = new TsvOutput();

	    tsv.addRow(statCols);

	    // Shared row builder so group rows and the final "all" row have identical columns; Count
	    // is the number of agents in that row's population.
	    final TriConsumer<String, Collection<OccAgent>, QuantityStats<OccAgent>> addStats = (groupName, groupAgents, result) -> {
	      tsv.addRow(new String[] {
	        groupName,
	        Integer.toString(groupAgents.size()),
	        String.format("%.1f", result.min),
	        quoteAgent.apply(result.minElement),
	        String.format("%.1f", result.max),
	        quoteAgent.apply(result.maxElement),
	        String.format("%.1f", result.avg),
	        String.format("%.1f", result.stddev)
	      });

	      if (result.min == 0.0) {
	      	LOGGER.log(Level.INFO, "...");
	      }
	    };

	    for (final Entry<GroupT, Collection<OccAgent>> entry : groups.entrySet()) {
	      final GroupT group = entry.getKey();

	      // The group is passed to valueFunc, so time-map tables read the agent's time for this
	      // specific trigger or target.
	      final QuantityStats<OccAgent> result = QuantityStats.getStats(entry.getValue(), oa -> gi.valueFunc.apply(oa, group));

	      addStats.accept(gi.groupFormatter.apply(group), entry.getValue(), result);
	    }

	    // The "all" row uses the full agent collection; with multi-key grouping its count can be
	    // smaller than the sum of group counts.
	    addStats.accept(gi.allName, gi.agents, QuantityStats.getStats(gi.agents, gi.getAllStats));
	    strm.println(tsv.toString());
	  }

	  /**
	   * Immutable bundle describing one grouped report; the same instance shape feeds both the
	   * text and JSON renderers.
	   */
	  private static class GroupStatInfo<GroupT> {
	    public GroupStatInfo(
	        final String allName,
	        final Collection<OccAgent> agents,
	        final Function<OccAgent, Collection<GroupT>> groupFunc,
	        final Function<GroupT, String> groupFormatter,
	        final Comparator<GroupT> groupComparator,
	        final BiFunction<OccAgent, ? super GroupT, Double> valueFunc,
	        final ValueFunction<OccAgent> getAllStats)
	    {
	      this.allName = allName;
	      this.agents = agents;
	      this.groupFunc = groupFunc;
	      this.groupFormatter = groupFormatter;
	      this.groupComparator = groupComparator;
	      this.valueFunc = valueFunc;
	      this.getAllStats = getAllStats;
	    }

	    /**
	     * Label for the final row covering every agent.
	     */
	    public final String allName;
	    /**
	     * Population being grouped; the "all" row is computed over exactly this collection.
	     */
	    public final Collection<OccAgent> agents;
	    /**
	     * Maps an agent to every group it belongs to; an empty result leaves the agent out of all
	     * group rows but not the "all" row.
	     */
	    public final Function<OccAgent, Collection<GroupT>> groupFunc;
	    public final Function<GroupT, String> groupFormatter;
	    public final Comparator<GroupT> groupComparator;
	    /**
	     * Value of an agent within a given group; can differ per group, as in the time-map
	     * reports.
	     */
	    public final BiFunction<OccAgent, ? super GroupT, Double> valueFunc;
	    /**
	     * Value of an agent for the "all" row.
	     */
	    public final ValueFunction<OccAgent> getAllStats;
	  }

	  public static void printSummaryJson(final KB kb, final TimeAccum timeAccum) throws FileNotFoundException {
	  	// Writes the whole summary as one JSON line to the out_summary_json path; the stream
	  	// closes via try-with-resources.
	  	try (PrintStream strmSummary = Output.openTxtStream(kb.getParams().out_summary_json)) {
	  		final JSONObject obj = getSummaryAsJson(kb,timeAccum);
	  		strmSummary.println(obj.toJSONString());
	  	}
	  }

	  /**
	   * Key names for one grouped JSON section: category is the top-level key, groupType labels
	   * each group entry, and quantityName is the key inside min and max.
	   */
	  private static class StatsKeys {
		  public StatsKeys(final String category, final String groupType, final String quantName) {
			  this.category = category;
			  this.groupType = groupType;
			  this.quantityName = quantName;
		  }

		  public final String category;
		  public final String groupType;
		  public final String quantityName;
	  }

	  /**
	   * Unquoted variant for JSON; the JSON encoder handles escaping, and a null agent gives an
	   * empty string.
	   */
	  private static String printAgent(final OccAgent a) {
		  return (a != null) ? a.getName() : "";
	  }

	  /**
	   * Produces the long-form content in JSON, always including component counts, triangle count,
	   * door flows and room usage, with numbers formatted as two-decimal strings by the shared
	   * formatter.
	   */
	  public static JSONObject getSummaryAsJson(final KB kb, final TimeAccum timeAccum) {
		  final JSONObject obj = new JSONObject();

		  obj.put("simulation", getBaseName(kb));
		  obj.put("scenario", getScenarioName(kb));
		  obj.put("version", "2025.1.0728");
		  obj.put("mode", getModeDesc(kb));
		  obj.put("total_occupants", kb.getOccs().size());

		  obj.put("components_all", kb.getNodes().size());
		  obj.put("components_doors", kb.getDoorNodes().size());
		  obj.put("triangles", kb.getMesh().getTris().length);

		  if (SystemProps.get(InfernoPrefs.INCLUDE_TOUT)) {
			  // Times are stored as one-decimal strings, unlike counts, which are stored as
			  // numbers.
			  obj.put("startup_time", String.format("%1.1f", timeAccum.getTime("STARTUP")));
			  obj.put("cpu_time", String.format("%1.1f", timeAccum.getTime("SIMULATION")));
		  }

		    final Collection<Tag> completionTags = kb.getCompletionTags();
		    final Collection<OccAgent> completedAgents = theUtil.map(kb.getCompletedOccs(), p -> p.v1);

		    // These keys appear only when some agent did not complete; consumers must treat them
		    // as optional.
		    if (completedAgents.size() < kb.getAllAgentsEver().size()) {
		      final int completed = completedAgents.size();
		      final int didNotComplete = kb.getAllAgentsEver().size() - completed;
		      obj.put("Completed", completed);
		      obj.put("Did not Complete", didNotComplete);
		    }

		    final ValueFunction<OccAgent> compTime = oa -> kb.getTagTime(oa, completionTags);

		    // Completion statistics are limited to completed agents, as in the text report.
		    addStatsReportJson(obj, kb, "completion_times_all", "time", QuantityStats.getStats(completedAgents, compTime));

		    final Function<OccAgent, Collection<BehaviorSim>> groupByBehavior = oa -> Collections.singleton(oa.getOcc().behavior);

		    addGroupStatsReportJson(obj, new StatsKeys("completion_times_behavior", "behavior", "time"),
		    	new GroupStatInfo<>(
		            Intl.intl("*all behaviors*"), completedAgents, groupByBehavior,
		            FMT_BEHAVIORSIM, getCmpBehaviorSim(FMT_BEHAVIORSIM, kb),
		            (oa, group) -> compTime.getValue(oa), compTime
		          )
		    );

		    final Function<OccAgent, Collection<OccProfileSim>> groupByProfile = oa -> Collections.singleton(oa.getOcc().parentProfile);

		    addGroupStatsReportJson(obj, new StatsKeys("completion_times_profile", "profile", "time"),
		    	new GroupStatInfo<>(
				        Intl.intl("*all profiles*"), completedAgents, groupByProfile,
				        FMT_OCCPROFILESIM, getCmpOccProfileSim(FMT_OCCPROFILESIM, kb),
				        (oa, group) -> compTime.getValue(oa), compTime
				      )
		    );

		    addStatsReportJson(obj, kb, "movement_distances_all", "distance", kb.getOccStats().getTravelDistanceStats(kb));

		    final ValueFunction<OccAgent> travelDist = oa -> oa.getOcc().totalDistanceMeters;

		    addGroupStatsReportJson(obj, new StatsKeys("movement_distances_behavior", "behavior", "distance"),
		    	new GroupStatInfo<>(
				        Intl.intl("*all behaviors*"), completedAgents, groupByBehavior,
				        FMT_BEHAVIORSIM, getCmpBehaviorSim(FMT_BEHAVIORSIM, kb),
				        (oa, group) -> travelDist.getValue(oa), travelDist
				      )
		    );

		    addGroupStatsReportJson(obj, new StatsKeys("movement_distance_profile", "profile", "distance"),
		    	new GroupStatInfo<>(
				        Intl.intl("*all profiles*"), completedAgents, groupByProfile,
				        FMT_OCCPROFILESIM, getCmpOccProfileSim(FMT_OCCPROFILESIM, kb),
				        (oa, group) -> travelDist.getValue(oa), travelDist
				      )
		    );

		    // Sections are added under the same conditions as the text report, so the trigger and
		    // occupant_location keys may be absent.
		    if (!kb.getRootAttractors().isEmpty()) {
		    	addGroupStatsReportJson(obj, new StatsKeys("trigger_usage_time", "trigger", "time"), getAttrGroupStatInfo(kb));
		    }

		    if (!kb.getOccTargets().getAll().isEmpty()) {
		    	addGroupStatsReportJson(obj, new StatsKeys("occupant_locations_active_usage_time", "occupant_location", "time"), getActiveOccTargetGroupStats(kb));
		    	addGroupStatsReportJson(obj, new StatsKeys("occupant_locations_reserved_time", "occupant_location", "time"), getReservedOccTargetGroupStats(kb));
		    }

		    final JSONArray dfrArray = new JSONArray();
		    for (final ANode n : kb.getDoorNodes()) {
		      final double tFirst = n.getTimeFirstPersonEntered();
		      final double tLast = n.getTimeLastPersonExited();
		      final String nLast = n.getNameLastPersonExited();
		      final int usage = n.getTotalUsage();

		      // An empty string marks a door whose first-in to last-out span is one second or
		      // less; otherwise usage divided by the span, e.g. 20 / 20.0 gives "1.00".
		      String flow = "";
		      if (1.0 < (tLast - tFirst)) {
		        flow = formatter.format(usage / (tLast - tFirst));
		      }

		      final JSONObject doorFlowRateItems = new JSONObject();
		      doorFlowRateItems.put("door", n.annotatedName);
		      doorFlowRateItems.put("first_in", formatter.format(tFirst));
		      doorFlowRateItems.put("last_out", formatter.format(tLast));
		      doorFlowRateItems.put("last_out_name", (nLast != null) ? nLast : "");
		      doorFlowRateItems.put("total_use", usage);
		      doorFlowRateItems.put("flow_avg", flow);
		      dfrArray.add(doorFlowRateItems);
		    }
		    obj.put("door_flow_rates", dfrArray);

		    final JSONArray ruArray = new JSONArray();
		    for (final ANode n : kb.getNodes()) {
		      if (n.isDoor()) continue;
		      final double tFirst = n.getTimeFirstPersonEntered();
		      final double tLast = n.getTimeLastPersonExited();
		      final int usage = n.getTotalUsage();
		      final String nLast = n.getNameLastPersonExited();
		      final JSONObject roomUsageItems = new JSONObject();
		      roomUsageItems.put("room", n.annotatedName);
		      roomUsageItems.put("first_in", formatter.format(tFirst));
		      roomUsageItems.put("last_out", formatter.format(tLast));
		      roomUsageItems.put("last_out_name", (nLast != null) ? nLast : "     ");
		      roomUsageItems.put("total_use", usage);
		      ruArray.add(roomUsageItems);
		    }
		    obj.put("room_usage", ruArray);

		  return obj;
	  }

	  /**
	   * Writes one ungrouped statistics object under statsName: min and max each hold the value
	   * under quantityName plus the agent name, alongside average and stdDev.
	   */
	  private static void addStatsReportJson(
		      final JSONObject obj, final KB kb,
		      final String statsName,
		      final String quantityName,
		      final QuantityStats<OccAgent> travelDistances) {

		    final JSONObject moveDistance = new JSONObject();

		    final JSONObject moveDistanceItems = new JSONObject();

		    final JSONObject movemin = new JSONObject();
		    final JSONObject moveminItems = new JSONObject();

		    moveminItems.put(quantityName, formatter.format(travelDistances.min));
		    moveminItems.put("name", printAgent(travelDistances.minElement));

		    movemin.put("min", moveminItems);
		    // Copying the one-key object merges it in as the "min" entry of the section.
		    moveDistanceItems.putAll(movemin);

		    final JSONObject movemax = new JSONObject();
		    final JSONObject movemaxItems = new JSONObject();
		    movemaxItems.put(quantityName, formatter.format(travelDistances.max));
		    movemaxItems.put("name", printAgent(travelDistances.maxElement));

		    movemax.put("max", movemaxItems);
		    moveDistanceItems.putAll(movemax);

		    moveDistanceItems.put("average", formatter.format(travelDistances.avg));
		    moveDistanceItems.put("stdDev", formatter.format(travelDistances.stddev));

		    moveDistance.put(statsName, moveDistanceItems);
		    obj.putAll(moveDistance);
		  }

	  /**
	   * JSON counterpart of printTsvReport: builds an array with one object per group in sorted
	   * order, then an "all" entry, and stores it under the category key.
	   */
	  private static <GroupT> void addGroupStatsReportJson(
			  	    final JSONObject obj,
			  	    final StatsKeys statsKeys,
			        final GroupStatInfo<GroupT> gi) {

		    final JSONArray groupArray = new JSONArray();

		    final Map<GroupT, Collection<OccAgent>> groupsB = getReportingGroups(gi.agents, gi.groupFunc, gi.groupFormatter, gi.groupComparator);

		    final TriConsumer<String, Collection<OccAgent>, QuantityStats<OccAgent>> addEntry = (groupName, groupAgents, gStats) -> {

		      final JSONObject minItems = new JSONObject();
		      minItems.put(statsKeys.quantityName, formatter.format(gStats.min));
		      minItems.put("name", printAgent(gStats.minElement));

		      final JSONObject maxItems = new JSONObject();
		      maxItems.put(statsKeys.quantityName, formatter.format(gStats.max));
		      maxItems.put("name", printAgent(gStats.maxElement));

		      final JSONObject completeTimeBehaviorItems = new JSONObject();
		      completeTimeBehaviorItems.put(statsKeys.groupType, groupName);
		      completeTimeBehaviorItems.put("count", groupAgents.size());
		      completeTimeBehaviorItems.put("min", minItems);
		      completeTimeBehaviorItems.put("max", maxItems);
		      completeTimeBehaviorItems.put("avg", formatter.format(gStats.avg));
		      completeTimeBehaviorItems.put("stdDev", formatter.format(gStats.stddev));
		      groupArray.add(completeTimeBehaviorItems);
		    };

		    // Iteration order is the comparator order set by getReportingGroups, so the array
		    // preserves display order.
		    for (final Entry<GroupT, Collection<OccAgent>> entry : groupsB.entrySet()) {
		      final GroupT group = entry.getKey();

		      final QuantityStats<OccAgent> groupStats = QuantityStats.getStats(entry.getValue(), oa -> gi.valueFunc.apply(oa, group));
		      addEntry.accept(gi.groupFormatter.apply(group), entry.getValue(), groupStats);
		    }

		    // Final entry over the whole population, valued with getAllStats.
		    addEntry.accept(gi.allName, gi.agents, QuantityStats.getStats(gi.agents, gi.getAllStats));
		    obj.put(statsKeys.category, groupArray);
		  }

	  /**
	   * Buckets agents by the keys groupFunc returns, then rebuilds the map with keys inserted in
	   * comparator order. An agent returned under two keys appears in both buckets.
	   */
	  private static <GroupT> Map<GroupT, Collection<OccAgent>> getReportingGroups(
	      final Collection<OccAgent> completedAgents,
	      final Function<OccAgent, Collection<GroupT>> groupFunc,
	      final Function<GroupT, String> groupFormatter,
	      final Comparator<GroupT> groupComparator)
	  {
	    // Identity keys mean two distinct objects with equal content stay separate groups; the
	    // null key from time-map reports is stored like any other key.
	    final Map<GroupT, List<OccAgent>> groups = new IdentityHashMap<>();
	    for (final OccAgent oa : completedAgents) {
	      final Collection<GroupT> names = groupFunc.apply(oa);
	      for (final GroupT name : names) {
	        groups.computeIfAbsent(name, key -> new ArrayList<>()).add(oa);
	      }
	    }

	    final List<GroupT> names = new ArrayList<>(groups.keySet());

	    // Sorting the key list, not the buckets, fixes the row order; the comparator chains push a
	    // null group to the end.
	    Collections.sort(names, groupComparator);

	    final Map<GroupT, Collection<OccAgent>> sortedGroups = new LinkedIdentityHashMap<GroupT, Collection<OccAgent>>();

	    for (final GroupT name : names) {
	      // Each bucket is moved once from the unordered map into the ordered one, in sorted key
	      // order.
	      sortedGroups.put(name, groups.remove(name));
	    }

	    return sortedGroups;
	  }

	  /**
	   * Keeps the text after the last platform file separator of the snapshot base path. For
	   * "/runs/job1/out" this yields "out"; with no separator lastIndexOf gives -1, so the whole
	   * string is kept.
	   */
	  private static String getBaseName(KB kb) {
	      String name = kb.getParams().out_snapshot_base;
	      name = name.substring(name.lastIndexOf(System.getProperty("file.separator")) + 1);
	      return name;
	  }

	  private static String getScenarioName(KB kb) {
	    return kb.getParams().scenario;
	  }

	  /**
	   * Steering mode is labelled flow-limited when the number of queuing doors equals the number
	   * of door nodes; otherwise the label reflects the collision-handling setting.
	   */
	  private static String getModeDesc(KB kb)
	  {
	    final Param param = kb.getParams();
	    if (param.reactive_steering) {
	      if (kb.getQueuingDoors().size() == kb.getDoorNodes().size()) {
	        return Intl.intl("Steering (Flow-limited)");
	      } else {
	        return Intl.intl("Steering");
	      }
	    } else {
	      return (param.handle_collisions) ? Intl.intl("SFPE (Prevent Collisions)") : Intl.intl("SFPE (Basic)");
	    }
	  }

	  /**
	   * Section titles for the text summary; each string is translated once when the enum
	   * initializes and returned by toString, so println prints the text.
	   */
	  public enum Headers {
		  ATTRACTOR_USAGE_TIME(Intl.intl("Trigger Usage Times (s):")),
		  COMPLETION_TIMES_ALL_OCCS(Intl.intl("Completion Times for All Occupants (s):")),
		  COMPLETION_TIMES_BY_BEHAVIOR(Intl.intl("Completion Times by Behavior (s):")),
		  COMPLETION_TIMES_BY_PROFILE(Intl.intl("Completion Times by Profile (s):")),
		  DISTANCE(Intl.intl("Distance (m)")),
		  DOOR_FLOW_RATES(Intl.intl("Door Flow Rates:")),
		  MOVEMENT_DISTANCE_BY_BEHAVIOR(Intl.intl("Movement Distance by Behavior (m):")),
		  MOVEMENT_DISTANCE_BY_PROFILE(Intl.intl("Movement Distance by Profile (m):")),
		  OCCUPANT_TARGET_ACTIVE_USAGE_TIMES(Intl.intl("Occupant Target Active Usage Times (s):")),
		  OCCUPANT_TARGET_RESERVED_TIMES(Intl.intl("Occupant Target Reserved Times (s):")),
		  ROOM_USAGE(Intl.intl("Room Usage:")),
		  SUMMARY(Intl.intl("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***")),
		  TIME(Intl.intl("Time (s)")),
		  TRAVEL_DISTANCE_ALL_OCCS(Intl.intl("Travel Distances for All Occupants (m):"));

		  private String text;

		  Headers(String txt) {
			  text = txt;
		  }

		  @Override
		  public String toString() {
			  return text;
		  }
	  }

	  /**
	   * Shared formatter for JSON values: at least one integer digit and exactly two decimals, so
	   * 3.1 becomes "3.10" and 0.456 becomes "0.46".
	   */
	  private static final NumberFormat formatter = new DecimalFormat("#0.00");

	}
