/*
 * Behavior action that resets a single occupant profile property, which is chosen through
 * PROFILE_PROP. It shares that Prop and PROP_FILTER with ChangeProfileProp. The choice lives in a
 * private PropertySet, read and written through get and set, which getProperty and setProperty
 * route to. The display name is derived from the chosen property. Custom deserialization converts
 * a non-Prop value stored under the same key into the matching OccProfile property.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;

/**
 * Works like change profile prop, except that it resets the given profile property.
 */
public class RevertProfileProp<ValT> extends NamedMerlinObj implements IBehaviorAction, ISurrogate {
   private static final long serialVersionUID = 1L;

   /**
    * The same objects as ChangeProfileProp are reused, so both actions choose from the same set of
    * profile properties under the same key.
    */
   public static final Predicate<IProfileProp<?, ?>> PROP_FILTER = ChangeProfileProp.PROP_FILTER;

   public static final DisplayProp<IProfileProp<?, ?>> PROFILE_PROP = ChangeProfileProp.PROFILE_PROP;

   /**
    * Exposes NAME and PROFILE_PROP; there is no parent definition list.
    */
   public static final PropertyDefs<RevertProfileProp> PROP_TYPES = new PropertyDefs<>(RevertProfileProp.class, List.of(), NAME, PROFILE_PROP);
   public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(RevertProfileProp.class);

   private PropertySet d_props = new PropertySet();

   /**
    * Stores the chosen property through set, which writes only when the value differs and raises a
    * change event.
    */
   public RevertProfileProp(IProfileProp<?, ValT> prop) {
      set(PROFILE_PROP, prop);
   }

   private void readObject(ObjectInputStream iis) throws ClassNotFoundException, IOException {
      // Default deserialization fills d_props first, and the code below then inspects its raw
      // contents.
      iis.defaultReadObject();

      // this code previously stored property names as a string rather than the actual prop - allow for backwards compatibility
      IPropertySet.Prop<Object> tprop = new IPropertySet.Prop<>(PROFILE_PROP.key, null);
      // The entry is read through an untyped Prop with a null default, so any stored type is
      // returned without a cast.
      Object storedProp = d_props.get(tprop);
      // When the value is already a Prop it is left as is. Otherwise the raw entry is removed and
      // replaced if a match is found.
      if (!(storedProp instanceof IPropertySet.Prop)) {
         d_props.remove(tprop);

         if (storedProp != null) {
            // The stored value is looked up in OccProfile.ALL_PROPS to recover the actual profile
            // property.
            IProfileProp<?, ?> prop = (IProfileProp<?, ?>) OccProfile.ALL_PROPS.getProp(storedProp);

            // When no match is found, the entry stays removed, and with assertions enabled the
            // next line fails.
            if (prop != null)
               d_props.setIfNotDefault(PROFILE_PROP, prop);
            else
               assert false;
         }
      }
   }

   @Override
   public Object getRestoreObj() {
      return clone();
   }

   @Override
   public Object clone() {
      // super.clone would leave d_props shared, so the next line gives the copy its own
      // PropertySet.
      RevertProfileProp cpp = (RevertProfileProp) super.clone();
      cpp.d_props = d_props.clone();

      return cpp;
   }

   @Override
   public void restoreFrom(Object obj) {
      if (!(obj instanceof RevertProfileProp))
         return;

      RevertProfileProp changeProfile = (RevertProfileProp) obj;

      pauseUpdates();

      // Each prop in ALL_PROPS is copied from the other object through setIfNotDefault directly,
      // so no per-property changedEvt is raised.
      for (IPropertySet.Prop prop : ALL_PROPS)
         d_props.setIfNotDefault(prop, changeProfile.d_props.get(prop));

      resumeUpdates();
   }

   public IProfileProp<?, ?> getProp() {
      return get(PROFILE_PROP);
   }

   // ========== Property Methods ==========

   @Override
   public void setName(String name) {
      // can't set name
   }

   @Override
   public boolean isSetNameSupported() {
      return false;
   }

   @Override
   public String getName() {
      // For example, a chosen property with display name X gives "Reset <X>", and a null choice
      // gives "<invalid>".
      IProfileProp<?, ?> prop = get(PROFILE_PROP);

      if (prop != null)
         return String.format(Intl.intl("Reset <%s>"), prop.getDisplayName());
      else
         return Intl.intl("<invalid>");
   }

   // -------------------- Property methods overridden to provide metadata

   @Override
   public PropertyDefs<RevertProfileProp> getAllLocalProperties() {
      return PROP_TYPES;
   }

   @Override
   public Set<Object> getPropTypes(int options) {
      return PROP_TYPES.props();
   }

   @Override
   public <T> void setProperty(Object property, T value) {
      if (property == NAME)
         setName((String) value);
      else if (property instanceof IPropertySet.Prop)
         set((IPropertySet.Prop) property, value);
   }

   @Override
   public Object getProperty(Object property) {
      if (property == NAME)
         return getName();
      else if (property instanceof IPropertySet.Prop)
         return get((IPropertySet.Prop<?>) property);

      return ICompElement.NOT_SUPPORTED;
   }

   public <T> void set(IPropertySet.Prop<T> prop, T value) {
      // An equal value returns early, so redundant writes raise no change event.
      if (Objects.equals(getProp(prop), value))
         return;

      d_props.setIfNotDefault(prop, value);
      changedEvt(prop);
   }

   public <T> T get(IPropertySet.Prop<T> prop) {
      return d_props.get(prop);
   }

   // ========== IBehavior Methods ==========
   @Override
   public boolean mustBeLast() {
      return false;
   }

   @Override
   public boolean isTerminal() {
      return false;
   }

   @Override
   public boolean isImmediate() {
      return true;
   }

   public boolean surrogateEquals(Object comparable) {
      if (comparable == this)
         return true;

      if (comparable == null || getClass() != comparable.getClass())
         return false;

      RevertProfileProp<?> comparableBehavior = (RevertProfileProp) comparable;

      // The chosen profile properties are compared by reference, not by equals.
      return this.get(PROFILE_PROP) == comparableBehavior.get(PROFILE_PROP);
   }
}
