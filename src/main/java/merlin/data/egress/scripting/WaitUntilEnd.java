/*
 * A wait action with no properties beyond those of AWaitAction. It must be the final step and it
 * ends the script. Its localized name is fixed, so setName has no effect.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;
import merlin.data.property.PropertyDefs;

public class WaitUntilEnd extends AWaitAction{
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Adds no definitions of its own, so the parent AWaitAction set is the whole property list.
	 */
	public static final PropertyDefs<WaitUntilEnd> PROP_TYPES=new PropertyDefs<WaitUntilEnd>(WaitUntilEnd.class,
			AWaitAction.PROP_TYPES);
	
	
	public WaitUntilEnd(){}
	
	@Override
	public WaitUntilEnd clone(){
		WaitUntilEnd clone=(WaitUntilEnd)super.clone();
		return clone;
	}
	@Override
	public WaitUntilEnd getRestoreObj(){
		return (WaitUntilEnd)super.getRestoreObj();
	}
	
	@Override
	public boolean mustBeLast(){
		return true;
	}
	@Override
	public boolean isTerminal(){
		return true;
	}
	@Override
	public String getName(){
		return Intl.intl("Wait until end");
	}
	@Override
	public void setName(String name){
		// Can't set this; name is derived
	}
	@Override
	public PropertyDefs<WaitUntilEnd> getAllLocalProperties(){
		return PROP_TYPES;
	}
	@Override
	public Set<Object> getPropTypes(int options){
		return (Set)PROP_TYPES.props();
	}
}
