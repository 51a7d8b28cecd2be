/*
 * A wait action that holds the occupant until one of a set of assisting teams helps it, where an
 * empty set means any team. The constructor stores the teams and sets the inherited MODE to
 * WAIT_IN_PLACE_COLLISIONS. A static block registers weak dependencies on the teams in TEAMS, and
 * takeDepSnapshot collects them through PROP_TYPES. getTeamFilter and getName both treat an empty
 * set as any team.
 */
package merlin.data.egress.scripting;

import common.data.WaitMode;

import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

/**
 * This behavior directs the occupant to "wait" until assisted by an assisting team. The wait mode is set to
 * {@link WaitMode#WAIT_IN_PLACE_COLLISIONS} on construction.
 */
public class WaitForAssistance extends AWaitAction implements IDirectDependent<MerlinData> {
   private static final long serialVersionUID = 1L;

   /**
    * The default is an empty set. "[any]" is passed to formatNamedSet for the displayed value,
    * which matches the empty-means-any-team rule.
    */
   public static final DisplayProp<Set<AssistedEvacTeam>> TEAMS =
           DisplayProps.buildGeneric("WaitForAssistance.TEAMS", Set.class, DisplayProps.emptySet(AssistedEvacTeam.class),
                                     Intl.intl("Assisting Teams"), Intl.intl("The teams that will assist the occupant.")).attrMarkScenarioSupported()
                   .attrFormatValue(teams -> MerlinUtil.formatNamedSet(teams, Intl.intl("[any]"))).attrToProp();

   /**
    * This extends AWaitAction.PROP_TYPES, so MODE and the other inherited wait properties come
    * along with TEAMS.
    */
   public static final PropertyDefs<WaitForAssistance> PROP_TYPES =
           new PropertyDefs<>(WaitForAssistance.class, AWaitAction.PROP_TYPES, TEAMS);

   static {
      // Each team in TEAMS becomes a DLink.WEAK dependency, and the alwaysTrue predicate accepts
      // every AssistedEvacTeam.
      PROP_TYPES.registerDependency(TEAMS, Dependencies.newDependencyInSet(TEAMS, DLink.WEAK, AssistedEvacTeam.class, Predicates.alwaysTrue()));
   }

   /**
    * The mode is set after the teams, replacing whatever MODE held before.
    */
   public WaitForAssistance(Set<AssistedEvacTeam> teams) {
      set(TEAMS, teams);
      set(MODE, WaitMode.WAIT_IN_PLACE_COLLISIONS);
   }

   public Predicate<AssistedEvacTeam> getTeamFilter() {
      Set<AssistedEvacTeam> teams = get(TEAMS);
      // An empty set accepts every team. Otherwise only members of the set pass, so {A} accepts A
      // and rejects B.
      return teams.isEmpty() ? Predicates.alwaysTrue() : Filters.accept(teams);
   }

   // ---- clone, restore methods
   @Override
   public WaitForAssistance clone() {
      // No fields are declared here, so copying is left to AWaitAction.
      return (WaitForAssistance) super.clone();
   }

   @Override
   public WaitForAssistance getRestoreObj() {
      // The restore snapshot comes from the parent, with only the type narrowed.
      return (WaitForAssistance) super.getRestoreObj();
   }

   // ---- IBehavior methods
   @Override
   public boolean mustBeLast() {
      return false;
   }

   @Override
   public boolean isTerminal() {
      return false;
   }

   @Override
   public String getName() {
      Set<AssistedEvacTeam> teams = get(TEAMS);
      // One team gives "Wait for assistance <name>", none gives "<any team>", and two or more give
      // the plain label with no names.
      if (teams.size() == 1)
         return String.format(Intl.intl("Wait for assistance <%s>"), teams.iterator().next().getName());
      else if (teams.isEmpty())
         return Intl.intl("Wait for assistance <any team>");
      else
         return Intl.intl("Wait for assistance");
   }

   @Override
   public void setName(String name) {
      // name can't be set;
   }

   // ---- Property methods overridden to provide metadata
   @Override
   public PropertyDefs<WaitForAssistance> getAllLocalProperties() {
      return PROP_TYPES;
   }

   @Override
   public Set<Object> getPropTypes(int options) {
      return PROP_TYPES.props();
   }

   public void takeDepSnapshot(DepList<MerlinData> deps) {
      // Collection is delegated to PROP_TYPES, which walks the TEAMS dependency registered in the
      // static block.
      PROP_TYPES.takeDepSnapshot(this, deps);
   }
}
