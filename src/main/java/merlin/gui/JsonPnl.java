/*
 * Editor panel that shows a JSON object's text in a text area and writes it back on commit. Any
 * document change marks the panel modified. init loads text and clears the flag, and commit stores
 * the text through an undoable write-locked operation and clears it again.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class JsonPnl extends guiPanel implements IEditor<JsonObj> {
    private static final long serialVersionUID = -4322263766736040157L;

    private final JTextArea d_textArea;
    private boolean d_modified;

    private JsonObj d_dataObj;

    public JsonPnl(ILabelGenerator labels) {
        super();

        WrappedComp<guiLabel> jsonLbl=labels.lbl(JsonObj.PROP_JSON);

        d_textArea=new JTextArea();
        // Every insert, removal or attribute change, including text set by init, marks the panel
        // modified.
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
                JsonPnl.this.setModified(true);
            }
        });

        JScrollPane sp=new JScrollPane(d_textArea);
        sp.setPreferredSize(new Dimension(300,200));

        add(jsonLbl,BorderLayout.NORTH);
        add(sp,BorderLayout.CENTER);
    }

    @Override
    public void setModified(boolean modified) {
        super.setModified(modified);
        // A local flag is kept alongside the inherited one, and isModified reports true if either
        // is set.
        d_modified=modified;
    }

    @Override
    public boolean isModified() {
        return(d_modified || super.isModified());
    }

    @Override
    public guiPanel getEditorPanel() {
        return(this);
    }

    @Override
    public JsonObj preview(JsonObj previewObj) {
        // Returns the object unchanged; the typed text reaches it only on commit.
        return(previewObj);
    }

    @Override
    public void init(JsonObj dataObj) {
        // With null the panel is disabled and the previous text and object remain.
        if(dataObj==null)
            setEnabled(false);
        else {
            setEnabled(true);
            d_dataObj=dataObj;
            d_textArea.setText(dataObj.getJson());

            // Cleared after setText, because loading the text fires the document listener and
            // would otherwise leave the panel marked modified.
            setModified(false);

            repaint();
        }
    }

    @Override
    public JsonObj commit(JsonObj dataObj) {
        if(dataObj!=null) {
            AMerlinOp op=new AMerlinOp() {
                @Override
                public void run(MerlinApp app,MerlinData md) {
                    try(MerlinData.WriteLock lock=md.lockWrite()) {
                        Undo.begin(Intl.intl("Edit JSON Object"));
                        // The restore entry is recorded before setJson so undoing brings back the
                        // previous text.
                        Undo.insertUndoEntry_restore(md,dataObj);

                        dataObj.setJson(d_textArea.getText());

                        Undo.end(MerlinApp.getApp().getData());
                    }
                }
            };

            UIHook.run(this,"JsonPnl.commit",op,0);
        }

        // The flag is cleared even when no object was given.
        setModified(false);

        return(dataObj);
    }
}
