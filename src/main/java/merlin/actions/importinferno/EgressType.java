/*
 * Named terrain kinds used when importing egress geometry, shared as static instances made through
 * the private constructor; two instances are equal when their names are equal.
 */
package merlin.actions.importinferno;

/**
 * Egress terrain type.
 */
public class EgressType
{
  public static EgressType STAIR = new EgressType("Stair");
  public static EgressType OPEN = new EgressType("Open");
  public static EgressType DOORWAY = new EgressType("Doorway");
  
  @SuppressWarnings("DeprecatedIsStillUsed")
  @Deprecated
  public static EgressType GOAL = new EgressType("Goal");
  private final String d_name;

  private EgressType(String name)
  {
    d_name = name;
  }

  public String getName()
  {
    return d_name;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof EgressType)) return false;
    EgressType t2 = (EgressType) o;
    // Same instance matches at once; otherwise the names decide, so any two types named "Stair"
    // compare equal.
    return this == t2 || d_name.equals(t2.d_name);
  }
}
