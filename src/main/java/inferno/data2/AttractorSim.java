package inferno.data2;

import inferno.data2.ai.IEventTime;
import inferno.sim.BehaviorSim;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Pair;

/**
 * A trigger: a place (or, for templates, a kind of place created during the simulation) that can
 * draw the occupants aware of it into its behavior. Its influence is the chance an occupant that
 * becomes aware of it takes it up; it may change over time.
 */
public class AttractorSim implements Serializable {
    static final long serialVersionUID = 1L;

    /** In the same order as the model's place types. */
    public enum PlaceType {
        /**
         * Kept in the model's order. Reorder both or neither.
         */
        PLACED,
        TEMPLATE;
    }

    /** How occupants become aware of the trigger; in the same order as the model's. */
    public enum Awareness {
        LINE_OF_SIGHT,
        ROOM_ONLY,
        ROOMS,
        GLOBAL;
    }

    /** Where the influence timeline starts; in the same order as the model's. */
    public enum InfluenceFrom {
        ATTRACTOR_CREATION,
        SIMULATION_START;
    }

    /** The description of a trigger, shared by the triggers created from one template. */
    public static class Props implements Serializable {
        static final long serialVersionUID = 1L;

        public final long resultsId;
        public final String name;
        public final PlaceType type;
        /** Triggers of higher rank win over and may interrupt those of lower rank. */
        public final int rank;
        public final BehaviorSim behavior;
        /** Whether an interrupted behavior of the trigger is finished when resumed. */
        public final boolean requiresCompletion;
        public final Awareness awareness;
        /** How many times an occupant must notice the trigger to become aware of it. */
        public final int awarenessCount;
        /** How long an occupant must notice the trigger to become aware of it, s. */
        public final double awarenessTime;
        /** Whether occupants stay aware after leaving the awareness area. */
        public final boolean rememberOutsideAwareness;
        /** Radius of line-of-sight awareness, m. */
        public final double influenceRadius;
        public final double influence;
        /** The influence over time: (time, value) pairs, a value holding from its time on. */
        public final List<Pair<Double, Double>> influenceCurve;
        public final InfluenceFrom influenceFrom;
        /** Whether the occupants' susceptibility is ignored (the influence alone decides). */
        public final boolean ignoreOccSusc;
        /** For ROOMS awareness, the rooms. */
        public final Set<ANode> rooms;
        /** When an occupant reacts to the trigger once aware of it. */
        public final IEventTime occReactTime;
        /** Which occupants the trigger acts on. */
        public final Predicate<Occupant> occFilter;

        public Props(long resultsId, String name, PlaceType type, int rank, BehaviorSim behavior,
                boolean requiresCompletion, Awareness awareness, int awarenessCount, double awarenessTime,
                boolean rememberOutsideAwareness, double influenceRadius, double influence,
                List<Pair<Double, Double>> influenceCurve, InfluenceFrom influenceFrom, boolean ignoreOccSusc,
                Set<ANode> rooms, IEventTime occReactTime, Predicate<Occupant> occFilter) {
            this.resultsId = resultsId;
            this.name = name;
            this.type = type;
            this.rank = rank;
            this.behavior = behavior;
            this.requiresCompletion = requiresCompletion;
            this.awareness = awareness;
            this.awarenessCount = awarenessCount;
            this.awarenessTime = awarenessTime;
            this.rememberOutsideAwareness = rememberOutsideAwareness;
            this.influenceRadius = influenceRadius;
            this.influence = influence;
            // A null timeline becomes empty, so getInfluence(t) returns the constant influence.
            this.influenceCurve = influenceCurve != null ? influenceCurve : Collections.emptyList();
            this.influenceFrom = influenceFrom;
            this.ignoreOccSusc = ignoreOccSusc;
            // A null set becomes empty, so the field is never null.
            this.rooms = rooms != null ? rooms : Collections.emptySet();
            this.occReactTime = occReactTime;
            this.occFilter = occFilter;
        }
    }

    /** Identifies a trigger: the model object it comes from and, for created ones, their number. */
    public static final class Id implements Comparable<Id>, Serializable {
        static final long serialVersionUID = 1L;

        public final long resultsId;
        /** 0 for a trigger of the model, 1, 2, ... for those created from a template in turn. */
        public final int instance;

        public Id(long resultsId, int instance) {
            this.resultsId = resultsId;
            this.instance = instance;
        }

        @Override
        public int compareTo(Id o) {
            // Ordered by model object, then by instance. For example, 7 sorts before 7.1, 7.2 and
            // then 8.
            int c = Long.compare(resultsId, o.resultsId);
            return c != 0 ? c : Integer.compare(instance, o.instance);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Id && ((Id) obj).resultsId == resultsId && ((Id) obj).instance == instance;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal ids hash alike.
            return Long.hashCode(resultsId) * 31 + instance;
        }

        @Override
        public String toString() {
            // For example, "7" for the model's trigger and "7.3" for the third one created from
            // it.
            return instance == 0 ? Long.toString(resultsId) : resultsId + "." + instance;
        }
    }

    public final Props props;
    public final String name;
    /** Where the trigger is; null for a template or a trigger without a place. */
    public final TriPoint loc;
    /** The template this trigger was created from, or null. */
    public final AttractorSim template;
    /** When the trigger was created, s. */
    public final double creationTime;

    private final Id d_id;
    private int d_numCreated;
    private double d_influence;
    private boolean d_influenceSet;
    private boolean d_ignoreSusceptibility;

    /**
     * For triggers of the model and for templates: instance 0, created at time 0.
     */
    public AttractorSim(Props props, TriPoint loc) {
        this(props, loc, null, 0.0);
    }

    private AttractorSim(Props props, TriPoint loc, AttractorSim template, double creationTime) {
        this.props = props;
        this.name = props.name;
        this.loc = loc;
        this.template = template;
        this.creationTime = creationTime;
        // The counter lives on the object instantiate was called on, and is pre-incremented. The
        // first instance gets 1; triggers of the model get 0.
        d_id = new Id(props.resultsId, template != null ? ++template.d_numCreated : 0);
        d_influence = props.influence;
        // Copied per trigger, so setIgnoreSusceptibility changes this trigger only, not the shared
        // props.
        d_ignoreSusceptibility = props.ignoreOccSusc;
    }

    /** @return a placed trigger made from this template at the given place and time. */
    public AttractorSim instantiate(TriPoint loc, double t) {
        // The new trigger shares this template's props.
        return new AttractorSim(props, loc, this, t);
    }

    public Id getId() {
        return d_id;
    }

    public boolean isTemplate() {
        // Created instances carry the template's props but have template set, so they are not
        // templates themselves.
        return props.type == PlaceType.TEMPLATE && template == null;
    }

    /** @return the trigger's node, or null if it has no place. */
    public ANode getNode() {
        return loc != null ? loc.getNode() : null;
    }

    /** The influence set by a script, or the trigger's initial influence. */
    public double getInfluence() {
        return d_influence;
    }

    /** Sets the influence, overriding the influence timeline from now on. */
    public void setInfluence(double influence) {
        d_influence = influence;
        d_influenceSet = true;
    }

    /** @return the influence at simulation time t. */
    public double getInfluence(double t) {
        // Once a script sets the influence, the timeline is ignored for good. With no timeline,
        // the influence is constant.
        if (d_influenceSet || props.influenceCurve.isEmpty())
            return d_influence;
        // Model triggers have creation time 0, so both choices agree for them. For example, a
        // trigger created at 20 s and asked at 25 s with ATTRACTOR_CREATION reads the timeline at
        // 5 s.
        double tRel = props.influenceFrom == InfluenceFrom.ATTRACTOR_CREATION ? t - creationTime : t;
        // Before the first timeline entry, the initial influence holds.
        double val = props.influence;
        for (Pair<Double, Double> entry : props.influenceCurve) {
            // Entries must be in ascending time, because the loop stops at the first later entry.
            // The 1e-9 lets an entry at exactly tRel count despite rounding.
            if (entry.v1 <= tRel + 1e-9)
                val = entry.v2;
            else
                break;
        }
        return val;
    }

    public boolean isIgnoreSusceptibility() {
        return d_ignoreSusceptibility;
    }

    public void setIgnoreSusceptibility(boolean ignore) {
        d_ignoreSusceptibility = ignore;
    }

    @Override
    public String toString() {
        return "AttractorSim[" + name + "]";
    }
}
