/*
 * A stateless behavior action that tells the occupant to resume its prior behavior. It is
 * immediate and must be last, but it is not terminal. Its only property is NAME, which always
 * gives a fixed localized label. setName and restoreFrom do nothing, and surrogateEquals treats
 * any two instances of the same class as equal.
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
 * A concrete behavior action that signals the occupant to resume the prior behavior.
 */
public class ResumePrior extends AMerlinObj implements IBehaviorAction {
   private static final long serialVersionUID = 1L;

   /**
    * There is no parent definition list, and only NAME is exposed.
    */
   public static final PropertyDefs<ResumePrior> PROP_TYPES = new PropertyDefs<>(ResumePrior.class, List.of(), NamedMerlinObj.NAME);
   public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ResumePrior.class);

   public boolean surrogateEquals(Object comparable) {
      // With no state, two objects are equal when they are the same object or share exactly this
      // class.
      return comparable == this || comparable != null && comparable.getClass().equals(getClass());
   }

   // ---- clone, restore methods
   @Override
   public ResumePrior clone() {
      // No fields need copying beyond what super.clone provides.
      ResumePrior clone = (ResumePrior) super.clone();

      return clone;
   }

   @Override
   public ResumePrior getRestoreObj() {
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
      // Unlike RemoveOcc, it returns false here while still requiring last position.
      return false;
   }

   @Override
   public boolean isImmediate() {
      return true;
   }

   @Override
   public String getName() {
      return Intl.intl("Resume prior");
   }

   @Override
   public void setName(String name) {
      // immutable name
   }

   // ---- Property methods
   @Override
   public PropertyDefs<ResumePrior> getAllLocalProperties() {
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
