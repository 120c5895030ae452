/*
 * Holds one named domain with its VRF and up to three optional role blocks: a hub master
 * controller, a branch master controller and a border router, any of which may be null. The fields
 * are final, and the set methods return a new instance instead of changing this one, so a caller
 * builds up a domain by chaining them and keeping each result. toPrettyString renders the domain
 * line and the VRF line, then appends each present block by calling that block's own
 * toPrettyString.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class IwanDomainEntity implements Serializable {
    public static final boolean USEPRETTYSTRING = false;

    private final String name;
    private final String vrf;
    private final IwanDomainMCHubEntity mcHubEntity;
    private final IwanDomainMCBranchEntity mcBranchEntity;
    private final IwanDomainBREntity brEntity;

    public IwanDomainEntity(String name, String vrf, IwanDomainMCHubEntity mcHubEntity, IwanDomainMCBranchEntity mcBranchEntity, IwanDomainBREntity brEntity) {
        this.name = name;
        this.vrf = vrf;
        this.mcHubEntity = mcHubEntity;
        this.mcBranchEntity = mcBranchEntity;
        this.brEntity = brEntity;
    }


    public String getName() {
        return name;
    }

    public String getVrf() {
        return vrf;
    }

    public IwanDomainBREntity getBorderRouter() {
        return brEntity;
    }

    public IwanDomainMCHubEntity getMasterControllerHub() {
        return mcHubEntity;
    }

    public IwanDomainMCBranchEntity getMasterControllerBranch() {
        return mcBranchEntity;
    }

    /**
     * Null stands for an absent role, so these checks are the way to test for one before calling
     * the matching getter.
     */
    public boolean hasBorderRouter() {
        return brEntity != null;
    }

    public boolean hasMasterControllerHub() {
        return mcHubEntity != null;
    }

    public boolean hasMasterControllerBranch() {
        return mcBranchEntity != null;
    }

    public IwanDomainEntity setBorderRouter(IwanDomainBREntity brEntity) {
        // The parameter shadows the field, so the new instance takes the given border router and
        // carries the other four values over; passing null gives a copy whose hasBorderRouter is
        // false.
        return new IwanDomainEntity(name, vrf, mcHubEntity, mcBranchEntity, brEntity);
    }

    public IwanDomainEntity setMasterControllerHub(IwanDomainMCHubEntity mcHubEntity) {
        return new IwanDomainEntity(name, vrf, mcHubEntity, mcBranchEntity, brEntity);
    }

    public IwanDomainEntity setMasterControllerBranch(IwanDomainMCBranchEntity mcBranchEntity) {
        return new IwanDomainEntity(name, vrf, mcHubEntity, mcBranchEntity, brEntity);
    }

    public String toPrettyString() {
        final StringBuilder sb = new StringBuilder();
        // Blocks appear in the order hub, border router, branch, which differs from the
        // constructor's order; a null name or VRF prints as the text null.
        sb.append("domain "+name+"\n");
        sb.append("vrf "+vrf).append("\n");
        if (mcHubEntity!=null) {
            sb.append(mcHubEntity.toPrettyString());
        }
        if (brEntity != null) {
            sb.append(brEntity.toPrettyString());
        }
        if (mcBranchEntity != null) {
            sb.append(mcBranchEntity.toPrettyString());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "IwanDomainEntity[" +
                "name="+name+
                ", vrf="+vrf+
                ", mcHubEntity="+mcHubEntity+
                ", mcBranchEntity="+mcBranchEntity+
                ", brEntity="+brEntity+
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof IwanDomainEntity))
            return false;

        final IwanDomainEntity fe = (IwanDomainEntity) o;
        return Objects.equals(name, fe.name) &&
                Objects.equals(vrf, fe.vrf)&&
                Objects.equals(mcHubEntity, fe.mcHubEntity)&&
                Objects.equals(mcBranchEntity, fe.mcBranchEntity)&&
                Objects.equals(brEntity, fe.brEntity);

    }

    @Override
    public int hashCode() {
        // The hash is an XOR of the member hashes, which agrees with equals because equal objects
        // have equal member hashes.
        return Objects.hashCode(name) ^ Objects.hashCode(vrf) ^ Objects.hashCode(mcHubEntity) ^ Objects.hashCode(mcBranchEntity) ^ Objects.hashCode(brEntity);
    }



}
