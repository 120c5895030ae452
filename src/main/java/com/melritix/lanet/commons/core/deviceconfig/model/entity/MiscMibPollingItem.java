/*
 * Mutable description of one SNMP value to poll: its OID, display name, unit, a free-form type
 * string, the SNMP data type and a polling category. The constructor validates every field except
 * the type string. After construction only setOid keeps its null check, so the other setters can
 * leave fields null or empty. equals and hashCode read all six fields, so changing any field
 * changes equality and hash, and an instance should not be mutated while it sits in a hash-based
 * collection.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpType;

import java.io.Serializable;
import java.util.Objects;

public final class MiscMibPollingItem implements Serializable {

    private Oid oid;
    private String name;
    private String unit;
    private String type;
    private GenericPollingCategory category;
    private SnmpType snmpType;

    /**
     * Constructor
     * @param oid
     * @param name
     * @param unit
     * @param type
     * @param snmpType
     * @param category
     */
    public MiscMibPollingItem(Oid oid, String name, String unit, String type, SnmpType snmpType, GenericPollingCategory category) {
        // The checks run in a fixed order, so when several arguments are bad the first failing
        // check decides the exception; for example, a null OID with a null name reports the OID.
        // The name must be non-empty, while the unit may be empty and the type may be null.
        if (oid == null) {
            throw new NullPointerException("OID is null");
        }
        if (snmpType == null) {
            throw new IllegalArgumentException("SnmpType is empty");
        }
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        if (name.length() == 0) {
            throw new IllegalArgumentException("name is empty");
        }
        if (unit == null) {
            throw new NullPointerException("name is null");
        }
        if (category == null) {
            throw new IllegalArgumentException("category is null");
        }
        this.oid = oid;
        this.name = name;
        this.unit = unit;

        this.type = type;
        this.snmpType = snmpType;
        this.category = category;
    }

    /**
     * @return the oid
     */
    public Oid getOid() {
        return oid;
    }

	/**
	 * @param oid
	 *            the oid to set
	 */
	public void setOid(Oid oid) {
        // Unlike the other setters, this one keeps the constructor's rule that the OID is never
        // null.
        if (oid == null) {
            throw new IllegalArgumentException("oid is null");
        }
        this.oid = oid;
    }
	
    /**
     * @return the name
     */
	public String getName() {
	    return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
	    this.name = name;
	}
   
	/**
     * @return the unit
     */
    public String getUnit() {
        return unit;
    }

    /**
     * @param unit the unit to set
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     *
     * @param snmpType snmpType to set
     */
    public void setSnmpType(SnmpType snmpType){
        this.snmpType = snmpType;
    }

    /**
     *
     * @param type type to set
     */
    public void setType(String type){
        this.type = type;
    }

    public SnmpType getSnmpType() {
        return snmpType;
    }

    /**
     *
     * @return type
     */
    public String getType(){
        return type;
    }

    /**
     * @param category the category to set
     */
    public void setCategory(GenericPollingCategory category) {
        this.category = category;
    }

    /**
     * @return the category
     */
    public GenericPollingCategory getCategory() {
        return category;
    }

    /**
     * Each category carries a label, which getDisplayName returns.
     */
    public enum GenericPollingCategory {
        MISCELLANEOUS("Miscellaneous"),
        LAYER2("Layer 2");

        private final String displayName;

        GenericPollingCategory(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The class is final, so this instanceof test only lets MiscMibPollingItem instances
		// through.
		if (!(o instanceof MiscMibPollingItem)) {
			return false;
		}
		final MiscMibPollingItem item = (MiscMibPollingItem) o;
		return Objects.equals(oid, item.oid)
				&& Objects.equals(name, item.name)
				&& Objects.equals(unit, item.unit)
				&& Objects.equals(snmpType, item.snmpType)
				&& Objects.equals(type, item.type)
				&& Objects.equals(category, item.category);
	}

	@Override
	public int hashCode() {
		// Plain XOR lets equal hashes cancel: if name and unit hold the same string, their two
		// terms XOR to zero, and the hash then reflects only the other four fields.
		return Objects.hashCode(oid) ^
				Objects.hashCode(name) ^
				Objects.hashCode(unit) ^
				Objects.hashCode(snmpType) ^
				Objects.hashCode(type) ^
				Objects.hashCode(category);
	}
	
	@Override
	public String toString() {
		return "MiscMibPollingItem[oid=" + oid + ",name=" + name + ",unit=" + unit + ",type=" + type + ",category =" + category + "]";
	}

}
