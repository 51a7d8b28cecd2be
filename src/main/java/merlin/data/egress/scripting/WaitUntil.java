/*
 * A scripted wait action that holds until the time given by one IWaitUntilSrc property, kept in
 * the property set inherited from AWaitAction instead of a field. Its name is rebuilt from that
 * source on every call, so setName has no effect. It neither has to be last nor ends the script.
 */
package merlin.data.egress.scripting;

import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.INamed;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.mv.gui.behaviors.guiWaitSrcUtil;

/** "Wait Until" behavior implementation */
public class WaitUntil extends AWaitAction implements INamed{
	static final long serialVersionUID = 1L;
	
	
	/**
	 * Defaults to null. The display formatter passes true to guiWaitSrcUtil.format while getName
	 * passes false, so the two texts can differ.
	 */
	public static final DisplayProp<IWaitUntilSrc> TIME_SOURCE=
			DisplayProps.<IWaitUntilSrc>build("WaitUntil.TIME_SOURCE",IWaitUntilSrc.class,null,Intl.intl("Wait Until Time"),"")
				.<IWaitUntilSrc>attrMarkScenarioSupported()
				.<IWaitUntilSrc>attrFormatValue((Function<IWaitUntilSrc,String>)v->guiWaitSrcUtil.format(v,true))
				.attrToProp();

	/**
	 * Takes every AWaitAction definition as its parent and adds only the time source.
	 * getAllLocalProperties and getPropTypes both expose this set.
	 */
	public static final PropertyDefs<WaitUntil> PROP_TYPES=new PropertyDefs<WaitUntil>(WaitUntil.class,AWaitAction.PROP_TYPES,
			TIME_SOURCE);


	public WaitUntil(IWaitUntilSrc time){
		set(TIME_SOURCE, time);
	}
	
	@Override
	public String getName(){
		return String.format(Intl.intl("Wait Until (%s)"), guiWaitSrcUtil.format(get(TIME_SOURCE),false));
	}
	@Override
	public void setName(String name){
		// Name is derived
	}
	
	public void setSource(IWaitUntilSrc waitTime){
		set(TIME_SOURCE, waitTime);
	}
	public IWaitUntilSrc getSource(){
		return get(TIME_SOURCE);
	}

	@Override
	public WaitUntil getRestoreObj(){
		return (WaitUntil)super.getRestoreObj();
	}
	
	@Override
	public PropertyDefs<WaitUntil> getAllLocalProperties(){
		return PROP_TYPES;
	}
	@Override
	public Set<Object> getPropTypes(int options){
		return (Set)PROP_TYPES.props();
	}
	@Override
	public boolean mustBeLast(){
		return false;
	}
	@Override
	public boolean isTerminal(){
		return false;
	}
}
