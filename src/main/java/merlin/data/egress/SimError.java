/*
 * Describes a simulation failure with a severity level, cause text, a suggested fix and the
 * objects blamed. format prefixes the cause with the level label, and warning info of type
 * WARNINGINFO_OBJS lists the blamed objects' names.
 */
package merlin.data.egress;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.gui.guiUtil;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;

/** 
 * Warning to be generated in cases where simulation has failed to run correctly.
 */
public class SimError extends Warning
{
	/**
	 * Distinct from ScenarioSimError's scenario code, 3.
	 */
	public static final int WARNINGINFO_OBJS = 2;
	
	public enum Level implements Comparable<Level>
	{
		/**
		 * CRITICAL has the higher severity, 10 against 5.
		 */
		MODERATE(Intl.intl("Warning"), 5), CRITICAL(Intl.intl("Error"), 10);
		
		public final String label;
		public final int severity;
		
		Level(String label, int severity) {
			this.label = label;
			this.severity = severity;
		}
	}
	
	public final Level level;
	/** the reason for the {@link SimError} */
	public final String cause;
	/** the suggested fix for the {@link SimError} */
	public final String fix;
	public final Set<? extends IMerlinObj> causeObjs;
	
	public SimError(Level level, String cause, String fix, IMerlinObj... causeObjs)
	{
		// Set.of throws on duplicate or null objects.
		this(level, cause, fix, Set.of(causeObjs));
	}
	
	public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> causeObjs)
	{
		super(cause, fix);
		this.level = level;
		this.cause = cause;
		this.fix = fix;
		// A Set argument is kept as given; any other collection is copied into a
		// LinkedIdentityHashSet.
		this.causeObjs = (causeObjs instanceof Set<? extends IMerlinObj> set) ?
				set : new LinkedIdentityHashSet<>(causeObjs);
	}
	
	/////////// Formatting ///////////
	
	public String format() {
		return String.format(Intl.intl("%1$s: %2$s"), level.label, cause);
	}
	
	/////////// IWarning Methods ///////////
	@Override
	public Comparable<?> getWarningInfo(int type)
	{
		if (type == WARNINGINFO_OBJS)
		{
			// Objects that are not INamed contribute an empty string, so a named "Door 1" followed
			// by an unnamed object yields "Door 1; ".
			List<String> names = causeObjs.stream().map(o ->
				(o instanceof INamed n) ? n.getName() : ""
			).collect(Collectors.toList());
			return guiUtil.escapeHTML(String.join("; ", names));
		}
		// default behavior
		return super.getWarningInfo(type);
	}
}
