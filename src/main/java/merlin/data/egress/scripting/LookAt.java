/*
 * Defines a behavior action that makes an occupant look at another occupant picked by tags. The
 * tag set, the tag logic and the distance preference are kept as properties in a private
 * PropertySet. All reads and writes go through get and set, and getProperty and setProperty route
 * to them, except NAME, which is handled by getName and a setName that does nothing. The display
 * name is built from the tag logic and the tags on every call and is never stored. A static block
 * registers tag dependency tracking and joins tags and tag logic into one composite scenario
 * property, and takeDepSnapshot hands dependency capture to those shared definitions.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.ILabeledEnum;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * The behavior directs the owner to "look" at another egress occupant with the required tags.
 */
public class LookAt extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData> {
   static final long serialVersionUID = 1L;

   /**
    * Enumeration specifies how an occupant should compare other occups based on distance.
    */
   public static enum DistancePref implements ILabeledEnum {
      /** no preference - a target occup is chosen at random from those available */
      RANDOM(Intl.intl("None"), Intl.intl("The occupant has no distance preference. A target occupant is chosen at random from those available.")),

      /** the nearest occup with compatible tags is chosen */
      NEAREST(Intl.intl("Nearest"), Intl.intl("The nearest available occupant is chosen."));

      /**
       * These hold the localized label and help text that getName and getDescription return.
       */
      public final String name, desc;

      DistancePref(String name, String desc) {
         this.name = name;
         this.desc = desc;
      }

      @Override
      public String getDescription() {
         return desc;
      }

      @Override
      public String getName() {
         return name;
      }
   }

   /**
    * Enumeration controlling how the tags are combined when matching.
    */
   public static enum TagLogic implements ILabeledEnum {
      /**
       * Each constant carries its own formatter for the tag text. ALL joins the tag strings with a
       * localized " and ", ANY with " or ", and 25 is passed to MerlinUtil.formatStrTags as given.
       */
      ALL(Intl.intl("All"), Intl.intl("The target occupant must have all the specified tags."), tags -> MerlinUtil.formatStrTags(tags, Intl.intl(" and "), 25)),
      ANY(Intl.intl("Any"), Intl.intl("The target occupant must have any of the specified tags."), tags -> MerlinUtil.formatStrTags(tags, Intl.intl(" or "), 25));

      public final String name, desc;
      /**
       * formatName applies this function, so the label of a LookAt changes with the selected
       * logic.
       */
      public final Function<Set<String>, String> formatTags;

      TagLogic(String name, String desc, Function<Set<String>, String> formatTags) {
         this.name = name;
         this.desc = desc;
         this.formatTags = formatTags;
      }

      @Override
      public String getDescription() {
         return desc;
      }

      @Override
      public String getName() {
         return name;
      }
   }

   /**
    * The default is an empty Tag set. getLegacyPre170Tags reads the value stored under this same
    * key string, typed as a set of strings.
    */
   public static final DisplayProp<Set<Tag>> PROP_TAGS = DisplayProps.buildGeneric("LookAt.TAGS ", Set.class, theUtil.emptySet(Tag.class),
                                                                      Intl.intl("Occupant Tags"), Intl.intl("Defines the tags used to find a target occupant.")).attrMarkScenarioSupported().attrToProp();

   /**
    * The default is ALL, and the value is displayed as the enum constant's localized name.
    */
   public static final DisplayProp<TagLogic> PROP_TAG_LOGIC = DisplayProps.build("LookAt.TAG_LOGIC ", TagLogic.class, TagLogic.ALL,
                                                                                 Intl.intl("Tag Logic"), Intl.intl("Defines how the tags are combined in order to find a target occupant.")).attrMarkScenarioSupported()
           .attrFormatValue(logic -> logic.name).attrToProp();

   /**
    * The default is RANDOM, and the value is displayed through the constant's localized name.
    */
   public static final DisplayProp<DistancePref> PROP_DIST_PREF = DisplayProps.build("LookAt.DIST_PREF", DistancePref.class, DistancePref.RANDOM,
                                                                                     Intl.intl("Distance Preference"),
                                                                                     Intl.intl("Defines the occupant's preference for a target occupant based on the distance\nto the occupant."))
           .attrMarkScenarioSupported().attrFormatValue(v -> v.name).attrToProp();

   /**
    * This is collected by reflection over LookAt's public static props. Java runs static
    * initializers in text order, so this line must stay below the PROP_ declarations or it would
    * see them still null.
    */
   private static final Collection<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(LookAt.class);
   /**
    * clone uses this map to find the Prop for each key stored in d_props.
    */
   private static final Map<Object, IPropertySet.Prop<?>> ALL_PROPS_MAP = IPropertySet.getKeyToPropMap(ALL_PROPS);

   /**
    * These definitions have no parent, and they list NAME alongside the declared props;
    * getAllLocalProperties and getPropTypes both expose them.
    */
   public static final PropertyDefs<LookAt> PROP_TYPES = new PropertyDefs<>(LookAt.class, List.of(), ALL_PROPS, NAME);

   /**
    * Values land here through setIfNotDefault in set.
    */
   private PropertySet d_props = new PropertySet();

   public LookAt() {
      // The name passed up is null because getName derives the name from the properties.
      super(null);
   }

   static {
      // This registers the tags callback from TagsUtil, which takeDepSnapshot later relies on when
      // PROP_TYPES collects dependencies.
      PROP_TYPES.registerDependency(PROP_TAGS, TagsUtil.getTagCallback(PROP_TAGS));
      // tags and tag logic form a composite scenario property
      PROP_TYPES.registerCompositeScenarioProperty(PROP_TAGS, PROP_TAG_LOGIC);
   }

   // ---- clone, restore methods
   @Override
   public LookAt clone() {
      // super.clone leaves d_props as the same PropertySet object, so it is replaced on the next
      // line.
      LookAt clone = (LookAt) super.clone();
      // Each stored value is copied into a fresh set. A value whose Prop is an IDisplayProp goes
      // through cloneValue, any other value is kept as is, and keys are mapped back to their Prop
      // through ALL_PROPS_MAP.
      clone.d_props = MerlinUtil.clone(d_props, ALL_PROPS_MAP::get, (prop, v) -> prop instanceof IDisplayProp<?> ? ((IDisplayProp) prop).cloneValue(v) : v);
      return clone;
   }

   @Override
   public LookAt getRestoreObj() {
      // The restore snapshot is a full clone, which restoreFrom later takes back.
      return this.clone();
   }

   @Override
   public void restoreFrom(Object obj) {
      // Input that is not a LookAt is ignored without any error.
      if (!(obj instanceof LookAt))
         return;
      LookAt la = (LookAt) obj;
      pauseUpdates();
      // The other object's property set is adopted whole, and then a single changedEvt is raised
      // between pauseUpdates and resumeUpdates.
      d_props = la.d_props;
      changedEvt();
      resumeUpdates();
   }

   /**
    * Returns true only for the same class, an equal derived name and equal distance preference,
    * tag logic and tags. The name itself comes from tags and logic.
    */
   public boolean surrogateEquals(Object comparable) {
      if (comparable == this)
         return true;
      if (comparable == null || !getClass().equals(comparable.getClass()))
         return false;

      LookAt la = (LookAt) comparable;

      return getName().equals(la.getName()) && d_props.compare(la.d_props, PROP_DIST_PREF, PROP_TAG_LOGIC, PROP_TAGS);
   }

   // ---- property methods
   public <T> T get(IPropertySet.Prop<T> prop) {
      return d_props.get(prop);
   }

   public <T> void set(IPropertySet.Prop<T> prop, T value) {
      // Writing a value equal to the current one does nothing and raises no change event.
      if (!Objects.equals(d_props.get(prop), value)) {
         d_props.setIfNotDefault(prop, value);
         changedEvt(prop);
      }
   }

   @Deprecated
   public Set<String> getLegacyPre170Tags() {
      // A Prop is built ad hoc on PROP_TAGS's key with an empty default, so missing data yields an
      // empty set, not null.
      IPropertySet.Prop<Set<String>> strTagsProp = new IPropertySet.Prop<>("LookAt.TAGS ", Collections.emptySet());
      return d_props.get(strTagsProp);
   }

   // ---- Property methods
   @Override
   public PropertyDefs<LookAt> getAllLocalProperties() {
      return PROP_TYPES;
   }

   @Override
   public Set<Object> getPropTypes(int options) {
      return PROP_TYPES.props();
   }

   @Override
   public <T> void setProperty(Object property, T value) {
      // NAME is matched by identity and sent to setName, which ignores it. Any other Prop goes to
      // set, and other keys are dropped silently.
      if (property == NAME) {
         setName((String) value);
      } else if (property instanceof IPropertySet.Prop) {
         set((IPropertySet.Prop) property, value);
      }
   }

   @Override
   public Object getProperty(Object property) {
      if (property == NAME) {
         return getName();
      } else if (property instanceof IPropertySet.Prop<?>) {
         return get((IPropertySet.Prop<?>) property);
      } else {
         // NOT_SUPPORTED is returned for keys that are neither NAME nor a Prop.
         return NOT_SUPPORTED;
      }
   }

   // ---- IBehavior methods
   @Override
   public boolean isTerminal() {
      return false;
   }

   @Override
   public boolean mustBeLast() {
      return false;
   }

   /**
    * The action reports itself immediate, non-terminal and free to appear anywhere, as mustBeLast
    * returns false.
    */
   @Override
   public boolean isImmediate() {
      return true;
   }

   @Override
   public String getName() {
      // The current tag logic formats the tag strings; for example, ALL passes " and " as the
      // separator to formatStrTags.
      return formatName(get(PROP_TAG_LOGIC), TagsUtil.tagsAsStrings(get(PROP_TAGS)));
   }

   public static String formatName(TagLogic logic, Set<String> tagStrings) {
      // The formatted tag text fills the %s of the localized "Look at Occ %s" pattern.
      return String.format(Intl.intl("Look at Occ %s"), logic.formatTags.apply(tagStrings));
   }

   @Override
   public void setName(String name) {
      // we cannot change the name of this behavior but it does not throw any exceptions
   }

   @Override
   public boolean isSetNameSupported() {
      // Callers are told the name is derived, which matches setName ignoring its input.
      return false;
   }

   public void takeDepSnapshot(DepList<MerlinData> deps) {
      // The work is delegated to PROP_TYPES, which walks this object's registered dependencies,
      // such as the tags callback.
      PROP_TYPES.takeDepSnapshot(this, deps);
   }
}
