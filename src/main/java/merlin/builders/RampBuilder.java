package merlin.builders;

import merlin.Intl;
import merlin.builders.CorridorUtil.ITermCriteria;
import merlin.data.MerlinData;

/**
 * Builds ramps: corridors whose floor slopes from the first door to the second.
 */
public class RampBuilder extends CorridorBuilder {

   public RampBuilder(MerlinData data, Mode mode, ITermCriteria defCriteria) {
      super(data, mode, defCriteria);
   }

   @Override
   protected String getActionName() {
      return Intl.intl("New Ramp");
   }

   @Override
   protected String generateNextName(MerlinData data) {
      // Ramps draw from their own name sequence, separate from stairs.
      return data.rampNameGen.nextName();
   }
}
