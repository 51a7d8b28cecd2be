/*
 * Generates Monte Carlo variations of an egress model by randomizing occupant profiles, positions,
 * per-occupant seeds and occupant source seeds in place, handing each variation to a consumer,
 * then writing the original values back. generateVariations reads the configuration and collects
 * the agent sets under read locks, and snapshots their current values into a
 * VariationRestoreState. Each iteration then runs the four randomizers under one write lock inside
 * md.ui. A single Random seeded from the configured seed is shared by all randomizers across
 * iterations, so the order of calls inside the loop decides which values each variation gets. The
 * restore sits in a finally block, so it runs whether the loop finishes, stops early or throws.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.montecarlo.VariationOccFilter;
import merlin.data.montecarlo.VariationPositionDistribution;
import merlin.data.montecarlo.VariationRoomRule;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.IUrnSampler;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class MonteCarloVariationGenerator
{
    /**
     * Called once per variation after its randomization step; the error list is new for each
     * variation, and returning false ends the loop, after which the originals are still restored.
     */
    @FunctionalInterface
    public interface VariationConsumer
    {
        /**
         * Method invoked by the generator that supplies the next variation,
         * along with any scenario errors generated for the variation.
         *
         * @return {@code true} if generator should continue with next iteration, {@code false} if
         * it should cease.
         */
        boolean accept(int ixVariation, int totalVariations, Collection<SimError> errors);
    }

    /**
     * Originals captured before the loop, so the finally block can write them back and randomizers
     * can fall back to them; orientSeeds is filled for both position and property agents, and an
     * agent in both sets just gets the same value put twice.
     */
    private record VariationRestoreState(Map<EgressAgent, OccLocation> occLocations,
                                         Map<EgressAgent, Long> profileSeeds,
                                         Map<EgressAgent, Long> orientSeeds,
                                         Map<EgressAgent, OccProfile> profiles,
                                         Map<OccSourceObj, Long> occSourceSeeds)
    {
        public VariationRestoreState()
        {
            this(new LinkedIdentityHashMap<>(),
                 new LinkedIdentityHashMap<>(),
                 new LinkedIdentityHashMap<>(),
                 new LinkedIdentityHashMap<>(),
                 new LinkedIdentityHashMap<>());
        }
    }

    /**
     * With a count of one or less the consumer is called once with index 0 of 1 and no errors, and
     * the model is never touched; otherwise every variation mutates the live model and the
     * snapshot is restored at the end.
     */
    public static void generateVariations(MerlinData md, VariationConsumer consumer)
    {
        final MonteCarlo monteCarlo;

        //obtain basic scenario data and check if we need to continue
        int variationCount;
        // The first lock only reads the settings needed to decide whether any randomizing is
        // required.
        try(final MerlinData.ReadLock lock = md.lockRead())
        {
            monteCarlo = md.monteCarlo;
            variationCount = monteCarlo.get(MonteCarlo.VARIATION_COUNT);
        }

        //with one variation or fewer nothing is randomized, so the consumer is called once directly
        if(variationCount <= 1)
        {
            consumer.accept(0, 1, Collections.emptyList());
            return;
        }

        //do remaining prep
        Collection<EgressAgent> profsAgents, posAgents, propsAgents;
        Collection<OccSourceObj> occSources;
        VariationRestoreState restoreState;
        Map<IEgressOccupiable, Set<EgressAgent>> roomOccMap;
        IUrn<OccProfile> profileUrn;
        try(final MerlinData.ReadLock lock = md.lockRead())
        {
            Collection<VariationOccFilter> filters = md.monteCarlo.get(MonteCarlo.OCC_FILTERS);

            // Each of the three sets is chosen independently, so one agent may be in several of
            // them.
            profsAgents = getAgents(md,
                                    md.monteCarlo.get(MonteCarlo.RANDOMIZE_PROFILES),
                                    VariationOccFilter::randomizeProfiles,
                                    filters);
            posAgents = getAgents(md,
                                  md.monteCarlo.get(MonteCarlo.RANDOMIZE_POSITIONS),
                                  VariationOccFilter::randomizePositions,
                                  filters);
            propsAgents = getAgents(md,
                                    md.monteCarlo.get(MonteCarlo.RANDOMIZE_PROPERTIES),
                                    VariationOccFilter::randomizeProperties,
                                    filters);
            occSources = new ArrayList<>(md.occSources.flatten(OccSourceObj.class));

            //record current data so we can reinstate it after the loop
            restoreState = new VariationRestoreState();
            for(var occ : profsAgents)
            {
                // The parent profile is stored because that is what setProfileParent writes back,
                // both on restore and for a NO_CHANGE draw.
                restoreState.profiles.put(occ, occ.getProfile().getProfParent());
            }
            for(var occ : posAgents)
            {
                restoreState.occLocations.put(occ, occ.getLocation());
                restoreState.orientSeeds.put(occ, occ.getOrientSeed());
            }
            for(var occ : propsAgents)
            {
                restoreState.profileSeeds.put(occ, occ.getProfileSeed());
                restoreState.orientSeeds.put(occ, occ.getOrientSeed());
            }
            for(var occSource : occSources)
            {
                restoreState.occSourceSeeds.put(occSource, occSource.getSeed());
            }

            //group occupants by their room
            roomOccMap = new LinkedHashMap<>();
            // Only position agents are grouped; the keys serve the UNION rule and each room with
            // its own occupants serves the SAME rule, and insertion order keeps the room order,
            // and so the random draws, repeatable.
            for(var ea : posAgents)
            {
                roomOccMap.compute(ea.getRoom(), (k, v) ->
                {
                    if(v == null) v = new LinkedHashSet<>();
                    v.add(ea);
                    return v;
                });
            }

            //create urn for profiles from which to sample
            profileUrn = switch(monteCarlo.get(MonteCarlo.PROFILE_RULE))
            {
                // This distribution may be null; randomizeAgentProfiles then treats every draw as
                // NO_CHANGE.
                case NEW_DISTRIBUTION ->
                    monteCarlo.get(MonteCarlo.PROFILE_DIST);
                case SHUFFLE_EXISTING ->
                {
                    // One entry per agent from their current profiles, so each variation
                    // redistributes the existing mix; agents with profiles A, A, B give an urn of
                    // A, A, B.
                    yield new Urn<>(profsAgents.stream()
                                               .map(occ -> occ.getProfile().getProfParent())
                                               .toList());
                }
            };
        }

        //main loop
        long seed = monteCarlo.get(MonteCarlo.RANDOMIZATION_SEED);
        // Created once, so the same seed and model reproduce the same sequence of variations.
        Random rng = new Random(seed);
        try
        {
        for(int i = 0; i < variationCount; ++i)
        {
            List<SimError> errors = new ArrayList<>();

            //randomize values
            md.ui(() ->
                  {
                      // All four randomizers run under one write lock, in a fixed order that must
                      // stay the same for seeded results to repeat.
                      try(final MerlinData.WriteLock lock = md.lockWrite())
                      {
                          //randomize profiles
                          randomizeAgentProfiles(md, rng, profileUrn, profsAgents, restoreState, errors);

                          //randomize positions
                          randomizeAgentPositions(md,
                                                  rng,
                                                  monteCarlo.get(MonteCarlo.ROOM_RULE),
                                                  monteCarlo.get(MonteCarlo.POSITION_DISTRIBUTION),
                                                  roomOccMap,
                                                  posAgents,
                                                  restoreState,
                                                  errors);
                          //randomize personal data
                          randomizeAgentProfileData(md, rng, propsAgents, errors);

                          //randomize occ sources
                          randomizeAgentSourceObjs(md, rng, occSources, errors);
                      }
                  });

            //hand the variation to the consumer; stop if it declines
            if(!consumer.accept(i, variationCount, errors))
            {
                // Remaining variations are skipped; the finally block still restores the model.
                break;
            }
        }

        }
        finally
        {
        //restore originals
        md.ui(() ->
              {
                  // Values come from the snapshot taken before the loop, not from the last
                  // variation.
                  try(MerlinData.WriteLock lock = md.lockWrite())
                  {
                      for(var occProf : restoreState.profiles.entrySet())
                      {
                          occProf.getKey().setProfileParent(occProf.getValue());
                      }
                      for(var occLoc : restoreState.occLocations.entrySet())
                      {
                          occLoc.getKey().setLocation(occLoc.getValue());
                      }
                      for(var occOrientSeed : restoreState.orientSeeds.entrySet())
                      {
                          occOrientSeed.getKey().setOrientSeed(occOrientSeed.getValue());
                      }
                      for(var occProfSeed : restoreState.profileSeeds.entrySet())
                      {
                          occProfSeed.getKey().setProfileSeed(occProfSeed.getValue());
                      }
                      for(var occSourceSeed : restoreState.occSourceSeeds.entrySet())
                      {
                          occSourceSeed.getKey().set(OccSourceObj.PROP_SEED, occSourceSeed.getValue());
                      }
                  }
              });
        }
    }

    /**
     * The urn is made finite at the number of occupants and shuffled, then drawn one value per
     * occupant in collection order.
     */
    private static void randomizeAgentProfiles(MerlinData md,
                                               Random rng,
                                               IUrn<OccProfile> profUrnRaw,
                                               Collection<EgressAgent> occsToRandomize,
                                               VariationRestoreState restoreState,
                                               List<SimError> errors)
    {
        if(occsToRandomize.isEmpty()) return;

        //without a distribution every occupant keeps its current profile
        if(profUrnRaw == null) profUrnRaw = new InfiniteUrn<>(md.profiles.NO_CHANGE);
        Urn<OccProfile> profileUrn = UrnUtil.makeFinite(profUrnRaw, occsToRandomize.size())
                                            .shuffleRandomly(rng);
        IUrnSampler<OccProfile> profSampler = profileUrn.getSampler(rng);

        //reassign profiles to all agents
        for(var ea : occsToRandomize)
        {
            OccProfile prof = profSampler.sampleNext();
            if(prof != md.profiles.NO_CHANGE)
            {
                ea.setProfileParent(prof);
            }
            else
            {
                //reset to whatever the current profile was
                ea.setProfileParent(restoreState.profiles.get(ea));
            }
        }
    }

    /**
     * Each agent gets a new profile seed, then up to 400 random orientation seeds are tried until
     * its initial orientation is valid; the number of attempts changes how many values later
     * agents draw from the shared generator.
     */
    private static void randomizeAgentProfileData(MerlinData md,
                                                  Random rng,
                                                  Collection<EgressAgent> occsToRandomize,
                                                  List<SimError> errors)
    {
        if(occsToRandomize.isEmpty()) return;

        //reorient all agents as appropriate for their size/shape
        for(var ea : occsToRandomize)
        {
            ea.setProfileSeed(rng.nextLong());

            //pick a random starting orientation
            final int maxAttempts = 400;
            int attempts = 0;
            while(attempts < maxAttempts)
            {
                ++attempts;
                long seed = rng.nextLong();
                // The orientation is evaluated from the candidate seed alone, so a seed that
                // passes here is what the agent uses.
                UnitDouble angle = ea.getProfile().toOccValue(OccProfile.PROP_INIT_ORIENT,
                                                              0L,
                                                              seed);
                if(ea.isValidOrient(angle))
                {
                    ea.setOrientSeed(seed);
                    break;
                }
                // True only after the last failed attempt; the agent then keeps its earlier
                // orientation seed and the variation carries a moderate error.
                if(attempts >= maxAttempts)
                {
                    errors.add(new SimError(SimError.Level.MODERATE,
                                            String.format(Intl.intl("Unable to reorient %s due to overlapping geometry"),
                                                          ea.getName()),
                                            Intl.intl("""
                                                 Reduce the size of the occupant or move them further from the edges of \
                                                 geometry.""")));
                }
            }
        }
    }

    /**
     * Places position agents according to the room rule, and on any failure puts all of them back
     * at their snapshot location and orientation.
     */
    private static void randomizeAgentPositions(MerlinData md,
                                                Random rng,
                                                VariationRoomRule roomRule,
                                                VariationPositionDistribution distPosRule,
                                                Map<IEgressOccupiable, Set<EgressAgent>> roomOccMap,
                                                Collection<EgressAgent> occsToRandomize,
                                                VariationRestoreState restoreState,
                                                List<SimError> errors)
    {
        if(occsToRandomize.isEmpty()) return;

        //obtain max agent size to use
        Set<OccProfile> profiles = new LinkedHashSet<>();
        // Parent profiles of all agents being moved feed the maximum diameter the generator must
        // make room for.
        for(var occ : occsToRandomize) profiles.add(occ.getProfile().getProfParent());

        //obtain useable rooms
        Set<IEgressOccupiable> allUseableRooms = new LinkedHashSet<>(md.floors.flatten(IEgressOccupiable.class,
                                                                                       room -> room.isEnabled() &&
                                                                                               room.getOccupantsAllowed()));

        //create handler for randomizing a set of occupants in a set of rooms according to distribution rule
        BiFunction<Set<IEgressOccupiable>, Collection<EgressAgent>, Boolean> randomize;

        // A new generator is built for each call over the given rooms; the two distribution rules
        // differ only in the second argument passed to generate.
        randomize = (comps, occs) ->
        {
            //create generator for distributing agents to rooms
            OccGenerator occGenerator = new OccGenerator(md,
                                                         rng,
                                                         OccGenerator.getModels(comps),
                                                         OccGenerator.getMaxDiam(profiles),
                                                         new UnitDouble(0.125, SI.SECOND),
                                                         400,
                                                         null,
                                                         null);
            return switch(distPosRule)
                    {
                        case UNIFORM -> occGenerator.generate(occs.size(), 0, 2, occs);
                        case RANDOM -> occGenerator.generate(occs.size(), 1, 2, occs);
                    };
        };

        //randomize based on location rule
        boolean successful = switch(roomRule)
        {
            // Occupants may move to any enabled room that allows occupants.
            case ANY -> //use any available rooms, even if original occ wasn't in there
                randomize.apply(allUseableRooms, occsToRandomize);
            // Occupants are spread over all rooms that held any of them, without keeping each one
            // in its own room.
            case UNION -> //use union of original rooms
                randomize.apply(roomOccMap.keySet(), occsToRandomize);
            // Each room is filled only with its own original occupants, one room at a time.
            case SAME -> //require same rooms
            {
                boolean tmpResult = true;
                for(var entry : roomOccMap.entrySet())
                {
                    if(!randomize.apply(Collections.singleton(entry.getKey()), entry.getValue()))
                    {
                        // Rooms already placed are not kept; the restore below covers every agent
                        // in the set.
                        tmpResult = false; //stop when first failure occurs
                        break;
                    }
                }
                yield tmpResult;
            }
        };

        //restore original positions if we had trouble scattering
        if(!successful)
        {
            // Orientation seeds are reset here too because successful placements before the
            // failure may have changed them.
            errors.add(new SimError(SimError.Level.MODERATE,
                                    Intl.intl("""
                                         Occupants' positions could not be randomized without overlap."""),
                                    Intl.intl("Reduce the density of occupants in the model.")));
            for(var occ : occsToRandomize)
            {
                occ.setLocation(restoreState.occLocations.get(occ));
                occ.setOrientSeed(restoreState.orientSeeds.get(occ));
            }
        }
    }

    /**
     * Every source gets a new seed each variation, drawn from the shared generator in list order.
     */
    private static void randomizeAgentSourceObjs(MerlinData md,
                                                 Random rng,
                                                 Collection<OccSourceObj> sources,
                                                 List<SimError> errors)
    {
        for(var src : sources)
        {
            src.set(OccSourceObj.PROP_SEED, theUtil.randomSeed(rng));
        }
    }

    /**
     * Starts each agent from the default, and every filter whose group contains the agent
     * overrides it in filter order, so the last matching filter wins; with default true, a group G
     * excluding and its subgroup H including, an agent in H is included and one only in G is not.
     */
    private static Collection<EgressAgent> getAgents(MerlinData md,
                                                     boolean defaultInclude,
                                                     Function<VariationOccFilter, Boolean> filterInclude,
                                                     Collection<VariationOccFilter> filters)
    {
        return new ArrayList<>(md.agents.flatten(EgressAgent.class, agent ->
        {
            boolean include = defaultInclude;
            for(var filter : filters)
            {
                if(md.hierarchy.isDescendent(filter.group(), agent))
                {
                    include = filterInclude.apply(filter);
                }
            }
            return include;
        }));
    }
}
