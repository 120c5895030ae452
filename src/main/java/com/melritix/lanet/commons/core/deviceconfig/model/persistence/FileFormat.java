/*
 * Lists the known persistence file formats, each pairing a version string with the XML binding
 * that serializes models in that format. Writers take the current format, V_8, for both its
 * version string and its binding. Callers map a version string back to a constant through an
 * exact-match lookup. Each constant builds its binding once, on first request, and caches it for
 * later calls.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence;

import com.melritix.commons.xml.serial.XmlBinding;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.bindings.Binding0;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.bindings.Binding1;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.bindings.Binding2;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.bindings.Binding3;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.bindings.Binding4;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.bindings.Binding5;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.bindings.Binding6;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.bindings.Binding7;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.bindings.Binding8;

public enum FileFormat {

    /**
     * Each constant overrides createBinding with its own binding class, and its version string is
     * matched exactly by getFormatForVersion.
     */
    V_0("0.23") {
        @Override
        protected XmlBinding createBinding() {
            return new Binding0();
        }
    },

    V_1("1.2") {
        @Override
        protected XmlBinding createBinding() {
            return new Binding1();
        }
    },

    V_2("2.0") {
        @Override
        protected XmlBinding createBinding() {
            return new Binding2();
        }
    },

    V_3("3.1") {
        @Override
        protected XmlBinding createBinding() {
            return new Binding3();
        }
    },

    V_4("4.1") {
        @Override
        protected XmlBinding createBinding() {
            return new Binding4();
        }
    },

    V_5("5.1") {
        @Override
        protected XmlBinding createBinding() {
            return new Binding5();
        }
    },

    V_6("6.1") {
        @Override
        protected XmlBinding createBinding() {
            return new Binding6();
        }
    },

    V_7("7.0") {
        @Override
        protected XmlBinding createBinding() {
            return new Binding7();
        }
    },

    V_8("8.0") {
        @Override
        protected XmlBinding createBinding() {
            return new Binding8();
        }
    };

    /**
     * This is a linear search over the constants in declaration order using String.equals. For
     * example, "8.0" finds V_8, but "8" or a null version finds nothing and throws
     * IllegalArgumentException.
     */
    public static FileFormat getFormatForVersion(String version) {
        for (FileFormat format : values()) {
            if (format.getVersion().equals(version)) {
                return format;
            }
        }
        throw new IllegalArgumentException("no file format with version: " + version);
    }

    /**
     * Changing this constant changes both the version attribute written into new files and the
     * binding used to serialize them.
     */
    public static FileFormat getCurrentFileFormat() {
        return V_8;
    }

    FileFormat(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Synchronization stops two first callers from each creating a binding. After the first call,
     * every caller gets the same instance.
     */
    public synchronized XmlBinding getBinding() {
        if (binding == null) {
            binding = createBinding();
        }
        return binding;
    }

    protected abstract XmlBinding createBinding();

    private final String version;
    /**
     * This field stays null until the first getBinding call and is only assigned under the
     * constant's lock.
     */
    private XmlBinding binding;

}
