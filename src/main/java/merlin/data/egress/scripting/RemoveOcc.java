/*
 * A stateless behavior action that removes the occupant from the simulation. It reports itself
 * terminal, immediate and required to be last. Its only property is NAME, which always yields a
 * fixed localized label. setName and restoreFrom do nothing, and surrogateEquals treats any two
 * instances of the same class as equal.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet;

/**
 * This behavior directs the occupant to remove themself from the simulation.
 */
public class RemoveOcc extends AMerlinObj implements IBehaviorAction {
   private static final long serialVersionUID = 1L;

   /**
    * There is no parent definition list, and only NAME is exposed.
    */
   public static final PropertyDefs<RemoveOcc> PROP_TYPES = new PropertyDefs<>(RemoveOcc.class, List.of(), NamedMerlinObj.NAME);
   public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(RemoveOcc.class);

   public boolean surrogateEquals(Object comparable) {
      // There is no state to compare, so two objects are equal whenever they are the same object
      // or of exactly the same class.
      return comparable == this || comparable != null && comparable.getClass().equals(getClass());
   }

   // ---- clone, restore methods
   @Override
   public RemoveOcc clone() {
      // No fields need copying beyond what super.clone provides.
      RemoveOcc clone = (RemoveOcc) super.clone();

      return clone;
   }

   @Override
   public RemoveOcc getRestoreObj() {
      return this.clone();
   }

   @Override
   public void restoreFrom(Object obj) {}

   // ---- IBehavior methods
   @Override
   public boolean mustBeLast() {
      return true;
   }

   @Override
   public boolean isTerminal() {
      return true;
   }

   @Override
   public boolean isImmediate() {
      return true;
   }

   @Override
   public String getName() {
      return Intl.intl("Remove occupant");
   }

   @Override
   public void setName(String name) {
      // immutable name
   }

   // ---- Property methods
   @Override
   public PropertyDefs<RemoveOcc> getAllLocalProperties() {
      return PROP_TYPES;
   }

   @Override
   public Set<Object> getPropTypes(int options) {
      return PROP_TYPES.props();
   }

   @Override
   public Object getProperty(Object property) {
      if (property == NamedMerlinObj.NAME) {
         return getName();
      }

      // Every key other than NAME gets NOT_SUPPORTED.
      return ICompElement.NOT_SUPPORTED;
   }

   @Override
   public <T> void setProperty(Object property, T value) {
      if (property == NamedMerlinObj.NAME) {
         // Writes to NAME reach setName, which ignores them, and any other key is dropped.
         setName((String) value);
      }
   }
}
