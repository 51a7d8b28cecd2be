/*
 * Accepts an occupiable location only when its occupant tags contain the predefined SAFE tag name,
 * and reports itself terminal. It exists as one shared INSTANCE. readResolve preserves that
 * instance across deserialization, and combining it with another RefugeFilter through and or or
 * returns the same instance.
 */
package merlin.data.egress.scripting;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.PredefTags;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.APredicate;

/**
 * A filter that only matches refuges.
 */
public class RefugeFilter extends APredicate<IEgressOccupiable> implements GotoRooms.IFilter, Serializable {
   private static final long serialVersionUID = 1L;

   public final static RefugeFilter INSTANCE = new RefugeFilter();

   /**
    * The constructor is private, so INSTANCE is the only object created here.
    */
   private RefugeFilter() {}

   @Override
   public String getName() {
      return Intl.intl("Refuge");
   }

   @Override
   public boolean isTerminal() {
      return true;
   }

   @Override
   public boolean test(IEgressOccupiable t) {
      // Matching is on the SAFE tag's name string within getOccTags.
      return t.getOccTags().contains(PredefTags.SAFE.name);
   }

   // ensure a single instance across serialization
   private Object readResolve() throws ObjectStreamException {
      return INSTANCE;
   }

   @Override
   public Predicate<IEgressOccupiable> and(Predicate<? super IEgressOccupiable> other) {
      // Because x and x equals x, and likewise for or, no compound predicate is built when the
      // other side is also a RefugeFilter.
      return other instanceof RefugeFilter ? this : super.and(other);
   }

   @Override
   public Predicate<IEgressOccupiable> or(Predicate<? super IEgressOccupiable> other) {
      return other instanceof RefugeFilter ? this : super.or(other);
   }

   @Override
   public String toString() {
      return Intl.intl("Target rooms must be refuge rooms.");
   }
}
