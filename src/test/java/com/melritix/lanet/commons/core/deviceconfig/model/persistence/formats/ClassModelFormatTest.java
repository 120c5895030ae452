/*
 * Writes a ClassModel whose description is null through the current file format's XML binding and
 * reads it back with the same binding and element name.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.xml.serial.XmlBinding;
import com.melritix.commons.xml.serial.XmlObjectReader;
import com.melritix.commons.xml.serial.XmlObjectWriter;
import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.FileFormat;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.domain.MatchInfo;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClassModelFormatTest {

    @Test
    void classWithoutDescriptionReadsBack() throws Exception {
        // The null second argument is the description case in the test name. Both list arguments
        // are empty.
        ClassModel model = new ClassModel("voice", null, MatchInfo.MATCH_ALL,
                Collections.emptyList(), Collections.emptyList(), ClassMapType.QOS);
        XmlBinding binding = FileFormat.getCurrentFileFormat().getBinding();

        StringWriter out = new StringWriter();
        XmlObjectWriter writer = new XmlObjectWriter(binding, out, true);
        writer.write(ClassModel.class, "class-model", model);
        // Flushed before the text is taken from the StringWriter for reading.
        writer.flush();

        // Reading must use the same element name, "class-model", that the writer used.
        assertEquals(model, new XmlObjectReader(binding, new StringReader(out.toString())).read(ClassModel.class, "class-model"));
    }
}
