package com.melritix.lanet.commons.remote.dto.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CustomApplicationsManagerStateDtoTest {

    /**
     * The server sends each connecting node its custom applications as this state, holding the
     * model's own list, over Java serialization.
     */
    @Test
    void stateOfTheModelReachesANode() throws Exception {
        CustomApplicationsModel model = CustomApplicationsModel.empty().addCustomApplication(
                new CustomApplication(UUID.randomUUID(), "intranet", "", Collections.singleton("intranet.example")));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new CustomApplicationsManagerStateDto(model.getCustomApplications()));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            CustomApplicationsManagerStateDto state = (CustomApplicationsManagerStateDto) in.readObject();
            assertEquals(model.getCustomApplications(), state.getCustomApplications());
        }
    }
}
