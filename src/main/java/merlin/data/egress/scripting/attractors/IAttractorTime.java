/*
 * Models when an occupant evaluates an attractor trigger, as one of three serializable choices:
 * automatic, after a delay, or at a specific time. The Type enum ties each choice to its class,
 * label, description, editor factory and default value. newEditor turns those entries into a
 * single multi-choice editor. Each value converts to the runtime IEventTime through toSim, and
 * Time passes that call on to its wait source.
 */
package merlin.data.egress.scripting.attractors;

import inferno.data2.ai.IEventTime;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.stat.VerboseDistributedValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.MappedValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

/** Specifies the time an occupant stops to consider whether they want a given {@link AttractorTrigger} to specify their next destination */
public interface IAttractorTime extends Serializable{
	
	/**
	 * newEditor adds entries to the editor in this declaration order. DELAY and TIME both default
	 * to a constant zero-second value, and AUTO defaults to the shared singleton.
	 */
	public static enum Type{
		AUTO(Auto.class, Intl.intl("Automatic"), "<html>"+Intl.intl("The <b>Decision Time</b> is chosen based on the occupant's current movement state:<br>"+
				"<b>Idling:</b> The occupant considers the trigger at a random time in the future<br>"+
				"before their current idle period is over. <br>"+
				"<b>Seeking:</b> The occupant considers the trigger immediately.")
				, ($, __)->new AutoEditor(), $->Auto.INSTANCE),
		DELAY(Delay.class, Intl.intl("Delay"), Intl.intl("The occupant considers the trigger after a delay."),
				($,compact)->new DelayEditor(compact),
				$->new Delay(new ConstantCurve(new UnitDouble(0.0,SI.SECOND)))),
		TIME(Time.class, Intl.intl("Specific Time"), Intl.intl("The occupant considers the trigger at a specific time."),
				($,__)->new TimeEditor(),
				$->new Time(new IWaitUntilSrc.SimpleWaitUntilSrc(new ConstantCurve(new UnitDouble(0.0,SI.SECOND))))),
		;
		
		public final Class<? extends IAttractorTime> type;
		public final String name;
		public final String desc;
		/**
		 * Receives the model and the compact flag. Only DELAY uses the flag, to choose between a
		 * compact and a verbose panel.
		 */
		public final BiFunction<MerlinData,Boolean,? extends IValEditor<? extends IAttractorTime>> newEditor;
		/**
		 * Called with the model when the user switches to this choice while the current value
		 * belongs to another class.
		 */
		public final Function<MerlinData,? extends IAttractorTime> getDefaultValue;
		
		
		<T extends IAttractorTime> Type(Class<T> type, String name, String desc,
				BiFunction<MerlinData,Boolean,IValEditor<T>> newEditor, Function<MerlinData,? extends IAttractorTime> getDefaultValue){
			this.type=type;
			this.name=name;
			this.desc=desc;
			this.newEditor=newEditor;
			this.getDefaultValue=getDefaultValue;
		}
	}
	
	
	/** Converts this value from GUI to runtime format */
	public IEventTime toSim();
	
	public static IValEditor<IAttractorTime> newEditor(MerlinData md, boolean compact){
		List<MultiValEditor.Entry<IAttractorTime,? extends IAttractorTime>> entries=new ArrayList<>();
		// Each entry accepts any non-null value and converts the current value when it is
		// selected. A value already of this Type's class is kept; otherwise the default is built.
		// For example, switching from Automatic to Delay yields a Delay of a constant 0 s.
		for(Type type:Type.values())
			entries.add(new MultiValEditor.Entry(type.name, type.desc, type.newEditor.apply(md,compact), $->$!=null, ()->true,
					$->(type.type.isInstance($) ? $ : type.getDefaultValue.apply(md))));
		return new MultiValEditor<>(IAttractorTime.class, entries, !compact);
	}
	
	public static class Auto implements IAttractorTime{
		private static final long serialVersionUID = 1L;
		
		public static final Auto INSTANCE=new Auto();
		
		/**
		 * Deserialization returns the shared INSTANCE, so every Auto stays identical to it. Auto
		 * does not override equals, so equality depends on that identity.
		 */
		private Object readResolve() throws ObjectStreamException{
			return INSTANCE;
		}
		@Override
		public String toString(){
			return Intl.intl("Automatic");
		}
		
		@Override
		public IEventTime toSim(){
			return IEventTime.Auto.INSTANCE;
		}
	}
	/**
	 * Editor for a choice that holds no data. It adds no components and always saves the
	 * singleton.
	 */
	public static class AutoEditor extends AValEditor<Auto>{
		private static final long serialVersionUID = 1L;
		
		public AutoEditor(){
			super(Auto.class);
		}
		
		@Override
		public boolean isLive(){
			return true;
		}
		@Override
		public String formatNonLiveValue(){
			return "";
		}
		@Override
		public void add(GridBagHelper gb){}
		@Override
		protected void loadValue(Auto value){}
		@Override
		protected Auto saveValue(Mediator mediator){
			return Auto.INSTANCE;
		}
	}
	
	public static class Delay implements IAttractorTime{
		private static final long serialVersionUID = 1L;
		
		public final IDistributedVal<UnitDouble> value;
		
		public Delay(IDistributedVal<UnitDouble> value){
			this.value=value;
		}
		
		@Override
		public boolean equals(Object obj){
			if(obj==this)
				return true;
			// Requires the exact same class, so a subclass never equals a Delay. hashCode mixes a
			// fixed constant with the value's hash, so equal objects get equal hashes.
			if(obj!=null && obj.getClass().equals(getClass())){
				Delay v=(Delay)obj;
				return v.value.equals(value);
			}
			return false;
		}
		@Override
		public int hashCode(){
			return 0x07F89234^value.hashCode();
		}
		@Override
		public String toString(){
			return String.format(Intl.intl("Delay: %s"), value.toString());
		}
		
		@Override
		public IEventTime toSim(){
			return new IEventTime.Delay(value);
		}
	}
	public static class DelayEditor extends MappedValEditor<Delay,IDistributedVal<UnitDouble>>{
		public DelayEditor(boolean compact){
			// Compact mode uses a single-value panel whose range is built by UnitDoubleVR.above at
			// 0 seconds. The two mapping functions wrap an edited distribution in a new Delay and
			// unwrap Delay.value when loading.
			super(Delay.class, (compact ? new CompactDistributedValPnl(Intl.intl("Delay"),1,UnitDoubleVR.above(0.0,SI.SECOND, true)) :
					new VerboseDistributedValEditor(1,false)), $->new Delay($), $->$.value);
		}
	}
	
	public static class Time implements IAttractorTime{
		private static final long serialVersionUID = 1L;
		
		public final IWaitUntilSrc value;
		
		public Time(IWaitUntilSrc value){
			this.value=value;
		}
		
		@Override
		public boolean equals(Object obj){
			if(obj==this)
				return true;
			// Uses the same exact-class rule as Delay. Its different XOR constant makes a Time and
			// a Delay whose values hash equally get different hashes.
			if(obj!=null && obj.getClass().equals(getClass())){
				Time v=(Time)obj;
				return v.value.equals(value);
			}
			return false;
		}
		@Override
		public int hashCode(){
			return 0x00AF7893^value.hashCode();
		}
		@Override
		public String toString(){
			return String.format(Intl.intl("Time: %s"), value.toString());
		}
		
		@Override
		public IEventTime toSim(){
			return value.toSim();
		}
	}
	public static class TimeEditor extends MappedValEditor<Time,IWaitUntilSrc>{
		public TimeEditor(){
			// Maps between Time and the IWaitUntilSrc the panel edits, the way DelayEditor does
			// for distributions.
			super(Time.class, new WaitUntilSrcPnl(Intl.intl("Time")), $->new Time($), $->$.value);
		}
	}
}
