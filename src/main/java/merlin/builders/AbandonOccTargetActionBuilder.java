/*
 * Builder for an abandon-occupant-targets action: it copies only the WHICH property, is always
 * valid, and has no fields of its own to reset.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.AbandonOccTargets;

public class AbandonOccTargetActionBuilder extends ABehaviorActionBuilder
{
  public AbandonOccTargetActionBuilder(MerlinData md)
  {
    super(md);
  }

  @Override
  protected AbandonOccTargets create(MerlinData md)
  {
    AbandonOccTargets aol = new AbandonOccTargets();

    aol.set(AbandonOccTargets.WHICH, get(AbandonOccTargets.WHICH));

    return aol;
  }

  @Override
  protected void reset()
  {
  }

  @Override
  public boolean isValid()
  {
    return true;
  }

  @Override
  protected String getName(MerlinData md)
  {
    // Name and last-ness come from a freshly created action, so they track the current WHICH
    // value.
    return create(md).getName();
  }

  @Override
  protected boolean mustBeLast(MerlinData md)
  {
    return create(md).mustBeLast();
  }
}
