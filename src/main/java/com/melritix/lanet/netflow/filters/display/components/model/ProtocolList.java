package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.lanet.commons.core.netflow.filter.display.persistence.legacy.Protocol;

import java.util.ArrayList;

/*****************************************************************
 * ProtocolList Class
 *
 * Holds ArrayList of Protocols.
 *****************************************************************/
public class
ProtocolList
        extends ArrayList<Protocol>
{
    /**
     * Fixed because the list inherits Serializable from ArrayList.
     */
    public static final long        serialVersionUID = 1L ;

    /*************************************************************************************************
     * find(Protocol protocol)
     *
     * Returns the Protocol associated with the supplied Protocol protocol if it can be
     * found in the current ProtocolList.  If not, null is returned.
     *************************************************************************************************/
    public Protocol find(Protocol protocol) {
        // A linear scan returning the first element equal to protocol, so lookups depend on
        // Protocol.equals.
        for (Protocol match : this) {
            if (match.equals(protocol)) {
                return match;
            }
        }
        return null;
    }


    /*************************************************************************************************
     * find(String pair)
     *
     * Returns the Protocol associated with the supplied String consisting of the protocol/application
     * definition name and the name of the IP protocol separated by a comma (,).  If the Protocol
     * cannot be found or the supplied String is not formatted properly, null is returned.
     *************************************************************************************************/
    public Protocol find(String pair) {
        // Splits at the first comma, so "HTTP,TCP" gives "HTTP" and "TCP", and any later commas
        // stay in the protocol part. A leading comma or no comma returns null; a null pair throws
        // NullPointerException.
        int index = pair.indexOf(",");
        if (index > 0) {
            String application = pair.substring(0, index);
            String protocol = pair.substring(index + 1);

            return find(application, protocol);
        }
        return null;
    }


    /*************************************************************************************************
     * find(String application, String protocol)
     *
     * Returns the Protocol associated with the supplied protocol/application definition name and
     * name of the IP protocol.  If it cannot be found, null is returned.
     *************************************************************************************************/
    public Protocol find(String application, String protocol) {
        // Builds a probe Protocol and matches it by equality against the stored ones.
        return find (new Protocol (application,
                Protocol.getProtocolByName(protocol)));
    }
}
