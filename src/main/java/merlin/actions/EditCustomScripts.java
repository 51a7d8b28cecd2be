package merlin.actions;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.gui.ManagerDlg;
import merlin.gui.scripting.ScriptDlg;

import thunderheadeng.util.Predicates;

@SuppressWarnings("serial")
public class EditCustomScripts
        extends AMerlinOp
{
    public static final String s_enableScriptsProperty = "ex_enable_scripting";
    public static final UIHook UI_HOOK;
    
    static
    {
        UI_HOOK = new UIHook(new EditCustomScripts(), Intl.intl("Edit Custom Scripts..."));
    }
    
    /**
     * Execute the operation.
     */
    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // Passing null opens the dialog with no script preselected.
        edit(app, md, null);
    }
    
    public static void edit(MerlinApp app, MerlinData md, ScriptObj init)
    {
        CompositeManager mgr;
        mgr = new CompositeManager(md, md.customScripts);
        
        ScriptDlg dlg = new ScriptDlg(app.getMainFrame(), app.getUnitSystem());
        
        dlg.init(md, mgr, init);
        dlg.doModal();
    }
    
    
    
    
    
    
    /**
     * Manager for custom scripts.
     */
    public static class CompositeManager
            implements ManagerDlg.IManager<ScriptObj>
    {
        // The composite we're managing.
        private Composite<? super ScriptObj> d_objs;
        
        // The filter to apply (initially will display all objects)
        private Predicate<ScriptObj> d_filter = Predicates.alwaysTrue();
        
        /**
         * Construct a manager for Composites of ScriptObj objects.
         * 
         * @param md the MerlinData
         * @param objs the Composite to manage
         */
        public CompositeManager(MerlinData md, Composite<? super ScriptObj> objs)
        {
            d_objs = objs;
        }
        
        @Override
        public String describe(ScriptObj oProf)
        {
            String name = oProf.getName();
            return name;
        }
        
        /**
         * Every member is cast to ScriptObj, so any member of another type fails with
         * ClassCastException.
         */
        @SuppressWarnings("cast")
        @Override
        public Collection<ScriptObj> getSorted()
        {
            // The current filter is applied, so this list and size() agree while the filter stays
            // unchanged.
            List<ScriptObj> sorted = d_objs.getMembers().stream()
                    .map(obj -> (ScriptObj) obj)
                    .filter(d_filter).collect(Collectors.toList());
            return sorted;
        }
        
        @Override
        public int size()
        {
            int size = (int) d_objs.getMembers().stream()
                                .map(obj -> (ScriptObj) obj)
                                .filter(d_filter).count();
            return size;
        }
        
        @Override
        public void filter(Predicate<ScriptObj> filter)
        {
            // Replaces the filter rather than combining it with the previous one.
            d_filter = filter;
        }
    }
    
    
    /**
     * <b>Note:</b> custom scripting functionality is enabled by setting the
     * {@value EditCustomScripts#s_enableScriptsProperty} system property to a non-null
     * value, such as with the {@code -D<flagname[=flagvalue]>} command line argument.
     * 
     * @return {@code true} if custom scripting is enabled, {@code false} otherwise.
     */
    public static boolean isCustomScriptingEnabled()
    {
        // Any value, even an empty one, turns scripting on; only an absent property leaves it off.
        return System.getProperty(s_enableScriptsProperty) != null;
    }
}
