package inferno;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Describes the list of properties (i.e. settings) that can be set for engines.
 */
public class InfernoPrefs {

   /**
    * Defaults used when a setting is absent: the sid value falls back to 10000, and each of the
    * three output switches to true.
    */
   public static final TypedProp<Long> SID_OVERRIDE = TypedProps.newProp(
      "sid", 10000l);
   public static final TypedProp<Boolean> INCLUDE_POUT = TypedProps.newProp(
      "pout", true);
   public static final TypedProp<Boolean> INCLUDE_TOUT = TypedProps.newProp(
      "tout", true);
   public static final TypedProp<Boolean> INCLUDE_SNAPSHOT = TypedProps.
      newProp(
         "snapshotout", true);
}
