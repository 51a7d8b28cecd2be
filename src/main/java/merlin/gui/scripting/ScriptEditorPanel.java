/*
 * Edits one script object, with a label from the given generator above a JavaScript-highlighted
 * text area in a scroll pane. init loads the script and enables the panel, and every document edit
 * marks the editor modified. commit writes the text back inside an undoable operation under the
 * data write lock, then clears the modified flag. A null object passed to init only disables the
 * panel, leaving the previous object and text in place.
 */
package merlin.gui.scripting;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class ScriptEditorPanel extends guiPanel implements IEditor<ScriptObj> {

    private static final long serialVersionUID = -2258666766649583432L;
    private final RSyntaxTextArea d_textArea;

    private boolean d_modified;
    private ScriptObj d_dataObj;

    public ScriptEditorPanel(final ILabelGenerator labels) {
        WrappedComp<guiLabel> scriptLbl = labels.lbl(ScriptObj.PROP_SCRIPT);
        d_textArea = new RSyntaxTextArea(20, 80);
        d_textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);

        // Any insert, removal or attribute change marks the editor modified.
        d_textArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                changed(e);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                changed(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed(e);
            }

            private void changed(DocumentEvent e) {
                setModified(true);
            }
        });
        // The text area starts disabled, before any script object has been loaded.
        d_textArea.setEnabled(false);

        RTextScrollPane sp = new RTextScrollPane(d_textArea);

        add(scriptLbl, "North");
        add(sp, "Center");
    }

    @Override
    public void setModified(boolean modified) {
        super.setModified(modified);
        d_modified = modified;
    }

    @Override
    public boolean isModified() {
        // Reports a change when either this editor's own edits or the base panel's flag say so.
        return d_modified || super.isModified();
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    @Override
    public ScriptObj preview(ScriptObj previewObj) {
        // There is nothing to apply for a preview, so the object is returned unchanged.
        return previewObj;
    }

    @Override
    public void init(ScriptObj dataObj) {
        if (dataObj == null) {
            setEnabled(false);
        } else {
            setEnabled(true);
            d_dataObj = dataObj;
            d_textArea.setText(dataObj.getScript());
            // setText fires document events that mark the editor modified, so the flag is cleared
            // only after loading.
            setModified(false);
            repaint();
        }
    }

    @Override
    public ScriptObj commit(final ScriptObj dataObj) {
        if (dataObj != null) {

            AMerlinOp op = new AMerlinOp() {

                @Override
                public void run(MerlinApp app, MerlinData md) {
                    // The undo entry records dataObj before its script is replaced, so undo
                    // restores the old text; the write lock is held for the whole change.
                    try (MerlinData.WriteLock lock = md.lockWrite()) {
                        Undo.begin(Intl.intl("Edit JSON Object"));
                        Undo.insertUndoEntry_restore(md, dataObj);
                        dataObj.setScript(d_textArea.getText());
                        Undo.end(MerlinApp.getApp().getData());
                    }
                }

            };

            UIHook.run(this, "JsonPnl.commit", op, 0);
        }

        // Cleared even when dataObj is null and nothing was written.
        setModified(false);

        return dataObj;
    }

}
