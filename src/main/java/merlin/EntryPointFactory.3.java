package merlin;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import merlin.data.AssistedEvacTeam;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.value.IFunction1d;
import merlin.gui.guiUtil;
import merlin.treeview.TVEntryPoint;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class EntryPointFactory {
    private static final Map<Class<?>, EntryPoint> s_entryPoints = new LinkedHashMap<>();
    private static final Map<Pair<Class<?>, FuncType>, EntryPoint.Func<?>> s_funcs = new LinkedHashMap<>();
    private static final Map<FuncType, EntryPoint.Func> s_defaults = new HashMap<>();
    public static final Icon mgrIcon = guiUtil.loadMerlinIcon("manager8.png");
    private static final Map<Class, ErrorAnalysis.IObjectSource> s_objSources;

    private enum FuncType {
        GetDeletionErr, GetConflict, Delete, IsAutoDeleteGroup, IsDelUndoable,
        DomainRequiredType, IsVisible, SetVisible, GetCompositeRoot, GetNameGenerator, GetUniqueNameGroup, IsIndexed, IsMovable,
        ShowBounds, TypeString, CategoryName, GetNameFormatRules, CanShowInReferencingLists,
        GetErrorGens,
        TV_GetName, TV_SetName, TV_CanRename, TV_GetIcon, TV_GetBaseFont, TV_IsVisible, TV_IsEnabled, TV_GetForcedAutoexpand, TV_IsLeaf, TV_GetChildren, TV_GetParent,
    }

    private static class ConstantAsyncGetter<T,ReturnT> implements EntryPoint.AsyncGetter<T,ReturnT> {
        public final ReturnT value;
        public ConstantAsyncGetter(ReturnT n) {value = n;}
        /**
         * The value is returned immediately, and whenReady is never called.
         */
        @Override public ReturnT get(MerlinData md, T obj, Consumer<ReturnT> whenReady) {return value;}
    }

    private static class ConstantGetter<T,ReturnT> implements EntryPoint.Getter<T,ReturnT> {
        private final ReturnT d_value;
        public ConstantGetter(ReturnT value) {d_value = value;}
        @Override public ReturnT get(MerlinData md, T obj) {return d_value;}
    }

    private record NotEnoughAssisting(BiFunction<VehicleShape,Behavior,List<int[]>> getOccHelpersNeeded) {}

    /**
     * A null item icon yields null instead of a decorated icon.
     */
    private static Icon getManagerIcon(Icon itemIcon) {return itemIcon == null ? null : new DecoratedIcon(itemIcon, mgrIcon, 3);}

    private static void registerDefault(FuncType funcType, EntryPoint.Func<?> func) {s_defaults.put(funcType, func);}

    @SuppressWarnings("unchecked")
    private static <T> void register(Class<T> type, FuncType funcType, EntryPoint.Func<?> func) {s_funcs.put(new Pair<>(type, funcType), func);}

    @SuppressWarnings("unchecked")
    private static <T,ReturnT> void register(Class<T> type, FuncType funcType, EntryPoint.Getter<T, ReturnT> getter) {register(type, funcType, (EntryPoint.Func<T>) getter);}

    @SuppressWarnings("unchecked")
    private static <T,ReturnT> void register(Class<T> type, FuncType funcType, EntryPoint.Supplier<T, ReturnT> supplier) {register(type, funcType, (EntryPoint.Func<T>) supplier);}

    @SuppressWarnings("unchecked")
    private static <T,ReturnT,ArgT> void register(Class<T> type, FuncType funcType, EntryPoint.Action<T, ReturnT, ArgT> action) {register(type, funcType, (EntryPoint.Func<T>) action);}

    @SuppressWarnings("unchecked")
    private static <T,ArgT> void register(Class<T> type, FuncType funcType, EntryPoint.Setter<T, ArgT> setter) {register(type, funcType, (EntryPoint.Func<T>) setter);}

    private static void registerIcon(Class<?> type, Icon icon) {
        register(type, FuncType.TV_GetIcon, new ConstantAsyncGetter<>(icon));
    }

    /**
     * The type string is derived from the category name.
     */
    private static void registerType(Class<?> type, String category) {registerType(type, category, makeValidType(category));}

    private static void registerType(Class<?> type, String categoryName, String typeString) {
        register(type, FuncType.TypeString, new ConstantGetter<>(typeString));
        register(type, FuncType.CategoryName, new ConstantGetter<>(categoryName));
    }

    @SuppressWarnings("unchecked")
    public static <T> EntryPoint<T> get(T obj) {return (EntryPoint<T>) get(obj.getClass());}

    /**
     * Entry points are built once per class and cached. Registrations made after a class's first
     * lookup are not seen by that class.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> EntryPoint<T> get(Class<T> clazz) {
        EntryPoint<T> ep = (EntryPoint<T>) s_entryPoints.get(clazz);
        if (ep != null) return ep;

        TVEntryPoint<T> tvep = new TVEntryPoint<>(
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetName),
                (EntryPoint.Setter) findFunc(clazz, FuncType.TV_SetName),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_CanRename),
                (EntryPoint.AsyncGetter) findFunc(clazz, FuncType.TV_GetIcon),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetBaseFont),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_IsVisible),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_IsEnabled),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetForcedAutoexpand),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_IsLeaf),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetChildren),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TV_GetParent)
        );

        ep = new EntryPoint<>(
                clazz,
                tvep,
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetDeletionErr),
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetConflict),
                (EntryPoint.Action) findFunc(clazz, FuncType.Delete),
                (EntryPoint.Getter) findFunc(clazz, FuncType.IsAutoDeleteGroup),
                (EntryPoint.Getter) findFunc(clazz, FuncType.IsDelUndoable),
                (EntryPoint.Getter) findFunc(clazz, FuncType.IsVisible),
                (EntryPoint.Setter) findFunc(clazz, FuncType.SetVisible),
                (EntryPoint.Supplier) findFunc(clazz, FuncType.GetCompositeRoot),
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetNameFormatRules),
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetNameGenerator),
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetUniqueNameGroup),
                (EntryPoint.Getter) findFunc(clazz, FuncType.IsIndexed),
                (EntryPoint.Getter) findFunc(clazz, FuncType.IsMovable),
                (EntryPoint.Getter) findFunc(clazz, FuncType.ShowBounds),
                (EntryPoint.Getter) findFunc(clazz, FuncType.TypeString),
                (EntryPoint.Getter) findFunc(clazz, FuncType.CategoryName),
                (EntryPoint.Getter) findFunc(clazz, FuncType.DomainRequiredType),
                (EntryPoint.Getter) findFunc(clazz, FuncType.CanShowInReferencingLists),
                (EntryPoint.Getter) findFunc(clazz, FuncType.GetErrorGens)
        );

        s_entryPoints.put(clazz, ep);
        return ep;
    }

    /**
     * The returned collection must be used by the caller. An empty input is replaced by a new
     * ArrayDeque rather than added to, so an empty immutable collection can be passed in.
     */
    private static Collection<SimError> lazyAdd(Collection<SimError> coll, SimError err) {
        if (coll.isEmpty()) coll = new ArrayDeque<>();
        coll.add(err);
        return coll;
    }

    @SuppressWarnings("unchecked")
    private static <T extends IMerlinObj> EntryPoint.Func<T> findFunc(Class<?> clazz, FuncType funcType) {
        EntryPoint.Func<T> func = findFuncHelper(clazz, funcType);
        return func != null ? func : (EntryPoint.Func<T>) s_defaults.get(funcType);
    }

    /**
     * Precedence is the exact class, then the whole superclass chain, then interfaces, checked
     * depth-first. A registration on a superclass therefore wins over one on an interface of the
     * subclass.
     */
    @SuppressWarnings("unchecked")
    private static <T extends IMerlinObj> EntryPoint.Func<T> findFuncHelper(Class<?> clazz, FuncType funcType) {
        // try getting it specifically
        if (clazz == null) return null;
        EntryPoint.Func<T> func = (EntryPoint.Func<T>) s_funcs.get(new Pair<Class<?>, FuncType>(clazz, funcType));
        if (func != null) return func;

        // look in superclass
        func = (EntryPoint.Func<T>) findFuncHelper(clazz.getSuperclass(), funcType);
        if (func != null) return func;

        // look in interfaces
        for (Class<?> c : clazz.getInterfaces()) {
            func = (EntryPoint.Func<T>) findFuncHelper(c, funcType);
            if (func != null) return func;
        }

        return null;
    }

    /**
     * This returns the live view of the cache and holds the lock only while obtaining it, not
     * while iterating.
     */
    public synchronized static Collection<EntryPoint> getAll() {return s_entryPoints.values();}

    /**
     * The conflict is the first member of the root composite of this class that theUtil.equal
     * considers equal, or null if there is none.
     */
    private static <T> EntryPoint.Getter<T, T> getStandardConflictGetter(Class<T> clazz) {return new EntryPoint.Getter<T,T>() {
        @Override public T get(MerlinData md, T comparable) {
            @SuppressWarnings("unchecked") Collection<T> members = EntryPointFactory.get(comparable).getRootComposite(md).flatten(clazz);
            for (T conflict : members) if (theUtil.equal(comparable, conflict)) return conflict;
            return null;
        }
    };}

    private static <T,RetT> EntryPoint.Getter<T,RetT> always(RetT value) {
        return new ConstantGetter<>(value);
    }

    /**
     * Basic errors are never considered dirty from events alone.
     */
    private static <T> ErrorAnalysis.IIsDirtyPredicate<? super T> getBasicErrorsDirtyTest() {
        return (events) -> {return false;};
    }

    /**
     * One object source is cached per type. It streams every instance of the type found under the
     * root composite.
     */
    private static <T> ErrorAnalysis.IObjectSource<? extends T> objSourceFromRoot(Class<T> type) {
        return s_objSources.computeIfAbsent(type, t -> (md) -> EntryPointFactory.get(t).getRootComposite(md).flatten(t).stream());
    }

    private static <T> void registerBasicErrors(
            Class<T> type,
            boolean getSuperClassErrors,
            Collection<Class<? super T>> interfaceErrors,
            TriFunction<? super MerlinData,? super ErrorAnalysis,? super T,Collection<? extends SimError>> getErrors
    ) {
        registerErrors(
            type,
            getSuperClassErrors,
            interfaceErrors,
            getBasicErrorsDirtyTest(),
            (md,analysis,obj,consumeErrors) -> {
                Collection<? extends SimError> errors = getErrors.apply(md,analysis,obj);
                errors.forEach(consumeErrors);
            }
        );
    }

    private static <T> void registerErrors(
            Class<T> type,
            boolean getSuperClassErrors,
            Collection<Class<? super T>> interfaceErrors,
            ErrorAnalysis.IIsDirtyPredicate<? super T> isDirty,
            ErrorAnalysis.IGenerateErrors<? super T> generate
    ) {
        registerErrors(
                type,
                getSuperClassErrors,
                interfaceErrors,
                new ErrorAnalysis.ErrorGenerator<>(
                        objSourceFromRoot(type),
                        isDirty,
                        generate
                )
        );
    }

    @SuppressWarnings("unchecked")
    private static <T> void registerErrors(
            Class<T> type,
            boolean getSuperClassErrors,
            Collection<Class<? super T>> interfaceErrors,
            ErrorAnalysis.IErrorGenerator<? super T>... generators
    ) {
        // Generators of the superclass and of the listed interfaces come first, followed by this
        // type's own. They are gathered into a Set, so duplicates are dropped and their order
        // between supertypes is unspecified.
        Stream<Class<? super T>> superClassStream = (getSuperClassErrors && type.getSuperclass() != null)
                                                    ? Stream.concat(Stream.of(type.getSuperclass()), interfaceErrors.stream())
                                                    : interfaceErrors.stream();
        Set<Class<? super T>> superClasses = superClassStream.collect(Collectors.toSet());
        // With no supertypes, the generator list is fixed and shared by every object.
        if (superClasses.isEmpty()) {
            register(type, FuncType.GetErrorGens, always(Arrays.asList(generators)));
        } else {
            // Supertype generators are looked up each time through their entry points, so they
            // reflect those types' own registrations.
            register(type, FuncType.GetErrorGens, (md,obj) -> {
                List<ErrorAnalysis.IErrorGenerator<? super T>> gens = new ArrayList<>(superClasses.size() + generators.length);
                for (Class<? super T> superType : superClasses) {
                    gens.addAll(EntryPointFactory.get(superType).getErrorGenerators(md, obj));
                }
                gens.addAll(Arrays.asList(generators));
                return gens;
            });
        }
    }

    private static int getTotNumOccs(MerlinData md, OccSourceObj os) {
        IFunction1d flowRate = os.get(OccSourceObj.PROP_FLOW_RATE);
        // The total is the flow rate's maximum occupant count over the full maximum runtime, using
        // the source's own seed.
        return flowRate.getMaxNumOccs(os.getSeed(), md.simParams.get(SimParams.RUNTIME_MAX));
    }

    private static NotEnoughAssisting getNotEnoughAssisting(ErrorAnalysis errAnalysis) {
        return errAnalysis.getSharedValue(
                "NOT_ENOUGH_ASSISTING",
                (md,key) -> {
                    Map<Integer, Map<AssistedEvacTeam,int[]>> rounds = new HashMap<>();
                    Function<Integer, Map<AssistedEvacTeam,int[]>> newBehaviorRound = i -> new IdentityHashMap<>();
                    Function<AssistedEvacTeam,int[]> newTeamCount = t -> new int[]{0};

                    // Identity keys and insertion order keep behaviors distinct by instance and
                    // make round filling deterministic.
                    Map<Behavior,int[]> usedBehaviors = new LinkedIdentityHashMap<>();
                    Function<Behavior,int[]> newCount = b -> new int[]{0};

                    for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
                        // Each placed agent counts as one occupant for its behavior.
                        usedBehaviors.computeIfAbsent(agent.getBehavior(), newCount)[0]++;
                    }
                    for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
                        double totNumOccs = getTotNumOccs(md, os);
                        // A source that produces no occupants adds nothing, and skipping it avoids
                        // reading its behavior distribution.
                        if (totNumOccs == 0) continue;
                        IUrn<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST);
                        for (var entry : behaviors.getWeights().entrySet()) {
                            // Expected occupants per behavior are the weight times the source
                            // total, rounded. With 50 occupants and weight 0.25, that gives
                            // round(12.5) = 13.
                            int numBehaviorOccs = (int) Math.round(entry.getValue() * totNumOccs);
                            usedBehaviors.computeIfAbsent(entry.getKey(), newCount)[0] += numBehaviorOccs;
                        }
                    }
                    for (var entry : usedBehaviors.entrySet()) {
                        Behavior behavior = entry.getKey();
                        int numOccsUsing = entry.getValue()[0];
                        // Rounds are keyed by an AssistOccupants action's position within its own
                        // behavior. Round 0 adds up the first AssistOccupants action of every used
                        // behavior, round 1 the second, and so on, per team.
                        int roundix = 0;
                        for (AssistOccupants ao : behavior.flatten(AssistOccupants.class)) {
                            AssistedEvacTeam team = ao.get(AssistOccupants.TEAM);
                            Map<AssistedEvacTeam,int[]> round = rounds.computeIfAbsent(roundix, newBehaviorRound);
                            // Every occupant using the behavior counts as one helper for that team
                            // in this round. For example, 12 occupants whose first AssistOccupants
                            // names team A add 12 to round 0, team A.
                            round.computeIfAbsent(team, newTeamCount)[0] += numOccsUsing;
                            ++roundix;
                        }
                    }

                    // This is a shared zero used for teams absent from a round. It is only read,
                    // never incremented.
                    final int[] noCount = new int[]{0};
                    // Builds the list of unmet assistance needs for one vehicle shape and
                    // behavior. Each entry is {index of the action among all IBehaviorAction
                    // items, helpers still missing}, so goalIx counts every action, not only
                    // WaitForAssistance ones.
                    Function<Pair<VehicleShape,Behavior>,List<int[]>> getOccHelpersNeeded = pair -> {
                        VehicleShape shape = pair.v1;
                        Behavior behavior = pair.v2;
                        // This starts as the shared immutable empty list and is replaced only when
                        // the first shortfall is found, so the common no-error case allocates
                        // nothing.
                        List<int[]> errors = Collections.emptyList();
                        int goalIx = 0;
                        for (IBehaviorAction a : behavior.flatten(IBehaviorAction.class)) {
                            if (!(a instanceof WaitForAssistance wfa)) {
                                ++goalIx;
                                continue;
                            }

                            int maxHelpersRemaining = 0;
                            if (!rounds.isEmpty()) {
                                Set<AssistedEvacTeam> requestedTeams = wfa.get(WaitForAssistance.TEAMS);
                                // a single round that supplies enough helpers clears the requirement
                                l3: for (Map<AssistedEvacTeam,int[]> teamAssists : rounds.values()) {
                                    int helpersRemaining =
                                            shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                                    // An empty TEAMS set on the WaitForAssistance action accepts
                                    // help from any team active in this round.
                                    Set<AssistedEvacTeam> teams = requestedTeams.isEmpty()
                                                                  ? teamAssists.keySet()
                                                                  : requestedTeams;
                                    for (AssistedEvacTeam team : teams) {
                                        int nassists = teamAssists.getOrDefault(team, noCount)[0];
                                        if ((helpersRemaining -= nassists) <= 0) {
                                            maxHelpersRemaining = 0;
                                            break l3;
                                        }
                                    }

                                    // If no round clears the requirement, the largest shortfall
                                    // across rounds is reported.
                                    maxHelpersRemaining = Math.max(maxHelpersRemaining, helpersRemaining);
                                }
                            } else {
                                // No behavior assists anyone, so every attached position is
                                // unfilled.
                                maxHelpersRemaining = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                            }

                            if (maxHelpersRemaining > 0) {
                                if (errors.isEmpty()) errors = new ArrayList<>(1);
                                errors.add(new int[]{goalIx, maxHelpersRemaining});
                            }
                            ++goalIx;
                        }
                        return errors;
                    };
                    // Results are memoized per (shape, behavior) pair for as long as this shared
                    // value lives. The map is synchronized because error generators may ask for
                    // results concurrently.
                    Map<Pair<VehicleShape,Behavior>,List<int[]>> occHelpersNeeded =
                            Collections.synchronizedMap(new HashMap<>());
                    return new NotEnoughAssisting(
                            (shape,behavior) -> occHelpersNeeded.computeIfAbsent(
                                    new Pair<>(shape, behavior),
                                    getOccHelpersNeeded
                            )
                    );
                },
                (md,events) -> {
                    Predicate<Class<?>> isModified = type -> isModified(events, type);
                    return isModified.test(OccProfile.class) ||
                            isModified.test(EgressAgent.class) ||
                            isModified.test(OccSourceObj.class) ||
                            isModified.test(Behavior.class) ||
                            isModified.test(VehicleShape.class) ||
                            isModified.test(SimParams.class);
                }

        );
    }

    private static void getNotEnoughAssistingErrors(
            Consumer<? super SimError> errors,
            MerlinData md,
            ErrorAnalysis errAnalysis,
            EgressAgent agent
    ) {
        VehicleShape shape = agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
        // Agents without a vehicle shape need no helpers.
        if (shape == VehicleShape.NONE) return;
        Behavior behavior = agent.getBehavior();
        List<int[]> nNeeded = getNotEnoughAssisting(errAnalysis).getOccHelpersNeeded.apply(shape, behavior);
        if (nNeeded.isEmpty()) return;

        for (int[] error : nNeeded) {
            String cause = String.format(
                    Intl.intl("Occupant might not be assisted by enough occupants in Behavior:\"%s\" action %d."),
                    guiUtil.escapeHTML(behavior.getName()),
                    error[0] + 1
            );
            String fix = String.format(
                    Intl.intl("Have at least %d more occupants assist the teams in this behavior action."),
                    error[1]
            );
            errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, agent));
        }
    }

    private static void getNotEnoughAssistingErrors(
            Consumer<? super SimError> errors,
            MerlinData md,
            ErrorAnalysis errAnalysis,
            OccSourceObj os
    ) {
        double totNumOccs = getTotNumOccs(md, os);
        if (totNumOccs == 0) return;

        Map<Behavior,Double> behaviors = os.<IUrn<Behavior>>get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
        Map<OccProfile,Double> profiles = os.<IUrn<OccProfile>>get(OccSourceObj.PROP_PROFILE_DIST).getWeights();

        for (var pentry : profiles.entrySet()) {
            VehicleShape shape = pentry.getKey().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
            // Profiles without a vehicle shape need no helpers.
            if (shape == VehicleShape.NONE) continue;
            OccProfile profile = pentry.getKey();
            for (var bentry : behaviors.entrySet()) {
                // The occupant count for one profile and behavior combination is the product of
                // both weights times the total, rounded. With 100 occupants, profile weight 0.5
                // and behavior weight 0.3, that is 15. Combinations that round to 0 produce no
                // error.
                int noccs = (int) Math.round(totNumOccs * pentry.getValue() * bentry.getValue());
                if (noccs == 0) continue;
                Behavior behavior = bentry.getKey();
                List<int[]> nNeeded = getNotEnoughAssisting(errAnalysis).getOccHelpersNeeded.apply(shape, behavior);
                if (nNeeded.isEmpty()) continue;

                for (int[] error : nNeeded) {
                    String cause = String.format(
                            Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", might not be assisted by enough occupants in behavior action %3$d."),
                            guiUtil.escapeHTML(profile.getName()),
                            guiUtil.escapeHTML(behavior.getName()),
                            error[0] + 1
                    );
                    String fix = String.format(
                            Intl.intl("Have at least %d more occupants assist the teams in this behavior action."),
                            error[1]
                    );
                    errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, os, behavior, profile));
                }
            }
        }
    }
}
