/*
 * Checks that a custom-applications state object carrying a model's applications survives Java
 * serialization with an equal application list.
 */
package com.melritix.lanet.commons.remote.dto.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.io.IoUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsModel;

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
        // A model with one application named intranet for the host intranet.example, under a
        // random id.
        CustomApplicationsModel model = CustomApplicationsModel.empty().addCustomApplication(
                new CustomApplication(UUID.randomUUID(), "intranet", "", Collections.singleton("intranet.example")));

        // serializeDeserialize sends the state through Java serialization, so everything the state
        // holds must be serializable.
        CustomApplicationsManagerStateDto state = IoUtils.serializeDeserialize(new CustomApplicationsManagerStateDto(model.getCustomApplications()));

        assertEquals(model.getCustomApplications(), state.getCustomApplications());
    }
}
