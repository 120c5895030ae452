package com.melritix.lanet.client.ui.wizard.page;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One listener for every input of a form: text edits, button and combo box actions and property
 * changes all call update, where the form rebuilds its model from the inputs.
 */
public abstract class AbstractModelUpdater implements ActionListener, DocumentListener, PropertyChangeListener {

    /** Rebuilds the form's model from its inputs. */
    public abstract void update();

    @Override
    public void actionPerformed(ActionEvent e) {
        update();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        update();
    }
}
