/*
 * Joins the custom-applications manager contract with out-of-band replication of its state DTO and
 * change-event lists, adding no members.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.lanet.commons.core.replication.OobReplicable;
import com.melritix.lanet.commons.remote.dto.state.CustomApplicationsManagerStateDto;

import java.util.List;

public interface OobReplicableCustomApplicationsManager extends CustomApplicationsManager, OobReplicable<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> {

}
