/*
 * A wait action whose duration is a distributed value held under TIME, added on top of
 * AWaitAction's property definitions. Both the constructor and setWaitTime store the value through
 * the inherited set. getName shows the wait time's text. The action is neither terminal nor
 * required to be last.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Directs an occupant to wait for a given time.
 */
public class Wait extends AWaitAction {
   static final long serialVersionUID = -7002352485265400649L;

   /**
    * The default is null and the description is empty, and the constructor sets the actual value.
    */
   public static final DisplayProp<IDistributedVal<UnitDouble>> TIME =
           DisplayProps.<IDistributedVal<UnitDouble>>buildGeneric("Wait.TIME", IDistributedVal.class, null, Intl.intl("Wait Time"), "").attrMarkScenarioSupported().attrToProp();

   /**
    * This extends AWaitAction.PROP_TYPES, so the inherited wait properties are listed together
    * with TIME.
    */
   public static final PropertyDefs<Wait> PROP_TYPES = new PropertyDefs<>(Wait.class, AWaitAction.PROP_TYPES, TIME);

   public Wait(IDistributedVal<UnitDouble> time) {
      set(TIME, time);
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      // Only default field deserialization is done here.
      in.defaultReadObject();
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
   public String getName() {
      // The wait value's toString fills the %s of the localized "Wait (%s)" pattern.
      String time = getWaitTime().toString();
      return String.format(Intl.intl("Wait (%s)"), time);
   }

   @Override
   public void setName(String name) {
      // name can't be set
   }

   // ========== Property Methods ==========
   public IDistributedVal<UnitDouble> getWaitTime() {
      return get(TIME);
   }

   public void setWaitTime(IDistributedVal<UnitDouble> time) {
      set(TIME, time);
   }

   // -------------------- Property methods overridden to provide metadata

   @Override
   public PropertyDefs<Wait> getAllLocalProperties() {
      return PROP_TYPES;
   }

   @Override
   public Set<Object> getPropTypes(int options) {
      return PROP_TYPES.props();
   }
}
