/*
 * Mutable holder that pairs a QoS query event with a Swing table model. The no-argument
 * constructor leaves both fields null, and the event constructor sets only the event; setters can
 * replace either at any time.
 */
package com.melritix.lanet.commons.core.qos;

import java.io.Serializable;

import javax.swing.table.AbstractTableModel;

public class TopNReportData implements Serializable
{
    private QosQueryEvent event;
    private AbstractTableModel model;

    public TopNReportData()
    {
        super();
    }

    public TopNReportData(QosQueryEvent event)
    {
        super();
        this.event = event;
    }

    public void setEvent(QosQueryEvent event)
    {
        this.event = event;
    }

    public QosQueryEvent getEvent()
    {
        return event;
    }

    public AbstractTableModel getModel()
    {
        return model;
    }

    public void setModel(AbstractTableModel model)
    {
        this.model = model;
    }

}
