/*
 * Describes one VSOM host to connect to (host name, user, password and domain) and the node id and
 * name it belongs to. Equality and hashing use all six fields, so two entries that differ only in
 * node name are distinct.
 */
package com.melritix.lanet.commons.core.vsom;

import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;

public class VsomServer implements Serializable {

    private String vsomHostName;
    private String vsomUserName;
    private String vsomUserPassword;
    private String vsomDomain;
    private NodeId nodeId;
    private String nodeName;

    /**
     * The node id is set only here, since its setter is private; the other five fields can be
     * changed later through public setters.
     */
    public VsomServer(String vsomHostName, String vsomUserName, String vsomUserPassword, String vsomDomain, NodeId nodeId, String nodeName) {
        setVsomHostName(vsomHostName);
        setVsomUserName(vsomUserName);
        setVsomDomain((vsomDomain));
        setVsomUserPassword(vsomUserPassword);

        setNodeId(nodeId);
        setNodeName(nodeName); 
    }

    /**
     * All six fields of this object must be non-null, or the String and NodeId equals calls throw
     * NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VsomServer) {
            boolean isEqual = true;
            isEqual &= vsomHostName.equals(((VsomServer) obj).getVsomHostName());
            isEqual &= vsomDomain.equals(((VsomServer) obj).getVsomDomain());
            isEqual &= vsomUserPassword.equals(((VsomServer) obj).getVsomUserPassword());
            isEqual &= vsomUserName.equals(((VsomServer) obj).getVsomUserName());
            isEqual &= nodeId.equals(((VsomServer) obj).getNodeId());
            isEqual &= nodeName.equals(((VsomServer) obj).getNodeName());
            return isEqual;
        }
        return false;
    }

    /**
     * Sums the six field hashes plus 7 and lets int overflow wrap. Changing any field through a
     * setter after storing the object in a hash set or map changes its hash.
     */
    @Override
    public int hashCode() {
        return vsomHostName.hashCode() + vsomDomain.hashCode() + vsomUserName.hashCode() +vsomUserPassword.hashCode() + nodeId.hashCode() + nodeName.hashCode() + 7;
    }

    public String getVsomHostName() {
        return vsomHostName;
    }

    public void setVsomHostName(String vsomHostName) {
        this.vsomHostName = vsomHostName;
    }

    public String getVsomUserName() {
        return vsomUserName;
    }

    public void setVsomUserName(String vsomUserName) {
        this.vsomUserName = vsomUserName;
    }

    public String getVsomUserPassword() {
        return vsomUserPassword;
    }

    public void setVsomUserPassword(String vsomUserPassword) {
        this.vsomUserPassword = vsomUserPassword;
    }

    public String getVsomDomain() {
        return vsomDomain;
    }

    public void setVsomDomain(String vsomDomain) {
        this.vsomDomain = vsomDomain;
    }
    
    private void setNodeId(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
}
