/*
 * Binds the agent display to one EgressAgent, reading location, seeds, profile and colors from it.
 * Group colors come from the agent's proxy parents. While the handle manager is modifying the
 * agent, they come from its current source object instead. The first enabled OccGroupObj parent
 * decides the color, and a missing group color yields null, which the base class replaces with the
 * agent's own color.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.util.IPropertySet;

public class AgentDisplay extends AAgentDisplay
{
	private static final long serialVersionUID = 1538991380325537024L;

	public final AgentDisplayType type;
	public final EgressAgent agent;

	public AgentDisplay(AgentDisplayType type, EgressAgent agent)
	{
		super();
		this.type = type;
		this.agent = agent;
		// Called last, after type and agent are assigned.
		nativeConstructed(resolveNativeClass());
	}

	public EgressAgent getAgent()
	{
		return agent;
	}

	@Override
	protected long getProfileSeed()
	{
		return agent.getProfileSeed();
	}

	@Override
	protected long getOrientSeed()
	{
		return agent.getOrientSeed();
	}

	@Override
	protected Point3d getLocation()
	{
		return agent.getLocPoint();
	}

	@Override
	protected OccProfile getProfile()
	{
		return agent.getProfile();
	}

	@Override
	protected boolean isTestAgent()
	{
		return false;
	}
	
	@Override
	public Point3f getColor()
	{
		// Requires a non-null profile, since it is dereferenced directly.
		return agent.getProfile().getProperty(OccProfile.PROP_COLOR);
	}

	@Override
	public Point3f getGroupColor()
	{
		return getGroupColor(OccGroupObj.PROP_COLOR);
	}

	@Override
	public Point3f getGroupTemplateColor()
	{
		return getGroupColor(OccGroupObj.PROP_TEMPLATE_COLOR);
	}

	/**
	 * A group whose enabled property is missing or not a Boolean counts as enabled; disabled
	 * groups are skipped and the search goes on.
	 */
	private Point3f getGroupColor(IPropertySet.Prop<Color> property)
	{
		final HandleMgr handleMgr = MerlinApp.getApp().getModelView().getHandleMgr();

		// During a modification, the object being edited stands in for the agent when looking up
		// parents.
		final Object proxyAgent = handleMgr.isModifying(agent)
			? handleMgr.getCurrentSourceObj() : agent;

		// look for OccGroups
		if (proxyAgent instanceof ICompElement)
		{
			final Collection<Object> proxyParents = Proxy.getProxyParents((ICompElement)proxyAgent, false);

			if (proxyParents != null)
			{
				for (final Object object : proxyParents)
					if (object instanceof OccGroupObj)
					{
						final OccGroupObj group = (OccGroupObj)object;

						// make sure the group isn't disabled
						final Object groupEnabled = group.getProperty(MerlinData.ENABLED);
						if (!(groupEnabled instanceof Boolean) || (Boolean)groupEnabled)
						{
							final Color groupColor = ((OccGroupObj)object).getProperty(property);
							// Stops at the first enabled group even when its color is null.
							return groupColor == null ? null : toP3f(groupColor);
						}
					}
			}
		}
		return null;
	}
	
	@Override
	protected Point3f getBehaviorColor()
	{
		return toP3f(getAgent().getBehavior().getColor());
	}

	/**
	 * getComponents fills red, green, blue and alpha as floats from 0 to 1, and alpha is dropped;
	 * for example Color(255, 128, 0) gives (1.0, about 0.502, 0.0).
	 */
	private static Point3f toP3f(Color c)
	{
		final float[] ccomps =
		{ 0, 0, 0, 0 };
		c.getComponents(ccomps);
		return new Point3f(ccomps[0], ccomps[1], ccomps[2]);
	}

	
	@Override
	protected AgentDisplayType getDisplayType()
	{
		return type;
	}

	/**
	 * Selecting this display selects the agent itself.
	 */
	public Object getSelectionObj()
	{
		return agent;
	}
}
